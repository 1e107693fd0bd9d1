/*
 * Exposes an outgoing packet's bytes through getData and its send length through getDataSize. It
 * can also encrypt a buffer with a key through EncryptUntils.
 */
package com.lanvofen.commcenter.databuffer;

import android.util.Log;

import com.lanvofen.commcenter.dataOperator.SendPacketOper;
import com.lanvofen.commcenter.utils.EncryptUntils;

public class NetDataEncode {

	private static final String TAG = "NetDataEncode";
	private static final int MAX_BUFFER_SIZE = (64 * 1024);

	public boolean encodeBuffer(byte rcs, short defLength, byte[] byDst,
			int devId, int msgNo, int msgId,short packetId) {
		return true;
	}

	private SendPacketOper mSendPacket = null;
	private int m_nRealSendLen = 0;

	/**
	 * Returns null while no packet operator is set.
	 */
	public byte[] getData() {
		if (mSendPacket != null) {
			return mSendPacket.getData();
		}

		return null;
	}

	public int getDataSize() {
		return m_nRealSendLen;
	}

	/**
	 * Returns the length that EncryptUntils reports, or 0 when either argument is null or
	 * encryption throws. A 0 therefore covers both missing input and an encryption error.
	 */
	private int encodePacket(byte[] data, byte[] teaKey) {
		if (data == null || teaKey == null) {
			return 0;
		}

		int nRealSize = 0;
		try {
			nRealSize = EncryptUntils.encrypt(data, teaKey);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "加密出错了，查看是不是teaKey不正确？");
		}

		return nRealSize;
	}

}
