/*
 * Requests the configuration list. The URL is the config-list base with "op.config.list" appended,
 * and the body is parsed as a ConfigResponse. Nothing is post-processed, and the result is never
 * marked cacheable.
 */
package com.pp.sdk.request;

import com.pp.sdk.config.ConfigApi;
import com.pp.sdk.response.ConfigResponse;
import com.pp.sdk.foundation.http.HttpRequestInfo;
import com.pp.sdk.foundation.http.request.HttpRequest;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * get configs<br>
 */
public class ConfigListRequest extends HttpRequest {

   public ConfigListRequest(HttpRequestInfo requestInfo) {
      super(requestInfo);
   }

   @Override
   protected Type getResponseType() {
      // The anonymous TypeToken subclass hands ConfigResponse to the base request as a reflective
      // Type.
      return new TypeToken<ConfigResponse>() {
      }.getType();
   }

   @Override
   public String getUrl() {
      return ConfigApi.getConfigListUrl() + "op.config.list";
   }

   @Override
   protected void processResult(HttpResponse response) {
   }

   @Override
   public boolean isCacheable() {
      return false;
   }
}
