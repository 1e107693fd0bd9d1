/*
 * Drives a firmware update over Bluetooth LE in two connections to the same address. conn2App
 * connects with appCallback, which finds the DFU service, enables control-point notifications and
 * writes startDfuCommand. When that link drops, appCallback calls conn2Bootloader, which
 * reconnects with bootloaderCallback. bootloaderCallback repeats the same setup and then moves the
 * static state byte through the upload. Each step starts either from the write callback of the
 * previous write or from a control-point notification. Results reach the caller through
 * otaCallback as onCode, onProgress, onSuccess or onFailure.
 */
package pointer.no.nrfota.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * The protocol byte arrays, the init and firmware streams, firmwareSize and otaCallback are not
 * declared here; they are inherited from OTAInitializer.
 */
public class OTAImpl extends OTAInitializer {

    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Filled by onServicesDiscovered in whichever callback ran it last, so the bootloader
     * connection replaces the handles found on the app connection.
     */
    private BluetoothGattCharacteristic controlCharacteristic = null, dataCharacteristic = null, infoCharacteristic = null;

    /**
     * Set from conn2Bootloader's connectGatt result and again when the bootloader link connects;
     * the helper methods below write through this field rather than through a callback parameter.
     */
    private BluetoothGatt gatt; // 进入Dfu之后的操作句柄

    /**
     * connected decides whether a later disconnect means the device was never reached or that the
     * update dropped; finished is set before onSuccess.
     */
    private boolean connected = false, finished = false; // 是否连接上, 是否已完成

    private Context context; // 上下文

    private String address; // 连接之前的MAC地址

    /**
     * 进入bootLoader流程
     */
    private BluetoothGattCallback bootloaderCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.e("debug_status", "status_连接状态:" + status + "_bootLoader___" + newState + this);
            // Only GATT_SUCCESS reaches the connected and disconnected branches; any other status
            // goes to the cleanup in the else branch.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;

