/*
 * Shows a web page inside a fragment: the start URL comes from the arguments, cookies are seeded
 * for it, and its HTTP response code is checked off the main thread before the WebView is allowed
 * to load it. Loading, content and error views are stacked in one frame and switched as the check,
 * the WebViewClient callbacks and a timeout report progress. The loadFailed flag is shared by the
 * pre-check, the client callbacks and the reload button, so a shown error is not replaced by
 * content. Only pages whose host matches the configured web URL stay in the WebView and get the JS
 * bridge; other links go to an external VIEW intent. The url field must already be set when
 * onViewCreated runs, because it feeds the cookies, the bridge gate and the first load.
 */
package com.pp.sdk.ui.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pp.sdk.UiTarget;
import com.pp.sdk.ajs.AppDownloadBridge;
import com.pp.sdk.ajs.DownloadStateHandler;
import com.pp.sdk.ajs.DownloadTaskUtil;
import com.pp.sdk.ajs.JsBridge;
import com.pp.sdk.ajs.JsController;
import com.pp.sdk.bean.PPBaseBean;
import com.pp.sdk.bean.PPClickLog;
import com.pp.sdk.config.ServerUrls;
import com.pp.sdk.stat.core.StatLogger;
import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDServiceManager;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.foundation.codec.DigestUtil;
import com.pp.sdk.foundation.codec.PacketCodec;
import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.main.AppCore;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.task.DeviceInfo;
import com.pp.sdk.task.RomUtils;
import com.pp.sdk.ui.inform.Toaster;
import com.pp.sdk.ui.scroll.ErrorView;
import com.pp.sdk.ui.scroll.LoadingView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * 自定义webView页面
 */
public class WebPageFragment extends BaseFragment {

    /**
     * Eight seconds, used for the page-load timeout and, cast to int, for both the connect and
     * read timeouts of the response-code pre-check.
     */
    private long timeoutMillis = 8 * 1000;
    /**
     * 页面使用的WebView
     */
    protected WebView webView;
    /**
     * fragment开启时的网址参数
     */
    protected String url;
    /**
     * 记录url是否是应用部主页
     */
    protected boolean isHome;

    /***
     * JS交互
     */
    private DownloadStateHandler jsInterface;
    /**
     * Wraps the handler of jsInterface and is registered with JsController as the download
     * interface the first time the bridge is built.
     */
    private AppDownloadBridge jsHandler;
    /**
     * Exposed to page scripts under the name "ppAJSClient", but only when the page URL is on the
     * store host.
     */
    private JsBridge jsBridge;

    /**
     * 页面加载是否出错
     */
    private boolean loadFailed;
    /**
     * Created lazily once and reused; it is posted again at every page start and removed when the
     * page finishes or the timeout is cancelled.
     */
    private Runnable timeoutTask;
    /**
     * Weak references to every dialog opened by showDialog; the vector is created on the first
     * dialog.
     */
    private Vector<WeakReference<AlertDialog>> dialogRefs;

    /**
     * 加载网页内容
     */
    protected void loadContent() {
        // initJsBridge does nothing while webView is null, so this must run after setupWebView.
        initJsBridge();
        setCookies(url);
    }

