/*
 * Base state for packets: a byte buffer plus a cursor that readers advance.
 */
package com.lanvofen.commcenter.dataOperator;

/**
 * 数据包：缓冲区和读写位置
 */
public class DataPacket {
	protected byte[] mData;
	protected int mCursor;

	public byte[] getData() {
		return mData;
	}
}
