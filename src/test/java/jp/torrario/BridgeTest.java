/*
 * Drives the page bridge that the store's web view exposes under the name JSMarket, along with the
 * back key, the top button and the bound service, and checks what each one starts, returns or
 * finishes. Most tests launch the main screen, call runApp on the bridge with a command and a URL
 * query string, then read the next started intent. The two helpers keep the interface lookup and
 * the back-key call in one place.
 */
package jp.torrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The store pages' bridge, back and top, and the device id service. */
public class BridgeTest extends StoreTestCase {

	/**
	 * Fetches the object registered on the web view under that name; the cast fails if something
	 * of another type was registered there.
	 */
	private static AbstractActivity.JSMarket bridge(MainActivity main) {
		return (AbstractActivity.JSMarket) shadowOf(main.webview).getJavascriptInterface("JSMarket");
	}

	private static void pressBack(AbstractActivity activity) {
		// Calls onKeyDown directly with a down event, so only the activity's own key handling
		// runs, not the framework's dispatch.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void pageCommandsOpenTheAppsScreens() throws Exception {
		MainActivity main = launchMain();
		// The second argument is a query string whose values come back as intent extras, with id
		// renamed to workId and item_id renamed to itemId.
		bridge(main).runApp("show_work", "id=1&item_id=1002&dl=1");
		Intent work = nextStarted(main);
		assertEquals(AppDetailActivity.class.getName(), work.getComponent().getClassName());
		assertEquals("1", work.getStringExtra("workId"));
		assertEquals("1002", work.getStringExtra("itemId"));
		assertEquals("1", work.getStringExtra("dl"));

		// The keyword and tag are encoded as EUC-JP, so the title check only passes if the bridge
		// decodes with that same charset. The expected title joins category 1, genre 12, the tag
		// and the keyword with slashes.
		bridge(main).runApp("show_work_list", "page_id=1&category_id=1&genre_id=12&sort=dl&keyword="
				+ URLEncoder.encode("パズル", "EUC-JP") + "&tag_name=" + URLEncoder.encode("新作", "EUC-JP"));
		// This intent is actually started so that its title can be read; the intents from the
		// other commands are only inspected.
		AppListActivity list = start(nextStarted(main));
		assertEquals("dl", list.getIntent().getStringExtra("sort"));
		assertEquals("ゲーム/パズル/新作/パズル", ((TextView) list.findViewById(R.id.titleText)).getText().toString());

		bridge(main).runApp("show_ranking", "page_id=1&category_id=2");
		Intent ranking = nextStarted(main);
		assertEquals(RankingActivity.class.getName(), ranking.getComponent().getClassName());
		assertEquals("2", ranking.getStringExtra("categoryId"));

		bridge(main).runApp("show_my_app", "all=1&sort=status");
		Intent myApp = nextStarted(main);
		assertEquals(MyAppActivity.class.getName(), myApp.getComponent().getClassName());
		assertEquals("status", myApp.getStringExtra("sort"));
		assertEquals("1", myApp.getStringExtra("all"));
	}

	@Test
	public void pageQueriesAreAnswered() {
		// The device id is set before launch, and both send_device_id and show_device_info must
		// report it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "android-1");
		MainActivity main = launchMain();
		assertEquals("android-1", bridge(main).runApp("send_device_id"));
		String info = bridge(main).runApp("show_device_info");
		assertTrue(info.contains("androidid:\"android-1\""));
		// Only fragments are matched, so the test pins model directly before release but not the
		// order of the other fields.
		assertTrue(info.contains("model:\"" + Build.MODEL + "\",release:\"" + Build.VERSION.RELEASE + "\""));
		assertEquals("1.0", bridge(main).runApp("store_version"));
		assertEquals("1", bridge(main).runApp("store_version_code"));
		assertEquals("run", bridge(main).runApp("store_runtime_flag"));
	}

