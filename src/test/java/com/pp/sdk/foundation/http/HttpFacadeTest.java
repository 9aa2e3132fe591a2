/*
 * Checks that a cached HttpFacade request whose first connection gets no answer still ends with a
 * response after twenty other cached requests have been answered. The SDK is started and the test
 * waits for PPServer to log start_client. Then http.proxyPort points at a ServerSocket with
 * backlog 1, which accepts the first request's connection and never replies. PPServer.start()
 * runs, the requests for appIds 1902 to 1921 go out through executeSync, and closing the accepted
 * socket ends the first try. All 21 results must be HttpResponse, with no HttpError.
 */
package com.pp.sdk.foundation.http;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pp.sdk.AppStoreManager;
import com.pp.sdk.SdkTestEnv;
import com.pp.sdk.foundation.http.data.HttpError;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.pp.stub.PPServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpFacadeTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		SdkTestEnv.setUp(app);
	}

	@After
	public void tearDown() throws Exception {
		SdkTestEnv.reset(app);
	}

	/**
	 * The requests differ only in appId; each uses command 60 with useCache set.
	 */
	private static HttpRequest cachedGameIdRequest(int appId) {
		HttpRequest request = new HttpRequest();
		request.command = 60;
		request.useCache = true;
		request.putParam("appId", appId);
		return request;
	}

	@Test
	public void aCachedRequestAnsweredAfterTwentyOthersStillGetsItsAnswer() throws Exception {
		List<Object> results = new CopyOnWriteArrayList<Object>();
		HttpTaskManager.ResultListener listener = new HttpTaskManager.ResultListener() {
			@Override
			public boolean onResult(int taskId, int groupId, HttpRequest request, HttpError error) {
				// Each listener callback returns add's result, which is true, and records what
				// arrived whether it is an error or a response.
				return results.add(error);
			}

			@Override
			public boolean onResult(int taskId, int groupId, HttpRequest request, HttpResponse response) {
				return results.add(response);
			}
		};
		AppStoreManager.getInstance(app, "no-key");
		SdkTestEnv.await(() -> PPServer.logs.stream().anyMatch(l -> l.contains("start_client")));
		try (ServerSocket late = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", String.valueOf(late.getLocalPort()));
			HttpFacade.getInstance().execute(cachedGameIdRequest(1901), listener);
			// Closing this socket at the end of the block, after the twenty synchronous requests,
			// is what ends the first request's unanswered try.
			try (Socket unanswered = late.accept()) { // its first try waits while twenty others are answered; it tries again
				PPServer.start();
				for (int appId = 1902; appId <= 1921; appId++) {
					HttpFacade.getInstance().executeSync(cachedGameIdRequest(appId), listener);
				}
			}
		}
		// Twenty synchronous results plus the one from the first request.
		SdkTestEnv.await(() -> results.size() == 21);
		assertTrue(results.stream().allMatch(r -> r instanceof HttpResponse));
	}
}
