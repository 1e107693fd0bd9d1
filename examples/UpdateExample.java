/*
 * Exercises UpdateManger's download flow end to end. A local HttpServer serves random bytes at
 * /app.apk, show opens the first dialog, its negative button is clicked, and the second dialog's
 * TextView is watched for progress text. The main looper is then polled until an activity start is
 * recorded; its intent points at the downloaded file and is printed with the file's size and the
 * intent's flags.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.lanvofen.commcenter.update.UpdateManger;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Serves a file of -Dupdate.size=N bytes from 127.0.0.1, shows the update dialog
 * (-Dupdate.force=true|false), presses 升级 and prints the progress texts, the downloaded
 * file's size and the installer intent.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

    @Test
    public void run() throws Exception {
        byte[] apk = new byte[Integer.getInteger("update.size", 1 << 20)];
        new Random().nextBytes(apk);
        // Port 0 lets the system pick a free port, which is read back into the URL below; a
        // backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", ex -> {
            // Sending the exact length tells the client the full size up front; the try block
            // closes the body after the write.
            ex.sendResponseHeaders(200, apk.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(apk); }
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
            int r = UpdateManger.getInstance(context).show(Boolean.getBoolean("update.force"), url);
            System.out.println("show(" + url + ") = " + r);
            AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog: " + shadowOf(check).getMessage());
            check.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            while (ShadowAlertDialog.getLatestAlertDialog() == check) shadowOf(Looper.getMainLooper()).runOneTask();
            AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog's custom view is used as the progress TextView; the cast fails if that
            // view is anything else.
            TextView progress = (TextView) shadowOf(download).getView();
            System.out.println(progress.getText());
            progress.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {}
                public void afterTextChanged(Editable s) { System.out.println(s); }
            });
            Intent intent = null;
            // Polls every 10 ms for up to 60 s, idling the looper so that posted work runs, until
            // an activity start is recorded.
            for (long end = System.currentTimeMillis() + 60_000; intent == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("dialogs showing: " + check.isShowing() + ", " + download.isShowing());
            if (intent == null) {
                System.out.println("no installer intent (download failed: " + progress.getText() + ")");
                return;
            }
            // The file comes from the intent's data path, so its length shows how many bytes were
            // written.
            File file = new File(intent.getData().getPath());
            System.out.println("downloaded: " + file.length() + " of " + apk.length + " bytes");
            System.out.println("installer: " + intent.getAction() + " " + intent.getData() + " " + intent.getType()
                    + " NEW_TASK=" + ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0));
        } finally {
            server.stop(0);
        }
    }
}
