/*
 * Runs NetworkCenter through a whole session and waits on counters fed by two callback stubs:
 * answers counts 0x8001 answers, state holds the last network state, and gotData marks the 0x9101
 * message. Each step sends something and then polls await until the expected total is reached. The
 * run expects one answer after start, a second after the alarm fires, one per data packet plus the
 * server data, and a last one with state 0 after stop.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.lanvofen.commcenter.crossprocess.INetResult;
import com.lanvofen.commcenter.crossprocess.IOnNetworkStateChangeListener;
import com.lanvofen.commcenter.network.NetworkCenter;
import com.lanvofen.commcenter.protocol.Protocol;
import com.lanvofen.commcenter.protocol.ProtocolModel;
import com.lanvofen.commcenter.service.Device;
import com.lanvofen.commcenter.service.LoginDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Starts the comm center against a running bus server (-Dbus.host, -Dbus.port; device
 * -Dbus.sn), logs in, fires the heartbeat alarm once, uploads -Dbus.size bytes of data, gets the
 * server's data message and logs out, printing each result the callbacks got.
 */
@RunWith(RobolectricTestRunner.class)
public class CommCenterExample {
    private final AtomicInteger answers = new AtomicInteger();
    /**
     * Stays -1 until the listener first reports, so the final check for 0 can only pass after a
     * lost-state callback.
     */
    private volatile int state = -1;
    private volatile boolean gotData;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device device = new Device();
        device.sn = System.getProperty("bus.sn", "86012345678901234567");
        LoginDataSource.getInstance().setDevice(device);
        INetResult result = new INetResult.Stub() {
            public void onNetResult(int type, int code, byte[] data) {
                // The mask keeps the low 16 bits of the constant, so a short such as (short)
                // 0x8001, which is -32767, still equals the int type 32769.
                if (type == (Protocol.CID_RESPONE_SERVER_TO_CLIENT & 0xffff)) {
                    ByteBuffer body = ByteBuffer.wrap(data);
                    // ByteBuffer reads big-endian and arguments are evaluated left to right, so
                    // the body is read as a 2-byte cid, then a 2-byte serial, then a 1-byte
                    // result.
                    System.out.printf("answer 0x8001: cid=0x%04x serial=%d result=%d%n",
                            body.getShort(), body.getShort(), body.get());
                    answers.incrementAndGet();
                } else if (type == (Protocol.CID_DATA_SERVER_TO_CLIENT & 0xffff)) {
                    System.out.println("server data 0x9101: " + new String(data));
                    gotData = true;
                } else {
                    System.out.println("result " + type + " code " + code + (data == null ? "" : ": " + new String(data)));
                }
            }
        };
        IOnNetworkStateChangeListener listener = new IOnNetworkStateChangeListener.Stub() {
            public void onNetworkStateChange(int nState) {
                System.out.println("network state: " + (nState == 1 ? "connected" : "lost"));
                state = nState;
            }
        };
        NetworkCenter center = NetworkCenter.getInstance();
        center.start(context, System.getProperty("bus.host", "127.0.0.1"), Integer.getInteger("bus.port", 9000), result, listener);
        // Only this first wait ends the run on timeout; the later waits carry on even if their
        // condition never held.
        if (!await(() -> answers.get() == 1)) return;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Waits until an alarm has been scheduled, since firing needs one to exist; the fired
        // alarm is expected to draw the second answer.
        await(() -> alarms.peekNextScheduledAlarm() != null);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        await(() -> answers.get() == 2);
        byte[] data = new byte[Integer.getInteger("bus.size", 3000)];
        // Seeding with the length makes a given size produce the same bytes on every run.
        new Random(data.length).nextBytes(data);
        List<byte[]> packets = new Protocol(context).makeDataPacket(List.of(new ProtocolModel(data)));
        System.out.println("uploading " + data.length + " bytes in " + packets.size() + " packet(s)");
        for (byte[] packet : packets) center.send(packet);
        // Each packet is expected to draw one answer, so with 2 packets the target is 4 answers
        // plus the server's data message.
        await(() -> gotData && answers.get() == 2 + packets.size());
        center.stop();
        await(() -> state == 0 && answers.get() == 3 + packets.size());
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 20 ms each round, so it waits
     * about 10 s at most. A last idle and recheck lets a condition met during the final sleep
     * still count.
     */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
