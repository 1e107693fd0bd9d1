/*
 * Shows an app-update prompt, downloads the package, reports progress and hands the file to the
 * installer. show() opens the prompt and creates mHandler; the upgrade button starts
 * DownladManager with this object as listener and opens a progress dialog. The listener callbacks
 * pass text and close requests through mHandler, so dialog changes run on the main looper. mStatus
 * blocks a second prompt while one is showing or downloading. On failure a five-second countdown
 * closes both dialogs and calls show() again with the saved URL and force flag.
 */
package com.lanvofen.commcenter.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvofen.commcenter.utils.ContextUtil;
import com.lanvofen.commcenter.utils.downloadutil.DownladManager;

import java.io.File;

public  class UpdateManger implements DownladManager.FileCacheManagerDownLoadListener{


    private static final long DEFUALT_APPCLOSE_DELAYMILLIS = 1000;
    private static final int  MSG_TYPE_UPDATEPROGRESS = 1;
    private static final int  MSG_TYPE_CLOSE = 2;
    /**
     * Single shared instance; the context from the first getInstance call is kept and later
     * contexts are ignored.
     */
    private static UpdateManger instance;

    private Context mContext;
    private enum UpdateStatus{
        SHOWING,DOWNLOADING,NORMAL
    }
    private AlertDialog mCheckUpdateDialog;
    private AlertDialog mDownloadDialog;
    /**
     * show() accepts a request only in NORMAL; cancel, download success and download failure each
     * set it back.
     */
    private UpdateStatus mStatus =UpdateStatus.NORMAL;

    private String mUrl;
    private boolean mForceUpdate = false;
    private UpdateManger(Context context){
        this.mContext =context;
    }
    public static synchronized  UpdateManger getInstance(Context context){
        if(instance == null){
            instance = new UpdateManger(context);
        }
        return instance;
    }

