/*
 * Sends an app-update check to the server's checkUpdateV1 method and then prepares the returned
 * page for display. The overrides fill in the request: addFlags and addParams build the body, and
 * getResponseType has Gson parse the reply into ListData of PPUpdateAppBean. processResult then
 * sets the paging fields and fills each bean's display fields in place. The request needs a
 * session, and its responses may be cached.
 */
package com.pp.sdk.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pp.sdk.config.ConfigApi;
import com.pp.sdk.response.ListData;
import com.pp.sdk.bean.PPUpdateAppBean;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.foundation.http.HttpRequestInfo;
import com.pp.sdk.foundation.http.request.HttpRequest;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.pp.sdk.foundation.http.data.RootData;
import com.google.gson.reflect.TypeToken;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.task.DeviceInfo;
import com.pp.sdk.task.TextUtil;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * application update info<br>
 */
public class CheckUpdateRequest extends HttpRequest {

   public CheckUpdateRequest(HttpRequestInfo requestInfo) {
      super(requestInfo);
   }

   @Override
   protected void addFlags(Map<String, Object> flags) {
      // The fixed value goes under the "flags" key of the map that the base class passes in.
      flags.put("flags", 1081);
   }

   @SuppressWarnings("unchecked")
   @Override
   protected void processResult(HttpResponse response) {
      // This cast holds because getResponseType declares exactly this ListData type.
      ListData<PPUpdateAppBean> listData = (ListData<PPUpdateAppBean>) response;
      int totalCount = listData.totalCount;
      // Paging is worked out only when the server reports items, so a zero total leaves pageCount
      // and isLast as they were parsed.
      if (totalCount > 0) {
         // Both values come from the request params; if either is missing, the paging step is
         // skipped.
         Integer count = (Integer) params.get("count");
         Integer page = (Integer) params.get("page");

         if (count != null && page != null) {
            // Example: totalCount 45 and count 20 give 45/20 = 2.25, rounded up to 3 pages.
            listData.pageCount = (int) Math.ceil((float) totalCount / count);
            listData.itemCount = count;
            // Any page at or beyond pageCount marks the list as the last one; with 3 pages, page 3
            // sets isLast.
            if (page >= listData.pageCount) {
               listData.isLast = true;
               Log.e("listData", "ISLAST");
            }
         }

      }
      final List<PPUpdateAppBean> list = listData.listData;
      // With no list there are no beans to fill, but the paging fields set above are kept.
      if (list == null) {
         return;
      }
      // 更新多个app的状态
      for (int i = 0; i < list.size(); i++) {
         final PPUpdateAppBean bean = list.get(i);
         // Each bean's description, size and download count are rewritten into display fields on
         // the same object, so callers read the formatted values straight from the beans.
         bean.updateVersionDesc = TextUtil.trimHtml(bean.updateVersionDesc);
         bean.sizeStr = DeviceInfo.formatFileSize(AppRuntime.getAppContext(), bean.size);
         bean.dCountStr = DeviceInfo.formatCount(AppRuntime.getAppContext(), bean.dCount);
         // Same id call, with the same constant 2, as RelatedAppsRequest.fillAppInfo.
         bean.uniqueId = RPPDTaskTools.generatePPDTaskUniqueId(2, bean.resType, bean.versionId);
      }
   }

   @Override
   public RootData parseResponse(byte[] content) {
      // Only hands off to the base parser; no extra handling.
      return super.parseResponse(content);
   }

   @Override
   public boolean isCacheable() {
      return true;
   }

   @Override
   protected Type getResponseType() {
      return new TypeToken<ListData<PPUpdateAppBean>>() {
      }.getType();
   }

   @Override
   public String getUrl() {
      // The method name is appended to the shared API base URL.
      return ConfigApi.getCommonApiUrl() + "resource.app.checkUpdateV1";
   }

   @Override
   protected boolean needsSession() {
      return true;
   }

   @Override
   protected void addParams(JSONObject postObj) {
      // The base params go in first, and the device fields are added to the same object.
      super.addParams(postObj);
      final Context context = AppRuntime.getAppContext();
      try {
         postObj.put("tm", DeviceInfo.getTimestamp());
         postObj.put("rom", DeviceInfo.getSdkVersion());
         postObj.put("productid", 2001);
         postObj.put("net", DeviceInfo.getNetworkTypeName(context));
         // Optional identifiers are put only when non-empty, so an unavailable value is left out
         // rather than sent as an empty string.
         String imei = DeviceInfo.getDeviceIdSafe(context);
         if (!TextUtils.isEmpty(imei)) {
            postObj.put("imei", imei);
         }
         String imsi = DeviceInfo.getSubscriberIdSafe(context);
         if (!TextUtils.isEmpty(imsi)) {
            postObj.put("imsi", imsi);
         }
         String model = DeviceInfo.getDeviceModelSafe();
         if (!TextUtils.isEmpty(model)) {
            postObj.put("model", model);
         }
         String cc = DeviceInfo.getMccSafe(context);
         if (!TextUtils.isEmpty(cc)) {
            postObj.put("cc", cc);
         }
         String isp = DeviceInfo.getOperatorNameSafe(context);
         if (!TextUtils.isEmpty(isp)) {
            postObj.put("isp", isp);
         }
         String mac = DeviceInfo.getMacAddress(context);
         if (!TextUtils.isEmpty(mac)) {
            postObj.put("mac", mac);
         }

      } catch (JSONException e) {
         // A failing put skips every field after it, and the exception is not rethrown.
         e.printStackTrace();
      }
   }

}
