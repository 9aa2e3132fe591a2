/*
 * A bare request that takes its target URL from the "url" entry of the request params. It sends no
 * post body and yields no parsed data.
 */
package com.pp.sdk.request;

import com.pp.sdk.foundation.http.HttpRequestInfo;
import com.pp.sdk.foundation.http.handler.DataHandler;
import com.pp.sdk.foundation.http.data.RootData;

import java.util.Map;

/**
 * request whose url is passed in the "url" param
 */
public class UrlRequest extends DataHandler {

   private String url;

   public UrlRequest(HttpRequestInfo info) {
      super(info);

      // With null info or no "url" key, url stays null.
      if (info != null) {
         Map<String, Object> params = info.getParams();
         if (params.containsKey("url")) {
            this.url = (String) params.get("url");
         }
      }
   }

   @Override
   public String getUrl() {
      return url;
   }

   @Override
   public byte[] getPostData() {
      return null;
   }

   @Override
   public RootData parseResponse(byte[] content) {
      // Always returns null, so no RootData is produced from the content.
      return null;
   }

}
