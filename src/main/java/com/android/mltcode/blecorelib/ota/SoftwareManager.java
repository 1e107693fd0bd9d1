/*
 * Keeps one shared record of firmware and UI version info: the newest available versions (set from
 * outside), the versions the watch reports, and a server URL. The static parsers turn raw strings
 * into SoftwareInfo: a 4-digit server string, a dotted watch string, or a dotted UI string.
 * isNeedUpdate and isNeedUpdateUI compare newest against device by main, then major, then minor.
 * Setting the device firmware info pushes its versionCode to the registered listener. reSet drops
 * all state by building a fresh singleton, so callers must re-fetch it through getManager
 * afterwards.
 */
package com.android.mltcode.blecorelib.ota;

import com.android.mltcode.blecorelib.utils.DebugLogger;

/**
 * 软件（固件）升级管理者
 */
public class SoftwareManager {
    /**
     * Eager singleton; reSet swaps in a new instance, so references held from before a reset keep
     * the old state.
     */
    private static SoftwareManager manager = new SoftwareManager();
    /**
     * The newest firmware and UI versions; isNeedUpdate and isNeedUpdateUI treat these as the
     * target side.
     */
    private SoftwareInfo lastSoftwareInfo;
    private SoftwareInfo lastUiSoftwareInfo;
    private SoftwareInfo deviceSoftwareInfo;
    private SoftwareInfo deviceUiSoftwareInfo;
    private String url;

    public void url(String url){
        this.url=url;
    }
    public String url(){
        return this.url;
    }

    private SoftwareManager() {
    }

    public static SoftwareManager getManager() {
        return manager;
    }

    /**
     * The old instance's version fields are nulled before replacement, so stale references to it
     * also lose their version info; url and listener are not cleared on it.
     */
    public static void reSet() {
        if (manager != null) {
            manager.lastSoftwareInfo = null;
            manager.lastUiSoftwareInfo = null;
            manager.deviceSoftwareInfo = null;
            manager.deviceUiSoftwareInfo = null;
        }
        manager = new SoftwareManager();
    }

    public interface OnSoftwareUpdateListener{
        void update(String version);
    }
    private OnSoftwareUpdateListener listener;

    public void setLastFirmware(SoftwareInfo info) {
        lastSoftwareInfo = info;
    }

    public void setLastUiSoftwareInfo(SoftwareInfo info) {
        lastUiSoftwareInfo = info;
    }

    public SoftwareInfo getLastFirmware() {
        return lastSoftwareInfo;
    }

    public SoftwareInfo getLastUiSoftwareInfo() {
        return lastUiSoftwareInfo;
    }

    /**
     * Storing device firmware info immediately notifies the listener through firmWareChange.
     */
    public void deviceSoftwareInfo(SoftwareInfo info) {
        deviceSoftwareInfo = info;
        firmWareChange();
    }
    /**
     * Does nothing until both a listener and device info exist; a listener registered later gets
     * no update unless this is called again.
     */
    public void firmWareChange(){
        if (listener != null && deviceSoftwareInfo != null) {
            listener.update(deviceSoftwareInfo.versionCode);
        }
    }
    public SoftwareInfo getDeviceSoftwareInfo() {
        return deviceSoftwareInfo;
    }

