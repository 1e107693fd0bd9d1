/*
 * Handles callbacks from the WeChat SDK. onCreate and onNewIntent each pass the current intent to
 * IWXAPI.handleIntent, which calls back onReq or onResp on this activity. A request to show a
 * message becomes a long toast of its description and of the extInfo and filePath of its
 * app-extend object. A response's error code is mapped to a string resource: failures are shown as
 * a toast, and success closes the activity.
 */
package com.lanvano.health.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.lanvano.health.android.R;
import com.lanvano.health.android.utils.ToastUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	
	private Button checkBtn, launchBtn, regBtn;
	
    private IWXAPI api;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The api field is only assigned here, so onNewIntent relies on onCreate having run first.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);

        try {
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest intent rather
        // than the one that started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			goToShowMsg((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		int result;
		switch (resp.errCode){
		case BaseResp.ErrCode.ERR_OK:
			// Zero marks success, because a string resource id is never zero; the check below
			// relies on this.
			result = 0;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		default:
			result = R.string.errcode_unknown;
			break;
		}
		// Only ERR_OK finishes the activity, while cancel, deny and unknown codes leave it open
		// behind the toast.
		if (result != 0) {
			ToastUtils.showShort(this, result);
		}else {
			finish();
		}
	}

	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
        WXMediaMessage wxMsg = showReq.message;
        // This cast expects the message's media object to be a WXAppExtendObject; any other type
        // throws ClassCastException here.
        WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
        
        StringBuffer msg = new StringBuffer(); // assemble the text to display
        msg.append("description: ");
        msg.append(wxMsg.description);
        msg.append("\n");
        msg.append("extInfo: ");
        msg.append(obj.extInfo);
        msg.append("\n");
        msg.append("filePath: ");
        msg.append(obj.filePath);
        
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
}
