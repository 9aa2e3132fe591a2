/*
 * Connects a `WebView` page to native code in both directions. `callAndroidMethod` receives a JSON
 * string from JavaScript, and `parseBean` chooses a bean type from its "key_method_id" and
 * deserializes it with Gson. The bean then goes to `JsController` together with this bridge.
 * Replies travel back through `callJsMethod`, which serializes the bean and loads a `javascript:`
 * URL on the WebView's thread. The `args` map is per-bridge storage that callers fill, read and
 * clear.
 */
package com.pp.sdk.ajs;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pp.sdk.ajs.bean.PPAJsAppsBean;
import com.pp.sdk.ajs.bean.PPAJsBaseBean;
import com.pp.sdk.ajs.bean.PPAJsDownLoadBean;
import com.pp.sdk.ajs.bean.PPAjsClientBean;
import com.pp.sdk.ajs.bean.PPAjsErrorBean;
import com.pp.sdk.ajs.bean.PPAjsLog;
import com.pp.sdk.ajs.bean.PPAjsPhoneBean;
import com.pp.sdk.ajs.bean.PPAjsStartActivityBean;
import com.pp.sdk.ajs.bean.PPAjsUpdateAppsBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsBridge {

	/**
	 * One Gson instance is shared by all bridges; Gson instances are thread-safe, so concurrent
	 * calls can use it.
	 */
	private static final Gson GSON = new Gson();

	/**
	 * js与native层交互的桥梁有两个对像: webview，controller，前者用于反馈js消息结果，后者用于处理JS请求。
	 */
	private WebView webView;

    /**
     * The map is public and `getArgs` returns this same instance, so changes made through either
     * are seen everywhere.
     */
    public Map<String, Object> args;


	public JsBridge(WebView webView) {
		this.webView = webView;
        this.args = new HashMap<>();
	}

	/**
	 * JS调用本地。
	 * @param json 传递给本地的信息。
	 */
	@JavascriptInterface
	public void callAndroidMethod(String json) {
        // `parseBean` returns null for bad JSON, for id 105 and on any parse failure, so
        // `dispatch` receives null in those cases.
        JsController.getInstance().dispatch(this, parseBean(json));
	}

    private PPAJsBaseBean<?> parseBean(String json) {
        Type type = null;

        try {
            JSONObject jsonObject = new JSONObject(json);

            // `optInt` yields 0 when the key is missing or not numeric, and 0 reaches the default
            // branch.
            int methodId = jsonObject.optInt("key_method_id");

            switch (methodId) {
                case 5:
                case 9:
                case 10:
                case 8:
                case 7:
                case 11:
                    // Ids 5, 7, 8, 9, 10 and 11 all share the `PPAJsAppsBean` payload.
                    type = new TypeToken<PPAJsBaseBean<PPAJsAppsBean>>() {}.getType();
                    break;
                case 6:
                    type = new TypeToken<PPAJsBaseBean<PPAJsDownLoadBean>>() {}.getType();
                    break;
                case 1:
                    type = new TypeToken<PPAJsBaseBean<PPAjsLog>>() {}.getType();
                    break;
                case 102:
                    type = new TypeToken<PPAJsBaseBean<PPAjsClientBean>>() {}.getType();
                    break;
                case 101:
                    type = new TypeToken<PPAJsBaseBean<PPAjsPhoneBean>>() {}.getType();
                    break;
                case 103:
                    type = new TypeToken<PPAJsBaseBean<PPAjsUpdateAppsBean>>() {}.getType();
                    break;
                case 104:
                    type = new TypeToken<PPAJsBaseBean<PPAjsStartActivityBean>>() {}.getType();
                    break;
                case 105:
                    // Id 105 closes the hosting screen instead of parsing. It is posted because
                    // JavaScript interface calls arrive off the WebView's thread, and `type` stays
                    // null, so null is returned.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            Context context = webView.getContext();
                            // When the WebView's context is not an `Activity`, the request does
                            // nothing.
                            if (context instanceof Activity) {
                                ((Activity)context).finish();
                            }
                        }
                    });
                    break;
                default:
                    // Unknown ids, including a missing id read as 0, still parse into an error
                    // bean, so the controller receives a bean.
                    type = new TypeToken<PPAJsBaseBean<PPAjsErrorBean>>() {}.getType();
                    break;
            }
            if (type != null) {
                return GSON.fromJson(json, type);
            }
        } catch (Exception e) {
            // Any JSON or Gson failure is only printed, and control falls through to return null.
            e.printStackTrace();
        }

        return null;
    }

    public void callJsMethod(final PPAJsBaseBean<?> bean) {
        // Serializing before posting captures the bean as it is at call time, not when the
        // Runnable runs.
        final String json = GSON.toJson(bean);
        String tempCallbackMethod;
        // A null or empty callback name falls back to the default. A bean naming "cb" produces
        // "javascript:cb({...})".
        if(TextUtils.isEmpty(bean.jsCallBackMethod))
            tempCallbackMethod = "ppAJSClient.callFromAndroid";
        else
            tempCallbackMethod = bean.jsCallBackMethod;
        final String callbackName = tempCallbackMethod;

        if(webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The JSON text is placed directly into the call as a JavaScript object
                        // literal argument.
                        String callback = "javascript:" + callbackName + "(" + json + ")";
                        if (webView != null) {
                            webView.loadUrl(callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
	}

    /**
     * Takes JSON that is already serialized and always targets the default
     * `ppAJSClient.callFromAndroid` callback.
     */
    public void callJsMethod(final String json) {
        if(webView != null){
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (webView != null) {
                            webView.loadUrl("javascript:ppAJSClient.callFromAndroid(" + json + ")");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
	}

    public void setArgs(String key, Object value) {
        // `args` is public and could be set to null, so `put` is skipped in that case rather than
        // throwing.
        if (args != null) {
            args.put(key, value);
        }
    }

    public Map<String, Object> getArgs() {
        return this.args;
    }

    /**
     * Clears in place, so anyone holding the map from `getArgs` also sees it empty.
     */
    public void clearArgs() {
        if (args != null) {
            args.clear();
        }
    }
}
