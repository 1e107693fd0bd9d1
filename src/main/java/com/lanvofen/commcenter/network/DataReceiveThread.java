/*
 * Singleton looper thread that handles messages on its own Handler: code 1 quits the loop, and
 * 1280 calls OnLineManager.receiveNetData on this thread. Once its handler exists, it passes that
 * handler to the main thread through NetworkCenter with code 256. getHandler returns null until
 * run reaches that point.
 */
package com.lanvofen.commcenter.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class DataReceiveThread extends Thread {
	private OnLineManager mOnLineClient;

	private static DataReceiveThread receiveThread = null;

	private static Handler receiveHandler = null;

	public static DataReceiveThread getInstance() {
		return receiveThread;
	}

	public static Handler getHandler() {
		return receiveHandler;
	}

	/**
	 * Only the first call's arguments are used; later calls return the same thread, and
	 * mainHandler is never stored.
	 */
	public static DataReceiveThread getInstance(Handler mainHandler,
			OnLineManager socketClient) {
		if (null == receiveThread) {
			receiveThread = new DataReceiveThread(mainHandler, socketClient);
		}
		return receiveThread;
	}

	private DataReceiveThread(Handler mainHandler, OnLineManager socketClient) {
		super();

		mOnLineClient = socketClient;
	}

	@Override
	public void run() {

		Looper.prepare();

		// Created after Looper.prepare so that it binds to this thread's looper rather than the
		// caller's.
		receiveHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1: // exit
					Looper.myLooper().quit();
					break;
				case 1280: // receive net data
					if (mOnLineClient != null) {
						mOnLineClient.receiveNetData();
					}
					break;
				}
			}
		};

		// Send Ready Message
		NetworkCenter.postMainThreadMessage(256, receiveHandler);

		Looper.loop();

	}

}
