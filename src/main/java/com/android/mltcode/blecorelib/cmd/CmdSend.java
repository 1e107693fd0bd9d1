/*
 * Band commands shared by senders: ACK reply, clock sync, battery request.
 */
package com.android.mltcode.blecorelib.cmd;

/**
 * 发往手环的指令
 */
public interface CmdSend {

    void sendACK(byte cmd, byte ack);

    void setSystemTime();

    void readBattery();
}
