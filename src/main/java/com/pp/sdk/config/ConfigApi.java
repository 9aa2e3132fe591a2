package com.pp.sdk.config;

import com.pp.sdk.response.ConfigResponse;
import com.pp.sdk.foundation.http.HttpFacade;
import com.pp.sdk.foundation.http.HttpRequest;
import com.pp.sdk.foundation.http.HttpTaskManager;
import com.pp.sdk.foundation.http.data.HttpError;
import com.pp.sdk.foundation.http.data.HttpResponse;

public class ConfigApi {

    public static void uploadVersionInfo() {
        final HttpRequest request = new HttpRequest();
        final PPConfig config = PPConfig.getInstance();
        request.command = 82;
        request.putParam("version", config.getVersion());
        request.putParam("category", 2);
        HttpFacade.getInstance().execute(request, new HttpTaskManager.ResultListener() {

            @Override
            public boolean onResult(int command, int groupId, HttpRequest requestPacket,
                                    HttpResponse responsePacket) {
                ConfigResponse response = (ConfigResponse) responsePacket;
                // Any count other than 1 leaves the stored version and values unchanged.
                if (response.count == 1) {
                    // 更新新的配置文件版本号
                    config.setValue("key_version", response.name);
                    config.setValues(response.configs);
                }
                return true;
            }

            @Override
            public boolean onResult(int command, int groupId, HttpRequest requestPacket,
                                    HttpError errorPacket) {
                return false;
            }
        });
    }

    public static String getLogUploadUrl() {
        return "http://" +
                PPConfig.getInstance().getString("host_log_upload", "log.api.example") + "/api/";
    }

    public static String getConfigListUrl() {
        return "http://" +
                PPConfig.getInstance().getString("host_config_list", "config.api.example") + "/api/";
    }

    public static String getCommonApiUrl() {
        return "http://" +
                PPConfig.getInstance().getString("host_common_api", "open.api.example") + "/api/";
    }


}
