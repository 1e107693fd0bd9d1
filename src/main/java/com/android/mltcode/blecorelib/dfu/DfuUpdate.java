/*
 * Runs a firmware upgrade in two stages. startDfu stores both images in a new singleton, raises
 * CmdSender.isDFUMode and sends 0xC1 with the image length. Once the band agrees,
 * startScanDfuAddress looks for a device advertising the DFU service. The first scan result stops
 * the scan and clears the flag. It then hands that device's address and both images to OTAHelper,
 * whose InnerCallback reports the outcome.
 */
package com.android.mltcode.blecorelib.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.android.mltcode.blecorelib.bracelet.d3.CmdSender;
import com.android.mltcode.blecorelib.imp.CmdHandler;
import com.android.mltcode.blecorelib.pack.Packparser;
import com.android.mltcode.blecorelib.utils.DebugLogger;

import java.util.Collections;

import pointer.no.nrfota.ota.OTAHelper;
import pointer.no.nrfota.ota.OTAInitializer;

/**
 * 固件升级（DFU）：通知手环进入升级模式（0xC1），手环同意后扫描广播 DFU 服务的设备，交给 OTAHelper
 */
public class DfuUpdate {

    private static final String TAG = "DfuUpdate";
    /**
     * Null until startDfu runs; each startDfu call replaces it.
     */
    private static DfuUpdate dfuUpdate;

    private final Context context;
    private final byte[] initPacket;
    private final byte[] image;
    private final OTAHelper.InnerCallback callback;

    /**
     * Stopping the scan in the first result keeps later advertisements from starting OTA again.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            scanner().stopScan(this);
            CmdSender.isDFUMode = false;
            String address = result.getDevice().getAddress();
            DebugLogger.i(TAG, "dfu address=" + address);
            OTAHelper.startOta(context, address, initPacket, image, callback);
        }
    };

    private DfuUpdate(Context context, byte[] initPacket, byte[] image, OTAHelper.InnerCallback callback) {
        this.context = context;
        this.initPacket = initPacket;
        this.image = image;
        this.callback = callback;
    }

    public static DfuUpdate getDfuUpdate() {
        return dfuUpdate;
    }

    public static void startDfu(Context context, CmdHandler handler, byte[] initPacket, byte[] image, OTAHelper.InnerCallback callback) {
        dfuUpdate = new DfuUpdate(context, initPacket, image, callback);
        CmdSender.isDFUMode = true;
        byte[] length = new byte[4];
        // Only the image length goes into the 4-byte field written by Packparser.writeIntLH; the
        // init packet's size is not sent.
        new Packparser(length).writeIntLH(image.length);
        ((CmdSender) handler.cmdSender).send(0xC1, length);
    }

    public void startScanDfuAddress() {
        // Filtering on OTAInitializer.dfuServiceUuid limits results to devices advertising that
        // service; the scan settings are the defaults.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(OTAInitializer.dfuServiceUuid)).build();
        scanner().startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
    }

    private static BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }
}
