/*
 * Exercises the tools layer on top of the shared base. It covers deep links and installed-app
 * checks through Robolectric's shadow activity and package manager, the web view binder's raw
 * Parcel protocol, and IT's per-id delivery and JSON helpers. It also covers JSON round trips of a
 * user-info type and channel-id reading from generated zip files. The zips are built in memory,
 * optionally with a signing block spliced in before the central directory, then written to the
 * cache dir so the readers get real files. Log checks read the newest INTL entry, so each one must
 * come right after the call it checks.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.util.Log;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.tool.INTLTools;
import com.fenvitix.common.GarenaUserInfo;
import com.fenvitix.common.binder.WebViewAIDLBinder;
import com.fenvitix.common.binder.WebViewAIDLService;
import com.fenvitix.tools.IT;
import com.fenvitix.tools.apkchannel.v1.ApkExternalInfoTool;
import com.fenvitix.tools.apkchannel.v2.ApkChannelTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends INTLTestBase {

    @Test
    public void deepLinkInstalledCheckChannelIdAndRating() {
        // The link is started as an activity, so the shadow records the ACTION_VIEW intent instead
        // of opening anything.
        INTLTools.openDeepLink("https://example.org/event?id=3");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/event?id=3", started.getDataString());

        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        // Only this package is installed, so the native check finds it while the other package
        // name stays unknown.
        shadowOf(activity.getPackageManager()).installPackage(line);
        assertTrue(IT.isAppInstalledNative("jp.naver.line.android"));
        assertFalse(INTLTools.isAppInstalled(activity, "com.facebook.orca"));

        // the host's package file carries no channel block
        assertEquals("00000000", INTLTools.getConfigChannelID("test"));
        // Play's review flow runs; the device has no Play Store, so the request's failure is the result
        assertTrue(INTLTools.showRatingAlert());
        // The review answer is posted to the main looper, and idling runs it so its log line
        // exists before the read below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowLog.LogItem rating = ShadowLog.getLogsForTag("INTL").get(ShadowLog.getLogsForTag("INTL").size() - 1);
        assertTrue(rating.msg, rating.msg.startsWith("Review ex:-1: Review Error(-1): The Play Store app is either not installed"));
    }

    @Test
    public void webViewBinderServesConfigAndLog() throws Exception {
        // the web view binds to the manifest's service, which hands it the binder
        Intent bind = new Intent(activity, WebViewAIDLService.class);
        // Resolving shows the service is declared in the manifest, not only that the class exists.
        assertNotNull(activity.getPackageManager().resolveService(bind, 0));
        WebViewAIDLBinder binder = (WebViewAIDLBinder) Robolectric.buildService(WebViewAIDLService.class, bind).create().get().onBind(bind);
        assertEquals("production", transactGetConfig(binder, "INTL_ENVIRONMENT"));
        // An unknown key answers with an empty string, not null.
        assertEquals("", transactGetConfig(binder, "NO_SUCH_KEY"));
        binder.writeLog(4, "from web view");
        // Level 9 logs nothing under INTL, so the newest entry is still the first message, and
        // level 4 comes out at Log.ERROR.
        binder.writeLog(9, "dropped");
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("INTL").get(ShadowLog.getLogsForTag("INTL").size() - 1);
        assertEquals(Log.ERROR, item.type);
        assertEquals("from web view", item.msg);
    }

    /**
     * Uses the binder's wire format directly: the interface token, then the key, sent as the first
     * transaction code.
     */
    private static String transactGetConfig(WebViewAIDLBinder binder, String key) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.fenvitix.webview.WebViewAIDL");
        data.writeString(key);
        binder.transact(android.os.IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        // Rethrows any exception the binder wrote into the reply, so a failed call fails the test
        // instead of misreading the string.
        reply.readException();
        return reply.readString();
    }

    @Test
    public void itDeliversOnlyToTheObserversOfAnIdAndReadsJsonSafely() {
        observe(1301);
        // Id 1501 has no observer here, so only the second callback reaches results.
        IT.onPluginRetCallback(1501, new INTLResult(1, 0), "s1");
        IT.onPluginRetCallback(1301, new INTLResult(2, 0), "s2");
        assertEquals(1, results.size());
        assertEquals(2, last().method_id_);
        assertEquals("Facebook", IT.getJsonString("{\"subChannel\":\"Facebook\"}", "subChannel"));
        // Unparseable input gives an empty string rather than an exception, and a null input gives
        // false for booleans.
        assertEquals("", IT.getJsonString("not json", "subChannel"));
        assertFalse(IT.getJsonBoolean(null, "x"));
        // Each sequence id is new, while getUUId returns the same value on every call.
        assertFalse(IT.createSequenceId().equals(IT.createSequenceId()));
        assertEquals(IT.getUUId(), IT.getUUId());
    }

    @Test
    public void jsonSerializableReadsAndWritesProps() throws Exception {
        GarenaUserInfo info = new GarenaUserInfo(new JSONObject("{\"nickname\":\"ann\",\"gender\":\"2\",\"icon\":\"i.png\"}"));
        JSONObject written = new JSONObject(info.toJSONString());
        assertEquals("ann", written.getString("nickname"));
        // getInt accepts a number or a numeric string, so this checks the value, not its JSON
        // type.
        assertEquals(2, written.getInt("gender"));
        // isNull is true for both a missing key and JSON null, so this only checks that no icon
        // value is written.
        assertTrue(new JSONObject(new GarenaUserInfo().toJSONString()).isNull("icon"));
        try {
            // Construction reads its keys strictly, so JSON without gender and icon throws
            // JSONException.
            new GarenaUserInfo(new JSONObject("{\"nickname\":\"ann\"}"));
            throw new AssertionError("a missing key must throw");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void channelIdFromSigningBlockOrZipComment() throws Exception {
        File v1 = zip("chan-v1", null);
        // The v1 reader finds the channel in the plain zip comment.
        assertEquals("chan-v1", ApkExternalInfoTool.readChannelId(v1));
        assertNull(ApkExternalInfoTool.readChannelId(zip(null, null)));
        assertEquals("chan-v2", ApkChannelTool.readChannel(zip(null, "chan-v2").getPath()));
        // The v2 reader looks only in the signing block, so a file with only a comment gives null.
        assertNull(ApkChannelTool.readChannel(v1.getPath()));
    }

    /** A zip with an optional comment, or with an APK Signing Block holding a channel entry before its central directory. */
    private File zip(String comment, String channel) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("a".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            // The comment must be set before the stream closes, because it is written into the end
            // record on close.
            if (comment != null) out.setComment(comment);
        }
        byte[] zip = bytes.toByteArray();
        // The block is spliced in only after the zip is complete, because the central directory
        // offset must be known.
        if (channel != null) zip = withSigningBlock(zip, channel.getBytes(StandardCharsets.UTF_8));
        File file = File.createTempFile("apk", ".apk", activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(zip);
        }
        return file;
    }

    /**
     * Inserts an APK Signing Block holding one id-value pair between the entries and the central
     * directory, then patches the end record so it points at the moved directory.
     */
    private static byte[] withSigningBlock(byte[] zip, byte[] value) {
        ByteBuffer in = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // Expects no zip comment, so the end-of-central-directory record is exactly its fixed 22
        // bytes at the end; the only caller passing a channel also passes a null comment.
        int eocd = zip.length - 22;
        // Offset 16 in the end record holds the central directory's start offset.
        int centralDir = in.getInt(eocd + 16);
        // The size counts everything after the leading size field: 8-byte pair length, 4-byte id,
        // value, trailing 8-byte size copy and 16-byte magic; for chan-v2 (7 bytes) that is
        // 8+4+7+8+16 = 43.
        long blockSize = 8 + 4 + value.length + 8 + 16;
        // Adds 8 for the leading size field, which the size excludes; for chan-v2 the block is 51
        // bytes.
        ByteBuffer block = ByteBuffer.allocate((int) blockSize + 8).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(blockSize).putLong(4 + value.length).putInt(ApkChannelTool.CHANNEL_BLOCK_ID).put(value)
                .putLong(blockSize).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer out = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        out.put(zip, 0, centralDir).put(block.array()).put(zip, centralDir, zip.length - centralDir);
        // The end record has moved by the block length, so its offset field is at the new length
        // minus 22 plus 16, and the directory now starts block.capacity() bytes later.
        out.putInt(zip.length + block.capacity() - 22 + 16, centralDir + block.capacity());
        return out.array();
    }
}
