/*
 * Checks the MAGTDataExchange codecs that copy records to and from flat int or long arrays under
 * numeric type ids. Single records are also written to an Android Parcel and read back through
 * their CREATOR. A second test pins the results for wrong sizes, counts and ids, the
 * supported-type count, ArrayPool growth and ValueConverter. A third drives every MagtServiceProxy
 * call against an in-process MagtServiceStub and checks the results and the fields the replies
 * overwrite.
 */
package com.mediatek.magt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Data exchange: the codec table, parcel round trips, the service proxy against its stub. */
@RunWith(RobolectricTestRunner.class)
public class MAGTDataExchangeTest {
    /**
     * All codec calls in these tests go through this one shared instance rather than a fresh
     * object.
     */
    static final MAGTDataExchange EXCHANGE = MAGTDataExchange.INSTANCE;

    /** Fills a fresh object of type from ints, parcels it through its CREATOR and exports it again. */
    static int[] throughParcel(int type, Parcelable.Creator<?> creator, int[] values, int count) {
        // Every call of this helper passes count 1, so Alloc yields one record of the type.
        Object obj = EXCHANGE.Alloc(type, count);
        // SetupObject returns how many ints it consumed, so equality with values.length shows the
        // codec reads exactly the record's field count, for example 14 for type 4.
        assertEquals(values.length, EXCHANGE.SetupObject(obj, type, values, 0, count));
        Parcel parcel = Parcel.obtain();
        ((Parcelable) obj).writeToParcel(parcel, 0);
        // Rewinds the parcel; without it createFromParcel would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        Object copy = creator.createFromParcel(parcel);
        parcel.recycle();
        int[] out = new int[values.length];
        // Exports from the parcelled copy, not from obj, so only fields that survived
        // writeToParcel and createFromParcel can match.
        assertEquals(values.length, EXCHANGE.ExportData(copy, type, out, 0, count));
        return out;
    }

    @Test
    public void codecsAndParcelsRoundTrip() {
        // Fourteen values, the PerfReport field count; the same array is reused for type 9 below.
        int[] report = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
        // Types 1 to 5 are single records taking 3, 2, 3, 14 and 5 ints, as the lengths of the
        // expected arrays show.
        assertArrayEquals(new int[] {7, 8, 9}, throughParcel(1, SystemIndex.CREATOR, new int[] {7, 8, 9}, 1));
        assertArrayEquals(new int[] {700, 30}, throughParcel(2, GameConfig.CREATOR, new int[] {700, 30}, 1));
        assertArrayEquals(new int[] {5, 6, 7}, throughParcel(3, ThreadLoad.CREATOR, new int[] {5, 6, 7}, 1));
        assertArrayEquals(report, throughParcel(4, PerfReport.CREATOR, report, 1));
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, throughParcel(5, BoostRequest.CREATOR, new int[] {1, 2, 3, 4, 5}, 1));

        // Array types: set up two records, export them back.
        int[][] arrays = {{6, 1, 2, 3, 4, 5, 6}, {7, 1, 2, 3, 4}, {8, 1, 2, 3, 4, 5, 6}};
        // Each row is a type id followed by two records' worth of values, for example type 6 takes
        // 6 ints for two records of 3.
        for (int[] a : arrays) {
            // Drops the leading type id so only the record values are passed to the codec.
            int[] values = java.util.Arrays.copyOfRange(a, 1, a.length);
            Object arr = EXCHANGE.Alloc(a[0], 2);
            assertEquals(values.length, EXCHANGE.SetupObject(arr, a[0], values, 0, 2));
            int[] out = new int[values.length];
            assertEquals(values.length, EXCHANGE.ExportData(arr, a[0], out, 0, 2));
            assertArrayEquals(values, out);
        }
        Object reports = EXCHANGE.Alloc(9, 1);
        // With count 1, type 9 consumes all 14 report values.
        assertEquals(14, EXCHANGE.SetupObject(reports, 9, report, 0, 1));

