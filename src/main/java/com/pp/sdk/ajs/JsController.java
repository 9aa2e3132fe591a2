/*
 * Singleton that receives script calls from the web page through a JsBridge, runs the matching
 * Java action and, when asked, sends the call back to the page. dispatch stores the bridge,
 * switches on the bean's method id, casts its data and calls one action, then returns the same
 * bean through sendToJs if jsCallBack is 1. Pause, resume, install, query, open and detail are
 * delegated to the AppDownloadBridge given to setDownloadInterface, and they do nothing before it
 * is set. sendToJs also carries DownloadStateHandler's state updates, and it only reaches a page
 * once dispatch has stored a bridge.
 */
package com.pp.sdk.ajs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.pp.sdk.ajs.bean.PPAJsAppsBean;
import com.pp.sdk.ajs.bean.PPAJsBaseBean;
import com.pp.sdk.ajs.bean.PPAJsDownLoadBean;
import com.pp.sdk.ajs.bean.PPAjsClientBean;
import com.pp.sdk.ajs.bean.PPAjsErrorBean;
import com.pp.sdk.ajs.bean.PPAjsLog;
import com.pp.sdk.ajs.bean.PPAjsPhoneBean;
import com.pp.sdk.ajs.bean.PPAjsStartActivityBean;
import com.pp.sdk.ajs.bean.PPAjsUpdateAppsBean;
import com.pp.sdk.stat.core.StatLogger;
import com.pp.sdk.bean.PPAppDetailBean;
import com.pp.sdk.bean.PPUpdateAppBean;
import com.pp.sdk.bean.PPWebViewLog;
import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDServiceManager;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.foundation.pm.LocalAppManager;
import com.pp.sdk.main.AppCore;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.ui.download.DownloadErrors;
import com.pp.sdk.ui.inform.Toaster;

import java.util.List;
import java.util.Map;

/**
 * JS与JAVA间的接口类,负责JAVA端处理JS调用及回复JS操作。
 *
 */
public class JsController {
    /**
     * Deferred action that dispatch uses to send its reply bean back to the page.
     */
    public interface JsCallback {
        void execute();
    }

    /**
     * volatile, so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile JsController instance;
    /**
     * Replaced by each dispatch that asks for a reply; only the latest callback is kept.
     */
    private JsCallback jsCallback;

    /**
     * The bridge from the most recent dispatch call; sendToJs goes through it, so every message
     * goes to whichever page dispatched last.
     */
    private JsBridge bridge;
    /**
     * Delegate for app actions; it stays null until setDownloadInterface, and each delegating
     * action checks it first.
     */
    private AppDownloadBridge downloadInterface;

    public static JsController getInstance() {
        // Double-checked locking: the outer check avoids locking once the instance exists, and the
        // inner check stops two threads that both saw null from each creating one.
        if (instance == null)
            synchronized (JsController.class) {
                if (instance == null)
                    instance = new JsController();
            }

        return instance;
    }

    private JsController() {}

    public void dispatch(JsBridge bridge, PPAJsBaseBean<?> bean) {
        // The bridge is stored before the null check, so even a null bean updates where later
        // sendToJs calls go.
        this.bridge = bridge;
        if (bean != null) {
            // Each case casts bean.data to the type its method id implies, so a payload of another
            // type throws ClassCastException out of dispatch.
            switch (bean.methodId) {
                case 1:// PPAJsLog
                    PPAjsLog lb = (PPAjsLog) bean.data;
                    reportLog(lb);
                    break;
                case 6:// PPAJsDownLoadBean
                    PPAJsDownLoadBean webDownloadBean = (PPAJsDownLoadBean) bean.data;
                    downloadApp(webDownloadBean);
                    break;
                case 7:// PPAJsAppsBean
                    PPAJsAppsBean stopBean = (PPAJsAppsBean) bean.data;
                    pauseDownload(stopBean);
                    break;
                case 8:// PPAJsAppsBean
                    PPAJsAppsBean resumeBean = (PPAJsAppsBean) bean.data;
                    resumeDownload(resumeBean);
                    break;
                case 9:// PPAJsAppsBean
                    PPAJsAppsBean installBean = (PPAJsAppsBean) bean.data;
                    installApp(installBean);
                    break;
                case 5:// PPAJsAppsBean
                    PPAJsAppsBean jsAppsBean = (PPAJsAppsBean) bean.data;
                    queryAppState(jsAppsBean);
                    break;
                case 10:
                    PPAJsAppsBean openBean = (PPAJsAppsBean) bean.data;
                    openApp(openBean);
                    break;
                case 11:// PPAJsAppsBean
                    openDetail((PPAJsAppsBean) bean.data);
                    break;
                case 101:
                    PPAjsPhoneBean pb = (PPAjsPhoneBean) bean.data;
                    getPhoneInfo(pb);
                    break;
                case 102:
                    PPAjsClientBean cb = (PPAjsClientBean) bean.data;
                    getClientInfo(cb);
                    break;
                case 104:
                    PPAjsStartActivityBean sab = (PPAjsStartActivityBean) bean.data;
                    startActivityFromJs(sab);
                    break;
                case 103:// 获取所有可升级更新的应用包
                    PPAjsUpdateAppsBean uab = (PPAjsUpdateAppsBean) bean.data;
                    updateApps(uab);
                    break;
                case 105:
                    break;
                default:
                    // Unknown ids treat the payload as an error bean and fill in code 1 with the
                    // id in the message; id 12, for example, gives "Unknown js method id - 12",
                    // which the reply then carries.
                    PPAjsErrorBean pe = (PPAjsErrorBean) bean.data;
                    if (pe != null) {
                        pe.mErrorCode = 1;
                        pe.mErrorMessage = "Unknown js method id - " + bean.methodId;
                    }
                    break;
            }
            // A jsCallBack of 1 asks for a reply: the same bean, as changed by the action, is sent
            // back to the page.
            if (bean.jsCallBack == 1) {
                // 通知JS
                final PPAJsBaseBean<?> resultBean = bean;
                setJsCallback(new JsCallback() {
                    @Override
                    public void execute() {
                        JsController.getInstance().sendToJs(resultBean);
                    }
                });
                // The callback is stored and run at once, so the reply goes out synchronously on
                // the thread that called dispatch.
                jsCallback.execute();
            }
        }
    }

