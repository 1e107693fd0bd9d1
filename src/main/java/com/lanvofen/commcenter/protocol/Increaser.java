/*
 * Process-wide counters guarded by the class lock.
 */
package com.lanvofen.commcenter.protocol;

/**
 * 流水号：每个包的序列号，以及登录序号
 */
public class Increaser {
    private static short sSerial = 0;
    private static byte sLogin = 0;

    public static synchronized short increase() {
        // Post-increment: the first call returns 0, and 32767 wraps to -32768.
        return sSerial++;
    }

    public static synchronized byte increase_login() {
        // Pre-increment, so the first login number is 1.
        return ++sLogin;
    }

    public static synchronized byte getLastLoginIncrease() {
        return sLogin;
    }
}
