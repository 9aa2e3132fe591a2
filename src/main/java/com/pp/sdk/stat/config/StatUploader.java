/*
 * Uploads one batch of statistics bytes as an HTTP request and reports the outcome to a
 * SendListener. The bytes become the "fileContent" parameter of the request built by buildRequest.
 * HttpFacade runs the request and calls back one of the two onResult methods, which pass success
 * or failure on together with the request length.
 */
package com.pp.sdk.stat.config;

import com.pp.sdk.foundation.http.HttpFacade;
import com.pp.sdk.foundation.http.HttpRequest;
import com.pp.sdk.foundation.http.HttpTaskManager;
import com.pp.sdk.foundation.http.data.HttpError;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.pp.sdk.stat.send.SendListener;
import com.pp.sdk.stat.send.Sender;

public class StatUploader implements Sender {
    @Override
    public void send(byte[] content, final SendListener listener) {
        String fileContent = null;
        try {
            // Decodes with the platform default charset. Running out of memory here counts as a
            // failed send with zero netflow, and no request is made.
            fileContent = new String(content);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onComplete(false, 0);
            }
            return;
        }

        HttpRequest req = buildRequest(fileContent);
        HttpFacade.getInstance().execute(req, new HttpTaskManager.ResultListener() {
            @Override
            public boolean onResult(int command, int groupId, HttpRequest httpRequest, HttpResponse httpResponse) {
                // The listener is optional; with a null listener the result is simply dropped.
                if (listener != null) {
                    listener.onComplete(true, httpRequest.requestLength);
                }
                return true;
            }

            @Override
            public boolean onResult(int command, int groupId, HttpRequest httpRequest, HttpError httpError) {
                if (listener != null) {
                    listener.onComplete(false, httpRequest.requestLength);
                }
                return true;
            }
        });
    }

    private HttpRequest buildRequest(String content) {
        HttpRequest req = new HttpRequest();
        req.command = 0x35;
        req.putParam("type", "PP_Android_Mobile_SDK");
        req.putParam("autoComplete", 1);
        req.putParam("fileContent", content);
        return req;
    }
}
