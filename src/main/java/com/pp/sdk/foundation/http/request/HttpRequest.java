/*
 * Subclasses supply the response type and a result hook. getPostData serializes the shared params
 * map into the request envelope. parseResponse returns either an HttpError or an HttpResponse that
 * Gson parsed, after processResult has seen it. addFlags and addParams are hooks that getPostData
 * runs to extend the data object and client.ex.
 */
package com.pp.sdk.foundation.http.request;

import com.google.gson.Gson;
import com.pp.sdk.foundation.http.HttpRequestInfo;
import com.pp.sdk.foundation.http.HttpSender;
import com.pp.sdk.foundation.http.data.HttpError;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.pp.sdk.foundation.http.data.RootData;
import com.pp.sdk.foundation.http.handler.DataHandler;
import com.pp.sdk.foundation.http.handler.JsonConvertible;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PP接口请求的基类：请求体为 {id, client{caller, ex}, data{参数}, sign}，
 * 返回 {id, state{code, msg}, data}，state.code 为 2000000 时 data 解析为 getResponseType()
 */
public abstract class HttpRequest extends DataHandler {

    /**
     * This is the same map as DataHandler's args, so values that callers put there are the ones
     * serialized and signed.
     */
    protected final Map<String, Object> params = args;

    public HttpRequest(HttpRequestInfo requestInfo) {
        super(requestInfo);
    }

    public String getMethodName() {
        return "";
    }

    protected abstract Type getResponseType();

    protected abstract void processResult(HttpResponse response);

    protected boolean needsSession() {
        return false;
    }

    protected void addFlags(Map<String, Object> flags) {
    }

    /** 往 client.ex 中添加参数 */
    protected void addParams(JSONObject postObj) {
    }

    @Override
    public byte[] getPostData() {
        // addFlags runs before serialization and before buildSign, so any flags it adds appear in
        // data and are covered by the sign.
        addFlags(params);
        try {
            JSONObject data = new JSONObject();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                // A List becomes a JSONArray, with each JsonConvertible element turned into its
                // JSONObject; for example, two such items give [{...},{...}]. Other values are put
                // as they are.
                if (value instanceof List<?>) {
                    JSONArray array = new JSONArray();
                    for (Object o : (List<?>) value) {
                        array.put(o instanceof JsonConvertible ? ((JsonConvertible) o).toJSONObject() : o);
                    }
                    value = array;
                }
                data.put(entry.getKey(), value);
            }
            JSONObject client = HttpSender.buildClientJson();
            // buildClientJson must contain an "ex" object; if it does not, getJSONObject throws
            // and the method returns null.
            addParams(client.getJSONObject("ex"));
            JSONObject jo = new JSONObject();
            // The id is the upper 64 bits of a random UUID, put as a long.
            jo.put("id", UUID.randomUUID().getMostSignificantBits());
            jo.put("client", client);
            jo.put("data", data);
            jo.put("sign", HttpSender.buildSign(params));
            return jo.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public RootData parseResponse(byte[] buf) {
        try {
            JSONObject jo = new JSONObject(new String(buf, "UTF-8"));
            JSONObject state = jo.getJSONObject("state");
            int code = state.getInt("code");
            // Any code other than 2000000 returns an HttpError with the code and msg; optString
            // gives an empty msg when it is absent, and processResult is not called.
            if (code != 2000000) {
                return new HttpError(code, state.optString("msg"));
            }
            // A missing data member is parsed as "{}", so Gson yields a response with default
            // field values.
            HttpResponse response = new Gson().fromJson(jo.optString("data", "{}"), getResponseType());
            processResult(response);
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return new HttpError(-1610612729);
        }
    }
}
