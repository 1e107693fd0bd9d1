/*
 * Splits one frame's bytes into a command id, an ack flag and a payload.
 */
package com.android.mltcode.blecorelib.bracelet.d3;

import java.util.Arrays;

/**
 * 一帧数据：[指令][是否需要应答][数据]
 */
public class CmdBean {

    private final byte cmdId;
    private final byte requestAck;
    private final byte[] data;

    public CmdBean(byte[] value) {
        cmdId = value[0];
        requestAck = value.length > 1 ? value[1] : 0;
        // A one-byte frame gets ack 0 and an empty payload; an empty array throws at value[0].
        data = Arrays.copyOfRange(value, Math.min(2, value.length), value.length);
    }

    public byte getCmdId() { return cmdId; }
    public byte getRequestAck() { return requestAck; }
    public byte[] getData() { return data; }
}