    private void updateApps(PPAjsUpdateAppsBean bean) {
        // The current update list is placed in the bean before the check starts, so a reply
        // carries the list as it was at dispatch time.
        bean.content = LocalAppManager.getInstance().getUpdateApps();
        LocalAppManager.getInstance().checkUpdates(new LocalAppManager.UpdateListener() {
            @Override
            public void onUpdates(List<PPUpdateAppBean> data, int totalPage) {
            }
        });
    }

    /**
     * 启动Activiity JS扩展接口
     *
     * @param bean
     */
    private void startActivityFromJs(PPAjsStartActivityBean bean) {
        // Any exception, such as an unknown class or an extra of the wrong type, is caught and
        // printed, so a bad request starts nothing.
        try {
            Context context = AppRuntime.getAppContext();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK is needed because the application context, not an Activity, starts the
            // intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            String packageName = bean.packageName;
            // 只启动本应用内的Activity, 未指定包名时即为本应用
            if (packageName == null || packageName.isEmpty())
                packageName = context.getPackageName();
            else if (!packageName.equals(context.getPackageName()))
                return;
            intent.setComponent(new ComponentName(packageName, bean.className));
            if (bean.extra != null && !bean.extra.isEmpty()) {
                Object value;
                String key;
                for (Map.Entry<String, Object> entry : bean.extra.entrySet()) {
                    key = entry.getKey();
                    value = entry.getValue();

                    // 用key类型前缀区别类型
                    if (key.length() >= 3 && key.charAt(1) == '_') {
                        switch (key.charAt(0)) {
                            case 's':
                                // String and boolean values are cast directly, so a value of
                                // another type throws and aborts the whole launch through the
                                // outer catch.
                                String sValue = (String) value;
                                intent.putExtra(key.substring(2), sValue);
                                break;
                            case 'i':
                                int iValue = Float.valueOf(value.toString()).intValue();
                                intent.putExtra(key.substring(2), iValue);
                                break;
                            case 'b':
                                boolean bValue = (Boolean) value;
                                intent.putExtra(key.substring(2), bValue);
                                break;
                            case 'f':
                                float fValue = Float.valueOf(value.toString());
                                intent.putExtra(key.substring(2), fValue);
                                break;
                            case 'd':
                                double dValue = Double.valueOf(value.toString());
                                intent.putExtra(key.substring(2), dValue);
                                break;
                            default:
                                Log.w("PPAJsController", "unknown key type");
                                break;
                        }
                    } else {
                        // Keys shorter than three characters, or without '_' at index 1, are
                        // skipped with a warning and not added.
                        Log.w("PPAJsController", "no value type prefix");
                    }
                }
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the detail bean straight from the page's data, without the detail request
     * DownloadStateHandler makes. It then creates the task and applies the same network checks as
     * DownloadStateHandler.onResult.
     */
    private boolean downloadApp(PPAJsDownLoadBean dlBean) {
        PPAppDetailBean detailBean = new PPAppDetailBean();
        // The unique id is built from resId, while the detail bean's resId is set from appId;
        // resType 1 with resId 42 gives generatePPDTaskUniqueId(2, 1, 42).
        detailBean.uniqueId = RPPDTaskTools.generatePPDTaskUniqueId(2,
                dlBean.resType, dlBean.resId);
        detailBean.dUrl = dlBean.downloadUrl;
        detailBean.iconUrl = dlBean.iconUrl;
        detailBean.resName = dlBean.appName;
        detailBean.resType = dlBean.resType;
        detailBean.resId = dlBean.appId;
        detailBean.versionName = dlBean.versionName;
        detailBean.versionCode = dlBean.versionCode;
        detailBean.packageName = dlBean.packageName;
        detailBean.vurl = dlBean.vurl;
        detailBean.curl = dlBean.curl;
        detailBean.dfUrl = dlBean.dfUrl;
        detailBean.iurl = dlBean.iurl;
        detailBean.feedbackParameter = dlBean.feedbackParameter;
        RPPDTaskInfo taskInfo = DownloadErrors.createTaskInfo(detailBean);
        // Feedback URLs are attached only when the detail bean reports a business app.
        if (detailBean.isBusinessApp()) {// 业务接入的应用
            taskInfo.setActionFeedback(detailBean.curl, detailBean.dfUrl, detailBean.iurl,
                    detailBean.feedbackParameter);
        }
        // The task is created before the network check, so without a connection it exists while
        // the toast reports it as paused.
        RPPDServiceManager.getInstance().createDTask(taskInfo);

        if (!NetworkUtils.isConnected(AppRuntime.getAppContext())) {
            Toaster.show("当前没有可用网络连接，任务已暂停");
        } else if (RPPSharedPref.getInstance(AppRuntime.getAppContext()).isWifiOnly()
                && NetworkUtils.isMobileConnected(AppRuntime.getAppContext())) {
            DownloadTaskUtil.showWifiOnlyDialog(AppRuntime.getAppContext(), detailBean.uniqueId);
        }

        // Every path returns false, and dispatch does not read the value.
        return false;
    }

    /**
     * Install, resume and pause each pass resType and versionId with a trailing 0 to the delegate,
     * and do nothing when no delegate is set.
     */
    private boolean installApp(PPAJsAppsBean bean) {
        if (downloadInterface != null)
            downloadInterface.installApp(bean.resType, bean.versionId, 0);
        return false;
    }

    private boolean resumeDownload(PPAJsAppsBean bean) {
        if (downloadInterface != null)
            downloadInterface.resumeDlApp(bean.resType, bean.versionId, 0);

        return false;
    }

    private boolean pauseDownload(PPAJsAppsBean bean) {
        if (downloadInterface != null)
            downloadInterface.pauseDlApp(bean.resType, bean.versionId, 0);

        return false;
    }

    protected PPAjsClientBean getClientInfo(PPAjsClientBean cb) {
        // Returns a new empty bean; the argument is not read.
        return new PPAjsClientBean();
    }

    protected PPAjsPhoneBean getPhoneInfo(PPAjsPhoneBean pb) {
        return new PPAjsPhoneBean();
    }

    private boolean queryAppState(PPAJsAppsBean bean) {
        // Both the delegate and the bean must be non-null; the delegate gets app id, version id,
        // package name, version code and resource type, and nothing comes back here.
        if (downloadInterface != null && bean != null) {
            downloadInterface.queryAppState(bean.appId, bean.versionId, bean.packageName, bean.versionCode,
                    bean.resType);
        }
        return false;
    }

    @JavascriptInterface
    public void openApp(PPAJsAppsBean bean) {
        if (downloadInterface != null && bean != null) {
            downloadInterface.openApp(bean.packageName, 0);
        }
    }

    /**
     * 打开应用详情
     *
     * @param appBean
     */
    @JavascriptInterface
    public void openDetail(PPAJsAppsBean appBean) {
        // Reached from dispatch id 11; passes app id, resource type and name with a trailing 0
        // when a delegate is set.
        if (downloadInterface != null && appBean != null)
            downloadInterface.openDetail(appBean.appId, appBean.resType, appBean.resName, 0);
    }

    private boolean reportLog(PPAjsLog logBean) {
        // Unpacks the bean into the eleven-argument log method, whose argument order must match
        // the PPWebViewLog constructor.
        log(logBean.logtype, logBean.action, logBean.resId, logBean.resName, logBean.module, logBean.page,
                logBean.resType, logBean.clickTarget, logBean.position, logBean.searchKeyword, logBean.packId);
        return false;
    }

    public void setJsCallback(JsCallback jsCallback) {
        this.jsCallback = jsCallback;
    }

    @JavascriptInterface
    public void log(String logType, String action, String resId, String resName, String module, String page,
                    String resType, String clickTarget, String position, String searchKeyword, String packId) {
        // The record is built and tagged with the process tag on the calling thread, and only the
        // StatLogger call is posted through AppRuntime.
        final PPWebViewLog record = new PPWebViewLog(logType, action, resId, resName, module, page, resType,
                clickTarget, position, searchKeyword, packId);
        record.f = AppCore.getProcessTag();
        AppRuntime.post(new Runnable() {
            @Override
            public void run() {
                StatLogger.logEvent(record);
            }
        });
    }

    /**
     * 设置下载操作的回调对像.
     *
     * @param inter 执行下载的回调对像
     */
    public void setDownloadInterface(AppDownloadBridge inter) {
        // Replaces any earlier delegate; passing null turns the delegating actions back into
        // no-ops.
        downloadInterface = inter;
    }

    /**
     * AJS统一从这里发回执消息给JS 。
     *
     * @param bean
     */
    public void sendToJs(PPAJsBaseBean<?> bean) {
        // Without a stored bridge the bean is dropped and nothing reaches the page.
        if (bridge != null)
            bridge.callJsMethod(bean);
    }
}
