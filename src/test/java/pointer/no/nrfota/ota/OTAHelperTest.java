/*
 * Tests OTAHelper.startOta against DfuDeviceStub, which intercepts GATT connections to ADDRESS and
 * answers each request on the main looper. Every callback is appended to events as text, so each
 * test compares the whole sequence in order.
 */
package pointer.no.nrfota.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nrfota.DfuDeviceStub;

@RunWith(RobolectricTestRunner.class)
public class OTAHelperTest {

    private static final String ADDRESS = "C2:11:22:33:44:55";

    /**
     * Holds callbacks in call order, for example "code 2" or "progress 100".
     */
    private final List<String> events = new ArrayList<>();

    private final OTAHelper.InnerCallback callback = new OTAHelper.InnerCallback() {
        public void onCode(int code) { events.add("code " + code); }
        public void onProgress(String progress) { events.add("progress " + progress); }
        public void onSuccess() { events.add("success"); }
        public void onFailure() { events.add("failure"); }
    };

    /**
     * Seeding with the length makes each buffer the same on every run.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    private void run(byte[] dat, byte[] bin) {
        OTAHelper.startOta(RuntimeEnvironment.getApplication(), ADDRESS, dat, bin, callback);
        // The stub posts each answer to the main looper, so a single idle runs the whole exchange
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void imageArrivesWholeAndUpdateSucceeds() {
        DfuDeviceStub device = new DfuDeviceStub(ADDRESS);
        byte[] dat = bytes(46), bin = bytes(333); // init packet of 3 pieces, image of 17 packets
        run(dat, bin);

        assertArrayEquals(dat, device.initPacket.toByteArray());
        assertArrayEquals(bin, device.image.toByteArray());
        // Progress is reported once from a receipt before the end and once at 100, then success
        // follows.
        assertEquals(List.of("code 2", "code 3", "code 3", "code 4", "progress 72.07", "progress 100", "success"), events);
    }

    @Test
    public void linkDroppedBeforeConnectingGivesCode5() {
        // The stub drops the link with status 0 before connecting, so only code 2 and then code 5
        // arrive.
        new DfuDeviceStub(ADDRESS).dropBeforeConnect = true;
        run(bytes(14), bytes(100));
        assertEquals(List.of("code 2", "code 5"), events);
        // The GATT the helper opened must be closed after the drop.
        assertTrue(shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void imageRefusedAtStartFails() {
        DfuDeviceStub device = new DfuDeviceStub(ADDRESS);
        // Room of 99 is below the 100-byte image, so the bootloader answers the size with status 4
        // and receives no image bytes.
        device.room = 99;
        run(bytes(14), bytes(100));
        assertEquals(List.of("code 2", "code 3", "code 3", "code 4", "failure"), events);
        assertEquals(0, device.image.size());
    }

    @Test
    public void errorStatusAfterBootloaderConnectFails() {
        // The bootloader link drops with status 8 right after connecting, and this gives the same
        // events as a refused start.
        new DfuDeviceStub(ADDRESS).bootloaderLinkError = 8; // link lost
        run(bytes(14), bytes(100));
        assertEquals(List.of("code 2", "code 3", "code 3", "code 4", "failure"), events);
    }
}
