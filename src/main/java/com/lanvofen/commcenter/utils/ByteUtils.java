/*
 * Byte helpers for the server protocol: big-endian conversion, an XOR check code, and 0x7e/0x7d
 * escaping.
 */
package com.lanvofen.commcenter.utils;

import java.io.ByteArrayOutputStream;

public class ByteUtils {

    public static byte[] shortToByte(short value) {
        // Example: 0x1234 gives {0x12, 0x34}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * 大端序
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Masking with 0xff stops sign extension; with more than four bytes, only the last
            // four remain.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /**
     * 校验码：所有字节异或
     */
    public static byte genCode(byte[] data) {
        // An empty array gives 0.
        byte code = 0;
        for (byte b : data) {
            code ^= b;
        }
        return code;
    }

    /**
     * 转义：0x7e -> 0x7d 0x02，0x7d -> 0x7d 0x01
     */
    public static byte[] escape(byte[] data) {
        // Example: {0x30, 0x7e, 0x7d} becomes {0x30, 0x7d, 0x02, 0x7d, 0x01}; the extra 8 is only
        // initial capacity.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 8);
        for (byte b : data) {
            if (b == 0x7e || b == 0x7d) {
                out.write(0x7d);
                out.write(b == 0x7e ? 0x02 : 0x01);
            } else {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /**
     * 还原转义：0x7d 0x02 -> 0x7e，0x7d 0x01 -> 0x7d；帧首尾的0x7e不变
     */
    public static byte[] descape(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; i++) {
            // A 0x7d followed by any other byte, or standing last, is copied unchanged.
            if (data[i] == 0x7d && i + 1 < data.length && (data[i + 1] == 0x01 || data[i + 1] == 0x02)) {
                out.write(data[++i] == 0x02 ? 0x7e : 0x7d);
            } else {
                out.write(data[i]);
            }
        }
        return out.toByteArray();
    }
}
