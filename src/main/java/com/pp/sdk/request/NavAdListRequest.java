/*
 * Fetches a list of navigation ad apps from the common API; the request needs a session and may be
 * cached. The reply is parsed as ListData of PPListAppBean. processResult then walks each entry,
 * and fillAppInfo derives its display size, display download count and download-task unique id
 * from the raw fields.
 */
package com.pp.sdk.request;

import android.content.Context;

import com.pp.sdk.config.ConfigApi;
import com.pp.sdk.response.ListData;
import com.pp.sdk.bean.PPListAppBean;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.foundation.http.HttpRequestInfo;
import com.pp.sdk.foundation.http.request.HttpRequest;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.google.gson.reflect.TypeToken;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.task.DeviceInfo;

import java.lang.reflect.Type;

public class NavAdListRequest extends HttpRequest {

   public NavAdListRequest(HttpRequestInfo requestInfo) {
      super(requestInfo);
   }

   @Override
   public String getUrl() {
      // The URL is built from getMethodName so that the URL suffix and the reported method name
      // cannot drift apart.
      return ConfigApi.getCommonApiUrl() + getMethodName();
   }

   @Override
   public String getMethodName() {
      return "op.rtb.getWdjNavAdList";
   }

   @SuppressWarnings("unchecked")
   @Override
   protected void processResult(HttpResponse response) {
      // The unchecked cast relies on the response having been built from the Type that
      // getResponseType returns.
      ListData<PPListAppBean> ads = (ListData<PPListAppBean>) response;
      for (PPListAppBean ad : ads.listData) {
         fillAppInfo(ad);
      }
   }

   @Override
   public boolean isCacheable() {
      return true;
   }

   @Override
   protected boolean needsSession() {
      return true;
   }

   @Override
   protected Type getResponseType() {
      return new TypeToken<ListData<PPListAppBean>>() {
      }.getType();
   }

   private void fillAppInfo(PPListAppBean appBean) {
      Context context = AppRuntime.getAppContext();
      appBean.sizeStr = DeviceInfo.formatFileSize(context, appBean.size);
      appBean.dCountStr = DeviceInfo.formatCount(context, appBean.dCount);
      // The id is derived only from the constant 2, the entry's resType and its versionId.
      appBean.uniqueId = RPPDTaskTools.generatePPDTaskUniqueId(2, appBean.resType, appBean.versionId);
   }
}
