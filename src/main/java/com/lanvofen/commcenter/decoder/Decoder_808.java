/*
 * Rebuilds a byte stream into frames bounded by 0x7E, descapes each frame and hands it to
 * OnLineManager.onTransactData. Each new chunk is appended to the bytes left in mBuffer by earlier
 * calls, so decode must get data in arrival order, and reset drops that leftover. Frames of 16
 * bytes or fewer, counting both delimiters, are not delivered. Leftovers larger than
 * MAX_BUFFER_SIZE are discarded.
 */
package com.lanvofen.commcenter.decoder;

import com.lanvofen.commcenter.dataOperator.RecPacketOper;
import com.lanvofen.commcenter.network.OnLineManager;
import com.lanvofen.commcenter.utils.ByteUtils;

public class Decoder_808 implements Decoder {

    private byte[] mBuffer;
    private static final int MAX_BUFFER_SIZE = 10240;
    private OnLineManager mClient;

    public Decoder_808(OnLineManager client) {
        this.mClient = client;
    }

    @Override
    public void decode(byte[] data, int len) {
        // Copies only the first len bytes, so later reuse of the caller's array cannot change what
        // is decoded.
        byte[] tmpData = new byte[len];
        System.arraycopy(data, 0, tmpData, 0, len);
        relDecode(tmpData);
    }

    private void relDecode(byte[] data) {

        if (data == null || data.length <= 0) {
            return;
        }

        // mBuffer is cleared at once; each return path below sets it again only when the bytes are
        // to be kept.
        byte[] bySrc = addAll(mBuffer, data);
        mBuffer = null;
        if (bySrc == null) {
            return;
        }

        int len = bySrc.length;
        // 16 bytes or fewer cannot hold a deliverable frame, so they are kept whole for the next
        // call.
        if (16 >= len) {
            mBuffer = new byte[len];
            System.arraycopy(bySrc, 0, mBuffer, 0, len);
            return;
        }

        final byte CONST_STR_7E = 0x7E;
        // find delim
        int begin = indexOf(bySrc, 0, len, CONST_STR_7E);
        if (-1 == begin) {
            if (len > MAX_BUFFER_SIZE) {
                mBuffer = null;
                return;
            }
            mBuffer = new byte[len];
            System.arraycopy(bySrc, 0, mBuffer, 0, len);
            return;
        }

        // Two 0x7E in a row are read as one frame's end and the next frame's start, so the second
        // byte is used as the opening delimiter.
        if (begin + 1 < len && bySrc[begin + 1] == CONST_STR_7E) {
            begin++;
        }

        int end = indexOf(bySrc, begin + 1, len, CONST_STR_7E);

        // Counts both delimiters; e.g. begin=2, end=20 gives 19 bytes.
        int packetSize = end - begin + 1;
        // An unclosed frame keeps the whole buffer while it fits in MAX_BUFFER_SIZE. A closed
        // frame of 16 bytes or fewer leaves mBuffer null, so those bytes are not kept.
        if (-1 == end || packetSize <= 16) {
            if (len > MAX_BUFFER_SIZE) {
                mBuffer = null;
            } else if (-1 == end) {
                mBuffer = bySrc;
            }

            return;
        }

        // Reads from bySrc after skipping the bytes before begin, so the frame starts at its
        // opening delimiter.
        RecPacketOper recPacket = new RecPacketOper(bySrc, len);
        if (begin > 0) {
            recPacket.skip(begin);
        }

        byte[] packet = new byte[packetSize];
        recPacket.readPacket(packet, packetSize);
        distribute(packet);

        // Bytes after the closing delimiter are decoded again by recursion. One chunk holding
        // several frames therefore yields several onTransactData calls.
        int remain = len - (end + 1);
        if (remain > 0) {// 多余的数据
            byte[] tmpData = new byte[remain];
            recPacket.readPacket(tmpData, remain);
            relDecode(tmpData);
        }

    }

    /**
     * Frames are descaped before delivery; with no client they are dropped.
     */
    private void distribute(byte[] data) {
        if (data == null) {
            return;
        }

        if (this.mClient != null) {
            this.mClient.onTransactData(ByteUtils.descape(data));
        }
    }

    /**
     * Returns the index of the first value in [begin, end), or -1.
     */
    private int indexOf(byte[] bySrc, int begin, int end, byte value) {
        for (int i = begin; i < end; i++) {
            if (bySrc[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null array is treated as empty; the result is null only when both arrays are null.
     */
    public static byte[] addAll(byte[] array1, byte[] array2) {
        if (array1 == null) {
            return clone(array2);
        } else if (array2 == null) {
            return clone(array1);
        }

        byte[] joinedArray = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, joinedArray, 0, array1.length);
        System.arraycopy(array2, 0, joinedArray, array1.length, array2.length);
        return joinedArray;
    }

    public static byte[] clone(byte[] array) {
        if (array == null) {
            return null;
        }
        return array.clone();
    }

    @Override
    public void reset() {
        mBuffer = null;
    }

}
