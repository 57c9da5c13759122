package com.tencent.scanlib;

import android.content.Context;

import com.tencent.qbar.QbarNative;
import com.tencent.scanlib.model.DetectCode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Helpers of the scan library. */
public final class ScanUtil {
    private ScanUtil() {}

    public static boolean isNullOrNil(String value) {
        return value == null || value.isEmpty();
    }

    /** Where the decoder's detection models live, for its AI mode. */
    public static String getAiModeParam(Context context) {
        return new File(context.getFilesDir(), "qbar").getPath();
    }

    /** The detected codes paired with their corner points. */
    public static ArrayList<DetectCode> getDetectCode(List<QbarNative.QBarCodeDetectInfo> infos, ArrayList<QbarNative.QBarPoint> points) {
        ArrayList<DetectCode> codes = new ArrayList<>();
        for (int i = 0; i < infos.size() && i < points.size(); i++) {
            codes.add(new DetectCode(infos.get(i).typeName, points.get(i).xy));
        }
        return codes;
    }
}