                    OTAImpl.this.gatt = gatt;
                    try {
                        // Blocks the callback thread for half a second before service discovery
                        // starts.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    OTAImpl.this.gatt.discoverServices();

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    // A disconnect before any connection is reported as onCode(5), not as
                    // onFailure.
                    if (!connected) { // 未连接上

                        gatt.close();
                        OTAImpl.this.otaCallback.onCode(5);

                    } else {

                        OTAImpl.releaseGatt(gatt);
                        gatt.close();

                        if (finished) // 完成时不再回调失败
                            return;

                        OTAImpl.this.otaCallback.onFailure();
                    }
                }
            } else {
                // An error status releases and closes the handle. After connecting it stays silent
                // if the update already finished.
                if (connected) {
                    OTAImpl.releaseGatt(gatt);
                    gatt.close();
                    if (finished)
                        return;
                } else {
                    gatt.close();
                }
                OTAImpl.this.otaCallback.onFailure();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // The service is looked up once per characteristic, so all three handles come from the
            // same discovery.
            controlCharacteristic = gatt.getService(OTAInitializer.dfuServiceUuid).getCharacteristic(OTAInitializer.controlPointUuid);
            dataCharacteristic = gatt.getService(OTAInitializer.dfuServiceUuid).getCharacteristic(OTAInitializer.packetUuid);
            infoCharacteristic = gatt.getService(OTAInitializer.dfuServiceUuid).getCharacteristic(OTAInitializer.infoUuid);

            // The setup continues in the read callback, so notifications are only enabled after
            // the info read returns.
            gatt.readCharacteristic(infoCharacteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            byte[] bytes = characteristic.getValue();
            StringBuilder builder = new StringBuilder();
            // Builds a hex dump for the log: the bytes 0x01 and 0xAB become "01-AB" once the
            // trailing dash is removed.
            for (byte bb : bytes)
                builder.append(String.format("%02X-", (bb & 0xff)));// 快速转换转16进制
            Log.e("debug_read_callback", characteristic.getUuid().toString().toUpperCase() + "___" + status + "____数据是" + builder.deleteCharAt(builder.length() - 1).toString());

            // Turns on notifications locally and then on the device through the descriptor; the
            // descriptor write callback starts the update.
            gatt.setCharacteristicNotification(controlCharacteristic, true);
            BluetoothGattDescriptor descriptor = controlCharacteristic.getDescriptor(OTAInitializer.notifyDescriptorUuid);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (state == 1) { // 写入镜像大小
                // The startDfuCommand write has completed, so the next data write carries the
                // image size.
                state = 2;

                dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                // Builds a 12-byte value. FORMAT_UINT32 writes little-endian, so firmwareSize
                // 0x1234 gives eight zero bytes then 34 12 00 00.
                dataCharacteristic.setValue(new byte[12]);
                dataCharacteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                dataCharacteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT32, 4);
                dataCharacteristic.setValue(firmwareSize, BluetoothGattCharacteristic.FORMAT_UINT32, 8);
                OTAImpl.this.gatt.writeCharacteristic(dataCharacteristic);

            } else if (state == 2) { // 镜像大小写入完成

            } else if (state == 3) {
                // 接下来开始写JSON配置文件
                Log.e("debug_w", "接下来开始写json配置信息");
                byte[] temp = new byte[20];
                int len;
                try {
                    // Sends the init stream one 20-byte piece per write callback (the stack takes one
                    // write at a time); after the last piece the next callback sends initEndCommand.
                    // Only a short final read is copied to its exact length, so no stale bytes from
                    // the previous piece go out.
                    if ((len = initStream.read(temp, 0, temp.length)) != -1) {
                        // Example: a 50-byte init stream goes out as 20, 20 and 10 bytes, and
                        // state moves to 4 with the third piece. With a 40-byte stream the second
                        // piece is the last one and is sent without a copy.
                        if (initStream.available() == 0) // 最后一段
                            state = 4;

                        byte[] real = temp;
                        if (temp.length != len) {
                            real = new byte[len];
                            System.arraycopy(temp, 0, real, 0, len);
                        }

                        dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        dataCharacteristic.setValue(real);
                        OTAImpl.this.gatt.writeCharacteristic(dataCharacteristic);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    OTAImpl.this.gatt.disconnect(); // 断开后报告失败
                }

            } else if (state == 4) {
                // Reached on the write callback after the last init piece. It sends
                // initEndCommand, and the callback for that write then runs state 5.
                state = 5;

                controlCharacteristic.setValue(initEndCommand);
                OTAImpl.this.gatt.writeCharacteristic(controlCharacteristic);

            } else if (state == 5) {
                // The initEndCommand write has completed; the helper moves state to 6.
                write_PACKET_CRECIPT_NOTITY_REQUEST();

            } else if (state == 6) {
                write_RECEIVE_FIRMWARE_IMAGE();

            } else if (state == 7 || state == 8) { // 接收数据之后循环读取发送数据
                // State 7 means receiveImageCommand was written. Each later write callback, now in
                // state 8, sends the next firmware piece.
                sendFirmwareChunk();

            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Returns without starting when the descriptor holds no value; otherwise this works
            // like the app connection's start.
            if (descriptor.getValue() == null)
                return;
            state = 1;
            controlCharacteristic.setValue(startDfuCommand);
            gatt.writeCharacteristic(controlCharacteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] b = characteristic.getValue();
            // Dispatches on the first byte of the notification; values other than 16 and 17 are
            // ignored.
            switch (b[0]) {
                case 16:
                    // b[2] is the device's status, 1 for success; on an error the link is ended and
                    // the disconnect reports the failure.
                    if (b[2] != 1) {
                        OTAImpl.this.gatt.disconnect();
                        break;
                    }
                    // b[1] selects the next step. Only 1, 3 and 4 are handled; any other value
                    // leaves state unchanged.
                    switch (b[1]) {
                        case 1:
                            // Rebinds the parameter to the stored handle so the write below goes
                            // through the field's connection.
                            gatt = OTAImpl.this.gatt;

                            state = 3;
                            // Control-point writes here use the default write type, unlike the
                            // data writes, which use no-response.
                            controlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            controlCharacteristic.setValue(OTAImpl.initStartCommand);
                            gatt.writeCharacteristic(controlCharacteristic);

                            break;
                        case 3:
                            // Writes a single byte to the control point. State 9 has no branch in
                            // onCharacteristicWrite, so nothing more is sent until the next
                            // notification arrives.
                            state = 9;
                            controlCharacteristic.setValue(new byte[]{4});
                            OTAImpl.this.gatt.writeCharacteristic(controlCharacteristic);

                            break;
                        case 4:
                            // finished is set before onSuccess, so a disconnect that follows skips
                            // onFailure.
                            OTAImpl.this.otaCallback.onProgress("100");
                            state = 16;

                            controlCharacteristic.setValue(OTAImpl.finalCommand);
                            OTAImpl.this.gatt.writeCharacteristic(controlCharacteristic);
                            finished = true;

                            otaCallback.onSuccess();
                            break;
                    }
                    break;
                case 17:
                    // Reads a signed 32-bit little-endian count at offset 1 and turns it into a
                    // percentage of firmwareSize. For example, 5000 of 20000 gives "25.00". A zero
                    // firmwareSize yields Infinity or NaN through float division instead of
                    // throwing.
                    final float single = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 1);
                    final float temp = single * 100 / firmwareSize;
                    OTAImpl.this.otaCallback.onProgress(String.format("%.02f", temp));
                    break;
            }
        }
    };

    /**
     * Allocates the 20-byte buffer that sendFirmwareChunk reuses for every read.
     */
    public OTAImpl(OTAHelper.InnerCallback callback) {
        super(callback);

        buffer = new byte[20];

    }

    /**
     * Set once the app link connects, so a later disconnect or error status hands over to
     * conn2Bootloader instead of ending the update.
     */
    private boolean switchToBootloader = false;

    /**
     * Stores the context and address that conn2Bootloader reuses, so this must run first.
     * onCode(2) is sent as soon as connectGatt returns, before any connection result.
     */
    public void conn2App(Context context, String address) {
        this.context = context;
        this.address = address;

        adapter.getRemoteDevice(address).connectGatt(context, false, appCallback);
        otaCallback.onCode(2);
    }


    public void conn2Bootloader() {
        Log.e("debug", "kaishi   ---- next");
        // Connects again to the stored address with autoConnect false, which makes a direct
        // connection attempt.
        gatt = adapter.getRemoteDevice(address).connectGatt(context, false, bootloaderCallback);
        otaCallback.onCode(4);
    }

    /**
     * App 通知进入DFU状态
     */
    private BluetoothGattCallback appCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.e("debug_app_status", "status_连接状态:" + status + "__app__" + newState + this);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    switchToBootloader = true;
                    // onCode(3) is sent here and again when this link later drops.
                    OTAImpl.this.otaCallback.onCode(3);

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A drop after connecting releases and closes this handle and then opens the
                    // bootloader connection; a drop before connecting reports onCode(5).
                    if (switchToBootloader) {
                        OTAImpl.this.otaCallback.onCode(3);
                        Log.e("debug_ss", "dis???");
                        OTAImpl.releaseGatt(gatt);
                        gatt.close();
                        conn2Bootloader();
                    } else {
                        gatt.close();
                        OTAImpl.this.otaCallback.onCode(5);
                    }
                }
            } else {
                // An error status also leads on to the bootloader once this link had been
                // connected; without a connection it reports onFailure.
                if (switchToBootloader) {
                    OTAImpl.this.otaCallback.onCode(3);

                    OTAImpl.releaseGatt(gatt);
                    gatt.close();

                    conn2Bootloader();
                    return;
                }
                gatt.close();
                OTAImpl.this.otaCallback.onFailure();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // The same lookup as in bootloaderCallback; these handles are used for the start
            // command on this connection.
            controlCharacteristic = gatt.getService(OTAInitializer.dfuServiceUuid).getCharacteristic(OTAInitializer.controlPointUuid);
            dataCharacteristic = gatt.getService(OTAInitializer.dfuServiceUuid).getCharacteristic(OTAInitializer.packetUuid);
            infoCharacteristic = gatt.getService(OTAInitializer.dfuServiceUuid).getCharacteristic(OTAInitializer.infoUuid);

            gatt.readCharacteristic(infoCharacteristic);

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            byte[] bytes = characteristic.getValue();
            StringBuilder builder = new StringBuilder();
            for (byte bb : bytes)
                builder.append(String.format("%02X-", (bb & 0xff)));// 快速转换转16进制
            Log.e("debug_app_read_callback", characteristic.getUuid().toString().toUpperCase() + "___" + status + "____数据是" + builder.deleteCharAt(builder.length() - 1).toString());

            gatt.setCharacteristicNotification(controlCharacteristic, true);
            BluetoothGattDescriptor descriptor = controlCharacteristic.getDescriptor(OTAInitializer.notifyDescriptorUuid);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // Write results on the app connection are not acted upon; the next step comes from the
            // disconnect.
            characteristic.getValue();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            descriptor.getValue();

            // Sends startDfuCommand over the app link. The bootloader connection's descriptor
            // write sets state to 1 again.
            state = 1;
            controlCharacteristic.setValue(startDfuCommand);
            gatt.writeCharacteristic(controlCharacteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }
    };

    /**
     * Holds the current upload step. It is static, so every OTAImpl instance shares it. Both
     * callbacks and the helper methods below write it.
     */
    private static byte state;

    /**
     * 请求包接收通知
     */
    public void write_PACKET_CRECIPT_NOTITY_REQUEST() {
        // Called from the write callback in state 5. State 6 makes the next write callback send
        // receiveImageCommand.
        state = 6;
        // Overwrites bytes 1 and 2 of the shared request array each time before it is sent.
        receiptNotificationRequest[1] = 12;
        receiptNotificationRequest[2] = 0;

        controlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        controlCharacteristic.setValue(receiptNotificationRequest);
        gatt.writeCharacteristic(controlCharacteristic);
    }


    public void write_RECEIVE_FIRMWARE_IMAGE() {
        // The write callback for this command runs in state 7 and sends the first firmware piece.
        state = 7;

        controlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        controlCharacteristic.setValue(receiveImageCommand);
        gatt.writeCharacteristic(controlCharacteristic);
    }

    private byte[] buffer;

    private void sendFirmwareChunk() {
        // Setting 8 on every call keeps later write callbacks in the 7-or-8 branch.
        state = 8;
        byte[] real = buffer;
        try {

            // Example: 45 bytes of firmware go out as 20, 20 and 5. The next call reads -1, logs
            // it and sends nothing, so further progress depends on notifications.
            int len = firmwareStream.read(buffer);
            if (len <= 0) {
                Log.e("debug_data_size", "length:" + len);
                return;
            }
            // A short final read is copied to its exact length so no bytes left over from the
            // previous piece are sent.
            if (buffer.length != len) {
                real = new byte[len];
                System.arraycopy(buffer, 0, real, 0, len);
            }

            dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            dataCharacteristic.setValue(real);
            gatt.writeCharacteristic(dataCharacteristic);

        } catch (IOException e) {
            e.printStackTrace();
            gatt.disconnect(); // 断开后报告失败
        }
    }


}
