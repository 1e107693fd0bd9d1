/*
 * Robolectric tests that drive BandD3Handler against BandStub, record every CmdCallback call as
 * text, and compare that text and the frames the band received. connect builds the band, wires a
 * proxy callback, connects and drains the main looper; most tests start from it, so the first
 * three received frames are always the bind exchange. SoftwareManager and CmdSender.isDFUMode are
 * static, so they are reset before each test. Timeouts are reached with the looper's idleFor, not
 * real waiting.
 */
package com.android.mltcode.blecorelib.bracelet.d3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.mltcode.blecorelib.cmd.CmdCallback;
import com.android.mltcode.blecorelib.dfu.DfuUpdate;
import com.android.mltcode.blecorelib.imp.CmdHandler;
import com.android.mltcode.blecorelib.imp.Command;
import com.android.mltcode.blecorelib.ota.SoftwareManager;
import com.android.mltcode.blecorelib.utils.ContextUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import band.BandStub;
import nrfota.DfuDeviceStub;
import pointer.no.nrfota.ota.OTAHelper;
import pointer.no.nrfota.ota.OTAInitializer;

@RunWith(RobolectricTestRunner.class)
public class BandD3HandlerTest {

    /**
     * One entry per callback call, in call order: the method name followed by show of its
     * arguments.
     */
    private final List<String> calls = new ArrayList<>();
    private BandStub band;
    private BandD3Handler handler;
    /**
     * Copied into the band by connect, so a test must set it before calling connect.
     */
    private boolean indicates;

    @Before
    public void reset() {
        SoftwareManager.reSet();
        CmdSender.isDFUMode = false;
    }

