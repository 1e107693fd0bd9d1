/*
 * Singleton looper thread that does the socket writes and the heartbeat, driven by message codes
 * on mHandler. Code 513 connects through OnLineManager, sends the first packet, arms the heartbeat
 * and signals the receive thread with 1280. Codes 512 and 514 send msg.obj, and 4096, delivered by
 * HeartBeatTask, sends Protocol's heartbeat and re-arms it. Code 1 stops the alarm and quits.
 * mHandler stays null until run starts, and code 4097 tells NetworkCenter's main handler that it
 * is ready.
 */
package com.lanvofen.commcenter.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvofen.commcenter.protocol.Protocol;
import com.lanvofen.commcenter.utils.CommCenterLog;

import java.io.UnsupportedEncodingException;

class DataSendThread extends Thread {

	/**
	 * Five minutes in milliseconds between heartbeats.
	 */
	private static final int TIMER_DELAYER = 5 * 60 * 1000;

	private OnLineManager mOnLineClient;

	private static DataSendThread sendThread = null;

	public Handler mHandler = null;
	private Handler mMainHandler = null;

	private Protocol mProtocol;

	private HeartBeatTask mTimerThread;

	private DataSendThread(Handler mainHandler, Context context,
			OnLineManager socketClient) {
		super();
		mOnLineClient = socketClient;
		mMainHandler = mainHandler;

		mProtocol = new Protocol(context);

		mTimerThread = new HeartBeatTask(context);
	}

	public static DataSendThread getInstance(Handler mainHanler,
			Context context, OnLineManager socketClient) {
		if (null == sendThread) {
			sendThread = new DataSendThread(mainHanler, context, socketClient);
		}
		return sendThread;
	}

	@Override
	public void run() {

		Looper.prepare();

		initHandler();

		Looper.loop();
	}

	/**
	 * Posts 261 with arg1 set to the byte count whether or not the write succeeded.
	 */
	private boolean send(byte[] data) {

		if (null == data) {
			return false;
		}

		final boolean result = mOnLineClient.sendData(data);

		// notify the main thread how many bytes were sent
		mMainHandler.obtainMessage(261, data.length,
				0).sendToTarget();

		return result;
	}

	/**
	 * Like send but posts no 261, so heartbeat bytes are not reported.
	 */
	private boolean send2(byte[] data) {

		if (null == data) {
			return false;
		}

		return mOnLineClient.sendData(data);
	}

	private void initHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1: // exit
					mTimerThread.stopTimer();
					Looper.myLooper().quit();
					break;
				case 513: // connect bus
					// Only a return of 1 counts as connected; any other value posts 263 with arg1
					// -17 and the UTF-8 bytes of "-17" as obj.
					if (1 == mOnLineClient.connectBusService()) {
						if (send((byte[]) msg.obj)) {
							// The heartbeat is armed and the receive thread is woken only after
							// the first send succeeds, and DataReceiveThread.getHandler must
							// already be non-null here.
							mTimerThread.setTimer(mHandler,
									4096,
									TIMER_DELAYER);
							DataReceiveThread.getHandler()
									.obtainMessage(
											1280)
									.sendToTarget();
						} else {
							CommCenterLog.e("CommCenterService",
									"send fail+++++++++++++++++++++");
							mMainHandler
									.obtainMessage(259)
									.sendToTarget();
						}
					} else {
						Message bbMsg = null;
						try {
							bbMsg = mMainHandler.obtainMessage(
									263,
									-17,
									0, "-17"
											.getBytes("utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						bbMsg.sendToTarget();
					}
					break;
				case 512: // send
					CommCenterLog.d("开始发送数据...");
					if (null == msg.obj) {
						CommCenterLog.w("发送的数据为空！！！");
						return;
					}
					if (!send((byte[]) msg.obj)) {
						mMainHandler.obtainMessage(259)
								.sendToTarget();
					}
					break;
				case 4096: // heartbeat timer
					byte[] heartbeat = mProtocol.makeHeartbeatPacket();
					if (!send2(heartbeat)) {
						mMainHandler.obtainMessage(259)
								.sendToTarget();
						CommCenterLog.e("DataSendThread", "heartbeat send fail");
					}
					// Re-armed even after a failed heartbeat, so the timer keeps running until
					// code 1 arrives.
					mTimerThread.setTimer(mHandler,
							4096, TIMER_DELAYER);
					break;
				case 514: // send, expecting an answer
					// The send result is ignored, and 259 with arg1 251 is posted every time.
					send((byte[]) msg.obj);
					Message newMsg = mMainHandler
							.obtainMessage(259);
					newMsg.arg1 = 251;
					newMsg.sendToTarget();
					break;
				}
			}
		};

		// Send Ready Message
		NetworkCenter.getInstance().getMainHandler()
				.sendEmptyMessage(4097);
	}
}
