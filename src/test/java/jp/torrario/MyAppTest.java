/*
 * Exercises the my-app screen and its buy list, the login state taken from the store cookie, and
 * the options menu. Most tests start from MainActivity, click a view or menu item, and read the
 * Intent it started with nextStarted. Where the next screen matters, they start that Intent with
 * start, which returns after the screen's progress dialog has closed. The session name given to
 * loggedIn selects the purchases the server treats as paid, and install sets the installed package
 * versions that decide each row's state.
 */
package jp.torrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** My apps, the login state and the options menu. */
public class MyAppTest extends StoreTestCase {
	/**
	 * These ids are passed to clickMenuItem and findItem, so they must equal the ids the
	 * activities give their menu items.
	 */
	private static final int LOGIN = 1, LOGOUT = 2, FINISH = 3, HELP = 4, SETTING = 5, PASSWORD_CLEAR = 6, RELOAD = 7;

	/**
	 * Gets a new row view from the adapter, so a row's title can be read without the list having
	 * laid out that position.
	 */
	private static String rowTitle(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.myAppRowTitle)).getText().toString();
	}

	@Test
	public void myAppsWhenLoggedOutOpenTheLoginPage() {
		MainActivity main = launchMain();
		main.findViewById(R.id.button_menu_mine).performClick();
		// While logged out, the button loads the login page with the command and its parameter in
		// the query; all=1 is encoded a second time, to all%3D1.
		String login = STORE + "login.php?runapp_cmd=show_my_app&runapp_prm=all%3D1";
		assertEquals(login, shadowOf(main.webview).getLastLoadedUrl());
		// Starting the my-app screen directly while logged out leads to the same login URL, handed
		// on as EXTRA_TEXT of the next screen.
		MyAppActivity myApp = start(screen(MyAppActivity.class).putExtra("all", "1"));
		assertEquals(login, nextStarted(myApp).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void myAppsListTheBoughtItemsWithTheirStateSortedAndSqueezed() {
		MainActivity main = loggedIn("buyer");
		// The update and not-installed marks asserted below for the dragon run row come from this
		// installed version code.
		install("jp.example.dragonrun", 4);
		main.findViewById(R.id.button_menu_mine).performClick();
		MyAppActivity myApp = start(nextStarted(main));
		ListView list = myApp.findViewById(R.id.myAppListView);
		// The list footer serves as the loading row, so zero footers means the fetch has ended.
		await(() -> list.getFooterViewsCount() == 0);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("高速カメラ プロ版", rowTitle(list, 0));
		View dragonRun = list.getAdapter().getView(1, null, list);
		assertEquals("2026/11/21", ((TextView) dragonRun.findViewById(R.id.myAppRowDescription)).getText().toString());
		assertEquals(View.VISIBLE, dragonRun.findViewById(R.id.myAppRowUpdate).getVisibility());
		assertEquals(View.GONE, dragonRun.findViewById(R.id.myAppRowNotInstall).getVisibility());

		// Each toggle re-sorts the same three rows; the waits check both the count and the first
		// title, so a re-sort that lost or repeated a row would time out.
		myApp.findViewById(R.id.orderToggleButtonState).performClick();
		await(() -> list.getAdapter().getCount() == 3 && rowTitle(list, 0).startsWith("ドラゴンラン"));
		myApp.findViewById(R.id.orderToggleButtonBought).performClick();
		await(() -> list.getAdapter().getCount() == 3 && rowTitle(list, 0).startsWith("高速カメラ"));

		myApp.findViewById(R.id.gotoPointHistory).performClick();
		assertEquals(STORE + "mypage/pointbuy_list.phtml", nextStarted(myApp).getStringExtra(Intent.EXTRA_TEXT));

		// Selecting category position 2 shows the genre row, and pressing squeeze starts a new
		// my-app Intent carrying category id "2" and the date sort.
		myApp.findViewById(R.id.button_menu_squeeze).performClick();
		await(() -> myApp.isShowSearch());
		((Spinner) myApp.findViewById(R.id.spinnerSearchCategory)).setSelection(2);
		await(() -> myApp.findViewById(R.id.searchGenreLayout).getVisibility() == View.VISIBLE);
		myApp.findViewById(R.id.buttonSqueeze).performClick();
		Intent squeezed = nextStarted(myApp);
		assertEquals("2", squeezed.getStringExtra("categoryId"));
		assertEquals("date", squeezed.getStringExtra("sort"));
		MyAppActivity tools = start(squeezed);
		ListView toolList = tools.findViewById(R.id.myAppListView);
		await(() -> toolList.getFooterViewsCount() == 0);
		// Only one of the buyer's purchases falls in that category.
		assertEquals(1, toolList.getAdapter().getCount());
	}

	@Test
	public void buyListPagesOnAndTakesAnOrderChangedWhileLoading() {
		MainActivity main = loggedIn("collector");
		install("jp.example.dragonrun", 4);
		((AbstractActivity.JSMarket) shadowOf(main.webview).getJavascriptInterface("JSMarket")).runApp("show_my_app", "sort=date");
		// Paused before the screen is built, so its first fetch waits in the queue instead of
		// running at once.
		PausedExecutorService held = holdBackgroundWork();
		MyAppActivity myApp = Robolectric.buildActivity(MyAppActivity.class, nextStarted(main)).setup().get();
		ListView list = myApp.findViewById(R.id.myAppListView);
		await(held::hasQueuedTasks);
		held.runAll();
		// The test takes this click as coming while paging is still under way, and it must start
		// no screen.
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(myApp).peekNextStartedActivity());
		myApp.findViewById(R.id.orderToggleButtonState).performClick();
		// runAll returns how many tasks it ran, so this loop goes on until nothing more is queued
		// and the footer is gone; with the server's page size of 5, the 7 rows need two page
		// fetches, one of 5 and one of 2.
		await(() -> held.runAll() == 0 && list.getFooterViewsCount() == 0);
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("ドラゴンラン 製品版", rowTitle(list, 0));
		assertEquals("ドラゴンラン 体験版", rowTitle(list, 1));
		assertEquals("迷路の森 通常版", rowTitle(list, 6));
	}

	@Test
	public void emptyBuyListShowsTheNotFoundText() {
		MainActivity main = loggedIn("member");
		main.findViewById(R.id.button_menu_mine).performClick();
		MyAppActivity myApp = start(nextStarted(main));
		await(() -> myApp.findViewById(R.id.notDataFoundTextView).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, myApp.findViewById(R.id.myAppListView).getVisibility());
	}

	@Test
	public void storeCookieSetsTheLoginStateThatTheMenuShows() {
		MainActivity main = launchMain();
		// RoboMenu lets the test call the menu callbacks directly and read each item's visibility.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// The login state is read when a page finishes loading, so the cookie set by logIn below
		// is shown only after a second pageLoaded.
		pageLoaded(main.webview, STORE + "index.php");
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(LOGIN).isVisible() && !menu.findItem(LOGOUT).isVisible());

		logIn("member");
		pageLoaded(main.webview, STORE + "index.php");
		main.onPrepareOptionsMenu(menu);
		assertTrue(!menu.findItem(LOGIN).isVisible() && menu.findItem(LOGOUT).isVisible());
		// The stored cookie string is the key joined by "=" to the session that logIn set.
		assertEquals(Setting.LOGIN_COOKIE_KEY + "=member", Setting.getCookieString());
	}

	@Test
	public void loginFromAScreenComesBackToItsCommand() throws Exception {
		launchMain();
		AppListActivity list = start(screen(AppListActivity.class).putExtra("categoryId", "1").putExtra("keyword", ""));
		shadowOf(list).clickMenuItem(LOGIN);
		// The screen's own parameters are encoded once more as a whole into runapp_prm, so login
		// can return to this list with the same sort, page, category and keyword.
		assertEquals(STORE + "login.php?runapp_cmd=show_work_list&runapp_prm="
				+ URLEncoder.encode("sort=date&page_id=1&category_id=1&keyword=", "UTF-8"),
				nextStarted(list).getStringExtra(Intent.EXTRA_TEXT));

		RankingActivity ranking = start(screen(RankingActivity.class).putExtra("pageId", "2"));
		shadowOf(ranking).clickMenuItem(LOGIN);
		// Round trip: runapp_prm taken from the ranking screen's login URL and handed back through
		// the bridge must start a ranking screen with its page id "2" again.
		String prm = Uri.parse(nextStarted(ranking).getStringExtra(Intent.EXTRA_TEXT)).getQueryParameter("runapp_prm");
		MainActivity main = launchMain();
		((AbstractActivity.JSMarket) shadowOf(main.webview).getJavascriptInterface("JSMarket")).runApp("show_ranking", prm);
		assertEquals("2", nextStarted(main).getStringExtra("pageId"));
	}

	@Test
	public void optionsMenuOnTheTopPage() {
		MainActivity main = launchMain();
		pageLoaded(main.webview, STORE + "index.php");
		shadowOf(main).clickMenuItem(LOGIN);
		// ref_path holds the top page's path, URL-encoded.
		assertEquals(STORE + "login.php?ref_path=%2Fandroid%2Fapl%2Findex.php", shadowOf(main.webview).getLastLoadedUrl());
		shadowOf(main).clickMenuItem(LOGOUT);
		assertEquals(STORE + "index.php?logout=1", shadowOf(main.webview).getLastLoadedUrl());
		shadowOf(main).clickMenuItem(HELP);
		assertEquals(STORE + "info.phtml", shadowOf(main.webview).getLastLoadedUrl());
		shadowOf(main).clickMenuItem(RELOAD);
		// RELOAD reloads once, and clearing the password reloads again after the OK press, which
		// brings the count to 2.
		assertEquals(1, shadowOf(main.webview).getReloadInvocations());
		shadowOf(main).clickMenuItem(PASSWORD_CLEAR);
		okOnLatestDialog();
		assertEquals(2, shadowOf(main.webview).getReloadInvocations());

		shadowOf(main).clickMenuItem(SETTING);
		View setting = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("1.0", ((TextView) setting.findViewById(R.id.applicationVersion)).getText().toString());
		setting.findViewById(R.id.applicationUrl).performClick();
		assertEquals("http://portal.example/", nextStarted(main).getDataString());

		// FINISH asks first; OK both moves the task to the back and finishes the activity.
		shadowOf(main).clickMenuItem(FINISH);
		assertEquals("アプリを終了しますか", latestDialogMessage());
		okOnLatestDialog();
		assertTrue(shadowOf(main).isTaskMovedToBack() && main.isFinishing());
	}
}
