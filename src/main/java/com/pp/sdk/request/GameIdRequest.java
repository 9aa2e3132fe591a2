/*
 * Calls the "resource.app.get9GameId" method on the common API and reads the reply as a
 * CountResponse, whose count field carries the result. The response is reported as not cacheable,
 * and no post-processing is done.
 */
package com.pp.sdk.request;

import com.pp.sdk.config.ConfigApi;
import com.pp.sdk.response.CountResponse;
import com.pp.sdk.foundation.http.HttpRequestInfo;
import com.pp.sdk.foundation.http.request.HttpRequest;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GameIdRequest extends HttpRequest
{
    public GameIdRequest(HttpRequestInfo requestInfo)
    {
        super(requestInfo);
    }
    
    @Override
    protected void processResult(HttpResponse response)
    {

    }

    @Override
    public boolean isCacheable()
    {
        return false;
    }
    
    @Override
    protected Type getResponseType()
    {
        // CountResponse has no generic parameters, so this TypeToken gives the same Type as
        // CountResponse.class.
        return new TypeToken<CountResponse>(){}.getType();
    }
    
    @Override
    public String getUrl()
    {
        return ConfigApi.getCommonApiUrl() + "resource.app.get9GameId";
    }
}
