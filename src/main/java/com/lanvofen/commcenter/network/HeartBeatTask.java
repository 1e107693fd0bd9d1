/*
 * One-shot alarm that turns into a Handler message. setTimer schedules an exact RTC_WAKEUP
 * broadcast after the delay and registers a receiver that sends mnTimerId to the stored handler
 * when that broadcast arrives. Each alarm fires once, so the caller re-arms it by calling setTimer
 * again. stopTimer cancels the pending alarm and unregisters the receiver.
 */
package com.lanvofen.commcenter.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

class HeartBeatTask {
	private static final String ACTION_HEARTBEAT = "com.android.lanvofen.action.heartbeat";

	private AlarmManager mAlarmManager;
	private PendingIntent mSender;
	private int mnTimerId = 0;

	private Handler mMainHandler;

	private AlarmReceiver mAlarmReceiver;

	private Context mContext;

	public class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_HEARTBEAT.equals(intent.getAction())) {
				// A timer id of 0 or a missing handler means no message is sent.
				if (mMainHandler != null && mnTimerId != 0) {
					mMainHandler.obtainMessage(mnTimerId).sendToTarget();
				}
			}
		}
	}

	public HeartBeatTask(Context context) {
		mContext = context;
	}

	/**
	 * FLAG_CANCEL_CURRENT with request code 0 cancels the earlier PendingIntent, so only the
	 * latest setTimer call can fire.
	 */
	public void setTimer(Handler mainHandler, int timeId, int delayer) {
		mMainHandler = mainHandler;
		mnTimerId = timeId;

		mAlarmManager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(ACTION_HEARTBEAT);
		mSender = PendingIntent.getBroadcast(mContext, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		mAlarmManager.setExact(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + delayer, mSender);

		registerReceivers();
	}

	private void registerReceivers() {
		// The receiver is registered once and kept across re-arms until stopTimer unregisters it.
		if (mAlarmReceiver != null) {
			return;
		}
		mAlarmReceiver = new AlarmReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_HEARTBEAT);

		mContext.registerReceiver(mAlarmReceiver, intentFilter);
	}

	public void stopTimer() {
		if (null != mAlarmManager && null != mSender) {
			mAlarmManager.cancel(mSender);
		}

		if (mAlarmReceiver != null) {
			mContext.unregisterReceiver(mAlarmReceiver);
			mAlarmReceiver = null;
		}

	}
}
