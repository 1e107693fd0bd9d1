/*
 * Sequential reader over received bytes; mLen says how many bytes of mData are valid.
 */
package com.lanvofen.commcenter.dataOperator;

/**
 * 处理收到的数据包：从缓冲区的前len字节中按顺序读取
 */
public class RecPacketOper extends DataPacket {
	private int mLen;

	public RecPacketOper(byte[] data, int len) {
		mData = data;
		mLen = len;
		mCursor = 0;
	}

	public void skip(int nLen) {
		// No bounds check here; a later readPacket sees the reduced remainder.
		mCursor += nLen;
	}

	/**
	 * 读出nLen字节到dst，剩余数据不够时返回false
	 */
	public boolean readPacket(byte[] dst, int nLen) {
		if (nLen > mLen - mCursor)
			return false;
		System.arraycopy(mData, mCursor, dst, 0, nLen);
		mCursor += nLen;
		return true;
	}
}
