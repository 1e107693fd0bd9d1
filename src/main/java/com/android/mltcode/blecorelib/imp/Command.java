/*
 * Describes one GATT operation for CmdHandler's queue: the target service and characteristic,
 * bytes for writes, an optional delay and a log tag. Callback receives its success, error or
 * timeout.
 */
package com.android.mltcode.blecorelib.imp;

import java.util.Arrays;
import java.util.UUID;

/**
 * 一个 GATT 操作（读、写、开关通知），由 CmdHandler 排队执行
 */
public class Command {

    /**
     * Per GATT write types, WRITE expects a response from the peripheral and WRITE_NO_RESPONSE
     * does not.
     */
    public enum CommandType {
        READ, WRITE, WRITE_NO_RESPONSE, ENABLE_NOTIFY, DISABLE_NOTIFY
    }

    public CommandType type;
    public UUID serviceUUID;
    public UUID characteristicUUID;
    public byte[] data;
    public int delay;//发送前延迟（毫秒）
    public Object tag;//日志前缀

    public Command(CommandType type, UUID serviceUUID, UUID characteristicUUID, byte[] data) {
        this.type = type;
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.data = data;
    }

    @Override
    public String toString() {
        // Used for logging; Arrays.toString prints data as signed decimal bytes.
        return "Command{type=" + type + ", service=" + serviceUUID + ", characteristic=" + characteristicUUID
                + ", data=" + Arrays.toString(data) + ", delay=" + delay + ", tag=" + tag + "}";
    }

    public interface Callback {

        void success(CmdHandler handler, Command command, Object result);

        void error(CmdHandler handler, Command command, String errorMessage);

        /**
         * @return true 重发该指令
         */
        boolean timeout(CmdHandler handler, Command command);
    }
}
