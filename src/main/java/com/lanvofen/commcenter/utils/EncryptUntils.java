/*
 * Encrypts in place with TEA, reading the key and each block as big-endian ints.
 */
package com.lanvofen.commcenter.utils;

import com.lanvofen.commcenter.dataOperator.DataOperator_BigEndian;

import java.util.Arrays;

/**
 * TEA加密（32轮，16字节密钥）
 */
public class EncryptUntils {
    private static final int DELTA = 0x9E3779B9;

    /**
     * 原地加密data中完整的8字节块，返回加密的字节数
     */
    public static int encrypt(byte[] data, byte[] key) {
        int[] k = new int[4];
        for (int i = 0; i < 4; i++) {
            // Key bytes 0 to 15 form four words; bytes past 16 are ignored.
            k[i] = ByteUtils.bytesToInt(Arrays.copyOfRange(key, i * 4, i * 4 + 4));
        }
        // Trailing bytes stay plain: 20 bytes of data encrypt 16 and return 16.
        int size = data.length / 8 * 8;
        for (int off = 0; off < size; off += 8) {
            int v0 = ByteUtils.bytesToInt(Arrays.copyOfRange(data, off, off + 4));
            int v1 = ByteUtils.bytesToInt(Arrays.copyOfRange(data, off + 4, off + 8));
            int sum = 0;
            for (int i = 0; i < 32; i++) {
                // Int arithmetic wraps modulo 2^32, which the round formulas rely on.
                sum += DELTA;
                v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
            }
            DataOperator_BigEndian.putInt(data, off, v0);
            DataOperator_BigEndian.putInt(data, off + 4, v1);
        }
        return size;
    }
}
