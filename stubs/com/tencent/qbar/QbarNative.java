/* Stand-in for the QBar native engine's data types (library not served); filled by QBar's ZXing decoding. */
package com.tencent.qbar;

public class QbarNative {
    /** A code found in a frame: its format name. */
    public static class QBarCodeDetectInfo {
        public String typeName;
    }

    /** Corners of a found code, as x0, y0, x1, y1, ... in the decoded image. */
    public static class QBarPoint {
        public float[] xy;
    }

    /** Whether the engine asks the camera to zoom in, and by how much. */
    public static class QBarZoomInfo {
        public boolean isZoom;
        public float zoomFactor;
    }
}
