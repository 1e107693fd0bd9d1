/*
 * Static helpers that write numbers into byte arrays most significant byte first. Floats and
 * doubles are written as their IEEE bit patterns. Each method returns false when the target range
 * does not fit.
 */
package com.lanvofen.commcenter.dataOperator;

/**
 * 按大端序把数值写入缓冲区，放不下时返回false
 */
public class DataOperator_BigEndian {
	private static boolean put(byte[] buf, int offset, long value, int size) {
		// When the range does not fit, nothing is written, so a false result leaves buf unchanged.
		if (buf == null || offset < 0 || offset + size > buf.length)
			return false;
		for (int i = 0; i < size; i++) {
			// Example: value 0x1234 with size 2 writes 0x12 then 0x34; bits above size bytes are
			// dropped.
			buf[offset + i] = (byte) (value >> (8 * (size - 1 - i)));
		}
		return true;
	}

	public static boolean putByte(byte[] buf, int offset, byte value) {
		return put(buf, offset, value, 1);
	}

	public static boolean putShort(byte[] buf, int offset, short value) {
		return put(buf, offset, value, 2);
	}

	public static boolean putInt(byte[] buf, int offset, int value) {
		return put(buf, offset, value, 4);
	}

	public static boolean putLong(byte[] buf, int offset, long value) {
		return put(buf, offset, value, 8);
	}

	public static boolean putFloat(byte[] buf, int offset, float value) {
		return put(buf, offset, Float.floatToIntBits(value), 4);
	}

	public static boolean putDouble(byte[] buf, int offset, double value) {
		return put(buf, offset, Double.doubleToLongBits(value), 8);
	}
}
