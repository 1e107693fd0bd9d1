/*
 * Turns band commands into GATT writes on BandD3Handler's service and write characteristic, queued
 * through the shared CmdHandler. Every higher-level call here (ACK, time sync, battery, bind,
 * unbind) goes through send, which splits a frame into pieces of availableValue bytes. Pieces stay
 * at 20 bytes until setAvailableValue is called. unbind arms a timer on the main looper that
 * disconnects through the handler's callbacks unless removeUnindTimeout cancels it first.
 */
package com.android.mltcode.blecorelib.bracelet.d3;

import android.os.Handler;
import android.os.Looper;

import com.android.mltcode.blecorelib.cmd.CmdSend;
import com.android.mltcode.blecorelib.imp.CmdHandler;
import com.android.mltcode.blecorelib.imp.Command;

import java.util.Arrays;
import java.util.Calendar;

/**
 * 组帧 [指令][0][数据] 并写入手环；超过手环单次可接收长度的帧分包发送
 */
public class CmdSender implements CmdSend {

    private static final int UNBIND_TIMEOUT = 5000;//解绑超时 5s

    /**
     * Static, so every sender shares it; DfuUpdate sets it true in startDfu and false when its
     * scan finds a DFU device.
     */
    public static boolean isDFUMode;

    private final CmdHandler handler;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private int availableValue = 20;//手环单次可接收的最大长度，绑定后由手环告知

    private final Runnable unbindTimeout = new Runnable() {
        @Override
        public void run() {
            handler.getCallbacks().disConnectBle();
        }
    };

    public CmdSender(CmdHandler handler) {
        this.handler = handler;
    }

    public boolean send(int cmd, byte[] payload) {
        // Two header bytes: byte 0 is the command, and byte 1 stays zero from array
        // initialisation.
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) cmd;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        boolean sent = true;
        // Example: a 30-byte payload makes a 32-byte frame, which goes out as pieces of 20 and 12
        // bytes when availableValue is 20.
        for (int i = 0; i < frame.length; i += availableValue) {
            byte[] piece = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + availableValue));
            // Each piece is queued even after an earlier one was refused; the result is false if
            // any piece failed.
            sent &= handler.sendCommand(null, new Command(Command.CommandType.WRITE, BandD3Handler.SERVICE_UUID, BandD3Handler.WRITE_UUID, piece));
        }
        return sent;
    }

    @Override
    public void sendACK(byte cmd, byte ack) {
        send(cmd, new byte[]{ack});
    }

    @Override
    public void setSystemTime() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is 0-based, hence the +1, so January is sent as 1; the year goes out as
        // one byte holding its offset from 2000.
        send(0x02, new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)});
    }

    @Override
    public void readBattery() {
        send(0x27, new byte[0]);
    }

    public void bind() {
        send(0x61, new byte[0]);
    }

    /**
     * 解绑：手环以 0xFF 0x62 应答，超时未应答也按断开处理
     */
    public void unbind() {
        send(0x62, new byte[0]);
        timeoutHandler.postDelayed(unbindTimeout, UNBIND_TIMEOUT);
    }

    public void removeUnindTimeout() {
        timeoutHandler.removeCallbacks(unbindTimeout);
    }

    public void setAvailableValue(short value) {
        // Ignoring zero or negative values keeps the split loop in send from stepping by 0 and
        // never ending.
        if (value > 0) {
            availableValue = value;
        }
    }
}