    /**
     * 根据版本规则判定是否需要升级，请确保正确设置最新版本信息及当前手表版本信息
     * 请注意：无版本信息时系统认为无需升级，请确保信息准确
     * @return 兼容是否需要升级固件
     * 主大于 主需要更新
     * 主等于 判断major
     * major等于 判断minor
     * 主小于 不需要
     */
    public boolean isNeedUpdate() {
        // Missing info on either side means no update, as the Javadoc warns.
        if (lastSoftwareInfo == null || deviceSoftwareInfo == null) {
            return false;
        }
        // Example: newest 1.2.3 against device 1.2.2 reaches the minor step and gives 3 > 2, true;
        // newest 1.1.9 against device 1.2.0 stops at major, false.
        if (lastSoftwareInfo.getMain() > deviceSoftwareInfo.getMain()) {
            return true;
        } else if (lastSoftwareInfo.getMain() == deviceSoftwareInfo.getMain()) {
            //主版本相等
            if (lastSoftwareInfo.getMajor() > deviceSoftwareInfo.getMajor()) {
                return true;
            } else if (lastSoftwareInfo.getMajor() == deviceSoftwareInfo.getMajor()) {
                return lastSoftwareInfo.getMinor() > deviceSoftwareInfo.getMinor();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same main/major/minor rule for UI versions. It reads the field directly, so the lazy default
     * from getDeviceUiSoftwareInfo applies only if that getter ran first.
     */
    public boolean isNeedUpdateUI() {
        if (lastUiSoftwareInfo == null || deviceUiSoftwareInfo == null) {
            return false;
        }
        if (lastUiSoftwareInfo.getMain() > deviceUiSoftwareInfo.getMain()) {
            return true;
        } else if (lastUiSoftwareInfo.getMain() == deviceUiSoftwareInfo.getMain()) {
            //主版本相等
            if (lastUiSoftwareInfo.getMajor() > deviceUiSoftwareInfo.getMajor()) {
                return true;
            } else if (lastUiSoftwareInfo.getMajor() == deviceUiSoftwareInfo.getMajor()) {
                return lastUiSoftwareInfo.getMinor() > deviceUiSoftwareInfo.getMinor();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 解析从服务端获取的ota版本信息
     * @param version 版本
     * @return 版本模型
     */
    public static final SoftwareInfo parserFromService(boolean needDecode, String version) {
        SoftwareInfo result = new SoftwareInfo();
        result.isNeedDecode = needDecode;
        // Only a 4-character string is parsed, one digit per field: "1234" gives firmwareCode 1,
        // main 2, major 3, minor 4. Any other length leaves the numbers at 0 and versionCode null.
        if (version.length() == 4) {

            try {
                result.firmwareCode = Integer.valueOf(version.substring(0, 1));
                result.main = Integer.valueOf(version.substring(1, 2));
                result.major = Integer.valueOf(version.substring(2, 3));
                result.minor = Integer.valueOf(version.substring(3, 4));
            } catch (Exception e) {
                //如果发生预期之外的异常 至少应该保证 版本正常 防止程序崩溃
            }
            // versionCode keeps the raw string even if a digit failed to parse, leaving later
            // fields at 0.
            result.versionCode = version;
        }
        DebugLogger.e("debug_version", version);
        return result;
    }

    /**
     * 解析从手表获取的ota版本信息
     * @param version 手表原始版本号
     * @return 版本模型
     */
    public static final SoftwareInfo parserFromDevice(String version,int seq) {
        SoftwareInfo result = new SoftwareInfo();
        result.deviceSeq =seq;
        String[] express = version.split("\\.");
        // Any parse failure, such as too few parts, falls back to the raw string as versionCode.
        try {
            int position = 0;
            // A leading firmware part is present only with four or more dot-separated parts;
            // otherwise firmwareCode stays 0.
            if (express.length >= 4) {
                result.firmwareCode = Integer.valueOf(express[position]);
                position++;
            }
            result.main = Integer.valueOf(express[position]);
            position++;
            int v = Integer.valueOf(express[position]);
            result.major = v >= 10 ? v / 10 : v;
            result.minor = v >= 10 ? v % 10 : Integer.valueOf(express[position + 1]);
            result.versionCode = String.format("%d.%d.%d.%d", result.firmwareCode, result.main, result.major, result.minor);
        } catch (Exception e) {
            //如果发生预期之外的异常 至少应该保证 版本正常 防止程序崩溃
            result.versionCode = version;
        }
        DebugLogger.e("debug_version", version);
        return result;
    }



    public static final SoftwareInfo parserUiVersion(String version) {
        SoftwareInfo result = new SoftwareInfo();
        String[] express = version.split("\\.");
        try {
            int position = 0;
            // Strings with fewer than four parts default firmwareCode to 1.
            if (express != null && express.length >= 4) {
                result.firmwareCode = Integer.valueOf(express[position]);
                position++;
            }else {
                result.firmwareCode=1;
            }
            result.main = Integer.valueOf(express[position]);
            position++;
            result.major = Integer.valueOf(express[position]);
            position++;
            result.minor = Integer.valueOf(express[position]);
            // The leading digit is always the literal 1, not firmwareCode: "2.3.4" yields "1234",
            // matching the 4-digit server format.
            result.versionCode = String.format("%d%d%d%d",1, result.main, result.major, result.minor);
        } catch (Exception e) {
            //如果发生预期之外的异常 至少应该保证 版本正常 防止程序崩溃
            result.versionCode = version;
        }
        DebugLogger.e("debug_version", version);
        return result;
    }

    public SoftwareInfo getDeviceUiSoftwareInfo() {
        // Lazily creates a default of firmwareCode 1, versionCode "1000", and main, major and
        // minor 0, so later UI comparisons have a device side.
        if (deviceUiSoftwareInfo==null){
            deviceUiSoftwareInfo= new SoftwareInfo();
            deviceUiSoftwareInfo.firmwareCode=1;
            deviceUiSoftwareInfo.versionCode="1000";
        }
        return deviceUiSoftwareInfo;
    }

    public void setDeviceUiSoftwareInfo(SoftwareInfo deviceUiSoftwareInfo) {
        this.deviceUiSoftwareInfo = deviceUiSoftwareInfo;
    }
    /**
     * 版本信息模型
     */
    public static final class SoftwareInfo {
        /**
         * The raw or rebuilt version string, used as the listener payload.
         */
        private String versionCode;
        private String protocolVersion;

        public String getProtocolVersion() {
            return protocolVersion;
        }

        public void setProtocolVersion(String protocolVersion) {
            this.protocolVersion = protocolVersion;
        }

        public int getDeviceSeq() {
            return deviceSeq;
        }

        public void setDeviceSeq(int deviceSeq) {
            this.deviceSeq = deviceSeq;
        }

        private int deviceSeq;
        private int main;

        public int getMain() {
            return main;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        //大版本
        private int major;
        //小版本
        private int minor;
        //固件版本 区分固件用
        private int firmwareCode;
        private boolean isNeedDecode;
        public int getFirmwareCode() {
            return firmwareCode;
        }
        public String getVersionCode() {
            return versionCode;
        }

        public boolean isNeedDecode() {
            return isNeedDecode;
        }
    }

    /**
     * Only one listener is held; setting another replaces it.
     */
    public void setOnSoftwareUpdateListener(OnSoftwareUpdateListener listener) {
        this.listener = listener;
    }

    public void removeOnSoftwareUpdateListener(){
        this.listener=null;
    }
}
