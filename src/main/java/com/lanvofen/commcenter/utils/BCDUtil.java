/*
 * Converts digit strings to packed BCD bytes and back again.
 */
package com.lanvofen.commcenter.utils;

/**
 * BCD码：每字节两位十进制数，前面补0到至少20位（终端标识占10字节），非数字记为0xF
 */
public class BCDUtil {

    public static byte[] str2Bcd(String str) {
        // Example: "123" is padded with 17 leading zeros to 20 characters, giving 10 bytes ending
        // 0x01 0x23; 21 digits get one zero for even length.
        while (str.length() < 20 || str.length() % 2 != 0) {
            str = "0" + str;
        }
        byte[] bcd = new byte[str.length() / 2];
        for (int i = 0; i < bcd.length; i++) {
            // Character.digit returns -1 for a non-digit, and the mask turns that into 0xF.
            int high = Character.digit(str.charAt(2 * i), 10) & 0x0f;
            int low = Character.digit(str.charAt(2 * i + 1), 10) & 0x0f;
            bcd[i] = (byte) ((high << 4) | low);
        }
        return bcd;
    }

    public static String bcd2Str(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Hex digits are used, so a 0xF nibble prints as 'f', and the padding zeros stay in
            // the result.
            sb.append(Character.forDigit((b >> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
        }
        return sb.toString();
    }
}