    /**
     * 设置Cookie
     *
     * @param url
     *            需要添加cookie的网址
     */
    private void setCookies(String url) {
        // A null or empty url leaves the cookie store untouched.
        if(!TextUtils.isEmpty(url)){
            CookieSyncManager.createInstance(AppRuntime.getAppContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // This clears every stored cookie, not only this domain's, so after this step the
            // store holds just the three cookies set below.
            cookieManager.removeAllCookie();
            // The sid value is a digest of the device UUID rather than the raw UUID.
            String cookie = "sid=" + DigestUtil.digest(DeviceInfo.getUuid(AppRuntime.getAppContext())) + ";path=/;domain=.appstore.example";
            cookieManager.setCookie(url, cookie);
            // The ext info is encoded by PacketCodec, then Base64 without line breaks, then
            // URL-encoded; a null Base64 result yields an empty cookie value.
            String extInfo = Base64.encodeToString(PacketCodec.encodeText(DeviceInfo.getExtInfo(AppRuntime.getAppContext())), Base64.NO_WRAP);
            cookie = "ei=" + (extInfo != null ? URLEncoder.encode(extInfo) : "") + ";path=/;domain=.appstore.example";
            cookieManager.setCookie(url, cookie);
            String uuid = Base64.encodeToString(PacketCodec.encodeText(DeviceInfo.getUuid(AppRuntime.getAppContext())), Base64.NO_WRAP);
            cookie = "uuid=" + (uuid != null ? URLEncoder.encode(uuid) : "") + ";path=/;domain=.appstore.example";
            cookieManager.setCookie(url, cookie);
            // createInstance above must precede this getInstance call on the legacy sync manager;
            // sync pushes the new cookies to storage.
            CookieSyncManager.getInstance().sync();
        }

    }

    /***************************************** 重写Fragment 的一些方法 *****************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three layers share one FrameLayout, where later children draw on top: error view
        // over loading view over content.
        Context context = inflater.getContext();
		/* 外包的FrameLayout */
        FrameLayout rootView = new FrameLayout(context);
        /* 相对布局容器，用于放置WebView */
        contentView = new RelativeLayout(context);
        // The content holder stays hidden until showContent runs, which happens only when a page
        // finishes without an error.
        contentView.setVisibility(View.GONE);
        FrameLayout.LayoutParams rllp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootView.addView(contentView, rllp);

        // The WebView itself is not created here; setupWebView adds it to contentView in
        // onViewCreated.
        loadingView = new LoadingView(context);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootView.addView(loadingView, flp);
        errorView = new ErrorView(context);
        FrameLayout.LayoutParams elp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootView.addView(errorView, elp);
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupWebView must come first so the bridge has a WebView; false selects the first-load
        // path, which calls loadUrl rather than reload.
        setupWebView((ViewGroup) view);
        loadContent();
        showLoadingView();
        loadUrl(false);
    }

