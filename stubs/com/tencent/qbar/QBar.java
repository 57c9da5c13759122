/*
 * Stand-in for the QBar native QR/barcode engine (library not served): decodes grey or ARGB images
 * with ZXing. Reader 2 reads QR codes, reader 1 the one-dimensional barcodes. It never asks for zoom.
 */
package com.tencent.qbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class QBar {
    public static class QBarResult {
        public String typeName;
        public String data;
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private Result lastResult;

    public static String getVersion() {
        return "zxing-3";
    }

    public QBar() {
        setReaders(new int[] {2, 1});
    }

    public void setReaders(int[] readers) {
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (int id : readers) {
            if (id == 2) {
                formats.add(BarcodeFormat.QR_CODE);
            } else if (id == 1) {
                formats.addAll(EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
                        BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39));
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    public List<QBarResult> decodeGray(byte[] gray, int width, int height) {
        return decode(new PlanarYUVLuminanceSource(gray, width, height, 0, 0, width, height, false));
    }

    public List<QBarResult> decodeArgb(int[] pixels, int width, int height) {
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    private List<QBarResult> decode(LuminanceSource source) {
        List<QBarResult> results = new ArrayList<>();
        lastResult = null;
        try {
            lastResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            QBarResult result = new QBarResult();
            result.typeName = lastResult.getBarcodeFormat().name();
            result.data = lastResult.getText();
            results.add(result);
        } catch (ReaderException e) {
            // no code in this image
        } finally {
            reader.reset();
        }
        return results;
    }

    public QbarNative.QBarZoomInfo getZoomInfo() {
        return new QbarNative.QBarZoomInfo();
    }

    /** The code found by the last decode, if any, with its corner points. */
    public void getDetectInfo(List<QbarNative.QBarCodeDetectInfo> infos, List<QbarNative.QBarPoint> points) {
        if (lastResult == null) {
            return;
        }
        QbarNative.QBarCodeDetectInfo info = new QbarNative.QBarCodeDetectInfo();
        info.typeName = lastResult.getBarcodeFormat().name();
        ResultPoint[] corners = lastResult.getResultPoints();
        QbarNative.QBarPoint point = new QbarNative.QBarPoint();
        point.xy = new float[corners.length * 2];
        for (int i = 0; i < corners.length; i++) {
            point.xy[2 * i] = corners[i].getX();
            point.xy[2 * i + 1] = corners[i].getY();
        }
        infos.add(info);
        points.add(point);
    }
}
