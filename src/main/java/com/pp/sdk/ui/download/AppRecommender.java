/*
 * Sends two kinds of app list requests through the shared HttpFacade and passes the result to the
 * caller's Callback. A single instance is reached through getInstance. Both methods return at once
 * and report later in the listener: the parsed response on success, or null on error.
 */
package com.pp.sdk.ui.download;

import com.pp.sdk.bean.PPListAppBean;
import com.pp.sdk.foundation.http.HttpFacade;
import com.pp.sdk.foundation.http.HttpRequest;
import com.pp.sdk.foundation.http.data.HttpError;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.pp.sdk.foundation.http.HttpTaskManager;
import com.pp.sdk.response.AppListResponse;
import com.pp.sdk.response.ListData;
import com.pp.sdk.task.Callback;
import com.pp.sdk.task.DeviceInfo;

import java.util.ArrayList;

public class AppRecommender
{
    private AppRecommender() {}

    public static AppRecommender getInstance()
    {
        // The holder's static field is only created when Holder is first loaded, so the instance
        // is made lazily and the JVM's class setup makes it happen once.
        return Holder.INSTANCE;
    }

    static class Holder
    {
        private static final AppRecommender INSTANCE = new AppRecommender();
    }

    /**
     * 请求相似应用列表
     * @param pos 位置标识
     * @param appIds 应用ID的集合，用于搜索相似应用
     * @param callback
     */
    public void requestSimilarApps(String pos, ArrayList<Integer> appIds, final Callback<ListData<PPListAppBean>> callback)
    {
        // A null or empty id list sends nothing and never calls the callback, so callers should
        // not wait for a result in that case.
        if(appIds == null || appIds.isEmpty()) {
            return;
        }

        HttpRequest request = new HttpRequest();
        request.command = 89; // 获取相似应用
        request.putParam("pos", pos);
        request.putParam("appIds", appIds);
        request.putParam("ua", DeviceInfo.getUserAgent());
        // The single_rec position is sent with source 4; every other position, including null, is
        // sent with source 5.
        if("sdk/download/similar/single_rec".equals(pos)) {
            request.putParam("source", 4);
        } else {
            request.putParam("source", 5);
        }

        HttpFacade.getInstance().execute(request, new HttpTaskManager.ResultListener() {
            @Override
            public boolean onResult(int command, int groupId, HttpRequest request, HttpResponse response) {
                // The response object is cast to AppListResponse and passed to a callback typed
                // for ListData.
                AppListResponse listResponse = (AppListResponse)response;
                if(callback != null) {
                    callback.onResult(listResponse);
                }
                return true;
            }

            @Override
            public boolean onResult(int command, int groupId, HttpRequest request, HttpError error) {
                if(callback != null) {
                    callback.onResult(null);
                }
                return true;
            }
        });
    }


    /**
     * 请求应用列表
     * @param pos
     * @param callback
     */
    public void requestApps(String pos, final Callback<ListData<PPListAppBean>> callback)
    {
        HttpRequest request = new HttpRequest();
        request.command = 90;
        request.putParam("pos", pos);
        HttpFacade.getInstance().execute(request, new HttpTaskManager.ResultListener() {
            @Override
            public boolean onResult(int command, int groupId, HttpRequest request, HttpResponse response) {
                ListData<PPListAppBean> listData = (ListData<PPListAppBean>)response;
                if(callback != null) {
                    callback.onResult(listData);
                }
                return true;
            }

            @Override
            public boolean onResult(int command, int groupId, HttpRequest request, HttpError error) {
                if(callback != null) {
                    callback.onResult(null);
                }
                return true;
            }
        });
    }
}
