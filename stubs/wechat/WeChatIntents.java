/*
 * Builds intents aimed at a fixed WXEntryActivity in the context's package, carrying an auth
 * response or show-message bundle plus content, SDK version, package and the value a.a returns for
 * those three.
 */
package wechat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

/**
 * Stand-in for the WeChat app (a host program that is not rebuilt here): builds the intent WeChat
 * sends to an app's WXEntryActivity, with the OpenSDK's own bundles and checksum.
 */
public class WeChatIntents {

    private static final String WX_PACKAGE = "com.tencent.mm";

    public static Intent response(Context context, int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return fromWeChat(context, bundle);
    }

    public static Intent showMessage(Context context, String description, String extInfo, String filePath) {
        WXMediaMessage message = new WXMediaMessage(new WXAppExtendObject(extInfo, filePath));
        message.description = description;
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = message;
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        return fromWeChat(context, bundle);
    }

    private static Intent fromWeChat(Context context, Bundle bundle) {
        String content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        int sdkVersion = Build.SDK_INT;
        Intent intent = new Intent().setClassName(context, "com.lanvano.health.android.wxapi.WXEntryActivity");
        intent.putExtras(bundle);
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.putExtra("_mmessage_content", content);
        intent.putExtra("_mmessage_sdkVersion", sdkVersion);
        intent.putExtra("_mmessage_appPackage", WX_PACKAGE);
        intent.putExtra("_mmessage_checksum", a.a(content, sdkVersion, WX_PACKAGE));
        return intent;
    }
}
