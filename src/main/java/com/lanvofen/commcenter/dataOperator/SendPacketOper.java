/*
 * Builds an outgoing packet in a byte array that grows as needed. Each write first calls hasData,
 * which enlarges mData when too few bytes remain. It then stores the value at mCursor through a
 * DataOperator_BigEndian put method and advances mCursor only if that put succeeds. getSize
 * therefore gives the number of bytes written so far. Strings are stored with a short length
 * prefix and a zero terminator. Calendar and "year-month-day" strings are packed as a series of
 * bytes.
 */
package com.lanvofen.commcenter.dataOperator;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

/**
 * 处理需要发送的数据包
 *
 */
public class SendPacketOper extends DataPacket{
	private int m_nMaxPacketSize = 0;
	private int SN_MAX_BUFFERSIZE = 1024;
	/**
	 * @param nBufferLen 初始缓冲区大小
	 */
	public SendPacketOper(int nBufferLen){
		// m_nMaxPacketSize records the current capacity of mData and later grows with it.
		m_nMaxPacketSize = SN_MAX_BUFFERSIZE = nBufferLen;
		mData = new byte[SN_MAX_BUFFERSIZE];
		mCursor = 0;
	}
	/**
	 * 确保还有nNeedSize字节的空间，不足时扩大缓冲区
	 * @param nNeedSize 需要的字节数
	 * @return 总是true
	 */
	public boolean hasData(int nNeedSize){
		// The buffer grows to exactly the size needed. For example, with capacity 16, cursor 14
		// and a need of 4, the difference of 2 is added, giving 18. As a result, each write past
		// the end reallocates the array again.
		if(nNeedSize > m_nMaxPacketSize - mCursor){
			int nAddSize = nNeedSize - m_nMaxPacketSize + mCursor;
			byte[] byteOld = mData;
			m_nMaxPacketSize += nAddSize;
			mData = new byte[m_nMaxPacketSize];
			System.arraycopy(byteOld, 0, mData, 0, byteOld.length);
		}
		return true;
	}
	/**
	 * @return 当前写入的数据量
	 */
	public int getSize(){
		return mCursor;
	}
	/**
	 * 写入UTF-16LE字符串：先写字符数，再写内容，最后以0结尾
	 * @param strBuf
	 * @param nLen 最多占用的字节数
	 */
	public boolean writeWchar(String strBuf, int nLen){
		if(strBuf == null)
			return false;
		byte[] bufUnicode = null;
		try {
			bufUnicode = strBuf.getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		if(bufUnicode == null)
			return false;
		int nCopyLen = bufUnicode.length;
		// Two bytes of nLen are kept for the terminating zero short.
		if(nCopyLen > nLen - 2)
			nCopyLen = nLen - 2;
		if(!hasData(4 + nCopyLen))
			return false;
		// The prefix counts 16-bit units including the terminator. For "ab", the 4 content bytes
		// give (4+2)/2=3, and the string takes 2+4+2=8 bytes in all, which matches the 4+nCopyLen
		// reserved above.
		write((short)((nCopyLen + 2) / 2));
		try{
			System.arraycopy(bufUnicode, 0, mData, mCursor, nCopyLen);
		}catch(Exception e){
			return false;
		}
		mCursor += nCopyLen;
		write((short)0);
		return true;
	}
	/**
	 * 写入GBK字符串：先写字节数，再写内容，最后以0结尾
	 * @param strBuf
	 * @param nLen 最多占用的字节数
	 */
	public boolean writeChar(String strBuf, int nLen){
		if(strBuf == null)
			return false;
		byte[] bufUtf = null;
		try {
			bufUtf = strBuf.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		if(bufUtf == null)
			return false;
		int nCopyLen = bufUtf.length;
		if(nCopyLen > nLen - 1)
			nCopyLen = nLen - 1;
		if(!hasData(3 + nCopyLen))
			return false;
		// The prefix counts bytes including the single zero terminator. For "abc" with nLen 10, it
		// is 4, followed by 3 bytes and a 0, for 6 bytes in total.
		write((short)(nCopyLen + 1));
		try{
			System.arraycopy(bufUtf, 0, mData, mCursor, nCopyLen);
		}catch(Exception e){
			return false;
		}
		mCursor += nCopyLen;
		write((byte)0);
		return true;
	}

	/**
	 * 写一个byte
	 */
	public boolean write(byte nValue) {
		if (!hasData(1) || !DataOperator_BigEndian.putByte(mData, mCursor, nValue))
			return false;
		mCursor++;
		return true;
	}

	/**
	 * 写一个short
	 */
	public boolean write(short nValue) {
		if (!hasData(2) || !DataOperator_BigEndian.putShort(mData, mCursor, nValue))
			return false;
		mCursor += 2;
		return true;
	}

	/**
	 * 写一个int
	 */
	public boolean write(int nValue) {
		if (!hasData(4) || !DataOperator_BigEndian.putInt(mData, mCursor, nValue))
			return false;
		mCursor += 4;
		return true;
	}

	/**
	 * 写一个long
	 */
	public boolean write(long nValue) {
		if (!hasData(8) || !DataOperator_BigEndian.putLong(mData, mCursor, nValue))
			return false;
		mCursor += 8;
		return true;
	}
	/**
	 * 写一个float
	 */
	public boolean write(float nValue) {
		if (!hasData(4) || !DataOperator_BigEndian.putFloat(mData, mCursor, nValue))
			return false;
		mCursor += 4;
		return true;
	}
	/**
	 * 写一个double
	 */
	public boolean write(double nValue) {
		if (!hasData(8) || !DataOperator_BigEndian.putDouble(mData, mCursor, nValue))
			return false;
		mCursor += 8;
		return true;
	}
	/**
	 * 写一个时间
	 */
	public boolean write(Calendar calendar) {
		if (hasData(6)) {
			// The year keeps only its last two digits, because substring(2) drops the first two
			// characters of a four-digit year.
			write(Byte.valueOf(String.valueOf(calendar.get(Calendar.YEAR)).substring(2)).byteValue());
			// Calendar.MONTH starts at 0, so adding 1 stores January as 1.
			write((byte) (calendar.get(Calendar.MONTH) + 1));
			write((byte) calendar.get(Calendar.DAY_OF_MONTH));
			write((byte) calendar.get(Calendar.HOUR_OF_DAY));
			write((byte) calendar.get(Calendar.MINUTE));
			write((byte) calendar.get(Calendar.SECOND));
		}else{
			return false;
		}
		return true;
	}
	/**
	 * 写入nLen字节的缓存
	 * @param buf
	 * @param nLen
	 */
	public boolean writePacket(byte[] buf, int nLen) {
		if(buf == null)
			return false;
		if(!hasData(nLen))
			return false;
		try{
			// If buf holds fewer than nLen bytes, arraycopy throws and false is returned with
			// mCursor unchanged.
			System.arraycopy(buf, 0, mData, mCursor, nLen);
		}catch(Exception e){
			return false;
		}
		mCursor += nLen;
		return true;
	}
	public boolean write(byte[] strValue) {
		if(!hasData(strValue.length))
			return false;
		for (int i = 0; i < strValue.length; i++) {
			write(strValue[i]);
		}
		return true;
	}
	/**
	 * 写一个时间
	 */
	public boolean write(String strDateTime) {
		short nYear = 0;
		byte nMonth = 0;
		byte nDay = 0;
		byte nHour = 0;
		byte nMinute = 0;
		byte nSecond = 0;
		if (strDateTime != null) {
			// Expects at least three '-'-separated numeric fields. A null string writes all seven
			// bytes as zero, and hour, minute and second are always written as zero.
			String strSplit[] = strDateTime.split("-");
			nYear = (short) Integer.parseInt(strSplit[0]);
			nMonth = (byte) Integer.parseInt(strSplit[1]);
			nDay = (byte) Integer.parseInt(strSplit[2]);
		}
		if(hasData(7)){
			write(nYear);
			write(nMonth);
			write(nDay);
			write(nHour);
			write(nMinute);
			write(nSecond);
		}
		else {
			return false;
		}
		return true;
	}
}
