/*
 * Owns the TCP socket to the bus service. connectBusService opens it with a 10 s timeout.
 * receiveNetData then blocks, feeding bytes to Decoder_808 until the stream ends, and the decoder
 * hands each frame to onTransactData. Connection up and down are reported through NetworkCenter,
 * which also sends the responses queued here.
 */
package com.lanvofen.commcenter.network;

import android.content.Context;

import com.lanvofen.commcenter.decoder.Decoder;
import com.lanvofen.commcenter.decoder.Decoder_808;
import com.lanvofen.commcenter.protocol.Protocol;
import com.lanvofen.commcenter.protocol.ReciveMsg;
import com.lanvofen.commcenter.utils.CommCenterLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 与总线服务的连接，地址和端口由调用者设置
 */
public class OnLineManager {
	private static final String TAG = "OnLineManager";
	private static final int CONNECT_TIMEOUT = 10 * 1000;

	private final String mHost;
	private final int mPort;
	private final Decoder mDecoder;
	private final Protocol mProtocol;
	/**
	 * Volatile: connectBusService writes it, while sendData and receiveNetData read it and may run
	 * on other threads.
	 */
	private volatile Socket mSocket;

	public OnLineManager(Context context, String host, int port) {
		mHost = host;
		mPort = port;
		mDecoder = new Decoder_808(this);
		mProtocol = new Protocol(context);
	}

	/**
	 * 连接总线服务，返回1表示已连接
	 */
	public int connectBusService() {
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT);
			mSocket = socket;
		} catch (IOException e) {
			CommCenterLog.e(TAG, "连接总线服务失败:" + e.getMessage());
			return 0;
		}
		// The decoder is reset for each new connection before state 1 is reported.
		mDecoder.reset();
		NetworkCenter.getInstance().onNetworkStateChange(1);
		return 1;
	}

	public boolean sendData(byte[] data) {
		try {
			OutputStream out = mSocket.getOutputStream();
			out.write(data);
			out.flush();
			return true;
		} catch (Exception e) {
			CommCenterLog.e(TAG, "发送失败:" + e.getMessage());
			return false;
		}
	}

	/**
	 * 一直读数据交给解码器，直到连接关闭
	 */
	public void receiveNetData() {
		byte[] buffer = new byte[4096];
		try {
			InputStream in = mSocket.getInputStream();
			int len;
			// read returns -1 when the server closes the stream, which ends the loop; decode gets
			// only the len bytes just read.
			while ((len = in.read(buffer)) > 0) {
				mDecoder.decode(buffer, len);
			}
		} catch (IOException e) {
			CommCenterLog.e(TAG, "接收失败:" + e.getMessage());
		}
		try {
			mSocket.close();
		} catch (IOException e) {
			CommCenterLog.e(TAG, e.getMessage());
		}
		// Reported after closing, whether the loop ended at stream end or through an exception.
		NetworkCenter.getInstance().onNetworkStateChange(0);
	}

	/**
	 * 解码器分出的一帧：服务器下发的数据先回复通用应答，每条消息交给主线程
	 */
	public void onTransactData(byte[] data) {
		for (ReciveMsg msg : mProtocol.decodeRecivePacket(data)) {
			// Only server-to-client data is acknowledged, with result 0, before the message is
			// posted.
			if (msg.headInfo.cid == Protocol.CID_DATA_SERVER_TO_CLIENT) {
				NetworkCenter.getInstance().send(mProtocol.makeResponsePacket(msg.headInfo.cid, msg.headInfo.serialNumber, (byte) 0));
			}
			// Masking with 0xffff stops a cid with its top bit set from becoming a negative
			// message code.
			NetworkCenter.postMainThreadMessage(msg.headInfo.cid & 0xffff, msg.body);
		}
	}
}
