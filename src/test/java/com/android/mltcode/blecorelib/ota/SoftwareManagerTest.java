/*
 * Pins how SoftwareManager turns version strings from the device, the server and the UI into four
 * numeric parts plus a version code, and when it reports that an update is needed. parts prints
 * firmware code, main, major and minor, then the code.
 */
package com.android.mltcode.blecorelib.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.mltcode.blecorelib.ota.SoftwareManager.SoftwareInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoftwareManagerTest {

    private static String parts(SoftwareInfo info) {
        return info.getFirmwareCode() + "/" + info.getMain() + "/" + info.getMajor() + "/" + info.getMinor() + " " + info.getVersionCode();
    }

    @Test
    public void versionsParseAsEachSourceWritesThem() {
        // A device string with fewer than four parts gets a leading 0, and "1.23" splits its last
        // part into single digits, so both give 0.1.2.3.
        assertEquals("0/1/2/3 0.1.2.3", parts(SoftwareManager.parserFromDevice("1.2.3", 7)));
        assertEquals("0/1/2/3 0.1.2.3", parts(SoftwareManager.parserFromDevice("1.23", 7)));
        assertEquals("5/1/2/3 5.1.2.3", parts(SoftwareManager.parserFromDevice("5.1.2.3", 7)));
        // An unparseable string keeps its text as the code and still records the sequence number.
        assertEquals(7, SoftwareManager.parserFromDevice("x.y", 7).getDeviceSeq());
        assertEquals("x.y", SoftwareManager.parserFromDevice("x.y", 7).getVersionCode());
        assertEquals("1/2/3/4 1234", parts(SoftwareManager.parserFromService(true, "1234")));
        // A non-digit leaves major and minor at 0 but keeps the text as the code; a
        // three-character code yields no code at all.
        assertEquals("1/2/0/0 12a4", parts(SoftwareManager.parserFromService(false, "12a4")));
        assertNull(SoftwareManager.parserFromService(false, "123").getVersionCode());
        // A three-part UI version gets a leading 1, a four-part one is taken as it stands, and the
        // code drops the dots.
        assertEquals("1/2/3/4 1234", parts(SoftwareManager.parserUiVersion("2.3.4")));
        assertEquals("9/2/3/4 1234", parts(SoftwareManager.parserUiVersion("9.2.3.4")));
    }

    @Test
    public void updateIsNeededOnlyForANewerMainMajorOrMinor() {
        SoftwareManager.reSet();
        SoftwareManager manager = SoftwareManager.getManager();
        List<String> notified = new ArrayList<>();
        manager.setOnSoftwareUpdateListener(notified::add);
        assertFalse(manager.isNeedUpdate());
        // Setting device info notifies the listener with its version code.
        manager.deviceSoftwareInfo(SoftwareManager.parserFromDevice("1.2.3", 0));
        assertEquals("[0.1.2.3]", notified.toString());
        // Each code differs from 0123 in one digit: a larger second, third or fourth digit means
        // an update, a smaller earlier digit outweighs a larger later one (0119), equal means
        // none, and the first digit alone (9123) is ignored.
        String[][] cases = {{"0223", "true"}, {"0023", "false"}, {"0133", "true"}, {"0119", "false"}, {"0124", "true"}, {"0123", "false"}, {"9123", "false"}};
        for (String[] c : cases) {
            manager.setLastFirmware(SoftwareManager.parserFromService(false, c[0]));
            // The case's code is the assertion message, so a failure names it.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), manager.isNeedUpdate());
        }
        manager.setLastUiSoftwareInfo(SoftwareManager.parserUiVersion("0.0.1"));
        assertFalse(manager.isNeedUpdateUI());
        manager.getDeviceUiSoftwareInfo();
        // Only the getter call happens between these two asserts, yet the answer turns to true.
        assertTrue(manager.isNeedUpdateUI());
        // A device UI version equal to the server's means no update.
        manager.setDeviceUiSoftwareInfo(SoftwareManager.parserUiVersion("0.0.1"));
        assertFalse(manager.isNeedUpdateUI());
    }
}
