package band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the band device (the wristband at the other end of the BLE link), on Robolectric's
 * Bluetooth shadows. It offers the Nordic UART service and, as a real stack does, delivers every
 * GATT callback later on the main looper. Each frame is [cmd][request-ack][payload]. It answers
 * bind (0x61) with its versions and largest write, takes the time (0x02) with its write callback, answers battery reads
 * (0x27) and the UI upload (0xC1, 0xC3 after each 0xC2, 0xC5 after 0xC4) from what it received,
 * and sends any report frame it is given. It keeps every write it received.
 */
public class BandStub extends BluetoothGattCallback {

    public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID WRITE = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID NOTIFY = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final List<byte[]> received = new ArrayList<>();
    public final ByteArrayOutputStream uiFile = new ByteArrayOutputStream();
    public boolean answering = true; // false: the band stays silent (no GATT callback at all)
    public int batteryMode, battery;
    public boolean indicates; // set before connecting: its TX characteristic indicates instead of notifying

    private final String protocol, firmware, ui;
    private final int maxSize;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;
    private int uiLength;

    public BandStub(String address, String protocol, String firmware, String ui, int maxSize) {
        this.protocol = protocol;
        this.firmware = firmware;
        this.ui = ui;
        this.maxSize = maxSize;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    private void connected(BluetoothGatt g) {
        gatt = g;
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(this);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, indicates ? BluetoothGattCharacteristic.PROPERTY_INDICATE : BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(notify);
        g.connect();
    }

    /** The band sends this frame as a notification (once the phone has enabled them). */
    public void report(byte[] frame) {
        later(() -> {
            if (notifying) {
                notify.setValue(frame);
                app.onCharacteristicChanged(gatt, notify);
            }
        });
    }

    /** The band, rebooted into its bootloader at this address, advertises the DFU service. */
    public static void advertise(String address, UUID service) {
        byte[] adv = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(adv), -50, 0));
    }

    private void later(Runnable r) {
        if (answering) {
            main.post(r);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        later(() -> app.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        later(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        byte[] value = d.getValue();
        later(() -> {
            notifying = Arrays.equals(value, indicates ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        if (!answering) {
            return;
        }
        byte[] frame = c.getValue().clone();
        received.add(frame);
        later(() -> app.onCharacteristicWrite(g, c, status));
        answer(frame);
    }

    private void answer(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        switch (frame[0] & 0xFF) {
            case 0x61: // bind: status, protocol(3), firmware(10), 0, flash, largest write, UI version(5)
                report(frame(0x61, 24).put((byte) 0).put(text(protocol, 3)).put(text(firmware, 10)).put((byte) 0).put((byte) 0)
                        .putShort((short) maxSize).put(text(ui, 5)).array());
                break;
            case 0x27:
                report(frame(0x27, 2).put((byte) batteryMode).put((byte) battery).array());
                break;
            case 0xC1: // UI upload starts: accept, packets that fit one write, from offset 0
                uiLength = in.getInt(2);
                uiFile.reset();
                report(frame(0xC1, 9).put((byte) 1).putInt(maxSize - 6).putInt(0).array());
                break;
            case 0xC2:
                int offset = in.getInt(2);
                uiFile.write(frame, 6, frame.length - 6);
                report(frame(0xC3, 5).put((byte) 0).putInt(offset + frame.length - 6).array());
                break;
            case 0xC4:
                report(frame(0xC5, 1).put((byte) (uiFile.size() == uiLength ? 0 : 1)).array());
                break;
            default:
                break;
        }
    }

    private static ByteBuffer frame(int cmd, int size) {
        return ByteBuffer.allocate(size + 2).order(ByteOrder.LITTLE_ENDIAN).put((byte) cmd).put((byte) 0);
    }

    private static byte[] text(String s, int size) {
        return Arrays.copyOf(s.getBytes(), size);
    }
}
