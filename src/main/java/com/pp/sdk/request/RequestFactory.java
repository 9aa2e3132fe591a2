/*
 * Maps the command id carried by each HttpRequestInfo to the request class that builds that
 * command's URL and parses its reply. The same requestInfo is passed to that request's
 * constructor.
 */
package com.pp.sdk.request;

import com.pp.sdk.foundation.http.HttpRequestInfo;
import com.pp.sdk.foundation.http.handler.HttpConfig;
import com.pp.sdk.foundation.http.handler.DataHandler;

/** creates the requests for the command ids implemented by the sdk */
public class RequestFactory implements HttpConfig
{
    @Override
    public DataHandler createHandler(HttpRequestInfo requestInfo)
    {
        switch (requestInfo.getCommand())
        {
            case 60:
                return new GameIdRequest(requestInfo);

            case 17:
                return new CheckUpdateRequest(requestInfo);

            case 53:
                return new LogUploadRequest(requestInfo);

            case 82:
                return new ConfigListRequest(requestInfo);

            case 89:
                return new RelatedAppsRequest(requestInfo);

            case 90:
                return new NavAdListRequest(requestInfo);

            case 91:
                return new UrlRequest(requestInfo);
                
        }
        // Any command id not listed above, such as 0, falls through the switch and yields null, so
        // callers must check for a missing handler.
        return null;
    }

}
