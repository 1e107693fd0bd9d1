/*
 * Starts WXEntryActivity with intents built by WeChatIntents and checks its reaction through
 * Robolectric's toast shadow: an OK response finishes silently, a failed one shows that error's
 * text and stays open, a show-message request toasts its fields, and an intent with a different
 * token is ignored.
 */
package com.lanvano.health.android.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lanvano.health.android.R;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import wechat.WeChatIntents;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private WXEntryActivity start(Intent intent) {
        // setup runs the lifecycle through resume, so the intent is already handled when the
        // activity is returned.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void okResponseFinishes() {
        WXEntryActivity activity = start(WeChatIntents.response(context, BaseResp.ErrCode.ERR_OK));
        assertTrue(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failedResponsesToastTheirTextAndStayOpen() {
        // ERR_SENT_FAILED has no text of its own and gets the unknown-error string.
        int[][] cases = {
                {BaseResp.ErrCode.ERR_USER_CANCEL, R.string.errcode_cancel},
                {BaseResp.ErrCode.ERR_AUTH_DENIED, R.string.errcode_deny},
                {BaseResp.ErrCode.ERR_SENT_FAILED, R.string.errcode_unknown}};
        for (int[] c : cases) {
            WXEntryActivity activity = start(WeChatIntents.response(context, c[0]));
            // Each case starts a new activity and checks only the latest toast, so an earlier
            // case's toast cannot satisfy it.
            assertEquals(context.getString(c[1]), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void showMessageToastsItsContent() {
        start(WeChatIntents.showMessage(context, "hello", "k=v", "/sdcard/a.txt"));
        assertEquals("description: hello\nextInfo: k=v\nfilePath: /sdcard/a.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void intentNotFromWeChatDispatchesNothing() {
        // Only the token extra differs from the OK case, yet the activity neither finishes nor
        // toasts.
        Intent intent = WeChatIntents.response(context, BaseResp.ErrCode.ERR_OK).putExtra("wx_token_key", "other");
        WXEntryActivity activity = start(intent);
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }
}
