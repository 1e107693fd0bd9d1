/*
 * Runs Bluetooth LE GATT reads, writes and notification switches one at a time, as the base of a
 * GATT callback. sendCommand wraps each request in a CommandContext and puts it on an input queue.
 * processCommand moves it to an output queue and starts the GATT operation, at once or after its
 * delay. The onRead, onWrite and onDescriptor handlers report the result to the oldest context in
 * the output queue and then call commandCompleted, which starts the next command. A main-looper
 * timeout can retry or drop the command in flight, and contexts for enabled notifications stay in
 * a map so onNotify can reach their callbacks.
 */
package com.android.mltcode.blecorelib.imp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.android.mltcode.blecorelib.cmd.CmdCallback;
import com.android.mltcode.blecorelib.cmd.CmdSend;
import com.android.mltcode.blecorelib.utils.DebugLogger;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Commands go through a pipeline shared by both queues and the processing flag: the input queue
 * holds waiting contexts, and the output queue holds contexts that have been sent but have not had
 * a result yet.
 */
public abstract class CmdHandler extends BluetoothGattCallback {
    protected final String TAG = this.getClass().getName();
    /**
     * Client Characteristic Configuration descriptor; writing it makes the remote device start or
     * stop notifications or indications.
     */
    private final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    protected final Queue<CommandContext> mInputCommandQueue = new ConcurrentLinkedQueue<CommandContext>();
    protected final Queue<CommandContext> mOutputCommandQueue = new ConcurrentLinkedQueue<CommandContext>();
    /**
     * Keyed by generateHashKey's service|characteristic|instance string; filled by
     * enableNotification, emptied by disableNotification and clear, and read by onNotify.
     */
    protected final Map<String, CommandContext> mNotificationCallbacks = new ConcurrentHashMap<String, CommandContext>();
    /**
     * A separate handler from mDelayHandler, so clearing all timeout callbacks with
     * removeCallbacksAndMessages(null) does not drop a pending delayed send.
     */
    protected final Handler mTimeoutHandler = new Handler(Looper.getMainLooper());
    protected final Handler mDelayHandler = new Handler(Looper.getMainLooper());
    protected final Runnable mCommandTimeoutRunnable = new CommandTimeoutRunnable();
    protected final Runnable mCommandDelayRunnable = new CommandDelayRunnable();
    private final Object mStateLock = new Object();
    private final Object mProcessLock = new Object();
    public CmdSend cmdSender;
    protected CmdCallback Callbacks;//连接回调接口
    protected BluetoothGatt bluetoothGatt;//蓝牙连接类
    /**
     * True while a command is in flight; postCommand starts processing only when it is false, and
     * commandCompleted resets it, so only one command is started at a time.
     */
    protected Boolean processing = false;
    protected int mConnState;//连接状态
    /**
     * In milliseconds; a value of zero or below turns the timeout off, because
     * postCommandTimeoutTask then posts nothing.
     */
    protected int commandTimeoutMill = 10000;//指令超时时间 默认：10s


    /**
     * 发送数据
     *
     * @return 未连接时返回 false
     */
    public boolean sendCommand(Command.Callback callback, Command command) {
        // The connection state is read under mStateLock; commands given while not connected are
        // rejected and never queued.
        synchronized (mStateLock) {
            if (mConnState != BluetoothProfile.STATE_CONNECTED) {
                return false;
            }
        }

        CommandContext commandContext = new CommandContext(callback, command);
        // Queueing is not checked again after this, so true only means the command was queued, not
        // that it was sent.
        postCommand(commandContext);
        return true;
    }

    /**
     * The context is always queued; processing only starts here when no other command is in
     * flight, otherwise commandCompleted picks it up later.
     */
    protected void postCommand(CommandContext commandContext) {
        DebugLogger.d(TAG, "postCommand");
        // 将命令放入发送队列
        mInputCommandQueue.add(commandContext);
        // 处理命令
        synchronized (mProcessLock) {
            if (!processing) {
                processCommand();
            }
        }
    }

