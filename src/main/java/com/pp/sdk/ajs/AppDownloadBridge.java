/*
 * Turns calls from page JavaScript into `Message`s posted to the `Handler` supplied at
 * construction, so the app can run download, install and open actions on that handler's thread.
 * Each public method picks a fixed `what` code: 0 query, 1 download, 2 pause, 3 resume, 4 install,
 * 5 open, 6 detail, 7 update. The arguments are packed into a `Bundle` carried as the message
 * `obj`, except open, which carries the package name string itself. The two private helpers build
 * the two shared payload shapes, so the receiving handler must read the same keys.
 */
package com.pp.sdk.ajs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import java.security.InvalidParameterException;

/**
 * AJS实现应用下载的接口类，比如JS通过扩展事件调用应用下载接口，或网页通过消息控制应用下载时的接口.
 */
public class AppDownloadBridge {

    /**
     * Target of every message; set once in the constructor and never null afterwards.
     */
    private Handler handler;

    /**
     * @param clientHandler 该类创建时，设置handler处理消息.
     */
    public AppDownloadBridge(Handler clientHandler) {
        // Rejecting null here lets every later method use `handler` without its own check.
        if (clientHandler == null) {
            throw new InvalidParameterException("handler can not be null!");
        }
        handler = clientHandler;
    }

    /**
     * 查询应用应用状态.
     *
     * @param resId       应用资源id
     * @param versionId   应用版本id
     * @param packageName 应用包名
     * @param versionCode 应用版本
     * @param resourceType 资源类型
     */
    @JavascriptInterface
    public void queryAppState(int resId, int versionId, String packageName,
                              int versionCode, byte resourceType) {
        Bundle b = new Bundle();
        // The resource id goes under the key "appId", the same key `sendDetailMessage` uses, so
        // the receiver reads one key for both payloads.
        b.putInt("appId", resId);
        b.putInt("versionId", versionId);
        b.putString("packageName", packageName);
        b.putInt("versionCode", versionCode);
        b.putByte("resourceType", resourceType);
        // `obtainMessage(what, obj)` stores the `Bundle` in `msg.obj`, not in `msg.getData()`, so
        // the handler must cast `obj`; `what` 0 marks a state query.
        Message msg = handler.obtainMessage(0, b);
        handler.sendMessage(msg);
    }

    /**
     * 下载应用.
     */
    @JavascriptInterface
    public void downloadApp(int appId, byte resourceType, String key_app_name,
                            int webAppPos) {
        sendDetailMessage(1, appId, resourceType, key_app_name, webAppPos);
    }

    /**
     * 对下载中的应用进行暂停操作.
     */
    @JavascriptInterface
    public void pauseDlApp(byte resourceType, int versionId, int webAppPos) {
        sendTaskMessage(2, resourceType, versionId);
    }

    /**
     * 恢复已暂停下载的应用任务.
     */
    @JavascriptInterface
    public void resumeDlApp(byte resourceType, int versionId, int webAppPos) {
        sendTaskMessage(3, resourceType, versionId);
    }

    /**
     * 安装应用.
     */
    @JavascriptInterface
    public void installApp(byte resourceType, int versionId, int webAppPos) {
        sendTaskMessage(4, resourceType, versionId);
    }

    /**
     * 更新应用
     *
     * @param appId
     */
    @JavascriptInterface
    public void updateApp(int appId, byte resourceType, String key_app_name, int webAppPos) {
        sendDetailMessage(7, appId, resourceType, key_app_name, webAppPos);
    }

    /**
     * 打开应用
     */
    @JavascriptInterface
    public void openApp(String pkn, int webAppPos) {
        // Unlike the other actions, `what` 5 carries the package name `String` directly as `obj`.
        Message msg = handler.obtainMessage(5, pkn);
        handler.sendMessage(msg);
    }

    /**
     * 查看应用详情
     */
    @JavascriptInterface
    public void openDetail(int appId, byte resourceType, String key_app_name, int webAppPos) {
        sendDetailMessage(6, appId, resourceType, key_app_name, webAppPos);
    }

    /**
     * @param what         same to handleMessage
     * @param resourceType 0: 应用 1: 游戏
     * @param versionId    应用版本id
     */
    private void sendTaskMessage(int what, byte resourceType, int versionId) {
        // Shared by pause (2), resume (3) and install (4): the payload holds only the resource
        // type and the version id.
        Bundle b = new Bundle();
        b.putByte("resourceType", resourceType);
        b.putInt("versionId", versionId);
        Message msg = handler.obtainMessage(what, b);
        handler.sendMessage(msg);
    }

    /**
     * @param what         same to handleMessage
     * @param resourceType 0: 应用 1: 游戏
     */
    private void sendDetailMessage(int what, int appId, byte resourceType, String key_app_name,
                                   int webAppPos) {
        // Shared by download (1), detail (6) and update (7); for example, `downloadApp(12, 1, "x",
        // 3)` sends `what` 1 with appId 12, resourceType 1, key_app_name "x" and webAppPos 3.
        Bundle b = new Bundle();
        b.putInt("appId", appId);
        b.putByte("resourceType", resourceType);
        b.putString("key_app_name", key_app_name);
        b.putInt("webAppPos", webAppPos);
        Message msg = handler.obtainMessage(what, b);
        handler.sendMessage(msg);
    }

}
