/*
 * Tests for the shared decode queue and its grey-plane crop. The queue is a singleton, initialised
 * against the Robolectric application each time it is fetched. A session id is started with a
 * callback, frames are added with resolution, rotation and an optional crop rectangle, and decodes
 * are expected only for the session that is current, followed by a request for the next frame. The
 * crop test checks the rotation and cropping arithmetic by hand on a 3x2 frame.
 */
package com.tencent.scanlib.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;

import com.tencent.qbar.QBar;
import com.tencent.scanlib.QrImages;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanDecodeQueueTest {
    /**
     * Matches the 320x240 frames that the tests draw with QrImages.nv21.
     */
    private static final Point RESOLUTION = new Point(320, 240);

    /** Records decoded texts and the frames asked for, per session. */
    static class Recorder implements ScanDecodeQueue.ScanDecodeCallBack {
        final BlockingQueue<String> decoded = new LinkedBlockingQueue<>();
        final BlockingQueue<Long> shotsAsked = new LinkedBlockingQueue<>();

        @Override public void onDecodeSuccess(long sessionId, List<QBar.QBarResult> results) {
            // Keeps only the first result, formatted as "session type data", so one string checks
            // the session, the format and the text together.
            decoded.add(sessionId + " " + results.get(0).typeName + " " + results.get(0).data);
        }

        @Override public void notifyEvent(long sessionId, Bundle event) {
        }

        /**
         * Records the session id of each next-frame request and ignores the delay.
         */
        @Override public void postTakeShot(long sessionId, long delay) {
            shotsAsked.add(sessionId);
        }
    }

    /**
     * Returns the same singleton on every call, re-running init each time, so sessions started in
     * one test can affect the next unless they are stopped.
     */
    private static ScanDecodeQueue queue() {
        ScanDecodeQueue queue = ScanDecodeQueue.getInstance();
        queue.init(RuntimeEnvironment.getApplication());
        return queue;
    }

    @Test
    public void frameWithACodeIsDecodedForItsSession() throws Exception {
        ScanDecodeQueue queue = queue();
        Recorder recorder = new Recorder();
        queue.startSession(11, recorder);

        // The code is drawn with side 120, half of the shorter side 240, at (100, 50). It spans x
        // 100 to 220 and y 50 to 170, which lies inside the crop rectangle of x 80 to 300 and y 30
        // to 220.
        queue.addDecodeTask(QrImages.nv21("ticket 9", 320, 240, 100, 50), RESOLUTION, 0, new Rect(80, 30, 300, 220));

        assertEquals("11 QR_CODE ticket 9", recorder.decoded.poll(10, TimeUnit.SECONDS));
        // After a decode, the queue is expected to ask the same session for another frame.
        assertEquals(Long.valueOf(11), recorder.shotsAsked.poll(1, TimeUnit.SECONDS));
        queue.stopSession(11);
    }

    @Test
    public void framesOutsideTheCurrentSessionAreDropped() throws Exception {
        ScanDecodeQueue queue = queue();
        byte[] frame = QrImages.nv21("old", 320, 240, 100, 50);
        Recorder first = new Recorder();
        Recorder second = new Recorder();

        queue.startSession(21, first);
        queue.stopSession(21);
        // This frame is added after session 21 stopped, while no session is running, and should
        // yield nothing.
        queue.addDecodeTask(frame, RESOLUTION, 0, null);
        // a frame taken in session 22 whose session is replaced before it is cropped
        queue.startSession(22, first);
        // The test holds the monitor of the queue's decoder object while it adds a session-22
        // frame and switches to session 23. That frame should therefore be handled only after the
        // switch, and dropped.
        synchronized (ReflectionHelpers.getField(queue, "qBarAIDecoder")) {
            queue.addDecodeTask(frame, RESOLUTION, 0, null);
            queue.startSession(23, second);
        }
        // a stop for an older session leaves the current one running
        queue.stopSession(22);
        // Only this frame, drawn with the text "new", is expected to reach session 23.
        queue.addDecodeTask(QrImages.nv21("new", 320, 240, 100, 50), RESOLUTION, 0, null);

        assertEquals("23 QR_CODE new", second.decoded.poll(10, TimeUnit.SECONDS));
        // The first recorder should have seen neither decodes nor next-frame requests for sessions
        // 21 and 22.
        assertTrue(first.decoded.isEmpty());
        assertTrue(first.shotsAsked.isEmpty());
        // The poll above removed the single entry. Zero left means neither stale frame was decoded
        // for session 23.
        assertEquals(0, second.decoded.size());
        queue.stopSession(23);
    }

    @Test
    public void cropTurnsTheGreyPlaneClockwise() {
        // 3x2 frame: grey values 1 2 3 / 4 5 6, then chroma
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 0, 0, 0};
        int[] size = new int[2];
        // The decoder is built directly with a tag, so cropping can be called without a queue or a
        // session.
        BaseQBarAIDecoder decoder = new BaseQBarAIDecoder("test");

        // At 90 degrees, output row r is input column r read from bottom to top. Column 0 (1, 4)
        // becomes 4 1, column 1 becomes 5 2 and column 2 becomes 6 3. Width and height swap, so
        // the size becomes 2 by 3.
        assertArrayEquals(new byte[] {4, 1, 5, 2, 6, 3}, decoder.cropGrayData(nv21, new Point(3, 2), 90, null, size));
        assertArrayEquals(new int[] {2, 3}, size);
        // At 180 degrees the whole grey plane is reversed; the chroma bytes are never included.
        assertArrayEquals(new byte[] {6, 5, 4, 3, 2, 1}, decoder.cropGrayData(nv21, new Point(3, 2), 180, null, size));
        // At 270 degrees, output row r is input column 2 minus r read from top to bottom. Column 2
        // (3, 6) comes first, then 2 5, then 1 4.
        assertArrayEquals(new byte[] {3, 6, 2, 5, 1, 4}, decoder.cropGrayData(nv21, new Point(3, 2), 270, null, size));
        // With no rotation, the rectangle from (1, 0) to (3, 1) keeps columns 1 and 2 of row 0,
        // giving the bytes 2 and 3.
        assertArrayEquals(new byte[] {2, 3}, decoder.cropGrayData(nv21, new Point(3, 2), 0, new Rect(1, 0, 3, 1), size));
    }
}