    /**
     * 发送命令
     */
    private void processCommand() {
        DebugLogger.d(TAG, "processing : " + processing);
        CommandContext commandContext;
        // Locking the queue makes the empty check and the poll one step, so two threads cannot
        // both see one item and take it.
        synchronized (mInputCommandQueue) {
            if (mInputCommandQueue.isEmpty()) {
                // 队列为空不处理
                return;
            }
            commandContext = mInputCommandQueue.poll();
        }
        // A context with no command is dropped without calling commandCompleted.
        if (commandContext == null || commandContext.command == null) {
            return;
        }
        // 添加到命令处理队列
        mOutputCommandQueue.add(commandContext);
        // This re-enters mProcessLock without blocking when called from commandCompleted or
        // postCommand, because Java monitors are reentrant on the same thread.
        synchronized (mProcessLock) {
            if (!processing) {
                processing = true;
            }
        }
        // 有延迟的需要延迟发送
        int delay = commandContext.command.delay;
        // For example, with a delay of 200 the GATT call runs 200 ms later on the main looper
        // through CommandDelayRunnable, which takes the context from the head of the output queue
        // and not from this local variable.
        if (delay > 0) {
            mDelayHandler.postDelayed(mCommandDelayRunnable, delay);
        } else {
            processCommand(commandContext);
        }
        DebugLogger.i(TAG, "processCommand delay:" + delay);
    }

