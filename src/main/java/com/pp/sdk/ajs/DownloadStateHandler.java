/*
 * Bridges button actions from a web page to the downloader, and reports download progress back to
 * the page's script. Messages posted to the handler returned by getHandler are dispatched in
 * handleMessage. Codes 1 and 7 request app details over HTTP, and onResult turns the response into
 * a download task. Code 0 registers a task with AppTaskMonitor so that this object receives its
 * callbacks, and codes 2 to 6 stop, install, resolve, launch or open a detail page. onTaskChanged
 * and onStateChanged translate downloader states into page state numbers and send them through
 * JsController; onStateChanged can only find the app id once code 0 has filled taskAppIds.
 */
package com.pp.sdk.ajs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.pp.sdk.UiTarget;
import com.pp.sdk.ajs.bean.PPAJsBaseBean;
import com.pp.sdk.ajs.bean.PPAjsDataChangeBean;
import com.pp.sdk.response.AppDetailResponse;
import com.pp.sdk.stat.core.StatLogger;
import com.pp.sdk.bean.PPAppDetailBean;
import com.pp.sdk.bean.PPClickLog;
import com.pp.sdk.config.ServerUrls;
import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDServiceManager;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.http.HttpFacade;
import com.pp.sdk.foundation.http.HttpRequest;
import com.pp.sdk.foundation.http.HttpTaskManager;
import com.pp.sdk.foundation.http.data.HttpError;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.main.TheActivity;
import com.pp.sdk.task.AppTaskMonitor;
import com.pp.sdk.ui.download.DownloadErrors;
import com.pp.sdk.ui.inform.Toaster;

import java.util.HashMap;

/**
 * 消息处理类，用于处理网页中对应按钮操作事件，网页通过桥梁来传递消息.
 *
 */
