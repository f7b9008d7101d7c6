/*
 * Robolectric tests that SharepreferenceUtil stores values in a named preferences file and reads
 * them back: a whole UpdateInfo through saveClass and getClass, and plain int, boolean and string
 * values.
 */
package com.zalrezo.lbs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalrezo.lbs.bean.UpdateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharepreferenceUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void classRoundTripsThroughBase64() {
        UpdateInfo info = new UpdateInfo();
        info.appvercode = "2";
        info.downloadurl = "http://127.0.0.1/app.apk";
        info.downloadSize = 42;
        // All three fields, including the numeric downloadSize, must survive the round trip
        // through file "versionCheck" under key "UPDATEINFO".
        SharepreferenceUtil.saveClass(context, "versionCheck", "UPDATEINFO", info);

        // The result type is taken from the assignment. If nothing were stored, the null default
        // would make the field reads below throw.
        UpdateInfo back = SharepreferenceUtil.getClass(context, "versionCheck", "UPDATEINFO", null);
        assertEquals("2", back.appvercode);
        assertEquals("http://127.0.0.1/app.apk", back.downloadurl);
        assertEquals(42, back.downloadSize);
    }

    @Test
    public void primitivesRoundTrip() {
        SharepreferenceUtil.putSharePreInt(context, "sp", "i", 7);
        SharepreferenceUtil.putSharePreBoolean(context, "sp", "b", true);
        SharepreferenceUtil.putSharePreString(context, "sp", "s", "v");
        // Each default (0, false, null) differs from the stored value, so passing asserts prove
        // the reads found the writes.
        assertEquals(7, SharepreferenceUtil.getSharePreInt(context, "sp", "i", 0));
        assertTrue(SharepreferenceUtil.getSharePreBoolean(context, "sp", "b", false));
        assertEquals("v", SharepreferenceUtil.getSharePreString(context, "sp", "s", null));
    }
}
