/*
 * Tests the update dialog flow against a local HTTP server that serves a fixed random APK. setUp
 * clears the singletons, binds the manager to this test's Application and starts the server. Each
 * test calls show(), then drives the dialogs and the main looper by hand, since the download's
 * callbacks reach the UI only when the looper is idled. The tests cover the whole download, a
 * failed download with its 5-second countdown, rejected calls and the declinable versus forced
 * dialog.
 */
package com.lanvofen.commcenter.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.lanvofen.commcenter.utils.downloadutil.DownladManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateMangerTest {

    /**
     * The payload is 200,000 bytes, and the test later compares the saved file with it byte for
     * byte.
     */
    private final byte[] apk = new byte[200_000];
    private Application app;
    private HttpServer server;
    private UpdateManger manager;

    @Before
    public void setUp() throws Exception {
        // 单例跨同一测试类的各个测试存活：换成本测试的 Application
        for (Class<?> c : new Class<?>[]{UpdateManger.class, DownladManager.class}) {
            // Both classes must declare a static field named "instance", or setUp throws
            // NoSuchFieldException.
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        manager = UpdateManger.getInstance(app);
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(apk);
        // Port 0 lets the OS pick a free port, which url() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /app.apk has a context, so any other path, such as /missing.apk, gets the server's
        // 404 and the download fails.
        server.createContext("/app.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(apk); }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The upgrade action of the check dialog is its negative button; the positive button declines.
     * Idling afterwards runs the work the click posted.
     */
    private AlertDialog pressUpgrade() {
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        check.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return check;
    }

    /**
     * Polls every 10 ms for up to 10 seconds and idles the main looper on each pass, so results
     * posted from the download thread are applied; past the deadline the test fails with "timed
     * out".
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsWholeFileAndOpensInstaller() throws Exception {
        assertEquals(0, manager.show(false, url("/app.apk")));
        AlertDialog check = pressUpgrade();
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so the lambda stores it in the array for
        // later checks.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Runs any main-looper work still queued after the activity start before the dialogs are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("当前进度:100%", manager.mProgressTV.getText().toString());
        assertFalse(check.isShowing());
        assertFalse(download.isShowing());
        Intent intent = started[0];
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The file is expected under getFilesDir() with the same name as the served path.
        File file = new File(app.getFilesDir(), "app.apk");
        assertEquals(Uri.fromFile(file), intent.getData());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void rejectsEmptyUrlAndSecondShow() {
        assertEquals(-1, manager.show(false, ""));
        assertEquals("下载链接不能为空", ShadowToast.getTextOfLatestToast());
        // While one update dialog is pending, a further show() returns -1, even for a forced
        // update.
        assertEquals(0, manager.show(true, url("/app.apk")));
        assertEquals(-1, manager.show(true, url("/app.apk")));
    }

    @Test
    public void onlyAnOptionalUpdateCanBeDeclined() {
        assertEquals(0, manager.show(false, url("/app.apk")));
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本，是否升级?", shadowOf(optional).getMessage().toString());
        // The positive button declines the optional update and closes the dialog.
        optional.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(optional.isShowing());

        assertEquals(0, manager.show(true, url("/app.apk")));
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本，请升级!", shadowOf(forced).getMessage().toString());
        // A forced update hides the decline button rather than removing it.
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void failedDownloadCountsDownAndShowsAgain() throws Exception {
        assertEquals(0, manager.show(false, url("/missing.apk")));
        AlertDialog check = pressUpgrade();
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        // Waits for the "APP" prefix, because the normal progress text starts with "当前进度" instead.
        await(() -> manager.mProgressTV.getText().toString().startsWith("APP"));
        assertEquals("APP更新异常,5秒后请重试", manager.mProgressTV.getText().toString());

        // Advances the looper clock by 5 seconds so the countdown's delayed tasks run: the
        // download dialog closes and a new check dialog opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(download.isShowing());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(check, again);
        assertTrue(again.isShowing());
        // The re-shown check dialog counts as pending, so another show() is refused.
        assertEquals(-1, manager.show(false, url("/app.apk")));
    }
}