    /**
     * 执行命令
     */
    private synchronized void processCommand(CommandContext commandContext) {
        // 命令为空不处理
        if (commandContext == null || commandContext.command == null) {
            commandCompleted();
            return;
        }
        Command command = commandContext.command;
        Command.CommandType cmdType = command.type;
        DebugLogger.d(TAG, "processCommand : " + command.toString());
        // 处理相应的操作 读 写 通知等操作
        switch (cmdType) {
            // The timeout is posted before the GATT call, so a synchronous failure inside the call
            // can cancel it again at once.
            case READ:
                postCommandTimeoutTask();
                readCharacteristic(commandContext, command.serviceUUID, command.characteristicUUID);
                break;
            case WRITE:
                postCommandTimeoutTask();
                writeCharacteristic(commandContext, command.serviceUUID, command.characteristicUUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, command.data);
                break;
            case WRITE_NO_RESPONSE:
                postCommandTimeoutTask();
                writeCharacteristic(commandContext, command.serviceUUID, command.characteristicUUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, command.data);
                break;
            // Notification commands post no timeout task here; they finish through the descriptor
            // write callback or their own error path.
            case ENABLE_NOTIFY:
                enableNotification(commandContext, command.serviceUUID, command.characteristicUUID);
                break;
            case DISABLE_NOTIFY:
                disableNotification(commandContext, command.serviceUUID, command.characteristicUUID);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the in-flight flag and pulls the next input command while still holding mProcessLock,
     * so a concurrent postCommand cannot start a second command in between.
     */
    protected void commandCompleted() {
        DebugLogger.d(TAG, "commandCompleted");
        synchronized (mProcessLock) {
            if (processing) {
                processing = false;
            }
            // 处理下一个命令
            processCommand();
        }
    }

    protected void commandSuccess(CommandContext commandContext, Object result) {
        DebugLogger.d(TAG, "commandSuccess");
        if (commandContext == null) {
            return;
        }
        Command command = commandContext.command;
        Command.Callback callback = commandContext.callback;
        // ENABLE_NOTIFY contexts keep their command and callback, because the same object sits in
        // mNotificationCallbacks and onNotify needs them later.
        if (commandContext.command != null && commandContext.command.type != Command.CommandType.ENABLE_NOTIFY) {
            commandContext.clear();
        }
        if (callback != null) {
            // The callback receives the command read before clear(), so it still sees the request
            // even though the context has been emptied.
            callback.success(this, command, result);
        }
    }


    /**
     * Matches the result to the oldest sent context by polling the output queue; this is correct
     * because only one command is in flight at a time.
     */
    protected void commandSuccess(Object result) {
        CommandContext commandContext = mOutputCommandQueue.poll();
        commandSuccess(commandContext, result);
    }

    protected void commandError(CommandContext commandContext, String errorMessage) {
        DebugLogger.d(TAG, "commandError " + errorMessage);
        if (commandContext == null) {
            return;
        }
        Command command = commandContext.command;
        Command.Callback callback = commandContext.callback;
        if (commandContext.command != null && commandContext.command.type != Command.CommandType.ENABLE_NOTIFY) {
            commandContext.clear();
        }
        if (callback != null) {
            callback.error(this, command, errorMessage);
        }
    }


    protected void commandError(String errorMessage) {
        CommandContext commandContext = mOutputCommandQueue.poll();
        commandError(commandContext, errorMessage);
    }


    /**
     * Unlike success and error, the context is cleared whatever its type; the callback's return
     * value decides whether the timeout runnable retries.
     */
    protected boolean commandTimeout(CommandContext commandContext) {
        DebugLogger.d(TAG, "commandTimeout");
        if (commandContext == null) {
            return false;
        }
        Command command = commandContext.command;
        Command.Callback callback = commandContext.callback;

        commandContext.clear();
        if (callback != null) {
            return callback.timeout(this, command);
        }
        return false;
    }

    protected void postCommandTimeoutTask() {
        if (commandTimeoutMill <= 0) {
            return;
        }
        // Removing everything first leaves at most one pending timeout, and each new command
        // restarts the full period.
        mTimeoutHandler.removeCallbacksAndMessages(null);
        mTimeoutHandler.postDelayed(mCommandTimeoutRunnable, commandTimeoutMill);
    }

    protected void cancelCommandTimeoutTask() {
        mTimeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Empties both queues and the notification map and cancels pending timeout and delay tasks
     * without calling any callback, so dropped commands get no error report.
     */
    protected void clear() {
        processing = false;
        cancelCommandTimeoutTask();
        mInputCommandQueue.clear();
        mOutputCommandQueue.clear();
        mNotificationCallbacks.clear();
        mDelayHandler.removeCallbacksAndMessages(null);
    }

    protected void writeCharacteristic(CommandContext commandContext, UUID serviceUUID, UUID characteristicUUID, int writeType, byte[] data) {
        String errorMessage = "";
        String pre = "";
        if (bluetoothGatt == null) {
            DebugLogger.e(TAG, "writeCharacteristic bluetoothGatt is null");
            return;
        }

        boolean result = false;
        BluetoothGattService gattService = bluetoothGatt.getService(serviceUUID);
        if (gattService != null) {
            // The characteristic must both match the UUID and have the property for the write
            // type, so a matching UUID without write support gives the error "no characteristic".
            BluetoothGattCharacteristic gattCharacteristic = findWritableCharacteristic(gattService, characteristicUUID, writeType);
            if (gattCharacteristic != null) {
                gattCharacteristic.setValue(data);
                gattCharacteristic.setWriteType(writeType);
                // A false return means the stack did not start the write; a true return means the
                // outcome arrives later through onWrite.
                if (!bluetoothGatt.writeCharacteristic(gattCharacteristic)) {
                    errorMessage = "write characteristic error";
                } else {
                    result = true;
                }
            } else {
                errorMessage = "no characteristic";
            }
        } else {
            errorMessage = "service is not offered by the remote device";
        }

        if (commandContext != null && commandContext.command != null && commandContext.command.tag != null) {
            pre = (String) commandContext.command.tag;
        }
        DebugLogger.d(TAG, pre + "  uuid:" + characteristicUUID + " state:" + result);
        // On a synchronous failure the timeout is cancelled and the error goes to the head of the
        // output queue, which is this command, and then the pipeline moves on.
        if (!result) {
            cancelCommandTimeoutTask();
            commandError(errorMessage);
            commandCompleted();
        }

    }

    protected void readCharacteristic(CommandContext commandContext, UUID serviceUUID, UUID characteristicUUID) {
        String errorMessage = "";
        String pre = "";
        if (bluetoothGatt == null) {
            DebugLogger.e(TAG, "readCharacteristic bluetoothGatt is null");
            return;
        }

        boolean result = false;
        BluetoothGattService gattService = bluetoothGatt.getService(serviceUUID);
        if (gattService != null) {
            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristicUUID);
            if (gattCharacteristic != null) {
                // Success here only means the read was queued; the value comes later through
                // onRead.
                if (!bluetoothGatt.readCharacteristic(gattCharacteristic)) {
                    errorMessage = "read characteristic error";
                } else {
                    result = true;
                }
            } else {
                errorMessage = "read characteristic error";
            }
        } else {
            errorMessage = "service is not offered by the remote device";
        }

        // The failure is handled before logging here, unlike writeCharacteristic, so the log is
        // written after the next command may already have started.
        if (!result) {
            cancelCommandTimeoutTask();
            commandError(errorMessage);
            commandCompleted();
        }

        if (commandContext != null && commandContext.command != null && commandContext.command.tag != null) {
            pre = (String) commandContext.command.tag;
        }
        DebugLogger.d(TAG, pre + "  uuid:" + characteristicUUID + " state:" + result);
    }

    protected void enableNotification(CommandContext commandContext, UUID serviceUUID, UUID characteristicUUID) {
        String errorMessage = "";
        String pre = "";
        if (bluetoothGatt == null) {
            DebugLogger.e(TAG, "enableNotification bluetoothGatt is null");
            return;
        }

        boolean result = false;
        BluetoothGattService gattService = bluetoothGatt.getService(serviceUUID);
        if (gattService != null) {
            BluetoothGattCharacteristic gattCharacteristic = findNotifyCharacteristic(gattService, characteristicUUID);
            if (gattCharacteristic != null) {
                if (!bluetoothGatt.setCharacteristicNotification(gattCharacteristic, true)) {
                    errorMessage = "enable notification error";
                } else {
                    // The context is registered as soon as local enabling succeeds, before the
                    // descriptor write, so notifications that arrive early are already routed.
                    String key = generateHashKey(serviceUUID, gattCharacteristic);
                    mNotificationCallbacks.put(key, commandContext);
                }
                BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
                // The literal bytes are used only when the platform constant is null; otherwise
                // the platform value is written.
                if (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE == null) {
                    descriptor.setValue(new byte[]{0x01, 0x00});
                } else if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    // Found by the indication fallback: the device only sends indications.
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                // Written only when local enabling succeeded; completion arrives through
                // onDescriptor.
                result = errorMessage.isEmpty() && bluetoothGatt.writeDescriptor(descriptor);
            } else {
                errorMessage = "no characteristic";
            }
        } else {
            errorMessage = "service is not offered by the remote device";
        }

        // No timeout was posted for this command, so there is nothing to cancel before reporting
        // the error.
        if (!result) {
            commandError(errorMessage);
            commandCompleted();
        }

        if (commandContext != null && commandContext.command != null && commandContext.command.tag != null) {
            pre = (String) commandContext.command.tag;
        }
        DebugLogger.d(TAG, pre + "  uuid:" + characteristicUUID + " state:" + result);
    }

    protected void disableNotification(CommandContext commandContext, UUID serviceUUID, UUID characteristicUUID) {
        String errorMessage = "";
        boolean result = false;
        // Unlike the other operations there is no null check on bluetoothGatt before it is used.
        BluetoothGattService gattService = bluetoothGatt.getService(serviceUUID);
        if (gattService != null) {
            BluetoothGattCharacteristic gattCharacteristic = findNotifyCharacteristic(gattService, characteristicUUID);
            if (gattCharacteristic != null) {
                String key = generateHashKey(serviceUUID, gattCharacteristic);
                // The callback is removed before the remote side is told, so no further
                // notifications reach it even if the later steps fail.
                mNotificationCallbacks.remove(key);
                if (!bluetoothGatt.setCharacteristicNotification(gattCharacteristic, false)) {
                    errorMessage = "disable notification error";
                }
                BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
                if (BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE == null) {
                    descriptor.setValue(new byte[]{0x00, 0x00});
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                // The result depends only on this descriptor write; an error from
                // setCharacteristicNotification above is reported only if the write also fails.
                result = bluetoothGatt.writeDescriptor(descriptor);
            } else {
                errorMessage = "no characteristic";
            }
        } else {
            errorMessage = "service is not offered by the remote device";
        }

        if (!result) {
            commandError(errorMessage);
            commandCompleted();
        }

        String pre = "";
        if (commandContext != null && commandContext.command != null && commandContext.command.tag != null) {
            // The tag is turned into text with toString() here, while the other operations cast it
            // to String.
            pre = commandContext.command.tag.toString();
        }
        DebugLogger.d(TAG, pre + "  uuid:" + characteristicUUID + " state:" + result);
    }

    // 查看蓝牙服务 找到可写的特征属性
    private BluetoothGattCharacteristic findWritableCharacteristic(BluetoothGattService gattService, UUID characteristicUUID, int writeType) {
        BluetoothGattCharacteristic characteristic = null;
        // get write property
        int writeProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
        if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            writeProperty = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        }
        // look for characteristic
        for (BluetoothGattCharacteristic c : gattService.getCharacteristics()) {
            if ((c.getProperties() & writeProperty) != 0 && characteristicUUID.equals(c.getUuid())) {
                characteristic = c;
                break;
            }
        }
        return characteristic;
    }

    // 查看蓝牙服务 找到可通知的特征属性
    private BluetoothGattCharacteristic findNotifyCharacteristic(BluetoothGattService gattService, UUID characteristicUUID) {
        BluetoothGattCharacteristic characteristic = null;
        List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
        // look for NOTIFICATION property first
        for (BluetoothGattCharacteristic c : characteristics) {
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && characteristicUUID.equals(c.getUuid())) {
                characteristic = c;
                break;
            }
        }

        if (characteristic != null) {
            return characteristic;
        }

        // look for INDICATION property if not found previously
        for (BluetoothGattCharacteristic c : characteristics) {
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 && characteristicUUID.equals(c.getUuid())) {
                characteristic = c;
                break;
            }
        }
        return characteristic;
    }