    @Override
    public boolean onBackClick(View v) {
        // Each back press is logged, including ones that only step back in the page history.
        reportClick("bar", "owner_app");
        boolean isHandle = true;
        // Back walks the WebView history first; only when none is left does the base class handle
        // it, with a null view.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            isHandle = super.onBackClick(null);
        }
        return isHandle;
    }

    private void reportClick(final String page, final String target) {
        // The click log is built and sent in a posted Runnable, so the back press does not wait on
        // logging.
        AppRuntime.post(new Runnable() {

            @Override
            public void run() {
                PPClickLog model = new PPClickLog();
                model.page = page;
                model.clickTarget = target;
                StatLogger.logEvent(model);
            }
        });
    }

    /**
     * 初始化JS交互对象
     */
    private void initJsBridge() {
        // Each bridge object is built once and reused on later calls; the keyword is taken from
        // url only at creation.
        if (webView != null) {
            if (null == jsInterface) {
                jsInterface = new DownloadStateHandler((Activity)host, webView);
                jsInterface.setKeyword(url);
            }
            if (null == jsHandler) {
                jsHandler = new AppDownloadBridge(jsInterface.getHandler());
            }
            if(null == jsBridge) {
                jsBridge = new JsBridge(webView);
                JsController.getInstance().setDownloadInterface(jsHandler);
            }
            // Only store-host pages get the JS interface; any other start URL loads without it.
            if (isStorePage(url)) {
                webView.addJavascriptInterface(jsBridge, "ppAJSClient");
            }
        }
    }

    /**
     * 是否为应用商店自己的页面（与配置的web地址同一主机），只有这些页面可以使用JS交互
     */
    private static boolean isStorePage(String url) {
        String storeHost = Uri.parse(ServerUrls.getWebUrl()).getHost();
        return url != null && storeHost != null && storeHost.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    @Override
    public void onDestroy() {
        if (this.webView != null) {

            // Teardown stops loading and hides the view now, and destroys it only later on the
            // main handler.
            webView.stopLoading();
            webView.setVisibility(View.GONE);
            ((ViewGroup)(host.getWindow().getDecorView())).removeView(webView);
            // The delay is the zoom-controls timeout plus one second, letting built-in zoom
            // controls time out before the view is destroyed.
            long waitingDurationBeforeWebViewDestroy = ViewConfiguration.getZoomControlsTimeout() + 1000;
            AppRuntime.getMainHandler().postDelayed(new Runnable() {
                public void run() {
                    // The delayed task runs after the fragment is gone, so it rechecks the field
                    // and clears it after destroying.
                    if (webView != null) {
                        webView.removeAllViews();
                        webView.destroy();
                        webView = null;
                    }

                }
            }, waitingDurationBeforeWebViewDestroy);
        }
        super.onDestroy();
        jsBridge = null;
        jsHandler = null;
        jsInterface = null;
    }

    @Override
    protected String getCurrPageName() {
        // The page name is "home" only when isHome is set; otherwise null is returned.
        String pageName = null;
        if (isHome) {
            pageName = "home";
        }
        return pageName;
    }

    @Override
    public CharSequence getCurrModuleName() {
        return "web_page";
    }

    @Override
    protected void showErrorView(int error) {
        // The error view also gets an exit button that finishes the hosting activity.
        super.showErrorView(error);
        errorView.showExit();
        errorView.setExitListener(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Captured from AppCore when arguments are read, reapplied in every onStart so the global tag
     * matches this page when it returns to the front, and returned as the page tag for any bean.
     */
    private String processTag = "";

    private void applyProcessTag() {
        AppCore.setProcessTag(processTag);
    }

    private void loadProcessTag() {
        processTag = AppCore.getProcessTag();
    }

    @Override
    public void onStart() {
        super.onStart();
        applyProcessTag();
    }

    @Override
    public String getPageTag(PPBaseBean baseBean) {
        return processTag;
    }

    @Override
    protected void readArguments(Bundle data) {
        // UPDATE loads the home URL, DETAIL takes the caller's "url" string, and any other or
        // missing target loads the index URL. A DETAIL call without "url" leaves url null, and
        // checkAndLoad then loads nothing.
        int target = data.getInt("target", UiTarget.DEFAULT);
        switch (target) {
            case UiTarget.UPDATE:
                url = ServerUrls.getHomeUrl();
                break;
            case UiTarget.DETAIL:
                url = data.getString("url");
                break;
            default:
                url = ServerUrls.getIndexUrl();
                break;
        }

        // Runs after url is chosen and stores whatever process tag is current at that moment.
        loadProcessTag();
    }

	/*****************************************      WebView相关      *****************************************/

    /**
     * 配置WebView
     */
    private void setupWebView(ViewGroup overlay) {
        // The WebView uses the root view's context and fills contentView.
        webView = new WebView(overlay.getContext());
        RelativeLayout.LayoutParams webViewlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        contentView.addView(webView, webViewlp);

        // A 25 percent initial scale together with the wide viewport and overview mode below makes
        // pages start zoomed to fit their width.
        webView.setInitialScale(25);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");// 设置网页编码格式
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // 启用DomStorage
        settings.setDomStorageEnabled(true);

        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);

		/* 为WebView设置UA */
        String userAgentString = webView.getSettings().getUserAgentString();
        // Two app tokens are appended to the default user agent; an empty default is left as it
        // is.
        if (!TextUtils.isEmpty(userAgentString)) {
            userAgentString += " AliApp(PPYYQ/1.0.2)";
            userAgentString += " PPYYQ/1.0.2";
            settings.setUserAgentString(userAgentString);
        }

        settings.setJavaScriptEnabled(true);
        // The cache mode is set only when the hosting activity has an intent.
        if (getActivity().getIntent() != null) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        webView.setWebViewClient(createWebViewClient());

        // On API 16 with MIUI no chrome client is set, so there JS alerts and confirms do not
        // become the native dialogs below.
        if (!(Build.VERSION.SDK_INT == 16 && RomUtils.isMiui())) {
            webView.setWebChromeClient(new DialogChromeClient());
        }

        /* 部分设备的特殊问题 */
        if ("HUAWEI C8813Q".equalsIgnoreCase(Build.MODEL)
                || "ZTE U5".equalsIgnoreCase(Build.MODEL)
                || "MI 1S".equalsIgnoreCase(Build.MODEL)
                || "Lenovo S720i".equalsIgnoreCase(Build.MODEL)) {
            // Four listed device models render the WebView with a software layer.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // context is a field of the base class, not the local from onCreateView.
        setupDownloadListener(context);
    }

    private void setupDownloadListener(final Context context) {
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Every download started by a page first creates a task; then, with no network, a
                // toast says the task is paused; with Wi-Fi-only set and a mobile connection, the
                // Wi-Fi dialog is shown for the task id; otherwise nothing is shown.
                RPPDTaskInfo info = RPPDTaskTools.createCommonDTaskInfo(url);
                RPPDServiceManager.getInstance().createDTask(info);
                if (!NetworkUtils.isConnected(context)) {
                    Toaster.show("当前没有可用网络连接，任务已暂停");
                } else if (RPPSharedPref.getInstance(context).isWifiOnly() && NetworkUtils.isMobileConnected(context)) {
                    DownloadTaskUtil.showWifiOnlyDialog(context, info.getUniqueId());
                }
            }
        });
    }

    /**
     * 弹出对话框
     */
    private void showDialog(String title, String msg, boolean cancelable, DialogInterface.OnCancelListener cancelListener, String okLabel,
                            DialogInterface.OnClickListener okListener, String cancelLabel, DialogInterface.OnClickListener cancelButtonListener) {
        AlertDialog.Builder builder;
        // A null title or message is simply omitted, and a button with an empty label is not
        // added, so its listener is ignored.
        builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        if (msg != null) {
            builder.setMessage(msg);
        }
        builder.setCancelable(cancelable);
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }

        if (!TextUtils.isEmpty(okLabel)) {
            builder.setPositiveButton(okLabel, okListener);
        }

        if (!TextUtils.isEmpty(cancelLabel)) {
            builder.setNegativeButton(cancelLabel, cancelButtonListener);
        }
        // show() both creates and displays the dialog; only a weak reference is kept, so the list
        // does not keep a dismissed dialog alive.
        AlertDialog dialog = builder.show();
        WeakReference<AlertDialog> dialogRef = new WeakReference<AlertDialog>(dialog);
        if (dialogRefs == null) {
            dialogRefs = new Vector<WeakReference<AlertDialog>>();
        }
        dialogRefs.add(dialogRef);
    }

    /**
     * 开启超时机制
     */
    private void startTimeout() {
        if (timeoutTask == null) {
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    // The WebView may already be destroyed when this fires, so progress defaults
                    // to 0 and every step rechecks the field.
                    int progress = 0;
                    if (webView != null) {
                        progress = webView.getProgress();
                    }
                    // At the deadline a page below 100 percent is stopped; the error is shown only
                    // if the fragment is not released, no error view is visible yet and progress
                    // is still below 100 after stopping.
                    if (webView != null && progress < 100) {
                        cancelTimeout();
                        webView.stopLoading();
                        if (!isReleased()) {
                            if (errorView.getVisibility() != View.VISIBLE && webView != null && webView.getProgress() < 100) {
                                // 加载超时的错误码
                                showErrorView(-1610612734);
                            }
                        }
                    }
                }
            };
        }
        // Each call posts again; onPageStarted cancels first, so at most one timeout is pending
        // per page.
        AppRuntime.postDelayed(timeoutTask, timeoutMillis);
    }

    /**
     * 取消超时机制
     */
    private void cancelTimeout() {
        if (timeoutTask != null) {
            // Only the pending post is removed; the Runnable is kept for the next page start.
            AppRuntime.removeCallbacks(timeoutTask);
        }
    }

    /**
     * Subclasses can supply another client here; the timeout and error handling live in
     * PageClient.
     */
    protected WebViewClient createWebViewClient() {
        return new PageClient();
    }

    /**
     * webView主Client
     */
    public class PageClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load store pages itself; other URLs go to an
            // external VIEW intent, and true is returned even when no activity can handle it, so
            // the WebView never loads them.
            if (isStorePage(url)) {
                return false;
            }
            // 其它网址交给系统浏览器打开，不带JS交互
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // 取消之前的超时
            cancelTimeout();
            // 开始超时机制
            startTimeout();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Content is shown, and the timeout cancelled, only when no error was recorded and the
            // fragment is not released, so an error view from onReceivedError stays up.
            if (!loadFailed) {
                if (!isReleased()) {
                   showContent();
                    cancelTimeout();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Set before the error view is shown, so the onPageFinished that follows keeps the
            // error view instead of showing content.
            loadFailed = true;
            // -2 为连接失败，转换为无网络错误码
            if (errorCode == -2) {
                errorCode = -1610612733;
            }
            if (!isReleased()) {
                showErrorView(errorCode);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the load without asking the user.
            handler.cancel();
        }
    }

    /**
     * webView辅助client
     */
    public class DialogChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The dialog cannot be cancelled, so the only way out is OK, which confirms the
            // result; returning true tells the WebView the app handles the alert.
            showDialog("提示", message, false, null, "确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }, null, null);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // OK confirms and the cancel button cancels; because the dialog cannot be dismissed
            // otherwise, the JsResult is always answered.
            showDialog("退出", message, false, null, "确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }, "取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

    }

    @Override
    protected boolean onReloadClick(View v) {
        // The flag is cleared first so a new error can be shown again. When the last error was the
        // no-network code and the click did not come from errorView, the network handler runs
        // instead of a reload.
        loadFailed = false;
        if (canReload()) {
            int errorCode = getLoadState().errorCode;
            if (v != errorView && errorCode == -1610612733) {
                handleNetworkUnavailable();
            } else {
                showLoadingView();
                loadUrl(true);
            }
        }
        return true;
    }

    private void loadUrl(boolean useReload) {
        checkAndLoad(webView, url, useReload);
    }

    private void checkAndLoad(final WebView webView, final String url, final Boolean useReload) {
        // The request uses the url argument, but the load step after a 200 reads the fragment's
        // own webView and url fields.
        if (url != null && !"".equals(url)) {
            /* 获得响应代码 */
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object... params) {
                    // Opens a plain connection with default settings to the page URL and returns
                    // its status code.
                    return requestResponseCode((String[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    handleResponseCode((Integer) result);
                }

                protected Integer requestResponseCode(String... params) {
                    // Stays -1 when any exception occurs: a malformed URL, a timeout or no
                    // connection.
                    int result = -1;
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
                        connection.setConnectTimeout((int) timeoutMillis);
                        connection.setReadTimeout((int) timeoutMillis);
                        result = connection.getResponseCode();
                    } catch (Exception e) {
                    }
                    return result;
                }

                protected void handleResponseCode(Integer rspCode) {
                    // Example mappings: no network makes the connection fail, giving -1, and
                    // isConnected is false, so the no-network code is used; a connected device
                    // that times out gives -1, mapped to 5000090; a 404 is shown as 404.
                    if (rspCode != 200) {
						/* 转换错误代码 */
                        if (rspCode == -2 || !NetworkUtils.isConnected(context)) {
                            rspCode = -1610612733;
                        } else if (rspCode == -1) {
                            rspCode = 5000090;
                        }
					/* 状态码不为200处理 */
                        if (!loadFailed && !isReleased()) {
                            showErrorView(rspCode);
                            loadFailed = true;
                        }
                    } else {
                        // A 200 clears the error flag before loading, so onPageFinished will show
                        // the content.
                        loadFailed = false;
                        WebView pageView = WebPageFragment.this.webView;
                        if (pageView != null && WebPageFragment.this.url != null) {
							/* 首次加载 */
                            if (!useReload || pageView.getUrl() == null) {
                                pageView.loadUrl(url);
                            } else {
							/* 手动刷新 */
                                pageView.reload();
                            }
                        }
                    }
                }

            }.execute(new String[]{url});
        }
    }
}
