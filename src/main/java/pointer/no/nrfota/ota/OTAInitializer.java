/*
 * Holds the UUIDs, command bytes and update state (callback, init and image streams, image size)
 * that the subclass works from, plus a static helper that clears a GATT's cache through
 * reflection.
 */
package pointer.no.nrfota.ota;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.io.InputStream;
import java.util.UUID;

/**
 * OTAImpl的基类: Nordic legacy DFU 的UUID、命令字节和升级数据
 */
public abstract class OTAInitializer {

    public static final UUID dfuServiceUuid = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    public static final UUID controlPointUuid = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    public static final UUID packetUuid = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    public static final UUID infoUuid = UUID.fromString("00001534-1212-efde-1523-785feabcd123"); // 版本
    public static final UUID notifyDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected static final byte[] startDfuCommand = {0x01, 0x04}; // 开始DFU, 类型: 应用
    protected static final byte[] initStartCommand = {0x02, 0x00};
    protected static final byte[] initEndCommand = {0x02, 0x01};
    protected static final byte[] receiptNotificationRequest = {0x08, 0, 0}; // 每N包回执
    protected static final byte[] receiveImageCommand = {0x03};
    protected static final byte[] finalCommand = {0x05}; // 激活并复位

    /**
     * Set once by the constructor; nothing here checks it for null.
     */
    protected OTAHelper.InnerCallback otaCallback;

    /**
     * Not set by the constructor: OTAHelper assigns the size and both streams directly after
     * construction.
     */
    protected int firmwareSize; // 镜像大小

    protected InputStream initStream, firmwareStream; // 初始化包(.dat), 镜像(.bin)

    public OTAInitializer(OTAHelper.InnerCallback callback) {
        this.otaCallback = callback;
    }

    /**
     * 通过隐藏的refresh()清除GATT缓存
     */
    public static void releaseGatt(BluetoothGatt gatt) {
        try {
            // getMethod finds only public methods; any failure, a null gatt included, lands in the
            // catch and is only logged, so the caller never sees an exception.
            gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            Log.e("debug_release", "清除缓存失败: " + e);
        }
    }
}
