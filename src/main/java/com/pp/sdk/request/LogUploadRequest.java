/*
 * Uploads logs to the log-upload base URL plus "log.upload" and expects only a plain BaseResponse.
 * Unlike the config and game-id requests, it reports itself as cacheable.
 */
package com.pp.sdk.request;

import com.pp.sdk.config.ConfigApi;
import com.pp.sdk.response.BaseResponse;
import com.pp.sdk.foundation.http.HttpRequestInfo;
import com.pp.sdk.foundation.http.request.HttpRequest;
import com.pp.sdk.foundation.http.data.HttpResponse;

import java.lang.reflect.Type;

public class LogUploadRequest extends HttpRequest {

   public LogUploadRequest(HttpRequestInfo requestInfo) {
      super(requestInfo);
   }

   @Override
   protected void processResult(HttpResponse response) { // the result is ignored

   }

   @Override
   public boolean isCacheable() {
      return true;
   }

   @Override
   protected Type getResponseType() {
      // A raw Class is enough here because BaseResponse is not generic, so no TypeToken is needed.
      return BaseResponse.class;
   }

   @Override
   public String getUrl() {
      return ConfigApi.getLogUploadUrl() + "log.upload";
   }
}
