/*
 * Starts a firmware update: wraps the init packet and image in in-memory streams on a new OTAImpl,
 * then connects to the address; results come back through InnerCallback.
 */
package pointer.no.nrfota.ota;

import android.content.Context;

import java.io.ByteArrayInputStream;

/**
 * 升级入口
 */
public class OTAHelper {

    public interface InnerCallback {
        void onCode(int code);

        void onProgress(String progress);

        void onSuccess();

        void onFailure();
    }

    public static void startOta(Context context, String address, byte[] initPacket, byte[] image, InnerCallback callback) {
        OTAImpl ota = new OTAImpl(callback);
        // A null initPacket or image throws here, before any connection starts; all inputs are set
        // before conn2App, the last step.
        ota.initStream = new ByteArrayInputStream(initPacket);
        ota.firmwareStream = new ByteArrayInputStream(image);
        ota.firmwareSize = image.length;
        ota.conn2App(context, address);
    }
}
