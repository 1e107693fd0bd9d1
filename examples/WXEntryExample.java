/*
 * Builds a WeChat intent from system properties, runs WXEntryActivity through setup, and reports
 * either that it finished or the toast it showed.
 */
import android.content.Context;
import android.content.Intent;

import com.lanvano.health.android.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import wechat.WeChatIntents;

/**
 * Starts WXEntryActivity with the intent WeChat sends. Input: -Dwx.errCode=N (a response) or
 * -Dwx.message=TEXT (a show-message request); prints the toast or that the activity finished.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        String message = System.getProperty("wx.message");
        // wx.message takes precedence: when it is set, a show-message intent is built and
        // wx.errCode is ignored. Otherwise errCode defaults to 0, and a non-number throws
        // NumberFormatException.
        Intent intent = message != null
                ? WeChatIntents.showMessage(context, message, System.getProperty("wx.extInfo", ""), System.getProperty("wx.filePath", ""))
                : WeChatIntents.response(context, Integer.parseInt(System.getProperty("wx.errCode", "0")));
        // setup drives the activity through create, start and resume, so its intent handling runs
        // before the check.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        System.out.println(activity.isFinishing() ? "WXEntryActivity finished"
                : "toast: " + ShadowToast.getTextOfLatestToast());
    }
}