	@Test
	public void pageOpensTheBrowserAndFinishes() throws Exception {
		MainActivity main = launchMain();
		// The url value is URL-encoded so that its own ? and = survive inside the query string;
		// the started intent carries the decoded address.
		bridge(main).runApp("browser", "url=" + URLEncoder.encode("http://example.org/a?b=c", "UTF-8"));
		Intent browser = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/a?b=c", browser.getDataString());
		// With no url parameter, the browser command falls back to the store address.
		bridge(main).runApp("browser");
		assertEquals(STORE, nextStarted(main).getDataString());

		// A separate screen is used because browser_and_finish finishes it, while the main screen
		// is still needed for the finish command below.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Waits for the start-up page load so that the command runs on a screen that has finished
		// starting.
		await(() -> shadowOf(controller.get().webview).getLastLoadedUrl() != null);
		bridge(controller.get()).runApp("browser_and_finish");
		assertTrue(controller.get().isFinishing());
		// The browser intent is read after destroy, which shows it was started even though the
		// screen was already finishing.
		controller.pause().stop().destroy();
		assertEquals(STORE, nextStarted(controller.get()).getDataString());

		bridge(main).runApp("finish");
		assertTrue(main.isFinishing());
	}

	@Test
	public void linksLeavingTheStoreOpenInTheBrowserAwayFromTheBridge() {
		MainActivity main = launchMain();
		WebViewClient client = shadowOf(main.webview).getWebViewClient();
		// A store link returns true and is loaded in the same web view. An outside link also
		// returns true, but it leaves the last loaded URL unchanged and becomes a browser intent
		// instead.
		assertTrue(client.shouldOverrideUrlLoading(main.webview, STORE + "work.phtml?id=1"));
		assertEquals(STORE + "work.phtml?id=1", shadowOf(main.webview).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(main.webview, "http://example.org/page"));
		assertEquals(STORE + "work.phtml?id=1", shadowOf(main.webview).getLastLoadedUrl());
		Intent browser = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/page", browser.getDataString());
	}

	@Test
	public void backHidesTheSearchPanelThenStepsBackThenAsksBeforeLeaving() {
		MainActivity main = launchMain();
		pageLoaded(main.webview, STORE + "index.php?category_id=1");
		main.findViewById(R.id.button_menu_search).performClick();
		assertTrue(main.isShowSearch());
		// Back is handled in three stages, tested in order: an open search panel closes first,
		// then web history steps back, and with no history left a confirm dialog appears whose OK
		// moves the task to the background.
		pressBack(main);
		assertTrue(!main.isShowSearch());

		// Two history entries make going back possible, so one press must lead to exactly one
		// goBack call.
		shadowOf(main.webview).pushEntryToHistory(STORE + "index.php");
		shadowOf(main.webview).pushEntryToHistory(STORE + "index.php?category_id=1");
		pressBack(main);
		assertEquals(1, shadowOf(main.webview).getGoBackInvocations());

		shadowOf(main.webview).setCanGoBack(false);
		pressBack(main);
		assertEquals("アプリを終了しますか", latestDialogMessage());
		okOnLatestDialog();
		await(() -> shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void backLeavesAnotherScreenAndTopReturnsToTheStore() {
		launchMain();
		RankingActivity ranking = start(screen(RankingActivity.class));
		// Marking the screen as not the task root is what lets back finish it; the same is done
		// before the top button is clicked.
		shadowOf(ranking).setIsTaskRoot(false);
		pressBack(ranking);
		assertTrue(ranking.isFinishing());

		AppListActivity list = start(screen(AppListActivity.class));
		shadowOf(list).setIsTaskRoot(false);
		list.findViewById(R.id.button_menu_top).performClick();
		Intent top = nextStarted(list);
		assertEquals(MainActivity.class.getName(), top.getComponent().getClassName());
		// CLEAR_TOP brings the existing main screen forward instead of stacking a new one, and the
		// list screen finishes itself as well.
		assertTrue((top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(list.isFinishing());
	}

	@Test
	public void serviceRepliesWithTheDeviceId() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "android-2");
		// The service is created without any activity and is reached only through the Messenger
		// wrapped around its binder.
		TorrarioService service = Robolectric.buildService(TorrarioService.class).create().get();
		Messenger torrario = new Messenger(service.onBind(new Intent()));
		final List<Message> replies = new ArrayList<Message>();
		// A request with code 10001 must be answered with code 20001, carrying the device id under
		// the key TORRARIO_ID.
		Message request = Message.obtain(null, 10001);
		request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message reply) {
				// The reply is copied because the framework recycles the message once
				// handleMessage returns.
				replies.add(Message.obtain(reply));
			}
		});
		torrario.send(request);
		await(() -> !replies.isEmpty());
		assertEquals(20001, replies.get(0).what);
		assertEquals("android-2", replies.get(0).getData().getCharSequence("TORRARIO_ID").toString());
	}
}
