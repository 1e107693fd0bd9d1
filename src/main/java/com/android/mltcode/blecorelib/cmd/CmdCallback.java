/*
 * App-side listener for what the band reports: settings read back, live sport events, synced
 * history records, upgrade progress and phone-control requests. Each method gets decoded beans or
 * mode enums rather than raw bytes. disConnectBle also serves as the disconnect signal, for
 * example from CmdSender when an unbind reply does not arrive in time.
 */
package com.android.mltcode.blecorelib.cmd;

import com.android.mltcode.blecorelib.bean.Alarm;
import com.android.mltcode.blecorelib.bean.BloodOxygen;
import com.android.mltcode.blecorelib.bean.BloodPressure;
import com.android.mltcode.blecorelib.bean.DisplayItem;
import com.android.mltcode.blecorelib.bean.Heartrate;
import com.android.mltcode.blecorelib.bean.Longsit;
import com.android.mltcode.blecorelib.bean.MsgSwith;
import com.android.mltcode.blecorelib.bean.NotRemind;
import com.android.mltcode.blecorelib.bean.Person;
import com.android.mltcode.blecorelib.bean.SleepBean;
import com.android.mltcode.blecorelib.bean.Sports;
import com.android.mltcode.blecorelib.bean.SportsReult;
import com.android.mltcode.blecorelib.bean.SprotProcessBean;
import com.android.mltcode.blecorelib.bean.TimeStyleItem;
import com.android.mltcode.blecorelib.mode.BatteryMode;
import com.android.mltcode.blecorelib.mode.CallStatusMode;
import com.android.mltcode.blecorelib.mode.OtaMode;
import com.android.mltcode.blecorelib.mode.ResultMode;
import com.android.mltcode.blecorelib.mode.SportsMode;
import com.android.mltcode.blecorelib.mode.SportsState;
import com.android.mltcode.blecorelib.mode.SportsUnitMode;
import com.android.mltcode.blecorelib.mode.SwithMode;
import com.android.mltcode.blecorelib.mode.SyncStatusMode;

import java.util.List;

/**
 * 手环数据回调，由调用方（App）实现
 */
public interface CmdCallback {

    void onBindReceived(ResultMode result, String version, String uiVersion);

    void onBatteryReceived(BatteryMode mode, int battery);

    void onTargetReceived(int target);

    void onPersonReceived(Person person);

    void onClockReceived(List<Alarm> alarms);

    void onLongsitReceived(Longsit longsit);

    void onNotRemindReceied(NotRemind notRemind);

    /**
     * Two separate switches, callMode and msgMode, for calls and for messages.
     */
    void onNoticeWaysReceived(SwithMode callMode, SwithMode msgMode);

    void onGestureSwitchReceived(SwithMode waveMode, SwithMode rotateMode);

    void onHeartrateAlarmReceived(SwithMode status, int heartrate);

    void onAlldayHeartrateReceived(SwithMode status, int heartrate);

    void onDisplayItemsReceived(List<DisplayItem> items);

    void onTimeStyleReceived(List<TimeStyleItem> items);

    void onSportsUnitReceived(SportsUnitMode mode);

    void onDrinkWaterAlarmReceiver(SwithMode mode);

    /**
     * Live workout event: which activity, and whether it started, paused, resumed or stopped.
     */
    void onSportsStateChangeReceive(SportsMode sports, SportsState state);

    void onSportsProcessDataReceive(SprotProcessBean processBean);

    /**
     * Marks the START and FINISH of a data sync.
     */
    void onSyncStatusReceived(SyncStatusMode mode);

    void onSportsDataReceived(List<Sports> sports);

    void onSleepDataReceived(SleepBean sleep);

    void onHeartrateReceived(List<Heartrate> heartrates);

    void onBloodPressureReceived(List<BloodPressure> pressures);

    void onBloodOxygenReceived(List<BloodOxygen> oxygens);

    void onSportsResultReceiver(SportsReult result);

    /**
     * Workout heart-rate samples, delivered together with a timestamp value.
     */
    void onSportsHeartReceiver(long timestamps, List<Heartrate> heartrates);

    /**
     * Pace values for a workout, with the unit they use and a timestamp.
     */
    void onSportsPeiSpeedReceive(SportsUnitMode unit, long timestamps, List<Integer> peiSpeeds);

    void onMessageSwitchReceived(List<MsgSwith> switches);

    /**
     * Upgrade status with a float percent; UIupdate.setOffset computes such a percent in the 0 to
     * 100 range.
     */
    void onOtaUpdateReceived(OtaMode mode, float percent);

    /**
     * Request with no data attached.
     */
    void onTakePhotoReceived();

    void onFindPhoneReceived();

    void onCallStateChangeReceived(CallStatusMode mode);

    /**
     * Test outcome flag plus a text payload.
     */
    void onTestDataReceived(boolean success, String data);

    /**
     * CmdSender's unbind timeout calls this on the main looper when 5 s pass without
     * removeUnindTimeout.
     */
    void disConnectBle();
}
