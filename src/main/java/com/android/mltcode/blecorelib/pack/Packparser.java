/*
 * Reads and writes fixed-width integers, floats and bit fields in a wrapped byte array through one
 * cursor shared by reads and writes. Sequential calls advance the cursor by each value's width, in
 * low-byte-first (LH) or high-byte-first (HL) order. Writes that would overrun return false and
 * leave the cursor unchanged. Reads that would overrun jump the cursor to the end and return zero,
 * so every later read also yields zero and hasNext becomes false. writeByte with a position and
 * the bit writers can leave the cursor in place.
 */
package com.android.mltcode.blecorelib.pack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 数据包读写工具类
 *
 */

public class Packparser {

    private byte[] buffer;
    /**
     * Next byte index for both reading and writing; it starts at 0.
     */
    private int mCursor;

    public Packparser(byte[] data) {
        this.buffer = data;
    }

    /**
     * 写入数据
     *
     * @param value
     */
    public boolean writeByte(byte value) {
        // Returns false without writing or moving the cursor once the buffer is full.
        if (mCursor >= buffer.length) {
            return false;
        }
        buffer[mCursor++] = value;
        return true;
    }

    /**
     * 写入数据
     *
     * @param value
     */
    public boolean writeByte(byte value, int position) {
        // Absolute write; the cursor does not move.
        if (position >= buffer.length) {
            return false;
        }
        buffer[position] = value;
        return true;
    }

    /**
     * 写入数据
     *
     * @param value
     */
    public boolean writeShortLH(short value) {
        // Needs two free bytes. Example: 0x1234 is written as 0x34, then 0x12.
        if ((mCursor + 1) >= buffer.length) {
            return false;
        }
        buffer[mCursor++] = (byte) (value & 255);
        buffer[mCursor++] = (byte) ((value >> 8) & 255);
        return true;
    }

    /**
     * 写入数据
     *
     * @param value
     */
    public boolean writeShortHL(short value) {
        if ((mCursor + 1) >= buffer.length) {
            return false;
        }
        buffer[mCursor++] = (byte) ((value >> 8) & 255);
        buffer[mCursor++] = (byte) (value & 255);
        return true;
    }

    /**
     * 写入数据
     *
     * @param value
     */
    public boolean writeIntLH(int value) {
        if ((mCursor + 3) >= buffer.length) {
            return false;
        }
        buffer[mCursor++] = (byte) (value & 255);
        buffer[mCursor++] = (byte) ((value >> 8) & 255);
        buffer[mCursor++] = (byte) ((value >> 16) & 255);
        buffer[mCursor++] = (byte) ((value >> 24) & 255);
        return true;
    }

    /**
     * 写入数据
     *
     * @param value
     */
    public boolean writeIntHL(int value) {
        if ((mCursor + 3) >= buffer.length) {
            return false;
        }
        buffer[mCursor++] = (byte) ((value >> 24) & 255);
        buffer[mCursor++] = (byte) ((value >> 16) & 255);
        buffer[mCursor++] = (byte) ((value >> 8) & 255);
        buffer[mCursor++] = (byte) (value & 255);

        return true;
    }


    /**
     * 跳过几个字节
     */
    public void skip(int byteNum) {
        // No bounds check, so the cursor can pass the end; later bounded calls then fail or return
        // zero.
        mCursor += byteNum;
    }

    /**
     * 写入一个字节的位数据
     *
     * @param value
     * @param position
     * @param increaseCursor
     * @return
     */
    public boolean writeBit8(byte value, int position, boolean increaseCursor) {
        if (mCursor >= buffer.length) {
            return false;
        }
        // ORs bits into the current byte without clearing it: value 1 at position 3 sets 0x08. The
        // cursor moves only when increaseCursor is true.
        buffer[mCursor] = (byte) (buffer[mCursor] | (value << position ));
        if (increaseCursor) {
            skip(1);
        }
        return true;
    }

    /**
     * 写入2个字节的位数据
     *
     * @param value
     * @param position
     * @param increaseCursor
     * @return
     */
    public boolean writeBit16(byte value, int position, boolean increaseCursor) {
        if ((mCursor + 1) >= buffer.length) {
            return false;
        }
        // Positions 8 to 15 address the second byte, so position 9 sets bit 1 of the byte at
        // mCursor + 1.
        if (position > 7) {
            buffer[mCursor + 1] = (byte) (buffer[mCursor + 1] | value << (position - 8));
        } else {
            buffer[mCursor] = (byte) (buffer[mCursor] | (value << position));
        }
        if (increaseCursor) {
            skip(2);
        }
        return true;
    }
    /**
     * 读取一个字节
     *
     * @return
     */
    public byte readByte() {
        // Returns 0 at the end without moving, so a true 0 byte and exhaustion look alike; hasNext
        // tells them apart.
        if (hasNext()) {
            return buffer[mCursor++];
        }
        return 0;
    }
    /**
     * 读取一个字节
     *
     * @return
     */
    public int readByteToInt() {
        if (hasNext()) {
            return buffer[mCursor++] & 0xff;
        }
        return 0;
    }

