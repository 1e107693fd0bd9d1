/*
 * Runs the GATT side of a D3 band on top of CmdHandler. connect opens the link with this object as
 * the callback, a connected state triggers service discovery, and discovery queues an
 * ENABLE_NOTIFY command whose callback either binds or feeds incoming frames to BandD3Parser. The
 * parser is given this handler as its callbacks, so parsed results go back through CmdHandler.
 * Read, write, notify and descriptor events are forwarded to the base class, and a disconnect
 * calls clear() and closes the GATT.
 */
package com.android.mltcode.blecorelib.bracelet.d3;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.android.mltcode.blecorelib.cmd.CmdCallback;
import com.android.mltcode.blecorelib.imp.CmdHandler;
import com.android.mltcode.blecorelib.imp.Command;
import com.android.mltcode.blecorelib.utils.DebugLogger;

import java.util.UUID;

/**
 * D3 手环连接：Nordic UART 服务，写 6E400002，通知 6E400003；通知打开后发送绑定
 */
public class BandD3Handler extends CmdHandler {

    public static final UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID WRITE_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID NOTIFY_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    private final Context context;
    private final BandD3Parser parser = new BandD3Parser();

    private final Command.Callback notifyCallback = new Command.Callback() {
        @Override
        public void success(CmdHandler handler, Command command, Object result) {
            // The result type decides the branch. A BluetoothGattCharacteristic is treated as a
            // frame and its value is wrapped in a CmdBean; any other success triggers the bind.
            if (result instanceof BluetoothGattCharacteristic) {
                // 手环上报的一帧
                parser.paserResponse(new CmdBean(((BluetoothGattCharacteristic) result).getValue()));
            } else {
                // 通知已打开
                ((CmdSender) cmdSender).bind();
            }
        }

        @Override
        public void error(CmdHandler handler, Command command, String errorMessage) {
            DebugLogger.e(TAG, "enable notify error: " + errorMessage);
        }

        @Override
        public boolean timeout(CmdHandler handler, Command command) {
            return false;
        }
    };

    public BandD3Handler(Context context) {
        this.context = context;
        cmdSender = new CmdSender(this);
    }

    public void connect(BluetoothDevice device) {
        mConnState = BluetoothProfile.STATE_CONNECTING;
        // autoConnect is false, so a direct connection is attempted; the returned BluetoothGatt is
        // kept in the inherited field.
        bluetoothGatt = device.connectGatt(context, false, this);
    }

    @Override
    public void setCallbacks(CmdCallback callbacks) {
        super.setCallbacks(callbacks);
        // The parser is wired to this handler only here, so callbacks should be set before any
        // frames arrive.
        parser.setCallbacks(this);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        DebugLogger.d(TAG, "onConnectionStateChange status:" + status + " newState:" + newState);
        // The new state is stored before branching. status is only logged, and states other than
        // connected and disconnected are simply recorded.
        mConnState = newState;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            clear();
            gatt.close();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        sendCommand(notifyCallback, new Command(Command.CommandType.ENABLE_NOTIFY, SERVICE_UUID, NOTIFY_UUID, null));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        onRead(characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        onWrite(characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        onNotify(characteristic);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        onDescriptor(descriptor, status);
    }
}