        // 1L << 40 is beyond int range and -2 is negative, so a matching export shows the 64-bit
        // path keeps full width and sign.
        long[] wide = {1, 1L << 40, -2};
        Object index64 = EXCHANGE.Alloc(10, 1);
        assertEquals(3, EXCHANGE.SetupObject64(index64, 10, wide, 0, 1));
        Parcel parcel = Parcel.obtain();
        ((SystemIndex64) index64).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        long[] out = new long[3];
        assertEquals(3, EXCHANGE.ExportData64(SystemIndex64.CREATOR.createFromParcel(parcel), 10, out, 0, 1));
        parcel.recycle();
        assertArrayEquals(wide, out);
        // Allocated for 3 records but set up and exported with count 2, so 6 longs pass through at
        // three per record.
        Object array64 = EXCHANGE.Alloc(11, 3);
        assertEquals(6, EXCHANGE.SetupObject64(array64, 11, new long[] {1, 2, 3, 4, 5, 6}, 0, 2));
        assertEquals(6, EXCHANGE.ExportData64(array64, 11, new long[6], 0, 2));
    }

    @Test
    public void codecChecks() {
        SystemIndex[] three = {new SystemIndex(), new SystemIndex(), new SystemIndex()};
        // Only count records are written, even when the array holds more.
        assertEquals(6, EXCHANGE.ExportData(three, 6, new int[6], 0, 2));
        // GameConfig records take two ints each, so two of the three records give 4.
        assertEquals(4, EXCHANGE.ExportData(new GameConfig[] {new GameConfig(), new GameConfig(), new GameConfig()}, 7, new int[4], 0, 2));
        // Six ints are needed for two records, so an output of 5 makes the call return -1.
        assertEquals(-1, EXCHANGE.ExportData(three, 6, new int[5], 0, 2));
        // A codec called directly with a type id other than its own returns -1.
        assertEquals(-1, new SystemIndexCodec().ExportData(new SystemIndex(), 2, new int[3], 0, 1));
        // A single SystemIndex under its single-record type 1 with count 2 gives -1.
        assertEquals(-1, EXCHANGE.ExportData(new SystemIndex(), 1, new int[6], 0, 2));
        // Thirteen input values, one short of PerfReport's 14, give -1.
        assertEquals(-1, EXCHANGE.SetupObject(new PerfReport(), 4, new int[13], 0, 1));
        assertEquals(-1, EXCHANGE.ExportData(new SystemIndex(), 12, new int[3], 0, 1));
        // Id 0 is not a supported type, so Alloc returns null instead of an object.
        assertNull(EXCHANGE.Alloc(0, 1));
        // Eleven supported types, matching ids 1 to 11 used above; id 12 was refused just before.
        assertEquals(11, EXCHANGE.GetSupportTypes().length);

        // A pool capped at 4 GameConfig records.
        ArrayPool pool = new ArrayPool(4, GameConfig.class, GameConfig[].class);
        assertEquals(3, pool.acquireArray(3));
        // The first cached record is kept to check, after the over-large request below, that it is
        // still there.
        Object first = pool.getCached(0);
        assertNotNull(pool.getCached(2));
        assertNull(pool.getCached(3));
        // A request for 9 is capped at the pool size of 4, and the cached array keeps length 4.
        assertEquals(4, pool.acquireArray(9));
        assertEquals(4, pool.cachedArray.length);
        // 3 maps to 2, one less.
        assertEquals(2, ValueConverter.toZeroBased(3));
        try {
            // The test pins that 0 throws NullPointerException rather than returning a value.
            ValueConverter.toZeroBased(0);
            fail();
        } catch (NullPointerException expected) {
        }
        assertNotNull(first);
    }

    @Test
    public void proxyAndStubAgreeOnEveryCall() throws Exception {
        // The proxy wraps a stub in the same process, so each call goes from proxy to stub and
        // back.
        MagtServiceProxy proxy = new MagtServiceProxy(new MagtServiceStub());
        MAGTInitCache cache = new MAGTInitCache();
        // These fields are set before initCache so the asserts after it can show they keep their
        // values.
        cache.packageName = "pkg";
        cache.appLicense = new byte[20];
        cache.render_tid = 9;
        assertEquals(0, proxy.initCache(1, 2, 60, cache));
        assertEquals("pkg", cache.packageName);
        assertEquals(9, cache.render_tid);
        assertEquals(-6, proxy.registerApp("ext", "tag", cache));
        assertNull(proxy.getService(0));
        PerfReport report = new PerfReport();
        // Non-zero fields are set so the asserts after collectReport can show the reply overwrote
        // them with 0.
        report.cpuLoad = 5;
        SystemIndex x = new SystemIndex();
        x.value = 5;
        assertEquals(0, proxy.collectReport(report, x, new SystemIndex(), new SystemIndex(), new SystemIndex(), new SystemIndex()));
        assertEquals(0, report.cpuLoad);
        assertEquals(0, x.value);
        assertEquals(0, proxy.queryIndexes(1, 0, new SystemIndex[3], 3));
        assertEquals(0, proxy.queryIndexes64(1, 0, new SystemIndex64[3], 3));
        assertEquals(0, proxy.queryIndex(1, 0, new SystemIndex()));
        assertEquals(0, proxy.requestBoost(1, 0, new BoostRequest()));
        assertEquals(0, proxy.setConfigs(new GameConfig[] {new GameConfig()}, 1));
        assertEquals(0, proxy.applyConfigs(new GameConfig[] {new GameConfig()}, 1));
        assertEquals(0, proxy.reportThreadLoads(new ThreadLoad[] {new ThreadLoad()}, 1));
        assertEquals(0, proxy.submitIds(2, new int[] {1, 2}));
        assertEquals(0, proxy.queryByName(1, "cfg"));
        // Seven int-returning calls are checked together through their sum.
        assertEquals(0, proxy.queryValue(1, 2, 3) + proxy.queryResult(1, 2) + proxy.queryMode(1) + proxy.queryFlag(1)
                + proxy.queryStatus(1) + proxy.queryCount(1) + proxy.applyPolicy(1, 2, 3, 4, 5));
        // The void calls are only checked to complete without throwing.
        proxy.setLimit(1, 2);
        proxy.setConfig(1, 2);
        proxy.notifyEvent(1, 2);
        proxy.reportTiming(1, 2, 3, 4, 5L);
        proxy.recordSample(1, 2, 3, 4, 5, 6L);
        proxy.postEvent(1, 2, 3);
        // asBinder returns the same binder the proxy was built around.
        assertSame(proxy.remote, proxy.asBinder());
    }
}
