import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import nrfota.DfuDeviceStub;
import pointer.no.nrfota.ota.OTAHelper;

/**
 * Updates the DFU device stand-in with an init packet and an image. Input: -Dota.dat=PATH
 * -Dota.bin=PATH; prints the codes, the progress lines, the outcome and whether the device got
 * the files whole.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaExample {

    @Test
    public void run() throws Exception {
        byte[] dat = Files.readAllBytes(Paths.get(System.getProperty("ota.dat")));
        byte[] bin = Files.readAllBytes(Paths.get(System.getProperty("ota.bin")));
        String address = "C2:11:22:33:44:55";
        DfuDeviceStub device = new DfuDeviceStub(address);
        OTAHelper.startOta(RuntimeEnvironment.getApplication(), address, dat, bin, new OTAHelper.InnerCallback() {
            public void onCode(int code) { System.out.println("code " + code); }
            public void onProgress(String progress) { System.out.println("progress " + progress); }
            public void onSuccess() { System.out.println("success"); }
            public void onFailure() { System.out.println("failure"); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("device's init packet equals the .dat: " + Arrays.equals(dat, device.initPacket.toByteArray()));
        System.out.println("device's image equals the .bin: " + Arrays.equals(bin, device.image.toByteArray()));
    }
}
