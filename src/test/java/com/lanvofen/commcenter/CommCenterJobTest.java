/*
 * Runs a whole client session through NetworkCenter against a local server: a failed start while
 * nothing listens, then login, a heartbeat fired from the alarm manager, a three-packet upload
 * with the server's message and the client's answer, and logout on stop. Results arrive on other
 * threads through the INetResult and state listener stubs into synchronized lists, and await polls
 * them while draining the main looper. The end checks the exact order of command ids the server
 * got, plus each frame's check code and identity.
 */
package com.lanvofen.commcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import bus.BusServerStub;

@RunWith(RobolectricTestRunner.class)
public class CommCenterJobTest {
    /**
     * Every frame the server receives must carry this serial as its identity.
     */
    private static final String SN = "86012345678901234567";
    /**
     * results and bodies grow together, one entry per onNetResult, so the same index pairs a type
     * and code with its body.
     */
    private final List<int[]> results = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> bodies = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> states = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void sessionAgainstBusServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device device = new Device();
        device.sn = SN;
        LoginDataSource.getInstance().setDevice(device);
        INetResult netResult = new INetResult.Stub() {
            public void onNetResult(int type, int code, byte[] data) {
                // bodies is filled before results, so under results' lock every index below
                // results.size() already has its body.
                bodies.add(data);
                results.add(new int[]{type, code});
            }
        };
        IOnNetworkStateChangeListener listener = new IOnNetworkStateChangeListener.Stub() {
            public void onNetworkStateChange(int state) {
                states.add(state);
            }
        };
        int port;
        // Binding port 0 yields a free port, closed at once, so the first start finds nothing
        // listening there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        NetworkCenter center = NetworkCenter.getInstance();
        center.start(context, "127.0.0.1", port, netResult, listener);
        await(() -> results.size() == 1);
        assertArrayEquals(new int[]{263, -17}, results.get(0));

        BusServerStub server = new BusServerStub(port);
        // The server now listens on that port, and start is called again on the same instance.
        center.start(context, "127.0.0.1", port, netResult, listener);
        await(() -> answered(Protocol.CID_LOGIN) == 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        await(() -> alarms.peekNextScheduledAlarm() != null);
        // Firing the scheduled alarm by hand sends the heartbeat without waiting for real time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        await(() -> answered(Protocol.CID_HEARTBEAT) == 1);

        byte[] data = new byte[3000];
        new Random(7).nextBytes(data);
        List<byte[]> packets = new Protocol(context).makeDataPacket(List.of(new ProtocolModel(data)));
        assertEquals(3, packets.size());
        for (byte[] packet : packets) center.send(packet);
        // Waits until every packet is acknowledged, the server's 0x9101 message has arrived and
        // the client's answer has reached the server: login, heartbeat, three data frames, then
        // that answer.
        await(() -> answered(Protocol.CID_DATA) == packets.size() && received(0x9101) != null
                && server.received.size() == 3 + packets.size());
        assertTrue(new String(received(0x9101)).startsWith("received 3000 bytes"));
        BusServerStub.Frame reply = server.received.get(2 + packets.size());
        assertEquals(Protocol.CID_RESPONE_TO_SEREVER, reply.cid);
        assertEquals(0x9101, ByteBuffer.wrap(reply.body).getShort() & 0xffff);

        center.stop();
        // The listener must have seen exactly two states, a connect and then a disconnect.
        await(() -> answered(Protocol.CID_LOGOUT) == 1 && states.size() == 2);
        assertEquals(List.of(1, 0), states);
        int[] cids = server.received.stream().mapToInt(f -> f.cid).toArray();
        assertArrayEquals(new int[]{0x1100, 0x0002, 0x1102, 0x1102, 0x1102, 0x0001, 0x1003}, cids);
        for (BusServerStub.Frame frame : server.received) {
            assertTrue(frame.checkOk);
            assertEquals(SN, frame.identity);
        }
        // Index 4, the last data packet, holds the full 3000 bytes as the server records it.
        assertArrayEquals(data, server.received.get(4).body);
        server.close();
    }

    /** How many 0x8001 answers with result 0 name this cid. */
    private int answered(short cid) {
        // Counts results of type 0x8001 whose body starts with this cid as a big-endian short and
        // has result 0 at byte 4.
        int n = 0;
        synchronized (results) {
            for (int i = 0; i < results.size(); i++) {
                ByteBuffer body = results.get(i)[0] == 0x8001 ? ByteBuffer.wrap(bodies.get(i)) : null;
                // get(4) is absolute, so it does not depend on the two bytes getShort moved past;
                // bytes 2 and 3 are skipped.
                if (body != null && body.getShort() == cid && body.get(4) == 0) n++;
            }
        }
        return n;
    }

    /**
     * First body whose result type equals cid, or null if none has arrived yet.
     */
    private byte[] received(int cid) {
        synchronized (results) {
            for (int i = 0; i < results.size(); i++) if (results.get(i)[0] == cid) return bodies.get(i);
        }
        return null;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 polls 20 ms apart, about ten seconds, draining the main looper each time so
        // posted callbacks run; the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
