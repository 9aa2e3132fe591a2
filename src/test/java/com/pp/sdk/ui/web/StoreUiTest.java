/*
 * Opens the store's screens under Robolectric with native graphics, then checks what they load,
 * show and send to PPServer. Most tests start the SDK through sdk(), which waits until the
 * download task list has been fetched, and then ask it for a UI target. fragment() turns the
 * recorded start intent into a live Store activity and keeps its controller for teardown. Helpers
 * find views by predicate, click views by label, and drive the JS bridge by sending a JSON command
 * and waiting for the WebView's loaded URL to carry the answer.
 */
package com.pp.sdk.ui.web;

import static com.pp.sdk.SdkTestEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calraria.babyshuzi.BabyShuzi;
import com.calraria.babyshuzi.R;
import com.pp.sdk.AppStoreManager;
import com.pp.sdk.Constants;
import com.pp.sdk.SdkTestEnv;
import com.pp.sdk.UiTarget;
import com.pp.sdk.ajs.JsBridge;
import com.pp.sdk.bean.PPListAppBean;
import com.pp.sdk.config.ChannelTools;
import com.pp.sdk.config.ServerUrls;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDServiceManager;
import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.foundation.collection.IntArrayMap;
import com.pp.sdk.main.TheActivity;
import com.pp.sdk.stat.core.StatLogger;
import com.pp.sdk.ui.download.AppTaskItemView;
import com.pp.sdk.ui.download.DownloadTaskView;
import com.pp.sdk.ui.download.RelatedAppsView;
import com.pp.sdk.ui.inform.DialogLifecycleCallback;
import com.pp.sdk.ui.inform.InformDialog;
import com.pp.stub.PPServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The store's screens and JS bridge, opened as the game opens them, against the stand-in PP server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreUiTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every activity built by fragment() is kept here, so tearDown can pause, stop and destroy it;
	 * a test that destroys its own activity first removes it from this list.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		SdkTestEnv.setUp(app);
	}

	@After
	public void tearDown() throws Exception {
		for (ActivityController<?> c : controllers) {
			c.pause().stop().destroy();
		}
		// The static banner flag is put back to -1 before the SDK reset, so the next test starts
		// from that value.
		Constants.isShow_banner = -1;
		SdkTestEnv.reset(app);
	}

	private AppStoreManager sdk() {
		AppStoreManager manager = AppStoreManager.getInstance(app, "none");
		// Waits until the download manager has fetched its task list, so tests that create or list
		// tasks do not race the initial load.
		await(() -> RPPDTaskInfoManager.getInstance().hadDTaskInfoListFetched());
		return manager;
	}

	/** Robolectric's showDialog(id, args) asks onCreateDialog(id) only, where Android asks onCreateDialog(id, args). */
	public static class Store extends TheActivity {
		private Bundle args;

		@Override
		public boolean presentDialog(int dialogId, Bundle args) {
			// The args are saved before the superclass runs, because Robolectric then calls
			// onCreateDialog(id), which needs them.
			this.args = args;
			return super.presentDialog(dialogId, args);
		}

		@Override
		protected Dialog onCreateDialog(int id) {
			// Forwards the call to the two-argument overload with the args saved by presentDialog;
			// these are null if no dialog has been presented through it.
			return onCreateDialog(id, args);
		}
	}

	private Fragment fragment(Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so the fragment
		// tagged fg_default already exists when it is looked up.
		ActivityController<Store> c = Robolectric.buildActivity(Store.class, intent).setup();
		controllers.add(c);
		return c.get().getFragmentManager().findFragmentByTag("fg_default");
	}

	private WebPageFragment open(int target) {
		// Robolectric records the activity that startUi starts instead of launching it, so the
		// recorded intent is built into a Store here.
		sdk().startUi(target);
		return (WebPageFragment) fragment(shadowOf(app).getNextStartedActivity());
	}

	private static String loaded(WebPageFragment page) {
		// The WebView loads asynchronously, so this polls until some URL has been loaded and then
		// returns the latest one.
		await(() -> shadowOf(page.webView).getLastLoadedUrl() != null);
		return shadowOf(page.webView).getLastLoadedUrl();
	}

	/**
	 * Depth-first search that tests a parent before its children, in child order, and returns the
	 * first match, or null when no view matches.
	 */
	private static View find(View view, Predicate<View> p) {
		if (p.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), p);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void click(View root, String text) {
		// Throws a NullPointerException if no TextView has exactly this label. Idling the main
		// looper afterwards runs whatever the click posted.
		find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String js(WebPageFragment page, String json, String answer) {
		((JsBridge) shadowOf(page.webView).getJavascriptInterface("ppAJSClient")).callAndroidMethod(json);
		await(() -> String.valueOf(shadowOf(page.webView).getLastLoadedUrl()).contains(answer));
		return shadowOf(page.webView).getLastLoadedUrl();
	}

	@Test
	public void aTapOnTheBannerOpensTheStoreOnItsIndexPage() {
		BabyShuzi game = Robolectric.buildActivity(BabyShuzi.class).setup().get();
		// The banner view in the game's own activity starts the store, so the store's intent is
		// read from the application's recorded activity starts.
		game.findViewById(R.id.lin_all).performClick();
		WebPageFragment page = (WebPageFragment) fragment(shadowOf(app).getNextStartedActivity());
		assertEquals(ServerUrls.getIndexUrl(), loaded(page));
		assertTrue(page.webView.getSettings().getUserAgentString().endsWith(" PPYYQ/1.0.2"));
	}

	@Test
	public void updateAndDetailLoadTheirUrls() {
		assertEquals(ServerUrls.getHomeUrl(), loaded(open(UiTarget.UPDATE)));
		String detail = ServerUrls.getWebUrl() + "index.html#/detail/7";
		// A DETAIL target takes its page from the url extra, so the loaded URL must equal the one
		// passed in.
		Intent intent = new Intent(app, TheActivity.class).putExtra(UiTarget.TARGET, UiTarget.DETAIL).putExtra("url", detail);
		assertEquals(detail, loaded((WebPageFragment) fragment(intent)));
	}

	@Test
	public void aFailedPageShowsTheErrorViewAndRetryLoadsItAgain() {
		WebPageFragment page = open(UiTarget.HOME);
		String url = loaded(page);
		// -6 is WebViewClient.ERROR_CONNECT. Calling the client's onReceivedError directly
		// simulates a failed load, which must bring up the error view.
		shadowOf(page.webView).getWebViewClient().onReceivedError(page.webView, -6, "refused", url);
		assertEquals(View.VISIBLE, page.errorView.getVisibility());
		// Retry must show the loading view at once and reload the WebView exactly once; the reload
		// is awaited because it runs asynchronously.
		page.errorView.getButton().performClick();
		assertEquals(View.VISIBLE, page.loadingView.getVisibility());
		await(() -> shadowOf(page.webView).getReloadInvocations() == 1);
	}

	@Test
	public void openedWithNoNetworkATapOnTheErrorViewLoadsThePageOnceTheNetworkIsBack() {
		// There is no active network when the page opens.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		System.setProperty("http.proxyPort", "1"); // nothing answers: the page's request fails as with no network
		WebPageFragment page = open(UiTarget.HOME);
		await(() -> page.errorView.getVisibility() == View.VISIBLE);
		// PPServer is started only after the error view appears. Wi-Fi then comes up, and a tap on
		// the error view itself must load the index URL.
		PPServer.start();
		network(ConnectivityManager.TYPE_WIFI);
		page.errorView.performClick();
		assertEquals(ServerUrls.getIndexUrl(), loaded(page));
	}

	@Test
	public void theDownloadPageListsATaskAndDialog10DeletesIt() {
		sdk();
		RPPDServiceManager.getInstance().createDTask(RPPDTaskTools.createPPDTaskInfo(21, "http://apk.example/calc.apk", null,
				"calc", 0, 21, "1.0", 1, "com.example.calc"));
		// The task must exist and be completed before the download page is opened.
		await(() -> RPPDTaskInfoManager.getInstance().getDTaskInfoByUniqueId(21) != null
				&& RPPDTaskInfoManager.getInstance().getDTaskInfoByUniqueId(21).isCompleted());
		sdk().startDownloadUi(false);
		View page = fragment(shadowOf(app).getNextStartedActivity()).getView();
		ListView list = (ListView) find(page, v -> v instanceof ListView);
		await(() -> list.getAdapter().getCount() > 1 && ((RPPDTaskInfo) list.getAdapter().getItem(1)).getUniqueId() == 21);
		// The taps follow the page's labels: edit, select all, delete with one item selected, then
		// confirm in the newest dialog. The task must then disappear from the manager.
		click(page, "编辑");
		click(page, "全选");
		click(page, "删除(已选中 1 项)");
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		await(() -> RPPDTaskInfoManager.getInstance().getDTaskInfoByUniqueId(21) == null);
	}

	@Test
	public void theDeleteDialogCountsTheTasksSelectedThisTime() {
		sdk();
		RPPDServiceManager.getInstance().createDTask(RPPDTaskTools.createPPDTaskInfo(21, "http://apk.example/calc.apk", null,
				"calc", 0, 21, "1.0", 1, "com.example.calc"));
		RPPDServiceManager.getInstance().createDTask(RPPDTaskTools.createPPDTaskInfo(22, "http://apk.example/puzzle.apk", null,
				"puzzle", 0, 22, "3.0", 3, "com.star.puzzle"));
		// Only the later task, 22, is awaited here; the page must then show a select view and more
		// than two adapter items before editing starts.
		await(() -> RPPDTaskInfoManager.getInstance().getDTaskInfoByUniqueId(22) != null);
		sdk().startDownloadUi(false);
		View page = fragment(shadowOf(app).getNextStartedActivity()).getView();
		ListView list = (ListView) find(page, v -> v instanceof ListView);
		await(() -> find(list, v -> v.getId() == DownloadTaskView.ID_SELECT) != null && list.getAdapter().getCount() > 2);
		click(page, "编辑");
		click(page, "全选");
		click(page, "删除(已选中 2 项)");
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(find(dialog, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("确定删除您选中的2条任务?")) != null);
		// After cancelling, one row is deselected. Both the delete label and the new dialog's
		// message must drop to 1, so the dialog counts the current selection, not the earlier one.
		click(dialog, "取消");
		// Taps the first ID_SELECT view in the list, clearing one of the two selections.
		find(list, v -> v.getId() == DownloadTaskView.ID_SELECT).performClick();
		click(page, "删除(已选中 1 项)");
		dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(find(dialog, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("确定删除您选中的1条任务?")) != null);
	}

	/**
	 * Sets a connected network of the given type, broadcasts the change and idles the main looper,
	 * so the receivers have run before the caller asserts anything.
	 */
	private void network(int type) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theMobileDataWarningHidesWhenWifiComesBack() {
		TheActivity store = (TheActivity) open(UiTarget.HOME).getActivity();
		network(ConnectivityManager.TYPE_MOBILE);
		// Dialog 17 is presented while on mobile data; switching to Wi-Fi must dismiss it without
		// any tap.
		store.presentDialog(17, null);
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		network(ConnectivityManager.TYPE_WIFI);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void jsMethod5AnswersTheAppsStateThroughTheCallback() {
		// Method 5 asks for app 7's state. The reply is recognised by method id 4, not 5, and must
		// be a callFromAndroid call whose key_data starts with app id 7.
		String answer = js(open(UiTarget.HOME), "{\"key_method_id\":5,\"key_js_callback\":1,\"key_data\":{\"key_app_id\":7,"
				+ "\"key_version_id\":7,\"key_package_name\":\"com.example.none\",\"key_res_type\":0}}", "\"key_method_id\":4");
		assertTrue(answer, answer.startsWith("javascript:ppAJSClient.callFromAndroid({\"key_data\":{\"key_app_id\":7,"));
	}

	@Test
	public void anAdsGameFromJsMethod6ReportsItsDownloadAndItsInstallWritesTheChannelFile() {
		// Method 6 starts the ad game's download. The key_durl feedback must then arrive with
		// &pos= appended, and ChannelTools must record game id 9102 for the package.
		js(open(UiTarget.HOME), "{\"key_method_id\":6,\"key_js_callback\":1,\"key_data\":{\"key_app_id\":102,\"key_res_id\":102,"
				+ "\"key_app_name\":\"Puzzle\",\"key_download_url\":\"http://apk.example/puzzle.apk\",\"key_package_name\":"
				+ "\"com.star.puzzle\",\"key_version_code\":3,\"key_version_name\":\"3.0\",\"key_res_type\":1,\"key_curl\":"
				+ "\"http://feedback.example/click?app=102\",\"key_durl\":\"http://feedback.example/downloaded?app=102\","
				+ "\"key_iurl\":\"http://feedback.example/installed?app=102\"}}", "\"key_method_id\":6");
		await(() -> PPServer.feedbacks.contains("http://feedback.example/downloaded?app=102&pos=")
				&& ChannelTools.readGameId("com.star.puzzle") == 9102);
		StatLogger.flush();
		// (?s) lets .* span lines, but [^\n]* cannot, so down_success and the app name Puzzle must
		// appear on the same line of an uploaded body.
		await(() -> PPServer.logs.stream().anyMatch(l -> l.matches("(?s).*`down_success`[^\n]*`Puzzle`.*")));
		PackageInfo puzzle = new PackageInfo();
		puzzle.packageName = "com.star.puzzle";
		// Installing the package in the shadow PackageManager and broadcasting PACKAGE_ADDED must
		// write the config file under ucgamesdk/9102 and send the key_iurl feedback with &pos=
		// appended.
		shadowOf(app.getPackageManager()).installPackage(puzzle);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.star.puzzle")));
		await(() -> new File(Environment.getExternalStorageDirectory(), "ucgamesdk/9102/config").exists()
				&& PPServer.feedbacks.contains("http://feedback.example/installed?app=102&pos="));
	}

	@Test
	public void jsMethod11OpensTheDetailAndLogsItsClick() {
		// The logs are cleared so that the app_rg record awaited below can only come from this
		// click.
		PPServer.logs.clear();
		js(open(UiTarget.HOME), "{\"key_method_id\":11,\"key_js_callback\":1,\"key_data\":{\"key_app_id\":8,"
				+ "\"key_version_id\":80,\"key_res_name\":\"Calc\",\"key_res_type\":0}}", "\"key_method_id\":11");
		// Method 11 must start a new store activity that loads the index URL followed by #/detail/
		// and app id 8.
		assertEquals(ServerUrls.getIndexUrl() + "#/detail/8", loaded((WebPageFragment) fragment(shadowOf(app).getNextStartedActivity())));
		StatLogger.flush();
		await(() -> PPServer.logs.stream().anyMatch(l -> l.contains("app_rg")));
	}

	@Test
	public void jsMethod101AnswersThePhoneInfo() {
		// The qualifiers set MCC 460 and MNC 01, so the operator in the answer is the two joined
		// together: 46001.
		RuntimeEnvironment.setQualifiers("+mcc460-mnc01");
		String answer = js(open(UiTarget.HOME), "{\"key_method_id\":101,\"key_js_callback\":1,\"key_data\":{}}", "\"model\"");
		assertTrue(answer, answer.contains("\"rom\":35") && answer.contains("\"operator\":46001"));
	}

	@Test
	public void anUnknownJsMethodAnswersItsError() {
		// The unknown id 99 still gets a callback, carrying error code 1 and a message that names
		// the id.
		js(open(UiTarget.HOME), "{\"key_method_id\":99,\"key_js_callback\":1,\"key_data\":{}}",
				"\"error_code\":1,\"error_message\":\"Unknown js method id - 99\"");
	}

	@Test
	public void jsMethod104StartsThisAppsActivityWithItsExtrasAndNoOtherApps() {
		WebPageFragment page = open(UiTarget.HOME);
		js(page, "{\"key_method_id\":104,\"key_js_callback\":1,\"key_data\":{\"key_package_name\":\"com.android.settings\","
				+ "\"key_class_name\":\"com.android.settings.Settings\"}}", "\"key_method_id\":104");
		// A component in another package, here the system settings, must not be started, even
		// though the bridge still answers the call.
		assertNull(shadowOf(app).getNextStartedActivity());
		js(page, "{\"key_method_id\":104,\"key_js_callback\":1,\"key_data\":{\"key_package_name\":\"" + app.getPackageName()
				+ "\",\"key_class_name\":\"" + TheActivity.class.getName() + "\",\"key_extra\":{\"i_target\":0}}}", "\"key_method_id\":104");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(TheActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(UiTarget.DOWNLOAD, started.getIntExtra(UiTarget.TARGET, -1));
	}

	@Test
	public void theJsBridgeIsGivenToTheStoresOwnPagesOnlyAndOtherLinksOpenInTheBrowser() {
		WebPageFragment store = open(UiTarget.HOME);
		loaded(store);
		assertTrue(shadowOf(store.webView).getJavascriptInterface("ppAJSClient") != null);
		WebViewClient client = shadowOf(store.webView).getWebViewClient();
		// URLs under ServerUrls.getWebUrl stay in the WebView (false). Any other URL returns true
		// and is handed to an ACTION_VIEW intent for the browser.
		assertFalse(client.shouldOverrideUrlLoading(store.webView, ServerUrls.getWebUrl() + "index.html#/detail/7"));
		assertTrue(client.shouldOverrideUrlLoading(store.webView, "http://apk.example/icons/calc.png"));
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://apk.example/icons/calc.png", browser.getDataString());
		Intent intent = new Intent(app, TheActivity.class).putExtra(UiTarget.TARGET, UiTarget.DETAIL)
				.putExtra("url", "http://apk.example/icons/calc.png");
		WebPageFragment other = (WebPageFragment) fragment(intent);
		assertEquals("http://apk.example/icons/calc.png", loaded(other));
		// A page opened on an outside URL loads it but gets no ppAJSClient bridge.
		assertNull(shadowOf(other.webView).getJavascriptInterface("ppAJSClient"));
	}

	/** Counts what a store dialog reports to its callback. */
	public static class Counting implements DialogLifecycleCallback {
		/**
		 * The counters are static because each dialog gets its own Counting instance; the test
		 * resets them before it starts.
		 */
		static int negatives, cancels;

		/**
		 * Positive clicks dismiss the dialog without counting anything, so a later cancel count
		 * shows that a dismissal was not reported as a cancel.
		 */
		public void onPositiveClick(Dialog dialog, Bundle arguments) {
			dialog.dismiss();
		}

		public void onNegativeClick(Dialog dialog, Bundle arguments) {
			negatives++;
		}

		public void onShow(DialogInterface dialog) {
		}

		public void onCancel(DialogInterface dialog) {
			cancels++;
		}

		public void onDismiss(DialogInterface dialog) {
		}
	}

	@Test
	public void aCancelableLoadingDialogTakesOneBackPressAndADialogReportsOnlyARealCancel() {
		Counting.negatives = Counting.cancels = 0;
		TheActivity store = (TheActivity) open(UiTarget.HOME).getActivity();
		Dialog loading = new InformDialog.DialogBuilder(store).buildLoading("正在删除...", true, new Counting());
		loading.show();
		loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// the UP of a back press as the window's dispatcher hands it on, tracked since its DOWN
		loading.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, -1, 0, KeyEvent.FLAG_TRACKING));
		// One back press, a DOWN followed by a tracked UP, must give exactly one negative callback
		// and close the dialog.
		assertEquals(1, Counting.negatives);
		assertFalse(loading.isShowing());

		InformDialog.DialogBuilder builder = new InformDialog.DialogBuilder(store).setMessage("继续?").setPositiveText("确定");
		InformDialog dialog = builder.build();
		dialog.setBuilder(builder);
		dialog.setDialogCallback(new Counting());
		dialog.show();
		click(dialog.getWindow().getDecorView(), "确定");
		// The positive click's dismissal must not count as a cancel. Only the explicit cancel()
		// after showing again counts, and only once the looper has delivered the cancel message
		// that Dialog posts.
		assertEquals(0, Counting.cancels);
		dialog.show();
		dialog.cancel();
		ShadowLooper.idleMainLooper();
		assertEquals(1, Counting.cancels);
	}

	@Test
	public void aClosedDownloadPageNoLongerListensToTheDownloads() {
		sdk().startDownloadUi(false);
		Fragment page = fragment(shadowOf(app).getNextStartedActivity());
		// This activity is removed from the list as it is destroyed, so tearDown does not destroy
		// it a second time.
		controllers.remove(controllers.size() - 1).pause().stop().destroy();
		// sourceTypeListeners is read by reflection; after destroy, the list under key 0 must
		// either be absent or not hold the page fragment.
		IntArrayMap<List<?>> listeners = ReflectionHelpers.getField(RPPDTaskInfoManager.getInstance(), "sourceTypeListeners");
		assertFalse(listeners.get(0) != null && listeners.get(0).contains(page));
	}

	@Test
	public void aRelatedAppBelowTheScreenSendsItsShowReportOnlyOnceScrolledIntoView() {
		sdk().startDownloadUi(false);
		View page = fragment(shadowOf(app).getNextStartedActivity()).getView();
		RelatedAppsView related = (RelatedAppsView) find(page, v -> v instanceof RelatedAppsView);
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.add(101);
		// Related id 101 makes the view fetch and show one app item; the looper is idled
		// afterwards so the item is laid out.
		related.setRelatedIds(ids);
		await(() -> find(related, v -> v instanceof AppTaskItemView) != null);
		ShadowLooper.idleMainLooper();
		AppTaskItemView item = (AppTaskItemView) find(related, v -> v instanceof AppTaskItemView);
		ScrollView scroll = (ScrollView) find(page, v -> v instanceof ScrollView);
		// At scroll 10 the item is still off screen, so no view report may have been sent.
		// Scrolling far down brings it into view, after which feedback starting with its vurl must
		// reach PPServer.
		scroll.scrollTo(0, 10);
		assertFalse(item.getGlobalVisibleRect(new Rect()));
		assertFalse(item.isVUrlSent());
		scroll.scrollTo(0, 10000);
		await(() -> PPServer.feedbacks.stream().anyMatch(f -> f.startsWith(((PPListAppBean) item.getBindBean()).vurl)));
	}
}
