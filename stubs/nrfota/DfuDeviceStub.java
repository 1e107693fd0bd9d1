package nrfota;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import pointer.no.nrfota.ota.OTAInitializer;

/**
 * Stand-in for an nRF device with Nordic's legacy DFU (its application's DFU service, then its
 * bootloader), on Robolectric's Bluetooth shadows. As a real stack, it answers each GATT request
 * later on the main looper, keeps one request outstanding at a time (a write issued before the
 * last one's callback is refused), drops the link when the app disconnects and sends nothing on a
 * link that has dropped.
 */
public class DfuDeviceStub {

    public boolean dropBeforeConnect; // the link drops (status 0) before it is up
    public int bootloaderLinkError;    // when set, the bootloader's link drops with this status once up
    public int room = Integer.MAX_VALUE; // the bootloader refuses a bigger application at start (status 4)
    public boolean bootloader;
    public final ByteArrayOutputStream initPacket = new ByteArrayOutputStream(), image = new ByteArrayOutputStream();

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt link;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic controlPoint;
    private boolean notifying;
    private int step, size, receiptEvery, packets; // step: 1 size, 2 init packet, 3 image

    public DfuDeviceStub(String address) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(this::connected);
    }

    private void connected(BluetoothGatt gatt) {
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(device);
        link = gatt;
        notifying = false;
        BluetoothGattService dfu = new BluetoothGattService(OTAInitializer.dfuServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        controlPoint = new BluetoothGattCharacteristic(OTAInitializer.controlPointUuid, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(OTAInitializer.notifyDescriptorUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        dfu.addCharacteristic(controlPoint);
        dfu.addCharacteristic(new BluetoothGattCharacteristic(OTAInitializer.packetUuid, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(OTAInitializer.infoUuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        version.setValue(new byte[]{(byte) (bootloader ? 8 : 1), 0}); // 1: application, 8: bootloader
        dfu.addCharacteristic(version);
        shadowOf(gatt).addDiscoverableService(dfu);
        shadowOf(gatt).allowCharacteristicNotification(controlPoint);
        if (dropBeforeConnect) {
            drop(gatt, BluetoothGatt.GATT_SUCCESS);
            return;
        }
        gatt.connect();
        if (bootloader && bootloaderLinkError != 0)
            drop(gatt, bootloaderLinkError);
    }

    /** Delivers a callback on the main looper, unless the link it belongs to has dropped. */
    private void later(BluetoothGatt gatt, Runnable callback) {
        main.post(() -> {
            if (link == gatt)
                callback.run();
        });
    }

    /** A request's answer: the stack stays busy until it is delivered. */
    private void answer(BluetoothGatt gatt, Runnable callback) {
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        later(gatt, () -> {
            shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
            callback.run();
        });
    }

    private void drop(BluetoothGatt gatt, int status) {
        later(gatt, () -> {
            link = null;
            app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    private void send(BluetoothGatt gatt, byte... value) {
        if (notifying)
            later(gatt, () -> {
                controlPoint.setValue(value);
                app.onCharacteristicChanged(gatt, controlPoint, value);
            });
    }

    /** The device's side: Robolectric's shadows call it inside each request. */
    private final BluetoothGattCallback device = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED)
                later(gatt, () -> app.onConnectionStateChange(gatt, status, newState));
            else
                drop(gatt, status); // the app ended the link
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(gatt, () -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            answer(gatt, () -> app.onCharacteristicRead(gatt, c, value, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            answer(gatt, () -> app.onDescriptorWrite(gatt, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue().clone();
            answer(gatt, () -> app.onCharacteristicWrite(gatt, c, status));
            if (c.getUuid().equals(OTAInitializer.packetUuid))
                packet(gatt, v);
            else if (!bootloader) {
                if (v[0] == 0x01) { // 开始DFU: 复位进入bootloader
                    bootloader = true;
                    drop(gatt, 0x13); // the peer ends the link
                }
            } else
                switch (v[0]) {
                    case 0x01: step = 1; break;
                    case 0x02:
                        if (v[1] == 0x00) {
                            step = 2;
                            initPacket.reset();
                        } else
                            send(gatt, (byte) 0x10, (byte) 0x02, (byte) 0x01);
                        break;
                    case 0x03: step = 3; image.reset(); packets = 0; break;
                    case 0x04: send(gatt, (byte) 0x10, (byte) 0x04, (byte) (image.size() == size ? 0x01 : 0x06)); break;
                    case 0x05: drop(gatt, 0x13); break; // 激活并复位
                    case 0x08: receiptEvery = (v[1] & 0xff) | (v[2] & 0xff) << 8; break;
                }
        }
    };

    private void packet(BluetoothGatt gatt, byte[] v) {
        if (step == 1 && v.length == 12) {
            size = (v[8] & 0xff) | (v[9] & 0xff) << 8 | (v[10] & 0xff) << 16 | (v[11] & 0xff) << 24; // application size
            send(gatt, (byte) 0x10, (byte) 0x01, (byte) (size <= room ? 0x01 : 0x04));
        } else if (step == 2)
            initPacket.write(v, 0, v.length);
        else if (step == 3) {
            image.write(v, 0, v.length);
            int n = image.size();
            if (receiptEvery > 0 && ++packets % receiptEvery == 0)
                send(gatt, (byte) 0x11, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24));
            if (n >= size) {
                step = 0;
                send(gatt, (byte) 0x10, (byte) 0x03, (byte) 0x01);
            }
        }
    }
}
