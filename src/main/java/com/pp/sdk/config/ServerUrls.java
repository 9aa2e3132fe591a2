/*
 * Builds server URLs and feature switches from PPConfig string and boolean lookups, each falling
 * back to a built-in default when the key is unset.
 */
package com.pp.sdk.config;

import com.pp.sdk.task.SdkConfig;

public class ServerUrls {

    public static String getLogApiUrl() {
        return "http://"
                + PPConfig.getInstance().getString("sdk_log_api_host",
                "log.api.example") + "/api/";
    }

    public static String getWebUrl() {
        return PPConfig.getInstance().getString("sdk_web_host", "http://m.web.example/web/sdk/");
    }

    public static String getLogUploadUrl() {
        return getLogApiUrl() + "log.upload";
    }

    public static boolean isSegAssistEnabled() {
        return PPConfig.getInstance().getBoolean("key_seg_assist_enable", true);
    }
    public static boolean isSegAgainEnabled() {
        return PPConfig.getInstance().getBoolean("key_seg_again_enable", true);
    }

    public static boolean isConfirmDownloadInWifi() {
        return PPConfig.getInstance().getBoolean("key_need_confirm_dl_in_wifi", true);
    }

    public static boolean isLocationUrlParseAgain() {
        return PPConfig.getInstance().getBoolean("key_location_url_parse_again", true);
    }

    public static String getIndexUrl(){
        return getWebUrl() + "index.html" + "?ch_src=" + SdkConfig.testName;
    }

    public static String getHomeUrl(){
        return getIndexUrl() +"#/home#3";
    }
}