    // 构建特征码数据
    private String generateHashKey(BluetoothGattCharacteristic characteristic) {
        return generateHashKey(characteristic.getService().getUuid(), characteristic);
    }

    // 根据UUID生产特征码
    private String generateHashKey(UUID serviceUUID, BluetoothGattCharacteristic characteristic) {
        // The instance id separates characteristics that share a UUID; for example instance 3
        // gives a key ending in "|3".
        return serviceUUID + "|" + characteristic.getUuid() + "|" + characteristic.getInstanceId();
    }


    /**
     * 读操作回调
     *
     * @param characteristic 属性值
     * @param status         状态
     */
    public void onRead(BluetoothGattCharacteristic characteristic, int status) {
        // The timeout is cancelled first so it cannot fire after the result has been delivered;
        // commandCompleted runs last so the next command starts only after the callback has been
        // called.
        cancelCommandTimeoutTask();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            commandSuccess(characteristic.getValue());
        } else {
            commandError("read characteristic failed");
        }
        commandCompleted();
    }


    /**
     * 写操作回调
     *
     * @param characteristic 特征值
     * @param status         状态
     */
    public void onWrite(BluetoothGattCharacteristic characteristic, int status) {
        cancelCommandTimeoutTask();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A write has no payload to report, so success passes null as the result.
            commandSuccess(null);
        } else {
            commandError("write characteristic fail");
        }
        DebugLogger.d(TAG, "onCharacteristicWrite newStatus : " + status);
        commandCompleted();
    }

    /**
     * notify 回调
     *
     * @param characteristic 特征值
     */
    public void onNotify(BluetoothGattCharacteristic characteristic) {
        // Notifications do not touch either queue or the processing flag, so they can arrive while
        // another command is in flight.
        String key = generateHashKey(characteristic);
        CommandContext commandContext = mNotificationCallbacks.get(key);
        if (commandContext != null && commandContext.callback != null) {
            // The characteristic object itself is passed as the result, not its value bytes as in
            // onRead.
            commandContext.callback.success(this, commandContext.command, characteristic);
        }
    }


    /**
     * 描述符操作回调
     *
     * @param descriptor 描述符
     * @param status     状态
     */
    public void onDescriptor(BluetoothGattDescriptor descriptor, int status) {
        // Completes ENABLE_NOTIFY and DISABLE_NOTIFY commands, passing on the descriptor value
        // that was written.
        cancelCommandTimeoutTask();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            commandSuccess(descriptor.getValue());
        } else {
            commandError("read description failed");
        }
        commandCompleted();
    }

    public CmdCallback getCallbacks() {
        return Callbacks;
    }

    public void setCallbacks(CmdCallback callbacks) {
        Callbacks = callbacks;
    }

    private final class CommandTimeoutRunnable implements Runnable {

        @Override
        public void run() {
            synchronized (mOutputCommandQueue) {
                // The runnable peeks rather than polls, so a retried command stays at the head and
                // is still the one that later results are matched to.
                CommandContext commandContext = mOutputCommandQueue.peek();
                if (commandContext != null) {
                    Command command = commandContext.command;
                    Command.Callback callback = commandContext.callback;
                    // commandTimeout clears the context, so command and callback are saved
                    // beforehand and put back before a retry.
                    boolean again = commandTimeout(commandContext);
                    if (again) {
                        commandContext.command = command;
                        commandContext.callback = callback;
                        // The retry calls processCommand again, which for READ and WRITE commands
                        // posts a new timeout.
                        processCommand(commandContext);
                    } else {
                        // When no retry is wanted, the context is removed here because no success
                        // or error call will poll it.
                        mOutputCommandQueue.poll();
                        commandCompleted();
                    }
                }
            }
        }
    }

    private final class CommandDelayRunnable implements Runnable {

        @Override
        public void run() {
            synchronized (mOutputCommandQueue) {
                // Runs the context at the head of the output queue after the delay; with a null
                // context, processCommand calls commandCompleted instead.
                CommandContext commandContext = mOutputCommandQueue.peek();
                processCommand(commandContext);
            }
        }
    }

    /**
     * Holds a request and its callback; clear() nulls both fields, and every code path that uses a
     * context checks for null.
     */
    protected final class CommandContext {

        public Command.Callback callback;
        public Command command;

        public CommandContext(Command.Callback callback, Command command) {
            this.callback = callback;
            this.command = command;
        }

        public void clear() {
            this.command = null;
            this.callback = null;
        }
    }
}