public class DownloadStateHandler implements Handler.Callback,
        AppTaskMonitor.TaskListener, HttpTaskManager.ResultListener {

    /**
     * Used for the network checks, the DownloadTaskUtil calls and starting the detail activity.
     */
    private Context context;

    /**
     * Only tested for null in the task callbacks; when it is null no state is pushed to the page,
     * since the states themselves travel through JsController.
     */
    private WebView webView;

    /**
     * Created with this object as its callback, on the looper of the thread that runs the
     * constructor.
     */
    private Handler handler;

    /**
     * Maps the table id extracted from a task unique id to the app id. It is filled by case 0 of
     * handleMessage and read by onStateChanged; registering the same table id again overwrites the
     * earlier app id.
     */
    private HashMap<Integer, Integer> taskAppIds = new HashMap<Integer, Integer>();

    /**
     * Copied into the click log for codes 1, 7 and 6.
     */
    private String frameTrack;

    /**
     * Search keyword attached to every click log that reportClick writes.
     */
    private String keyword;

    public DownloadStateHandler(Context context, WebView view) {
        this.context = context;
        this.webView = view;
        handler = new Handler(this);
    }

    /**
     * Messages posted here reach handleMessage on this handler's looper thread.
     */
    public Handler getHandler() {
        return handler;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public void onTaskChanged(RPPDTaskInfo taskInfo) {
        // Maps the full task state to the page's coarse state: waiting or downloading become 4,
        // stopped or errored become 8, completed becomes 16, and any other state leaves 0. For
        // example, a task in D_STATE_STOP is sent with targetState 8.
        if (webView != null) {
            // 状态通知给js
            int state = 0;
            switch (taskInfo.getState()) {
                case RPPDStateTag.D_STATE_WAITING:
                case RPPDStateTag.D_STATE_DOWNLOADING:
                    state = 4;
                    break;
                case RPPDStateTag.D_STATE_STOP:
                case RPPDStateTag.D_STATE_ERROR:
                    state = 8;
                    break;
                case RPPDStateTag.D_STATE_COMPLETED:
                    state = 16;
                    break;
            }

            PPAjsDataChangeBean cb = new PPAjsDataChangeBean();
            // Here the app id comes straight from the task, whereas onStateChanged has to look it
            // up in taskAppIds.
            cb.appId = taskInfo.getResId();
            // The version id is the table id from the unique id, the same key that taskAppIds
            // uses.
            cb.versionId = RPPDTaskTools.extractTableId(taskInfo.getUniqueId());
            cb.targetState = state;

            PPAJsBaseBean<PPAjsDataChangeBean> bean = new PPAJsBaseBean<PPAjsDataChangeBean>();
            bean.methodId = 4;
            bean.data = cb;
            // sendToJs does nothing until JsController has stored a bridge through dispatch.
            JsController.getInstance().sendToJs(bean);
        }
    }

    @Override
    public void onSizeChanged(RPPDTaskInfo taskInfo, float oldProgress, float newProgress) {
    }

    @Override
    public void onStateChanged(long taskUniqueId, int state) {
        // Monitor codes are translated case by case: 102 and 104 become 2, 103 becomes 128, 106
        // becomes 64, 107, 108, 110 and 141 become 16, 131 becomes 32, and any other code sends 0.
        if (webView != null) {
            // 状态通知给js
            int jstate = 0;
            switch (state) {
                case 102:
                case 104:
                    jstate = 2;
                    break;
                case 103:
                    jstate = 128;
                    break;
                case 106:
                    jstate = 64;
                    break;
                case 107:
                case 108:
                case 110:
                case 141:
                    jstate = 16;
                    break;
                case 131:
                    jstate = 32;
                    break;
            }

            PPAjsDataChangeBean cb = new PPAjsDataChangeBean();
            int versionId = RPPDTaskTools.extractTableId(taskUniqueId);
            // The app id is recovered from the entry that case 0 of handleMessage stored under
            // this same table id.
            cb.appId = taskAppIds.get(versionId);
            cb.versionId = versionId;
            cb.targetState = jstate;

            PPAJsBaseBean<PPAjsDataChangeBean> bean = new PPAJsBaseBean<PPAjsDataChangeBean>();
            bean.methodId = 4;
            bean.data = cb;
            JsController.getInstance().sendToJs(bean);

        }
    }

    @Override
    public void onCodeChanged(long taskUniqueId, int code) {

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message, whatever its code, then passes to reportClick, and true is returned, so
        // the Handler treats every message as consumed.
        switch (msg.what) {
            case 1:
            case 7:
                //校验网络，执行下载
                if (!NetworkUtils.isConnected(context)) {
                    // Without a connection only a toast is shown and no request is made, but the
                    // click is still logged afterwards.
                    Toaster.show("无可用网络连接");
                    break;
                }
                Bundle downloadBundle = (Bundle) msg.obj;
                // 根据应用id获取应用详情以及下载
                HttpRequest request = new HttpRequest();
                // Command 73 is the request whose response onResult turns into a download task.
                request.command = 73;
                request.putParam("appId", downloadBundle.getInt("appId"));

                // Passing this routes the response to the onResult methods below.
                HttpFacade.getInstance().execute(request, this);
                break;
            case 0:
                // Case 0 records table id to app id before registering, so state callbacks for
                // this task can already find the app id.
                Bundle stateBundle = (Bundle) msg.obj;
                int resId = stateBundle.getInt("appId");
                int versionCode = stateBundle.getInt("versionCode");
                String packageName = stateBundle.getString("packageName");
                byte resourceType = stateBundle.getByte("resourceType");
                int tableId = RPPDTaskTools.extractTableId(getTaskId(msg));
                taskAppIds.put(tableId, resId);
                AppTaskMonitor.getInstance().registerTask(getTaskId(msg), packageName, versionCode,
                        resourceType, this);
                break;
            // Cases 2, 4 and 3 act on the task id that getTaskId builds from the bundle's
            // versionId and resourceType.
            case 2:
                RPPDServiceManager.getInstance().stopDTask(getTaskId(msg));
                break;
            case 4:
                DownloadTaskUtil.installDownloadedTask(context, getTaskId(msg));
                break;
            case 3:
                DownloadTaskUtil.resolveTaskState(context, getTaskId(msg));
                break;
            case 5:
                // Unlike the other cases, case 5 expects msg.obj to be a String package name
                // rather than a Bundle.
                DownloadTaskUtil.launchApp(context, (String) msg.obj);
                break;
            case 6:
                // 打开应用详情页
                Intent detail = new Intent(context, TheActivity.class);
                detail.putExtra(UiTarget.TARGET, UiTarget.DETAIL);
                // The URL is the index URL plus a hash route, so appId 42 gives the index URL
                // followed by "#/detail/42".
                detail.putExtra("url", ServerUrls.getIndexUrl() + "#/detail/" + ((Bundle) msg.obj).getInt("appId"));
                context.startActivity(detail);
                break;
        }
        reportClick(msg);
        return true;
    }

    private void reportClick(Message msg) {
        // Only codes 1, 7 and 6 are logged, with click targets down, up and app_rg respectively;
        // all other codes write nothing.
        switch (msg.what) {
            case 1:
            case 7:
            case 6:
                Bundle bundle = (Bundle) msg.obj;
                PPClickLog log = new PPClickLog();
                log.module = "web_page";
                log.page = "web_page";
                log.searchKeyword = keyword;
                if (1 == msg.what) {
                    log.clickTarget = "down";
                    log.frameTrac = frameTrack;
                } else if (7 == msg.what) {
                    log.clickTarget = "up";
                    log.frameTrac = frameTrack;
                } else if (6 == msg.what) {
                    log.clickTarget = "app_rg";
                    log.frameTrac = frameTrack;
                }

                byte resourceType = bundle.getByte("resourceType");
                // Resource type 0 is logged as soft and 1 as game; any other value leaves resType
                // unset.
                if (resourceType == 0) {
                    log.resType = "soft";
                } else if (1 == resourceType) {
                    log.resType = "game";
                }
                // Position and id are ints turned into strings, so a missing key is logged as "0",
                // since Bundle.getInt defaults to 0.
                log.position = String.valueOf(bundle.getInt("webAppPos"));
                log.resId = String.valueOf(bundle.getInt("appId"));
                log.resName = bundle.getString("key_app_name");
                StatLogger.logEvent(log);
                break;

        }
    }

    /**
     * Builds the downloader unique id from versionId and resourceType, with 2 as the first
     * argument. For example, versionId 42 and resourceType 1 give generatePPDTaskUniqueId(2, 1,
     * 42).
     */
    private long getTaskId(Message msg) {
        Bundle bundle = (Bundle) msg.obj;

        int resId = bundle.getInt("versionId");
        byte resourceType = bundle.getByte("resourceType");

        return RPPDTaskTools.generatePPDTaskUniqueId(2,
                resourceType, resId);
    }

    @Override
    public boolean onResult(int command, int groupId, HttpRequest request,
                            HttpResponse response) {
        // Only command 73 is handled and returns true; every other command returns false.
        boolean isOK = true;
        switch (command) {
            case 73:
                AppDetailResponse detailResponse = (AppDetailResponse) response;
                PPAppDetailBean bean = detailResponse.appDetail;
                // The task is created before the network is checked, so it exists even when the
                // toast says it is paused; Wi-Fi-only mode on mobile data shows the dialog for its
                // unique id instead.
                RPPDServiceManager.getInstance().createDTask(DownloadErrors.createTaskInfo(bean));
                if (!NetworkUtils.isConnected(context)) {
                    Toaster.show("当前没有可用网络连接，任务已暂停");
                } else if (RPPSharedPref.getInstance(context).isWifiOnly()
                        && NetworkUtils.isMobileConnected(context)) {
                    DownloadTaskUtil.showWifiOnlyDialog(context, bean.uniqueId);
                }
                break;
            default:
                isOK = false;
                break;
        }
        return isOK;
    }

    @Override
    public boolean onResult(int command, int groupId, HttpRequest request,
                            HttpError error) {
        // Failed requests are not handled here; false is returned for every error.
        return false;
    }

}