    private void connect(int maxSize) {
        // maxSize is the largest write the band takes; frames longer than it are split, as
        // framesLongerThanTheBandsLargestWriteGoInPieces shows.
        band = new BandStub("C0:11:22:33:44:55", "1.0", "1.23", "2.0.1", maxSize);
        band.batteryMode = 1;
        band.battery = 55;
        band.indicates = indicates;
        handler = new BandD3Handler(RuntimeEnvironment.getApplication());
        // Every CmdCallback method gets the same handler: it records the call, and its result is
        // the Boolean from calls.add, which void methods discard.
        handler.setCallbacks((CmdCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CmdCallback.class},
                (p, m, args) -> calls.add(m.getName() + show(args == null ? new Object[0] : args))));
        handler.connect(band.device);
        // Without this drain the bind replies stay queued and connect would return before the bind
        // finishes.
        idle();
    }

    private static void idle() {
        // idle runs only tasks already due; delayed tasks such as command timeouts need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Values as text; the library's beans through their getters, sorted by name. */
    public static String show(Object v) throws Exception {
        // Arrays and Lists become a bracketed list of their shown items; primitive arrays are not
        // Object[] and fall through to String.valueOf.
        if (v instanceof Object[] || v instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object o : v instanceof List ? ((List<?>) v).toArray() : (Object[]) v) {
                items.add(show(o));
            }
            return items.toString();
        }
        // Only classes whose name contains .bean. are opened up; null and every other value print
        // through String.valueOf.
        if (v == null || !v.getClass().getName().contains(".bean.")) {
            return String.valueOf(v);
        }
        // A TreeMap sorts the getters by name with get or is removed, so getDate and getHeartrate
        // print as {Date=..., Heartrate=...} whatever order reflection gives.
        TreeMap<String, String> fields = new TreeMap<>();
        for (Method m : v.getClass().getDeclaredMethods()) {
            // getDeclaredMethods sees only the bean's own class, so inherited getters are left
            // out.
            if (m.getParameterCount() == 0 && m.getName().matches("(get|is).+")) {
                fields.put(m.getName().replaceFirst("^(get|is)", ""), show(m.invoke(v)));
            }
        }
        return fields.toString();
    }

    public static byte[] hex(String s) {
        // Two hex digits per byte: "0A01" gives {0x0A, 0x01}; an odd trailing digit is dropped
        // because length / 2 rounds down, and values above 7F wrap to negative bytes.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private List<String> sentAfterBind() {
        List<String> out = new ArrayList<>();
        // Skips the three frames connect's bind exchange produced; Arrays.toString shows signed
        // bytes, so 0x83 prints as -125 and 0xA0 as -96.
        for (byte[] f : band.received.subList(3, band.received.size())) {
            out.add(Arrays.toString(f));
        }
        return out;
    }

    @Test
    public void bindGivesVersionsThenSetsTimeAndReadsBattery() {
        connect(20);
        // Battery mode 1 given to the band in connect comes back as CHARGING.
        assertEquals(Arrays.asList("onBindReceived[SUCCESS, 1.23, 2.0.1]", "onBatteryReceived[CHARGING, 55]"), calls);
        SoftwareManager.SoftwareInfo device = SoftwareManager.getManager().getDeviceSoftwareInfo();
        // The device's "1.23" comes back as four parts with a leading 0.
        assertEquals("0.1.2.3", device.getVersionCode());
        assertEquals("1.0", device.getProtocolVersion());
        // The UI version "2.0.1" becomes "1201": a leading 1 and no dots, the form
        // SoftwareManagerTest shows for three-part UI versions.
        assertEquals("1201", SoftwareManager.getManager().getDeviceUiSoftwareInfo().getVersionCode());
        // Frames 0 to 2 are the bind request, the eight-byte time frame and the battery read, in
        // that order.
        assertArrayEquals(new byte[]{0x61, 0}, band.received.get(0));
        assertEquals(0x02, band.received.get(1)[0]);
        assertEquals(8, band.received.get(1).length);
        assertArrayEquals(new byte[]{0x27, 0}, band.received.get(2));
    }

    @Test
    public void aBandThatOnlyIndicatesIsHeardToo() {
        indicates = true;
        connect(20);
        assertEquals("onBindReceived[SUCCESS, 1.23, 2.0.1]", calls.get(0));
    }

    @Test
    public void framesLongerThanTheBandsLargestWriteGoInPieces() {
        // With a six-byte limit the eight-byte time frame arrives as 6 then 2 bytes, so four
        // writes appear instead of three, and index 1 still starts with the frame's first byte.
        connect(6);
        assertEquals(Arrays.asList(2, 6, 2, 2), Arrays.asList(band.received.stream().map(f -> f.length).toArray()));
        assertEquals(0x02, band.received.get(1)[0]);
    }

    @Test
    public void reportsReachTheirCallbacksAckedExactlyWhenAsked() {
        connect(20);
        calls.clear();
        // Expected start time for the pace report: a seconds value moved back by the local
        // time-zone offset in hours, then scaled to milliseconds, so the case holds in any zone.
        long start = (0x65000000L - ContextUtil.getTimeZoneHour() * 3600) * 1000;
        String[][] cases = {
                {"0A010178", "onHeartrateAlarmReceived[ON, 120]"},
                {"0B000048", "onAlldayHeartrateReceived[OFF, 72]"},
                {"240118050102E00148F40150", "onHeartrateReceived[[{Date=2024-05-01, Heartrate=72, Timestamps=480}, {Date=2024-05-01, Heartrate=80, Timestamps=500}]]"},
                {"240118050180E00148", "onHeartrateReceived[[{Date=2024-05-01, Heartrate=72, Timestamps=480}]]"},
                {"2300180501033C0001780002A40100", "onSleepDataReceived[{Date=2024-05-01, Sleeps=[{Date=2024-05-01, EndTimestamps=120, Mode=LIGHT, StartTimestamps=60}, {Date=2024-05-01, EndTimestamps=420, Mode=DEEP, StartTimestamps=120}]}]"},
                {"2201180501011C02011E00B80B00006009000096000000", "onSportsDataReceived[[{Calorie=150, Date=2024-05-01, Distance=2400, Mode=RUN, SportsTime=30, Step=3000, Timestamps=540}]]"},
                {"0301010001071E7F", "onClockReceived[[{Content=null, Hour=7, Munite=30, Opened=ON, Repeat=127, Type=ALARM, VibrationTime=0}]]"},
                {"0F0001030115001F0502C4E3", "onClockReceived[[{Content=你, Hour=21, Munite=0, Opened=ON, Repeat=31, Type=MEDICINE, VibrationTime=5}]]"},
                {"250118050101E0014C78", "onBloodPressureReceived[[{Date=2024-05-01, High=120, Low=76, Timestamps=480}]]"},
                {"27010264", "onBatteryReceived[FULL, 100]"},
                {"30010000006502F401", "onSportsPeiSpeedReceive[METRIC, " + start + ", [500]]"},
                {"060103", "onNoticeWaysReceived[ON, ON]"},
                {"17010200", "onSportsStateChangeReceive[RUN, START]"},
                {"830101", "onCallStateChangeReceived[ANSWER]"},
                {"A0010102", "onTestDataReceived[true, 01,02,]"}};
        for (String[] c : cases) {
            // All frames are queued before a single idle, so the callbacks must come out in the
            // order the frames were reported.
            band.report(hex(c[0]));
        }
        idle();
        List<String> expected = new ArrayList<>();
        for (String[] c : cases) {
            expected.add(c[1]);
        }
        assertEquals(expected, calls);
        // 0x0A and 0x27 never ack; the others ack when their second byte asks
        assertEquals(Arrays.asList("[36, 0, 0]", "[36, 0, 0]", "[34, 0, 0]", "[3, 0, 0]", "[37, 0, 0]", "[48, 0, 0]", "[6, 0, 0]", "[23, 0, 0]", "[-125, 0, 0]", "[-96, 0, 0]"),
                sentAfterBind());
    }

    @Test
    public void queuedCommandsReachSuccessErrorOrTimeout() {
        BandD3Handler idleHandler = new BandD3Handler(RuntimeEnvironment.getApplication());
        // A handler that never connected refuses the command and returns false.
        assertFalse(idleHandler.sendCommand(null, new Command(Command.CommandType.WRITE, BandStub.SERVICE, BandStub.WRITE, new byte[]{1})));
        connect(20);
        List<String> results = new ArrayList<>();
        Command.Callback callback = new Command.Callback() {
            public void success(CmdHandler h, Command c, Object result) { results.add("success " + Arrays.toString(c.data)); }
            public void error(CmdHandler h, Command c, String message) { results.add("error " + message); }
            public boolean timeout(CmdHandler h, Command c) {
                results.add("timeout " + Arrays.toString(c.data));
                band.answering = c.data[0] == 2; // the band answers again, and the second command is retried
                return band.answering;
            }
        };
        handler.sendCommand(callback, new Command(Command.CommandType.WRITE, BandStub.SERVICE, BandStub.WRITE, new byte[]{0x27, 0}));
        // Three of the four first commands name a missing characteristic or service; each gets its
        // own error at once without holding up the next one.
        handler.sendCommand(callback, new Command(Command.CommandType.WRITE, BandStub.SERVICE, UUID.randomUUID(), new byte[]{0}));
        handler.sendCommand(callback, new Command(Command.CommandType.READ, UUID.randomUUID(), BandStub.WRITE, null));
        handler.sendCommand(callback, new Command(Command.CommandType.ENABLE_NOTIFY, BandStub.SERVICE, UUID.randomUUID(), null));
        idle();
        // The band now stays silent, so both writes wait for their timeouts; the callback's answer
        // decides a retry: [1] is dropped, [2] is sent again and succeeds.
        band.answering = false;
        handler.sendCommand(callback, new Command(Command.CommandType.WRITE, BandStub.SERVICE, BandStub.WRITE, new byte[]{1}));
        handler.sendCommand(callback, new Command(Command.CommandType.WRITE, BandStub.SERVICE, BandStub.WRITE, new byte[]{2}));
        // 21 simulated seconds let both queued waits expire in turn and the retried write
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // a write that fails at once leaves no timer behind for the silent band's notify command
        band.answering = false;
        handler.sendCommand(callback, new Command(Command.CommandType.WRITE, BandStub.SERVICE, UUID.randomUUID(), new byte[]{3}));
        handler.sendCommand(callback, new Command(Command.CommandType.ENABLE_NOTIFY, BandStub.SERVICE, BandStub.NOTIFY, null));
        // Had a timer been left for the notify command, a "timeout null" entry would appear in
        // results within these 11 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Arrays.asList("success [39, 0]", "error no characteristic", "error service is not offered by the remote device",
                "error no characteristic", "timeout [1]", "timeout [2]", "success [2]", "error no characteristic"), results);
    }

    @Test
    public void uiUploadRunsToFinishWithProgress() {
        connect(20);
        calls.clear();
        // Fifty bytes against a 20-byte write limit: each progress step is 14 bytes, 28 percent
        // (28, 56, 84), the last step the remaining 8 bytes, then FINISH.
        byte[] file = new byte[50];
        Arrays.fill(file, (byte) 7);
        UIupdate.getUiUpdate().startUpdate(handler, file);
        idle();
        assertEquals(Arrays.asList("onOtaUpdateReceived[PROGRESS, 28.0]", "onOtaUpdateReceived[PROGRESS, 56.0]",
                "onOtaUpdateReceived[PROGRESS, 84.0]", "onOtaUpdateReceived[PROGRESS, 100.0]", "onOtaUpdateReceived[FINISH, 100.0]"), calls);
        // The bytes BandStub collected must equal the file exactly, so no chunk was lost or
        // repeated.
        assertArrayEquals(file, band.uiFile.toByteArray());
    }

    @Test
    public void dfuModeHandsTheScannedAddressToOtaHelper() {
        connect(20);
        // A second device at a different address is advertised with the DFU service UUID, so the
        // scan started by startDfu can find it.
        DfuDeviceStub dfuDevice = new DfuDeviceStub("C2:11:22:33:44:56");
        BandStub.advertise("C2:11:22:33:44:56", OTAInitializer.dfuServiceUuid);
        List<String> events = new ArrayList<>();
        byte[] image = new byte[100];
        Arrays.fill(image, (byte) 3);
        DfuUpdate.startDfu(RuntimeEnvironment.getApplication(), handler, new byte[14], image, new OTAHelper.InnerCallback() {
            public void onCode(int code) { events.add("code " + code); }
            public void onProgress(String progress) { }
            public void onSuccess() { events.add("success"); }
            public void onFailure() { events.add("failure"); }
        });
        idle();
        // The fourth frame, right after the bind frames, carries the image length 100 from its
        // third byte on.
        assertArrayEquals(new byte[]{(byte) 0xC1, 0, 100, 0, 0, 0}, band.received.get(3));
        assertEquals("code 2", events.get(0));
        assertEquals("success", events.get(events.size() - 1));
        assertArrayEquals(image, dfuDevice.image.toByteArray());
        // isDFUMode must be back to false once the update has succeeded.
        assertFalse(CmdSender.isDFUMode);
    }

    @Test
    public void parserSkipsShortUnknownAndOutOfRangeFrames() {
        connect(20);
        calls.clear();
        // Of these ten frames only five calls come out; the others are dropped quietly and the
        // loop goes on to the next frame.
        String[] frames = {"9901", "8101", "0B010548", "830102", "210100", "1701FF00", "6100FF", "C10100", "C50001", "FF0062"};
        for (String f : frames) {
            band.report(hex(f));
        }
        idle();
        assertEquals(Arrays.asList("onBindReceived[FAIL, null, null]", "onOtaUpdateReceived[REJECT, 0.0]",
                "onOtaUpdateReceived[ERROR, 0.0]", "disConnectBle[]", "onBatteryReceived[CHARGING, 55]"), calls);
        // the failed bind still sets the time and reads the battery, in whole frames
        assertEquals(8, band.received.get(3).length);
        // Three bind frames plus the time frame and battery read; nothing else is sent, so none of
        // the dropped reports was acknowledged.
        assertEquals(5, band.received.size());
    }

    @Test
    public void unbindTimesOutUnlessTheBandAnswers() {
        connect(20);
        calls.clear();
        CmdSender sender = (CmdSender) handler.cmdSender;
        sender.unbind();
        // The band answers the first unbind, which leads to the first disconnect.
        band.report(hex("FF0062"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // This unbind gets no answer; within 6 simulated seconds it times out and still
        // disconnects, giving the second disConnectBle.
        sender.unbind();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Arrays.asList("disConnectBle[]", "disConnectBle[]"), calls);
        // Index 3 is the first unbind request, right after the bind frames.
        assertArrayEquals(new byte[]{0x62, 0}, band.received.get(3));
    }
}