    /**
     * Returns 0 when the prompt is shown, or -1 when another prompt or download is active or the
     * URL is empty (after a toast).
     */
    public int show(boolean forceUpdate, String url){
        if(mStatus != UpdateStatus.NORMAL) return -1;
        if(TextUtils.isEmpty(url)) {
            Toast.makeText(mContext, "下载链接不能为空", Toast.LENGTH_SHORT).show();
            return -1;
        }

        mForceUpdate = forceUpdate;
        mUrl = url;
        mStatus = UpdateStatus.SHOWING;
        showUpdateDialog(forceUpdate,url);

       // Rebuilt on each accepted show(). The download callbacks and the retry countdown post to
       // it, and the download can only start from the prompt's button, so the handler exists by
       // then.
       mHandler = new Handler(mContext.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case MSG_TYPE_UPDATEPROGRESS:
                        if(mProgressTV != null) mProgressTV.setText((String) msg.obj);
                        break;
                        case MSG_TYPE_CLOSE:
                            closeDownloadDialog();
                            closeUpdateDialog();
                            break;
                }
            }
        };
        return 0;
    }
    private void showUpdateDialog(boolean forceUpdate,String url){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext.getApplicationContext());
        builder.setTitle("提示");
        builder.setMessage(forceUpdate?"发现新版本，请升级!":"发现新版本，是否升级?");
        // The negative button is the upgrade action; it moves to DOWNLOADING before starting the
        // download. Only a non-forced prompt gets the cancel button, so a forced prompt can be
        // left only by upgrading.
        builder.setNegativeButton("升级", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mStatus = UpdateStatus.DOWNLOADING;
                DownladManager.getInstance(mContext).downloadFile(url,UpdateManger.this);
                showDownloadDialog();
            }
        });
        if(!forceUpdate){
            builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mStatus = UpdateStatus.NORMAL;
                }
            });
        }

        builder.setCancelable(false);//将backcancel设为不可用 其他按钮可用
        mCheckUpdateDialog = builder.create();
        mCheckUpdateDialog.setCanceledOnTouchOutside(false);//alertdialog点屏幕其它地方不消失
        // The builder was given the application context rather than an activity, so the window is
        // given the system-alert type to be shown.
        mCheckUpdateDialog .getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mCheckUpdateDialog .show();
    }
    private void closeUpdateDialog(){
        if(mCheckUpdateDialog != null){
            mCheckUpdateDialog.cancel();
        }
    }
    public void showDownloadDialog(){
        // 构造软件下载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext.getApplicationContext());
        builder.setTitle("提示");
        // 给下载对话框增加进度显示
        mProgressTV  = new TextView(mContext);
        mProgressTV.setText("当前进度:" + 0 + "%");
        mProgressTV.setGravity(Gravity.CENTER);
        builder.setCancelable(false);//将backcancel设为不可用 其他按钮可用
        mDownloadDialog= builder.create();
        mDownloadDialog.setView(mProgressTV);
        mDownloadDialog.setCanceledOnTouchOutside(false);
        mDownloadDialog .getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mDownloadDialog.show();
    }

    TextView mProgressTV=null;
    /**
     * The countdown runs once per second (DEFUALT_APPCLOSE_DELAYMILLIS), showing 5 down to 1, then
     * resets so the next failure starts at 5 again.
     */
    private int count = 5;//重试前倒计时的秒数
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // onDownLoadFailure already set the status to NORMAL, so this show() call is accepted
            // and reopens the prompt.
            if(count <=0){
                count = 5;
                closeUpdateDialog();
                closeDownloadDialog();
                UpdateManger.getInstance(mContext).show(mForceUpdate,mUrl);
            }else{
                StringBuffer sb = new StringBuffer();
                sb.append("APP更新异常").append(","+count).append("秒后请重试");
                mProgressTV.setText(sb);
                count--;
                mHandler.postDelayed(this,DEFUALT_APPCLOSE_DELAYMILLIS);
            }
        }
    };
    private void closeDownloadDialog(){
        if(mDownloadDialog != null){
            mDownloadDialog.cancel();
        }
    }

    /**
     * A single layer: a green rectangle inside a horizontal ClipDrawable, whose drawable level
     * sets how much of the width is drawn.
     */
    public static LayerDrawable getProgressBarLayerDrawable(){
        GradientDrawable drawableBackground = new GradientDrawable();
        drawableBackground.setCornerRadius(0);
        drawableBackground.setColor(Color.rgb(83, 189, 76));
        Drawable[] drawables = {
                new ClipDrawable(drawableBackground, Gravity.AXIS_PULL_BEFORE,ClipDrawable.HORIZONTAL),
        };
        return new LayerDrawable(drawables);
    }

    private Handler mHandler ;
    @Override
    public void onDownLoadSucceed(String path) {
        // The 100% text and the close request are queued on the same handler, so the text update
        // is handled before the dialogs close.
        Message message = mHandler.obtainMessage();
        message.what =MSG_TYPE_UPDATEPROGRESS;
        message.obj = new StringBuffer().append("当前进度:").append(100).append("%").toString();
        mHandler.sendMessage(message);
        // Status returns to NORMAL before the install starts, so a later show() is accepted.
        mStatus =UpdateStatus.NORMAL;
        File file = new File(path);
        mHandler.sendEmptyMessage(MSG_TYPE_CLOSE);
        ContextUtil.installPackage(mContext,file);
    }

    @Override
    public void onDonwLoading(int progress) {
        Message message = mHandler.obtainMessage();
        message.what =MSG_TYPE_UPDATEPROGRESS;
        message.obj = new StringBuffer().append("当前进度:").append(progress).append("%").toString();
        mHandler.sendMessage(message);
    }

    @Override
    public void onDownLoadFailure() {
        // The countdown is posted rather than run here, so it and its text updates run on the
        // handler's looper.
        mStatus =UpdateStatus.NORMAL;
        mHandler.post(mRunnable);
    }
}
