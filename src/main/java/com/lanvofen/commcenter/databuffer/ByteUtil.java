/*
 * Static helpers that turn shorts and ints into big-endian byte arrays and back, render or parse
 * bit ranges as strings of '0' and '1', and pull bit fields out of an int. They keep no state, so
 * they can be called in any order.
 */
package com.lanvofen.commcenter.databuffer;

import java.io.EOFException;

public abstract class ByteUtil {

    /**
     * Reads from bit end down to bit begin, so the highest bit comes first; e.g. bin=5, begin=0,
     * end=3 gives "0101". Gives an empty string when begin > end.
     */
    public static String getBitArr(int bin, int begin, int end) {
        String bitStr = "";
        for (int i = end; i >= begin; i--) {
            bitStr += ((bin >> i) & 1);
        }
        return bitStr;
    }

    /**
     * Parses the string as base 2 and keeps the low 8 bits, so "0101" gives 5.
     */
    public static byte decodeBitArr(String str) {
        if (str == null) {
            return 0x00;
        }
        return (byte) Integer.parseInt(str, 2);
    }

    public static byte[] getBytes(short data) {
        byte[] bytes = new byte[2];
        // High byte first (big-endian), matching bytesToShort.
        bytes[0] = (byte) (data >> 8);
        bytes[1] = (byte) (data >> 0);
        return bytes;
    }

    public static byte[] getBytes(int data) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (data >> 24);
        bytes[1] = (byte) (data >> 16);
        bytes[2] = (byte) (data >> 8);
        bytes[3] = (byte) (data >> 0);
        return bytes;
    }

    /**
     * Any array not exactly 2 bytes long returns -1 instead of throwing.
     */
    public static short bytesToShort(byte[] bytes) throws EOFException {
        if (bytes.length != 2)
            return -1;
        // Masking with 0xFF turns signed bytes into 0..255 so the sum is not sign-extended; e.g.
        // {0x01, 0xFF} gives 0x01FF = 511.
        int ch1 = bytes[0] & 0xFF;
        int ch2 = bytes[1] & 0xFF;
        if ((ch1 | ch2) < 0)
            throw new EOFException();
        return (short) ((ch1 << 8) + (ch2 << 0));
    }

    public static int bytesToInt(byte[] bytes) throws EOFException {
        if (bytes.length != 4)
            return -1;
        int ch1 = bytes[0] & 0xFF;
        int ch2 = bytes[1] & 0xFF;
        int ch3 = bytes[2] & 0xFF;
        int ch4 = bytes[3] & 0xFF;
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    /**
     * Builds a mask over bits from..to inclusive, then shifts the field down; e.g. oByte=0xB4,
     * from=2, to=4 gives mask 0x1C, 0xB4 & 0x1C = 0x14, and 0x14 >> 2 = 5.
     */
    public static int readByte(int oByte, int from, int to) {

        int mask = 0;
        for (int i = from; i <= to; i++) {
            mask += 1 << i;
        }

        return (oByte & mask) >> from;
    }
}
