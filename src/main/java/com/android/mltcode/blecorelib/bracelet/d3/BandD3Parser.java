/*
 * Decodes payloads received from the band into bean objects and passes each result to the
 * registered CmdCallback. paserResponse turns the command id into a two-digit uppercase hex string
 * and calls, by reflection, the private receive0xNN method with that name, so each handler's name
 * and its (byte, byte, byte[]) signature are what dispatch depends on. Most handlers read the
 * payload in order through a Packparser, fill beans, make one callback and then acknowledge
 * through sendResonse. The firmware-update replies (0xC1 to 0xC5) drive the UIupdate or DfuUpdate
 * singletons instead. setCallbacks must run first, because most handlers use callbacks and
 * commManager without a null check.
 */
package com.android.mltcode.blecorelib.bracelet.d3;

import com.android.mltcode.blecorelib.bean.Alarm;
import com.android.mltcode.blecorelib.bean.BloodOxygen;
import com.android.mltcode.blecorelib.bean.BloodPressure;
import com.android.mltcode.blecorelib.bean.DisplayItem;
import com.android.mltcode.blecorelib.bean.Heartrate;
import com.android.mltcode.blecorelib.bean.Longsit;
import com.android.mltcode.blecorelib.bean.MsgSwith;
import com.android.mltcode.blecorelib.bean.NotRemind;
import com.android.mltcode.blecorelib.bean.Person;
import com.android.mltcode.blecorelib.bean.Sleep;
import com.android.mltcode.blecorelib.bean.SleepBean;
import com.android.mltcode.blecorelib.bean.SleepRealData;
import com.android.mltcode.blecorelib.bean.Sports;
import com.android.mltcode.blecorelib.bean.SportsReult;
import com.android.mltcode.blecorelib.bean.SprotProcessBean;
import com.android.mltcode.blecorelib.bean.TimeStyleItem;
import com.android.mltcode.blecorelib.cmd.CmdCallback;
import com.android.mltcode.blecorelib.cmd.NotProguard;
import com.android.mltcode.blecorelib.dfu.DfuUpdate;
import com.android.mltcode.blecorelib.imp.CmdHandler;
import com.android.mltcode.blecorelib.mode.BatteryMode;
import com.android.mltcode.blecorelib.mode.CallStatusMode;
import com.android.mltcode.blecorelib.mode.ClockMode;
import com.android.mltcode.blecorelib.mode.DisplayAbleMode;
import com.android.mltcode.blecorelib.mode.DisplayMode;
import com.android.mltcode.blecorelib.mode.MessageMode;
import com.android.mltcode.blecorelib.mode.OtaMode;
import com.android.mltcode.blecorelib.mode.ResultMode;
import com.android.mltcode.blecorelib.mode.SexMode;
import com.android.mltcode.blecorelib.mode.SleepMode;
import com.android.mltcode.blecorelib.mode.SportsMode;
import com.android.mltcode.blecorelib.mode.SportsState;
import com.android.mltcode.blecorelib.mode.SportsUnitMode;
import com.android.mltcode.blecorelib.mode.SwithMode;
import com.android.mltcode.blecorelib.mode.SyncStatusMode;
import com.android.mltcode.blecorelib.mode.TimeStyleMode;
import com.android.mltcode.blecorelib.ota.SoftwareManager;
import com.android.mltcode.blecorelib.pack.Packparser;
import com.android.mltcode.blecorelib.utils.ContextUtil;
import com.android.mltcode.blecorelib.utils.DebugLogger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BandD3Parser {

    /**
     * Log tag passed to every DebugLogger call in this class.
     */
    private final String TAG = "WristbandParser";

    /**
     * Receives every decoded result. It is taken from the handler in setCallbacks and stays null
     * until that call.
     */
    private CmdCallback callbacks;

    /**
     * Gives the handlers access to cmdSender, which they use for acknowledgements, for the clock
     * and battery requests after binding, and for CmdSender-specific settings.
     */
    private CmdHandler commManager;

    public BandD3Parser() {
    }

    /**
     * Both fields come from the same handler, so acknowledgements and callbacks always belong to
     * one connection. Call this before any paserResponse.
     */
    public void setCallbacks(CmdHandler manager) {
        callbacks = manager.getCallbacks();
        commManager = manager;
    }

    /**
     * Handler lookup goes by name. For example, id 0x0B masked to 11 becomes "b", then "B", then
     * is padded to "0B", and receive0x0B is invoked. An id with no handler raises
     * NoSuchMethodException, which is only printed, so the frame is dropped. Any exception thrown
     * inside a handler, such as an enum index out of range, arrives wrapped in
     * InvocationTargetException and is printed, not rethrown.
     */
    public void paserResponse(CmdBean data) {
        try {

            // The mask is needed because a byte such as 0xC1 is negative in Java, and without the
            // mask toHexString would give "ffffffc1". The padding restores the leading zero that
            // toHexString drops, so 0x05 becomes "05".
            String ackString = Integer.toHexString(data.getCmdId() & 0xFF).toUpperCase();
            if (ackString.length() == 1) {
                ackString = "0" + ackString;
            }

            // dispatch to the receive0xNN handler matching the command id
            BandD3Parser.class.getDeclaredMethod("receive0x" + ackString, byte.class, byte.class, byte[].class).invoke(this, data.getCmdId(), data.getRequestAck(), data.getData());

            // Reached only when the handler returned normally, so a failed frame leaves no trace
            // in this log line.
            DebugLogger.d(TAG, String.format("cmd=%d requestAck=%d", data.getCmdId(), data.getRequestAck()));

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @NotProguard
    private void receive0x26(byte cmd, byte requestAck, byte[] data) {
        paserBloodOxygen(cmd, requestAck, data, 0);
    }

    /**
     * Payload layout: a year byte added to 2000, then month, day and a count byte, then 3-byte
     * records, each a readShortLH timestamp and a one-byte value. The count only decides the early
     * return and the list capacity. The loop runs until the parser is exhausted. Every record gets
     * the header date formatted as year-MM-dd, so month 3 becomes "03".
     */
    private void paserBloodOxygen(byte cmd, byte requestAck, byte[] data, int startIndex) {
        Packparser parser = new Packparser(data);
        parser.skip(startIndex);

        int year = parser.readByteToInt() + 2000;
        int month = parser.readByteToInt();
        int day = parser.readByteToInt();
        int size = parser.readByteToInt();

        // A count of zero ends the frame with no callback and no acknowledgement, even when the
        // band asked for one.
        if (size <= 0) {
            return;
        }

        List<BloodOxygen> temps = new ArrayList<BloodOxygen>(size);
        while (parser.hasNext()) {
            BloodOxygen item = new BloodOxygen();
            item.setDate(String.format("%d-%02d-%02d", year, month, day));
            item.setTimestamps(parser.readShortLH());
            item.setValue(parser.readByteToInt());
            temps.add(item);
        }

        callbacks.onBloodOxygenReceived(temps);
        sendResonse(cmd, requestAck);
    }

    @NotProguard
    private void receive0x25(byte cmd, byte requestAck, byte[] data) {
        paserBloodPressure(cmd, requestAck, data, 0);
    }

    /**
     * Same header as the blood-oxygen payload. Each record is 4 bytes: a readShortLH timestamp,
     * then the low value before the high value.
     */
    private void paserBloodPressure(byte cmd, byte requestAck, byte[] data, int startIndex) {
        Packparser parser = new Packparser(data);
        parser.skip(startIndex);

        int year = parser.readByteToInt() + 2000;
        int month = parser.readByteToInt();
        int day = parser.readByteToInt();
        int size = parser.readByteToInt();

        if (size <= 0) {
            return;
        }

        List<BloodPressure> temps = new ArrayList<BloodPressure>(size);

        while (parser.hasNext()) {
            BloodPressure item = new BloodPressure();
            item.setDate(String.format("%d-%02d-%02d", year, month, day));
            item.setTimestamps(parser.readShortLH());
            item.setLow(parser.readByteToInt());
            item.setHigh(parser.readByteToInt());

            temps.add(item);
        }

        callbacks.onBloodPressureReceived(temps);
        sendResonse(cmd, requestAck);
    }

    /**
     * Each MessageMode, in declaration order, takes bit i of the code, except OTHER, which takes
     * bit 31. For example, code 0x80000005 turns the modes with ordinals 0 and 2 on, plus OTHER. A
     * payload shorter than 4 bytes is read as a 16-bit value. No acknowledgement is sent for this
     * command.
     */
    @NotProguard
    private void receive0x40(byte cmd, byte requestAck, byte[] data) {

        Packparser parser = new Packparser(data);
        parser.skip(0);

        long code = data.length >= 4 ? parser.readIntLHToLong() : parser.readShortLH();


        MessageMode[] values = MessageMode.values();
        List<MsgSwith> temps = new ArrayList<MsgSwith>(values.length);

        for (int i = 0; i < values.length; i++) {
            MsgSwith item = new MsgSwith();
            item.setType(values[i]);

            if (item.getType() == MessageMode.OTHER) {

                long connect = code & 0x80000000;
                item.setMode(connect > 0 ? SwithMode.ON : SwithMode.OFF);
            } else {
                long flag = 1 << i;
                long targ = code & flag;
                item.setMode(targ > 0 ? SwithMode.ON : SwithMode.OFF);
            }
            temps.add(item);
        }

        callbacks.onMessageSwitchReceived(temps);
    }

    @NotProguard
    private void receive0x0B(byte cmd, byte requestAck, byte[] data) {

        Packparser parser = new Packparser(data);
        parser.skip(0);

        // The first byte is used directly as a SwithMode ordinal, so a value beyond the enum's
        // size throws and the frame is dropped in paserResponse. The second byte is the heart-rate
        // threshold.
        SwithMode status = SwithMode.values()[parser.readByteToInt()];

        int heartrate = parser.readByteToInt();
        callbacks.onAlldayHeartrateReceived(status, heartrate);
    }

    /**
     * Same two-byte layout as 0x0B (switch ordinal, then rate), reported as the heart-rate alarm
     * setting.
     */
    @NotProguard
    private void receive0x0A(byte cmd, byte requestAck, byte[] data) {
        Packparser parser = new Packparser(data);
        parser.skip(0);

        SwithMode status = SwithMode.values()[parser.readByteToInt()];

        int heartrate = parser.readByteToInt();
        callbacks.onHeartrateAlarmReceived(status, heartrate);
    }

    /**
     * Layout: a switch ordinal, then the start hour, start minute, end hour and end minute as raw
     * signed bytes. No acknowledgement follows.
     */
    @NotProguard
    private void receive0x05(byte cmd, byte requestAck, byte[] data) {

        Packparser parser = new Packparser(data);
        parser.skip(0);

        NotRemind notRemind = new NotRemind();
        notRemind.setOpened(SwithMode.values()[parser.readByteToInt()]);
        notRemind.setStartHour(parser.readByte());
        notRemind.setStartMin(parser.readByte());
        notRemind.setEndHour(parser.readByte());
        notRemind.setEndMin(parser.readByte());

        callbacks.onNotRemindReceied(notRemind);
    }

    /**
     * The first byte is a BatteryMode ordinal and the second is the level.
     */
    @NotProguard
    private void receive0x27(byte cmd, byte requestAck, byte[] data) {
        Packparser parser = new Packparser(data);
        parser.skip(0);

        BatteryMode batMode = BatteryMode.values()[parser.readByteToInt()];
        int battery = parser.readByteToInt();
        callbacks.onBatteryReceived(batMode, battery);
    }

    /**
     * The whole target is one readIntLH value from the start of the payload.
     */
    @NotProguard
    private void receive0x01(byte cmd, byte requestAck, byte[] data) {

        Packparser parser = new Packparser(data);
        parser.skip(0);

        int target = parser.readIntLH();

        callbacks.onTargetReceived(target);
    }

    /**
     * Reply to a firmware-update start request. Status 0 reports REJECT. Status 1 either starts
     * the DFU address scan, when CmdSender is in DFU mode and a DfuUpdate instance exists, or
     * reads the device's maximum pack size and resume offset. Any other status produces no action.
     */
    @NotProguard
    private void receive0xC1(byte cmd, byte requestAck, byte[] data) {

        Packparser parser = new Packparser(data);
        parser.skip(0);

        int targ = parser.readByteToInt();
        if (targ == 0) {
            callbacks.onOtaUpdateReceived(OtaMode.REJECT, 0f);
        } else if (targ == 1) {

            if (CmdSender.isDFUMode && DfuUpdate.getDfuUpdate() != null) {

                DfuUpdate.getDfuUpdate().startScanDfuAddress();

            } else {

                int max_size = parser.readIntLH();

                int offset = parser.readIntLH();

                // The size and offset must be set before writeNextData, so that the first chunk
                // honours the size the band allows and starts where the band asks.
                UIupdate.getUiUpdate().setPackMaxSize(max_size);
                UIupdate.getUiUpdate().setOffset(offset);

                UIupdate.getUiUpdate().writeNextData();


            }
        }
    }

    /**
     * Acknowledges one update chunk: a status byte, then the offset the band expects next. With
     * status 0 the offset also yields a percentage, reported as PROGRESS. Otherwise the offset is
     * applied silently. In both cases the next chunk is written, so the transfer advances one
     * chunk per reply.
     */
    @NotProguard
    private void receive0xC3(byte cmd, byte requestAck, byte[] data) {
        Packparser parser = new Packparser(data);
        parser.skip(0);

        int targ = parser.readByteToInt();

        int offset = parser.readIntLH();
        if (targ == 0) {
            float percent = UIupdate.getUiUpdate().setOffset(offset);
            callbacks.onOtaUpdateReceived(OtaMode.PROGRESS, percent);
        } else {
            UIupdate.getUiUpdate().setOffset(offset);
        }

        UIupdate.getUiUpdate().writeNextData();

    }

    /**
     * Only the first byte is logged, and nothing is forwarded or acknowledged.
     */
    @NotProguard
    private void receive0xC4(byte cmd, byte requestAck, byte[] data) {
        Packparser parser = new Packparser(data);
        parser.skip(0);

        byte targ = parser.readByte();

        DebugLogger.d(TAG, "receive0xC4 " + targ);

    }

    /**
     * Final update result: 0 reports FINISH at 100, and any other value reports ERROR at 0.
     * setHeadLen runs after either outcome.
     */
    @NotProguard
    private void receive0xC5(byte cmd, byte requestAck, byte[] data) {

        Packparser parser = new Packparser(data);
        parser.skip(0);

        int targ = parser.readByteToInt();

        if (targ == 0) {
            callbacks.onOtaUpdateReceived(OtaMode.FINISH, 100f);
        } else {
            callbacks.onOtaUpdateReceived(OtaMode.ERROR, 0f);
        }
        
        UIupdate.getUiUpdate().setHeadLen();
    }

    /**
     * Only the first byte matters. Bit i sets the i-th TimeStyleMode ON. For example, 0x05 turns
     * styles 0 and 2 on and the other five off. TimeStyleMode must have at least seven values.
     */
    @NotProguard
    private void receive0x0D(byte cmd, byte requestAck, byte[] data) {
        int mode = data[0];

        List<TimeStyleItem> temp = new ArrayList<TimeStyleItem>(7);
        for (int i = 0; i < 7; i++) {
            TimeStyleItem type = new TimeStyleItem().setMode((mode & (1 << i)) > 0 ? SwithMode.ON : SwithMode.OFF).setStyleMode(TimeStyleMode.values()[i]);
            temp.add(type);
        }

        callbacks.onTimeStyleReceived(temp);
    }

    /**
     * Layout: a 16-bit mask whose bit i enables DisplayMode i, then a count byte, then one byte
     * per shown item giving a 1-based DisplayMode position in display order. Listed items get
     * index = order and display = true, and the list is then sorted ascending by index. For
     * example, trailing bytes 3, 1 give item 2 index 0 and item 0 index 1.
     */
    @NotProguard
    private void receive0x0C(byte cmd, byte requestAck, byte[] data) {

        Packparser parser = new Packparser(data);

        List<DisplayItem> temps = new ArrayList<DisplayItem>(16);
        short orders = parser.readShortLH();

        for (int i = 0; i < 16; i++) {
            DisplayItem item = new DisplayItem()
                    .setEnabled((orders & (1 << i)) > 0 ? DisplayAbleMode.ENABLE : DisplayAbleMode.DISABLE)
                    .setDisplayMode(DisplayMode.values()[i]);
            temps.add(item);
        }

        int enableCount = parser.readByte();

        int sort = 0;
        while (parser.hasNext()) {
            // readByte is signed, so bytes above 127, and position 0, fall outside the range
            // check. Such entries are skipped without using up a sort number.
            int mode = parser.readByte() - 1;
            if (mode < temps.size() && mode >= 0) {
                temps.get(mode).setIndex(sort);
                temps.get(mode).setDisplay(true);
                sort++;
            }
        }

        // The comparator subtracts indexes, which orders the items by the position just assigned.
        Collections.sort(temps, new Comparator<DisplayItem>() {

            @Override
            public int compare(DisplayItem item, DisplayItem another) {
                return item.getIndex() - another.getIndex();
            }
        });

        callbacks.onDisplayItemsReceived(temps);
    }

    /**
     * An acknowledgement is sent only when the band set requestAck to 1. It echoes the same
     * command id with status 0.
     */
    private void sendResonse(byte cmd, byte ack) {
        if (ack == 0x01) {
            commManager.cmdSender.sendACK(cmd, (byte) 0x00);
        }
    }

    /**
     * Five bytes in order: sex (any nonzero value means FEMALE), age, walk unit, height and
     * weight.
     */
    @NotProguard
    private void receive0x00(byte cmd, byte requestAck, byte[] data) {

        Packparser parser = new Packparser(data);
        parser.skip(0);

        Person person = new Person();
        person.setSex(parser.readByteToInt() > 0 ? SexMode.FEMALE : SexMode.MALE);
        person.setAge(parser.readByteToInt());
        person.setWalkUnit(parser.readByteToInt());
        person.setHeight(parser.readByteToInt());
        person.setWeight(parser.readByteToInt());

        callbacks.onPersonReceived(person);
        sendResonse(cmd, requestAck);
    }

    /**
     * After a count byte, each alarm is 5 bytes: type ordinal, switch ordinal, hour, minute and
     * repeat. The loop runs until the payload is used up, not for the count given.
     */
    @NotProguard
    private void receive0x03(byte cmd, byte requestAck, byte[] data) {

        Packparser parser = new Packparser(data);
        parser.skip(0);

        int alarmCount = parser.readByteToInt();

        List<Alarm> temps = new ArrayList<Alarm>();

        while (parser.hasNext()) {

            int type = parser.readByteToInt();
            int switchMode = parser.readByteToInt();
            int hour = parser.readByteToInt();
            int min = parser.readByteToInt();
            int repeat = parser.readByteToInt();

            Alarm item = new Alarm();
            item.setType(ClockMode.values()[type]);
            item.setOpened(SwithMode.values()[switchMode]);
            item.setHour(hour);
            item.setMunite(min);
            item.setRepeat(repeat);

            temps.add(item);
        }

        callbacks.onClockReceived(temps);
        sendResonse(cmd, requestAck);
    }

    /**
     * Layout: switch ordinal; start hour and minute; end hour and minute; repeat byte; then a
     * readShortLH duration.
     */
    @NotProguard
    private void receive0x04(byte cmd, byte requestAck, byte[] data) {
        Packparser parser = new Packparser(data);
        parser.skip(0);

        Longsit item = new Longsit();
        item.setMode(SwithMode.values()[parser.readByteToInt()]);
        item.setStartHour(parser.readByte());
        item.setStartMin(parser.readByte());
        item.setEndHour(parser.readByte());
        item.setEndMin(parser.readByte());
        item.setRepeat(parser.readByte());
        item.setDuration(parser.readShortLH());

        callbacks.onLongsitReceived(item);
        sendResonse(cmd, requestAck);
    }

    /**
     * Bit 0 of the first byte gives the call setting and bit 1 gives the message setting. A set
     * bit selects ordinal 1 and a clear bit selects ordinal 0.
     */
    @NotProguard
    private void receive0x06(byte cmd, byte requestAck, byte[] data) {
        byte state = data[0];

        SwithMode callMode = SwithMode.values()[(state & 0x01) > 0 ? 1 : 0];
        SwithMode msgMode = SwithMode.values()[(state & 0x02) > 0 ? 1 : 0];

        callbacks.onNoticeWaysReceived(callMode, msgMode);
        sendResonse(cmd, requestAck);
    }

    /**
     * Same bit layout as 0x06: bit 0 is wave and bit 1 is rotate.
     */
    @NotProguard
    private void receive0x08(byte cmd, byte requestAck, byte[] data) {
        byte state = data[0];

        SwithMode waveMode = SwithMode.values()[(state & 0x01) > 0 ? 1 : 0];
        SwithMode rotateMode = SwithMode.values()[(state & 0x02) > 0 ? 1 : 0];

        callbacks.onGestureSwitchReceived(waveMode, rotateMode);
        sendResonse(cmd, requestAck);
    }

    /**
     * Only state 1 is reported and acknowledged. A state of 0, a negative state or any state above
     * 1 returns silently.
     */
    @NotProguard
    private void receive0x21(byte cmd, byte requestAck, byte[] data) {
        byte state = data[0];
        if (state <= 0) {
            return;
        } else if (state > 1) {
            return;
        }

        SyncStatusMode mode = SyncStatusMode.values()[state];
        callbacks.onSyncStatusReceived(mode);
        sendResonse(cmd, requestAck);
    }

    /**
     * Header as in the other history payloads, then 15-byte records: a timestamp in minutes of the
     * day, a SportsMode ordinal, a sports-time short, and steps, distance and calorie as 32-bit
     * values. This handler does not check the count, so an empty list skips the callback but still
     * acknowledges.
     */
    @NotProguard
    private void receive0x22(byte cmd, byte requestAck, byte[] data) {

        Packparser parser = new Packparser(data);
        int year = parser.readByteToInt() + 2000;
        int month = parser.readByteToInt();
        int day = parser.readByteToInt();
        int size = parser.readByteToInt();

        List<Sports> temps = new ArrayList<Sports>(size);

        Calendar calendar = Calendar.getInstance();
        int _year = calendar.get(Calendar.YEAR);
        int _month = calendar.get(Calendar.MONTH) + 1;
        int _day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // The header date is compared with the phone's local date. curmin counts minutes since
        // midnight, so at 14:30 it is 870, and a record for today stamped 900 is left out.
        boolean isToday = _year == year && _month == month && _day == day;
        int curmin = hour * 60 + minute;

        while (parser.hasNext()) {
            Sports item = new Sports();
            item.setDate(String.format("%d-%02d-%02d", year, month, day));
            item.setTimestamps(parser.readShortLH());

            int mode = parser.readByteToInt();

            item.setMode(SportsMode.values()[mode]);

            item.setSportsTime(parser.readShortLH());
            item.setStep(parser.readIntLH());
            item.setDistance(parser.readIntLH());
            item.setCalorie(parser.readIntLH());

            // skip today's records that lie in the future
            if (!isToday || item.getTimestamps() <= curmin) {
                temps.add(item);
            }
        }

        if (!temps.isEmpty()) {
            callbacks.onSportsDataReceived(temps);
        }
        sendResonse(cmd, requestAck);
    }

    /**
     * Header date, then a length byte (zero returns with no acknowledgement), then 3-byte entries
     * of timestamp and state. Entries are sorted by time, and each consecutive pair becomes one
     * Sleep segment in the earlier entry's state. For example, (60,1), (120,2), (180,0) give 60 to
     * 120 in state 1 and 120 to 180 in state 2, so N entries produce N-1 segments.
     */
    @NotProguard
    private void receive0x23(byte cmd, byte requestAck, byte[] data) {

        Packparser parser = new Packparser(data);
        int year = parser.readByteToInt() + 2000;
        int month = parser.readByteToInt();
        int day = parser.readByteToInt();

        int length = parser.readByteToInt();
        if (length <= 0) {
            return;
        }

        String date = String.format("%d-%02d-%02d", year, month, day);

        final List<SleepRealData> realDatas = new ArrayList<SleepRealData>();

        while (parser.hasNext()) {
            int timestamps = parser.readShortLHToInt();
            int state = parser.readByteToInt();

            SleepRealData realData = new SleepRealData(date, timestamps, state);
            realDatas.add(realData);
            DebugLogger.d(TAG, "sleep realData state:" + state + " time:" + timestamps);
        }

        Collections.sort(realDatas, new Comparator<SleepRealData>() {
            @Override
            public int compare(SleepRealData data, SleepRealData another) {
                return (int) (data.getTimeMillis() - another.getTimeMillis());
            }
        });

        // One SleepBean collects every segment for the header date.
        SleepBean sleepLogBean = new SleepBean();
        sleepLogBean.setDate(date);

        // each state lasts from its own timestamp to the next one
        SleepRealData lastSleep = null;
        for (int i = 0; i < realDatas.size(); i++) {
            SleepRealData curSleep = realDatas.get(i);

            if (i > 0) {
                Sleep sleep = new Sleep();
                // The state byte is used as a SleepMode ordinal, so an unknown value throws and
                // the frame is dropped.
                sleep.setMode(SleepMode.values()[lastSleep.getState()]);
                sleep.setStartTimestamps(lastSleep.getTimestamps());
                sleep.setEndTimestamps(curSleep.getTimestamps());
                sleep.setDate(date);
                sleepLogBean.addSleep(sleep);
            }
            lastSleep = curSleep;
        }

        callbacks.onSleepDataReceived(sleepLogBean);
        sendResonse(cmd, requestAck);
    }

    @NotProguard
    private void receive0x24(byte cmd, byte requestAck, byte[] data) {
        paserHeartRate(cmd, requestAck, data, 0);
    }

    /**
     * Same layout as the other history payloads, 3 bytes per record (timestamp and rate). The date
     * test runs before the size check. For today's date, records stamped later than the current
     * minute of the day are skipped. The callback fires even when that filtering leaves the list
     * empty, but a size of zero returns with no callback and no acknowledgement.
     */
    private void paserHeartRate(byte cmd, byte requestAck, byte[] data, int startIndex) {
        Packparser parser = new Packparser(data);
        parser.skip(startIndex);

        // The year is read as a signed byte here, so values above 127 would give a year below
        // 2000.
        int year = parser.readByte() + 2000;
        byte month = parser.readByte();
        byte day = parser.readByte();
        int size = parser.readByteToInt();

        Calendar calendar = Calendar.getInstance();
        int nowYear = calendar.get(Calendar.YEAR);
        int nowMonth = calendar.get(Calendar.MONTH) + 1;
        int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
        boolean isToday = false;
        int currentTimeStamp = 0;
        if (nowYear == year && nowMonth == month && nowDay == day) {
            int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
            int nowMinute = calendar.get(Calendar.MINUTE);
            currentTimeStamp = nowHour * 60 + nowMinute;
            isToday = true;
        }

        if (size <= 0) {
            return;
        }

        List<Heartrate> temps = new ArrayList<Heartrate>(size);
        while (parser.hasNext()) {
            Heartrate item = new Heartrate();
            item.setDate(String.format("%d-%02d-%02d", year, month, day));
            item.setTimestamps(parser.readShortLHToInt());
            item.setHeartrate(parser.readByteToInt());
            if (isToday && item.getTimestamps() > currentTimeStamp) {
                continue;
            }
            temps.add(item);
        }
        callbacks.onHeartrateReceived(temps);
        sendResonse(cmd, requestAck);
    }

    /**
     * Workout summary. Start and end times are 32-bit seconds, shifted back by the zone hours and
     * scaled to milliseconds. For example, with zone 8, a value of 28800 becomes 0. The sport byte
     * is 1-based, so 1 selects the first SportsMode. It is followed by duration, steps, distance,
     * calorie and sports time as 32-bit values, then speed, pi, buping and bufu as shorts and the
     * maximum and average heart rate as bytes.
     */
    @NotProguard
    private void receive0x2E(byte cmd, byte requestAck, byte[] data) {
        int timeZone = ContextUtil.getTimeZoneHour();
        Packparser parser = new Packparser(data);
        SportsReult item = new SportsReult();

        int timestamps = parser.readIntLH();
        item.setStartTime((timestamps - timeZone * 60 * 60) * 1000L);
        int state = parser.readByteToInt();
        item.setSportsState(SportsMode.values()[parser.readByteToInt() - 1]);
        int endtime = parser.readIntLH();
        item.setEndTime((endtime - timeZone * 60 * 60) * 1000L);
        item.setDuration(parser.readIntLH());
        item.setStep(parser.readIntLH());
        item.setDistance(parser.readIntLH());
        item.setCalorie(parser.readIntLH());
        item.setSportsTime(parser.readIntLH());

        int speed = parser.readShortLH();
        float _speed = 0f;
        try {
            // Speed arrives in hundredths: 1234 becomes the text "12.34" and then 12.34f. A
            // negative short produces text such as "0.-5", which fails to parse and leaves the
            // speed at 0.
            _speed = Float.valueOf(String.format("%d.%02d",  speed / 100, speed % 100));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        item.setSpeed(_speed);
        item.setPi(parser.readShortLH());
        item.setBuping(parser.readShortLH());
        item.setBufu(parser.readShortLH());
        item.setMaxHeart(parser.readByteToInt());
        item.setAvgHeart(parser.readByteToInt());
        callbacks.onSportsResultReceiver(item);
        sendResonse(cmd, requestAck);
    }

    /**
     * Workout heart-rate series: a 32-bit start time in seconds (zone-shifted as in 0x2E), a count
     * byte, then 5-byte samples read while 5 bytes remain. Each sample's minute value is split
     * into hour and minute, and the hour is moved by the zone and wrapped once into 0 to 23. For
     * example, with zone 8, minute 960 gives hour 24, which wraps to 0, so the timestamp is 0.
     * With zone -5, minute 120 gives 1260.
     */
    @NotProguard
    private void receive0x2F(byte cmd, byte requestAck, byte[] data) {

        int timeZone = ContextUtil.getTimeZoneHour();
        Packparser parser = new Packparser(data);
        final long timestamps = (parser.readIntLH() - timeZone * 60 * 60);
        int sum = parser.readByteToInt();

        List<Heartrate> temps = new ArrayList<Heartrate>();
        while (parser.hasNextLength(5)) {
            Heartrate item = new Heartrate();

            int time = parser.readIntLH();
            int heart = parser.readByteToInt();

            int now_hour = time / 60;
            int now_min = time % 60;
            now_hour += timeZone;
            if (now_hour >= 24) {
                now_hour = now_hour - 24;
            } else if (now_hour < 0) {
                now_hour = now_hour + 24;
            }
            item.setHeartrate(heart);
            item.setTimestamps(now_hour * 60 + now_min);
            temps.add(item);
        }

        callbacks.onSportsHeartReceiver(timestamps * 1000L, temps);
        sendResonse(cmd, requestAck);
    }

    /**
     * Pace list in metric units: the start time is zone-shifted as in 0x2F, and the count byte
     * only sizes the list. 2-byte values are read while at least 2 bytes remain.
     */
    @NotProguard
    private void receive0x30(byte cmd, byte requestAck, byte[] data) {
        int timeZone = ContextUtil.getTimeZoneHour();
        Packparser parser = new Packparser(data);
        final long timestamps = (parser.readIntLH() - timeZone * 60 * 60);
        int sum = parser.readByteToInt();

        List<Integer> time = new ArrayList<Integer>(sum);

        while (parser.hasNextLength(2)) {
            time.add((int) parser.readShortLH());
        }
        callbacks.onSportsPeiSpeedReceive(SportsUnitMode.METRIC, timestamps * 1000L, time);
        sendResonse(cmd, requestAck);
    }

    /**
     * Same layout as 0x30, reported with IMPERIAL units.
     */
    @NotProguard
    private void receive0x31(byte cmd, byte requestAck, byte[] data) {
        int timeZone = ContextUtil.getTimeZoneHour();
        Packparser parser = new Packparser(data);
        final long timestamps = (parser.readIntLH() - timeZone * 60 * 60);
        int sum = parser.readByteToInt();

        List<Integer> time = new ArrayList<Integer>(sum);

        while (parser.hasNextLength(2)) {
            time.add((int) parser.readShortLH());
        }
        callbacks.onSportsPeiSpeedReceive(SportsUnitMode.IMPERIAL, timestamps * 1000L, time);
        sendResonse(cmd, requestAck);
    }

    /**
     * The sport byte is 1-based and the state byte is a 0-based SportsState ordinal, so a sport
     * byte of 0 gives index -1 and the frame is dropped.
     */
    @NotProguard
    private void receive0x17(byte cmd, byte requestAck, byte[] data) {
        Packparser parser = new Packparser(data);
        int sports = parser.readByteToInt() - 1;
        int state = parser.readByteToInt();

        callbacks.onSportsStateChangeReceive(SportsMode.values()[sports], SportsState.values()[state]);
        sendResonse(cmd, requestAck);
    }

    /**
     * Live workout progress: a zone-shifted start time, then duration and distance as 32-bit
     * values, then the calorie value divided by 1000 with integer division (2500 becomes 2). Speed
     * is decoded as in 0x2E, but here a parse failure is not caught locally and ends the frame in
     * paserResponse. The pi short and a heart-rate byte follow.
     */
    @NotProguard
    private void receive0x18(byte cmd, byte requestAck, byte[] data) {
        int timeZone = ContextUtil.getTimeZoneHour();
        Packparser parser = new Packparser(data);

        final long timestamps = (parser.readIntLH() - timeZone * 60 * 60);
        int duration = parser.readIntLH();
        int distance = parser.readIntLH();
        int calorie = parser.readIntLH() / 1000;

        int speed = parser.readShortLH();
        float _speed = Float.valueOf(String.format("%d.%02d", speed / 100, speed % 100));

        short pi = parser.readShortLH();
        int heartrate = parser.readByteToInt();

        SprotProcessBean processBean = new SprotProcessBean();
        processBean.setTimestamp(timestamps * 1000L);
        processBean.setDuration(duration);
        processBean.setDistance(distance);
        processBean.setCalorie(calorie);
        processBean.setHeartRate(heartrate);
        processBean.setSpeed(_speed);
        processBean.setPeiSpeed(pi);
        callbacks.onSportsProcessDataReceive(processBean);
        sendResonse(cmd, requestAck);
    }

    /**
     * Bind reply. When the result byte is 0, the payload may continue with an optional 3-byte
     * protocol version, an optional 10-byte firmware version followed by one skipped byte and a
     * flash byte, a 16-bit maximum request size, and an optional 5-byte UI version. Whatever the
     * result, the phone then sets the band's time, requests the battery level and acknowledges.
     */
    @NotProguard
    private void receive0x61(byte cmd, byte requestAck, byte[] data) {
        Packparser parser = new Packparser(data);
        parser.skip(0);

        int bActive = parser.readByteToInt();

        String version = null;
        String Uiversion = null;
        if (bActive == 0) {

            String protocolVersion = null;
            if (parser.hasNextLength(3)) {
                protocolVersion = parserVerson(parser, 3);
            }

            if (parser.hasNextLength(10)) {
                version = parserVerson(parser, 10);

                parser.skip(1);

                int flashByte = parser.readByteToInt();

                // The firmware version and flash byte go to SoftwareManager, and the protocol
                // version, possibly null, is attached afterwards.
                SoftwareManager.SoftwareInfo softwareInfo = SoftwareManager.parserFromDevice(version, flashByte);
                softwareInfo.setProtocolVersion(protocolVersion);
                SoftwareManager.getManager().deviceSoftwareInfo(softwareInfo);
            }

            // This value is read whether or not the optional fields before it were present, so its
            // offset depends on how many of them the band sent.
            short requestMaxSize = parser.readShortLH();
            if (commManager.cmdSender instanceof CmdSender) {
                ((CmdSender) commManager.cmdSender).setAvailableValue(requestMaxSize);
            }

            if (parser.hasNextLength(5)) {
                Uiversion = parserVerson(parser, 5);
                SoftwareManager.getManager().setDeviceUiSoftwareInfo(SoftwareManager.parserUiVersion(Uiversion));
            }

            DebugLogger.i(TAG, "verson=" + version);
        }

        // A result byte beyond the ResultMode range is reported as FAIL instead of throwing on the
        // array index.
        if (bActive >= ResultMode.values().length) {
            bActive = ResultMode.FAIL.ordinal();
        }

        callbacks.onBindReceived(ResultMode.values()[bActive], version, Uiversion);
        commManager.cmdSender.setSystemTime();
        commManager.cmdSender.readBattery();
        sendResonse(cmd, requestAck);
    }

    /**
     * Reads exactly size bytes, dropping every zero byte, and builds the string in the platform
     * default charset. For example, "1.0" followed by two zero bytes gives "1.0". When every byte
     * is zero, the result is "".
     */
    private String parserVerson(Packparser parser, int size) {

        ArrayList<Byte> temp = new ArrayList<Byte>();
        for (int i = 0; i < size; i++) {

            int data = parser.readByteToInt();
            if (data != 0x00) {
                temp.add((byte) data);
            }
        }

        if (temp.size() > 0) {
            byte source[] = new byte[temp.size()];
            int index = 0;
            for (Byte item : temp) {
                source[index] = item;
                index++;
            }
            return new String(source);
        }
        return "";
    }

    /**
     * The callback fires only for state 1, but the acknowledgement is sent for any state.
     */
    @NotProguard
    private void receive0x81(byte cmd, byte requestAck, byte[] data) {
        byte state = data[0];
        if (state == 1) {

            callbacks.onTakePhotoReceived();
        }
        sendResonse(cmd, requestAck);
    }

    /**
     * Same rule as 0x81: only state 1 triggers the callback, and any state is acknowledged.
     */
    @NotProguard
    private void receive0x80(byte cmd, byte requestAck, byte[] data) {
        byte state = data[0];
        if (state == 1) {

            callbacks.onFindPhoneReceived();
        }

        sendResonse(cmd, requestAck);
    }

    /**
     * States above 1 return without a callback or acknowledgement. States 0 and 1 map directly to
     * CallStatusMode ordinals.
     */
    @NotProguard
    private void receive0x83(byte cmd, byte requestAck, byte[] data) {
        byte state = data[0];
        if (state > 1) {
            return;
        }

        callbacks.onCallStateChangeReceived(CallStatusMode.values()[state]);
        sendResonse(cmd, requestAck);
    }

    /**
     * Extended alarm list: a count byte, then records read while at least 7 bytes remain. Each
     * record holds type, switch, hour, minute, repeat, vibration time and a content length,
     * followed by that many bytes decoded as GBK text. A length of 0 leaves the content unset.
     */
    @NotProguard
    private void receive0x0F(byte cmd, byte requestAck, byte[] data) {
        Packparser parser = new Packparser(data);
        int alarmCount = parser.readByteToInt();

        List<Alarm> temps = new ArrayList<Alarm>();

        while (parser.hasNextLength(7)) {
            Alarm item = new Alarm();
            int type = parser.readByteToInt();
            int switchMode = parser.readByteToInt();
            int hour = parser.readByteToInt();
            int munite = parser.readByteToInt();
            int repeat = parser.readByteToInt();
            int vibrateTime = parser.readByteToInt();
            int contentLen = parser.readByteToInt();

            if (contentLen > 0) {
                byte[] titles = new byte[contentLen];
                for (int i = 0; i < contentLen; i++) {
                    titles[i] = parser.readByte();
                }
                try {
                    item.setContent(new String(titles, "GBK"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            item.setType(ClockMode.values()[type]);
            item.setOpened(SwithMode.values()[switchMode]);
            item.setHour(hour);
            item.setMunite(munite);
            item.setRepeat(repeat);
            item.setVibrationTime(vibrateTime);
            temps.add(item);
        }

        callbacks.onClockReceived(temps);
        sendResonse(cmd, requestAck);
    }

    /**
     * Any value above 1 falls back to ordinal 0, so only 0 and 1 are ever distinguished.
     */
    @NotProguard
    private void receive0x13(byte cmd, byte requestAck, byte[] data) {
        byte mode = data[0];
        if (mode > 1) {
            mode = 0;
        }
        callbacks.onSportsUnitReceived(SportsUnitMode.values()[mode]);
        sendResonse(cmd, requestAck);
    }

    /**
     * Same fallback as 0x13: values above 1 are treated as 0 before the SwithMode lookup.
     */
    @NotProguard
    private void receive0x14(byte cmd, byte requestAck, byte[] data) {
        byte mode = data[0];
        if (mode > 1) {
            mode = 0;
        }
        callbacks.onDrinkWaterAlarmReceiver(SwithMode.values()[mode]);
        sendResonse(cmd, requestAck);
    }

    /**
     * Commands 0xA0 through 0xAF each route unchanged to receveTest.
     */
    @NotProguard
    private void receive0xA0(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    @NotProguard
    private void receive0xA1(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    @NotProguard
    private void receive0xA2(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    @NotProguard
    private void receive0xA3(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    @NotProguard
    private void receive0xA4(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    @NotProguard
    private void receive0xA5(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    @NotProguard
    private void receive0xA6(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    @NotProguard
    private void receive0xA7(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    @NotProguard
    private void receive0xA8(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    @NotProguard
    private void receive0xA9(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    @NotProguard
    private void receive0xAA(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    @NotProguard
    private void receive0xAB(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    @NotProguard
    private void receive0xAC(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    @NotProguard
    private void receive0xAD(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    @NotProguard
    private void receive0xAE(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    @NotProguard
    private void receive0xAF(byte cmd, byte requestAck, byte[] data) {
        receveTest(cmd, requestAck, data);
    }

    /**
     * Disconnect notice. Only a first byte of 0x62 or 0xA7 triggers the disconnect callback and,
     * when the sender is a CmdSender, the removal of its pending timeout. Other values, and an
     * empty payload, do nothing. No acknowledgement is sent.
     */
    @NotProguard
    private void receive0xFF(byte cmd, byte requestAck, byte[] data) {

        if (null == data || data.length < 1) {
            return;
        }

        // The mask makes 0xA7 compare as 167 instead of as a negative byte.
        int disConnectType = data[0] & 0xFF;

        if (disConnectType == 0x62 || disConnectType == 0xA7) {
            callbacks.disConnectBle();

            if (commManager != null && commManager.cmdSender != null
                    && commManager.cmdSender instanceof CmdSender) {
                ((CmdSender) commManager.cmdSender).removeUnindTimeout();
            }
        }
    }

    /**
     * The acknowledgement goes out before the callback, and the callback receives the hex dump of
     * the raw payload with the flag true.
     */
    private void receveTest(byte cmd, byte requestAck, byte[] data) {
        sendResonse(cmd, requestAck);
        callbacks.onTestDataReceived(true, debug(data));

    }

    /**
     * Each byte is written as two uppercase hex digits followed by a comma, so {0x0A, 0xFF} gives
     * "0A,FF," with a trailing comma. An empty array gives "".
     */
    public String debug(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X,", b & 0xFF));
        }
        return sb.toString();
    }
}
