/*
 * The decoder ScanDecodeQueue drives: crops and rotates the grey (Y) plane of NV21 camera frames and
 * hands it to the QBar engine. Callers hold the instance's lock around each call.
 */
package com.tencent.scanlib.decoder;

import android.graphics.Point;
import android.graphics.Rect;

import com.tencent.qbar.QBar;
import com.tencent.qbar.QbarNative;
import com.tencent.stubs.logger.Log;

import java.util.ArrayList;
import java.util.List;

public class BaseQBarAIDecoder {
    private final String tag;
    private QBar qBar;

    public BaseQBarAIDecoder(String tag) {
        this.tag = tag;
    }

    public boolean hasInited() {
        return qBar != null;
    }

    public void init(int mode, String modelDir) {
        Log.i(tag, "init QBar " + QBar.getVersion() + " mode " + mode + " models " + modelDir);
        qBar = new QBar();
    }

    public void setReaders(int[] readers) {
        qBar.setReaders(readers);
    }

    public void release() {
        qBar = null;
    }

    /**
     * The crop (whole frame when null) of the frame's grey plane, turned clockwise by rotation
     * degrees (0, 90, 180 or 270); outSize gets its width and height.
     */
    public byte[] cropGrayData(byte[] nv21, Point resolution, int rotation, Rect crop, int[] outSize) {
        if (nv21 == null || nv21.length < resolution.x * resolution.y) {
            return null;
        }
        Rect area = crop != null ? crop : new Rect(0, 0, resolution.x, resolution.y);
        int w = area.width();
        int h = area.height();
        boolean swap = rotation == 90 || rotation == 270;
        int outW = swap ? h : w;
        int outH = swap ? w : h;
        byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                byte value = nv21[(area.top + y) * resolution.x + area.left + x];
                int ox = x;
                int oy = y;
                if (rotation == 90) {
                    ox = h - 1 - y;
                    oy = x;
                } else if (rotation == 180) {
                    ox = w - 1 - x;
                    oy = h - 1 - y;
                } else if (rotation == 270) {
                    ox = y;
                    oy = w - 1 - x;
                }
                out[oy * outW + ox] = value;
            }
        }
        outSize[0] = outW;
        outSize[1] = outH;
        return out;
    }

    /** The codes read in a grey image; empty when none. */
    public List<QBar.QBarResult> decodeGrayData(byte[] gray, int width, int height) {
        return qBar != null ? qBar.decodeGray(gray, width, height) : new ArrayList<>();
    }

    public QbarNative.QBarZoomInfo getZoomInfo() {
        return qBar.getZoomInfo();
    }

    public void getDetectCode(List<QbarNative.QBarCodeDetectInfo> infos, ArrayList<QbarNative.QBarPoint> points) {
        qBar.getDetectInfo(infos, points);
    }
}
