package com.tencent.scanlib;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

/** Camera frames and pictures holding a QR code, made with ZXing's encoder. */
public final class QrImages {
    private QrImages() {}

    public static BitMatrix qr(String text, int size) {
        try {
            return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An NV21 frame (white, grey chroma) with the code drawn at (left, top) of its grey plane. */
    public static byte[] nv21(String text, int width, int height, int left, int top) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 0xff);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        BitMatrix code = qr(text, Math.min(width, height) / 2);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
