/*
 * Main-thread coordinator for the server link. start creates the OnLineManager and the receive and
 * send threads only once. login then waits until both threads report ready, as messages 256 and
 * 4097, before queuing the login packet. Outgoing data goes to the send thread's handler as
 * message 512. Every other main-thread message, including send and connect failures and received
 * frames posted by cid, goes to INetResult. Listener and result callbacks run on the main looper.
 */
package com.lanvofen.commcenter.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.lanvofen.commcenter.crossprocess.INetResult;
import com.lanvofen.commcenter.crossprocess.IOnNetworkStateChangeListener;
import com.lanvofen.commcenter.protocol.Protocol;
import com.lanvofen.commcenter.utils.CommCenterLog;

/**
 * 通讯中心：启动收发线程，连接总线服务并登录，把结果报告给调用者
 */
public class NetworkCenter {
	private static final String TAG = "NetworkCenter";
	private static NetworkCenter sInstance;

	private Handler mMainHandler;
	private OnLineManager mOnLineManager;
	private DataSendThread mSendThread;
	private Handler mReceiveHandler;
	/**
	 * Set when the send thread reports ready; together with mReceiveHandler it gates login.
	 */
	private boolean mSendReady;
	/**
	 * Set by each start so a login is queued even when the threads are already ready; cleared once
	 * the login packet is handed over.
	 */
	private boolean mNeedLogin;
	private Protocol mProtocol;
	private INetResult mNetResult;
	private IOnNetworkStateChangeListener mStateListener;

	public static synchronized NetworkCenter getInstance() {
		if (sInstance == null) {
			sInstance = new NetworkCenter();
		}
		return sInstance;
	}

	public static void postMainThreadMessage(int what, Object obj) {
		// Callable from any thread; the message is handled on the main looper, with arg1 left at
		// 0.
		getInstance().getMainHandler().obtainMessage(what, obj).sendToTarget();
	}

	public synchronized Handler getMainHandler() {
		if (mMainHandler == null) {
			mMainHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					onMainMessage(msg);
				}
			};
		}
		return mMainHandler;
	}

	/**
	 * 在主线程调用：第一次创建连接和收发线程，两个线程都就绪后发送登录包；再次调用时重新连接登录
	 */
	public void start(Context context, String host, int port, INetResult netResult,
			IOnNetworkStateChangeListener listener) {
		mNetResult = netResult;
		mStateListener = listener;
		mNeedLogin = true;
		// The guard keeps the connection and threads single; later calls only replace the
		// listeners and retry login.
		if (mOnLineManager == null) {
			mProtocol = new Protocol(context);
			mOnLineManager = new OnLineManager(context, host, port);
			DataReceiveThread.getInstance(getMainHandler(), mOnLineManager).start();
			mSendThread = DataSendThread.getInstance(getMainHandler(), context, mOnLineManager);
			mSendThread.start();
		}
		login();
	}

	private void login() {
		if (mNeedLogin && mReceiveHandler != null && mSendReady) {
			mNeedLogin = false;
			mSendThread.mHandler.obtainMessage(513, mProtocol.makeLoginPacket()).sendToTarget();
		}
	}

	public void send(byte[] data) {
		mSendThread.mHandler.obtainMessage(512, data).sendToTarget();
	}

	/**
	 * 发送退出包后结束收发线程
	 */
	public void stop() {
		send(mProtocol.makeLogoutPacket());
		// Message 1 asks each thread to quit. The logout packet was queued first on the same send
		// handler, so it is handled before the quit.
		mSendThread.mHandler.sendEmptyMessage(1);
		mReceiveHandler.sendEmptyMessage(1);
	}

	/**
	 * 连接状态（1已连接，0断开）在主线程报告给调用者
	 */
	void onNetworkStateChange(final int state) {
		getMainHandler().post(() -> {
			try {
				if (mStateListener != null) {
					mStateListener.onNetworkStateChange(state);
				}
			} catch (RemoteException e) {
				CommCenterLog.e(TAG, e.getMessage());
			}
		});
	}

	private void onMainMessage(Message msg) {
		switch (msg.what) {
		case 256: // receive thread ready
			mReceiveHandler = (Handler) msg.obj;
			login();
			break;
		case 4097: // send thread ready
			mSendReady = true;
			login();
			break;
		case 261: // bytes sent
			CommCenterLog.d("已发送" + msg.arg1 + "字节");
			break;
		default: // 259 send fail, 263 connect fail, or a received message by its cid
			try {
				if (mNetResult != null) {
					// msg.obj is cast to byte[], so any message reaching this branch must carry a
					// byte array or null.
					mNetResult.onNetResult(msg.what, msg.arg1, (byte[]) msg.obj);
				}
			} catch (RemoteException e) {
				CommCenterLog.e(TAG, e.getMessage());
			}
		}
	}
}
