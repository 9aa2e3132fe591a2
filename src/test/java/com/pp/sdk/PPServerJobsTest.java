/*
 * Robolectric tests of the SDK's network jobs against PPServer. They cover the version upload
 * changing a ServerUrls setting, the update check reporting a count of 1 to a listener, and the
 * similar-apps request returning two apps with package and download URL. A request with command 60
 * must come back as an HttpError. The jobs finish asynchronously, so each test collects results in
 * a list and uses SdkTestEnv.await to poll until they arrive.
 */
package com.pp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pp.sdk.bean.PPListAppBean;
import com.pp.sdk.config.ConfigApi;
import com.pp.sdk.config.PPConfig;
import com.pp.sdk.config.ServerUrls;
import com.pp.sdk.foundation.http.HttpFacade;
import com.pp.sdk.foundation.http.HttpRequest;
import com.pp.sdk.foundation.http.HttpTaskManager;
import com.pp.sdk.foundation.http.data.HttpError;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.pp.sdk.response.ListData;
import com.pp.sdk.task.Callback;
import com.pp.sdk.ui.download.AppRecommender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's calls to PP's servers, answered by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PPServerJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		SdkTestEnv.setUp(app);
		// AppStoreManager is created here before each test; later calls in the tests pass null as
		// the key.
		AppStoreManager.getInstance(app, "no-key");
	}

	@After
	public void tearDown() throws Exception {
		SdkTestEnv.reset(app);
		// updatableAppCount is a static count, not a singleton field, so the reset leaves it and
		// it is set back to 0 here.
		AppStoreManager.updatableAppCount = 0;
	}

	@Test
	public void uploadVersionInfoBringsTheServersSettingsToServerUrls() throws Exception {
		// Checked before the upload, so the test shows that the server's settings are what turn
		// the value to false.
		assertTrue(ServerUrls.isConfirmDownloadInWifi());
		ConfigApi.uploadVersionInfo();
		// The config version reaching "2" is taken as the sign that the server's answer has been
		// applied.
		SdkTestEnv.await(() -> "2".equals(PPConfig.getInstance().getVersion()));
		assertFalse(ServerUrls.isConfirmDownloadInWifi());
	}

	@Test
	public void theUpdateCheckReportsTheNewerVersionToAnUpdatableAppListener() throws Exception {
		final List<Integer> counts = new ArrayList<>();
		// The listener adds each reported count to the list, and the test waits until a count of 1
		// appears.
		UpdatableAppListener listener = counts::add;
		AppStoreManager.getInstance(app, null).addUpdatableAppChangedListener(listener);
		SdkTestEnv.await(() -> counts.contains(1));
		AppStoreManager.getInstance(app, null).removeUpdatableAppListener(listener);
	}

	@Test
	public void relatedAppsComeBackWithoutTheAskedApp() throws Exception {
		final List<ListData<PPListAppBean>> results = new ArrayList<>();
		AppRecommender.getInstance().requestSimilarApps("sdk/download/similar/single_rec",
				new ArrayList<>(Arrays.asList(101)), (Callback<ListData<PPListAppBean>>) results::add);
		SdkTestEnv.await(() -> !results.isEmpty());
		List<PPListAppBean> apps = results.get(0).listData;
		assertEquals(2, apps.size());
		assertEquals("com.star.puzzle", apps.get(0).packageName);
		assertEquals("http://apk.example/puzzle.apk", apps.get(0).dUrl);
	}

	@Test
	public void aStateCodeOtherThanOkReachesTheListenerAsAnHttpError() throws Exception {
		final List<Object> results = new ArrayList<>();
		HttpRequest request = new HttpRequest();
		// Command 60 is expected to be answered with a state code other than OK, which reaches the
		// error overload with code 4000001.
		request.command = 60;
		HttpFacade.getInstance().execute(request, new HttpTaskManager.ResultListener() {
			@Override
			public boolean onResult(int taskId, int groupId, HttpRequest r, HttpError error) {
				// Both overloads add to the same list, so whichever answer arrives first is
				// results.get(0), which is then cast to HttpError.
				return results.add(error);
			}

			@Override
			public boolean onResult(int taskId, int groupId, HttpRequest r, HttpResponse response) {
				return results.add(response);
			}
		});
		SdkTestEnv.await(() -> !results.isEmpty());
		assertEquals(4000001, ((HttpError) results.get(0)).errorCode);
	}
}
