/*
 * Runs BandD3Handler against BandStub in Robolectric: it connects, feeds the band.reports frames
 * through band.report, then passes a generated file to UIupdate. The main looper is idled after
 * each stage so that work queued by one stage runs before the next stage begins.
 */
import static com.android.mltcode.blecorelib.bracelet.d3.BandD3HandlerTest.hex;
import static com.android.mltcode.blecorelib.bracelet.d3.BandD3HandlerTest.show;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.mltcode.blecorelib.bracelet.d3.BandD3Handler;
import com.android.mltcode.blecorelib.bracelet.d3.UIupdate;
import com.android.mltcode.blecorelib.cmd.CmdCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

import band.BandStub;

/**
 * Connects to the band stand-in, binds, receives the report frames given as input and uploads a
 * UI file, printing each callback with its values. Input: -Dband.reports=HEX,HEX,... (frames
 * [cmd][ack][payload]), -Dband.uiSize=N, and the band's -Dband.firmware, -Dband.ui, -Dband.battery.
 */
@RunWith(RobolectricTestRunner.class)
public class BandExample {

    @Test
    public void run() throws Exception {
        BandStub band = new BandStub("C0:11:22:33:44:55", "1.0", System.getProperty("band.firmware", "1.2.3"),
                System.getProperty("band.ui", "1.0.2"), 20);
        band.battery = Integer.getInteger("band.battery", 80);
        BandD3Handler handler = new BandD3Handler(RuntimeEnvironment.getApplication());
        // The proxy logs every callback by method name and arguments and returns null; a null args
        // array is shown as empty.
        handler.setCallbacks((CmdCallback) Proxy.newProxyInstance(CmdCallback.class.getClassLoader(), new Class<?>[]{CmdCallback.class},
                (proxy, method, args) -> {
                    System.out.println(method.getName() + show(args == null ? new Object[0] : args));
                    return null;
                }));
        handler.connect(band.device);
        shadowOf(Looper.getMainLooper()).idle();
        // Splitting an empty property yields one empty string, which the isEmpty check skips.
        // Entries are trimmed, so "0501AA, 0600" sends 0501AA and then 0600.
        for (String hex : System.getProperty("band.reports", "").split(",")) {
            if (!hex.isEmpty()) {
                band.report(hex(hex.trim()));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        byte[] file = new byte[Integer.getInteger("band.uiSize", 100)];
        // The cast wraps past 127, so a 200-byte file holds 0..127 and then -128..-57; the default
        // size of 100 gives 0..99.
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) i;
        }
        UIupdate.getUiUpdate().startUpdate(handler, file);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("band received: " + show(band.received.stream().map(BandExample::hexOf).toArray()) + ", UI file " + band.uiFile.size() + " bytes");
    }

    /**
     * %02X prints a negative byte as its unsigned value, so {0x0A, (byte) 0xFF} gives "0AFF"; an
     * empty array gives an empty string.
     */
    private static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