    /**
     * 读取2个字节（低位在前）
     *
     * @return
     */
    public short readShortLH() {
        // On overrun the cursor is pinned to the end rather than left in place.
        if ((mCursor + 1) >= buffer.length) {
            mCursor = buffer.length;
            return 0;
        }
        short tmp0 = (short) (buffer[mCursor + 0] & 0xFF);
        short tmp1 = (short) (buffer[mCursor + 1] & 0xFF);
        short res = (short) (tmp0 | tmp1 << 8);
        skip(2);
        return res;
    }
    /**
     * Unsigned form of readShortLH: bytes 0xFF 0xFF give 65535 here but -1 as a short.
     */
    public int readShortLHToInt() {
        if ((mCursor + 1) >= buffer.length) {
            mCursor = buffer.length;
            return 0;
        }
        int tmp0 = buffer[mCursor + 0] & 0xFF;
        int tmp1 =  buffer[mCursor + 1] & 0xFF;
        int res = tmp0 | tmp1 << 8;
        skip(2);
        return res;
    }

    /**
     * 读取2个字节（高位在前）
     *
     * @return
     */
    public short readShortHL() {
        if ((mCursor + 1) >= buffer.length) {
            mCursor = buffer.length;
            return 0;
        }
        // Bytes 0x12 0x34 give 0x1234.
        short tmp0 = (short) (buffer[mCursor + 1] & 0xFF);
        short tmp1 = (short) (buffer[mCursor] & 0xFF);
        short res = (short) ((tmp1 << 8) | (tmp0));
        skip(2);
        return res;
    }

    /**
     * 读取4个字节（低位在前）
     *
     * @return
     */
    public int readIntLH() {
        if ((mCursor + 3) >= buffer.length) {
            mCursor = buffer.length;
            return 0;
        }
        int tmp0 = buffer[mCursor + 0] & 0xFF;
        int tmp1 =  buffer[mCursor + 1] & 0xFF;
        int tmp2 =  buffer[mCursor + 2] & 0xFF;
        int tmp3 =  buffer[mCursor + 3] & 0xFF;
        int res = tmp0 | tmp1 << 8 | tmp2 << 16 | tmp3 << 24;
        skip(4);
        return res;
    }
    /**
     * 读取4个字节（低位在前）
     *
     * @return
     */
    public long readIntLHToLong() {
        // Long shifts keep the top bit unsigned: bytes FF FF FF FF give 4294967295, while
        // readIntLH gives -1.
        if ((mCursor + 3) >= buffer.length) {
            mCursor = buffer.length;
            return 0;
        }
        long tmp0 = buffer[mCursor + 0] & 0xFF;
        long tmp1 =  buffer[mCursor + 1] & 0xFF;
        long tmp2 =  buffer[mCursor + 2] & 0xFF;
        long tmp3 =  buffer[mCursor + 3] & 0xFF;
        long res = tmp0 | tmp1 << 8 | tmp2 << 16 | tmp3 << 24;
        skip(4);
        return res;
    }

    /**
     * 读取4个字节（高位在前）
     *
     * @return
     */
    public int readIntHL() {
        if ((mCursor + 3) >= buffer.length) {
            mCursor = buffer.length;
            return 0;
        }
        int tmp0 = buffer[mCursor + 3] & 0xFF;
        int tmp1 =  buffer[mCursor + 2] & 0xFF;
        int tmp2 =  buffer[mCursor + 1] & 0xFF;
        int tmp3 =  buffer[mCursor + 0] & 0xFF;
        int res = tmp0 |  tmp1 << 8 | tmp2 << 16 | tmp3 << 24;
        skip(4);
        return res;
    }


    /**
     * 读取float
     *
     * @return
     */
    public float readFloatLH() {
        if ((mCursor + 3) >= buffer.length) {
            mCursor = buffer.length;
            return 0f;
        }
        byte[] data = new byte[]{
                buffer[mCursor],
                buffer[mCursor + 1],
                buffer[mCursor + 2],
                buffer[mCursor + 3]};
        skip(4);
        // Decodes the four bytes as a little-endian IEEE 754 float.
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * 读取3个字节（低位在前）
     *
     * @return
     */
    public int read3ByteLH() {
        if ((mCursor + 2) >= buffer.length) {
            mCursor = buffer.length;
            return 0;
        }
        int tmp0 = buffer[mCursor + 0] & 0xFF;
        int tmp1 = (buffer[mCursor + 1] & 0xFF);
        int tmp2 = (buffer[mCursor + 2] & 0xFF);
        // 24-bit unsigned value from three bytes: 01 02 03 gives 0x030201.
        int res = (tmp0 | (tmp1 << 8) | (tmp2 << 16));
        skip(3);
        return res;
    }

    public boolean hasNext() {
        return mCursor < buffer.length;
    }
    public boolean hasNextLength(int length) {
        // True when at least length bytes remain: with a buffer of 10 and the cursor at 6, length
        // 4 gives 9 < 10, true.
        return mCursor+length-1 < buffer.length;
    }
}
