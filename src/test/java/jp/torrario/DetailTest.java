/*
 * Exercises the app detail screen end to end: choosing an item and the buttons that follow,
 * buying, downloading and installing an APK, uninstalling, refetching on resume, failure dialogs,
 * and reading a book. Tests either log in as a named user or launch the main screen, open the
 * detail screen with a work id and an item id, and then check visible buttons, dialogs, files in
 * the cache directory and the next started intent.
 */
package jp.torrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;

/** App detail, buy, download and install, uninstall, read a book. */
public class DetailTest extends StoreTestCase {

	/**
	 * A null or empty itemId leaves the choice of item to the screen; the tests use both.
	 */
	private static Intent detail(String workId, String itemId) {
		return screen(AppDetailActivity.class).putExtra("workId", workId).putExtra("itemId", itemId);
	}

	/**
	 * Fails the test at once if the button is hidden, so callers can click it without checking
	 * again.
	 */
	private static Button shownButton(AppDetailActivity detail, int id) {
		Button button = detail.findViewById(id);
		assertEquals(View.VISIBLE, button.getVisibility());
		return button;
	}

	private static boolean shown(AppDetailActivity detail, int id) {
		return detail.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void detailShowsTheWorkItsItemsAndTheButtonsThatFit() {
		launchMain();
		AppDetailActivity detail = start(detail("1", null));
		assertEquals("ドラゴンラン", ((TextView) detail.findViewById(R.id.titleText)).getText().toString());
		assertEquals(STORE + "work.phtml?id=1", shadowOf(detail.detailWebView).getLastLoadedUrl());
		Spinner items = detail.findViewById(R.id.spinnerItem);
		// Work 1 has two items. The first is a free, new trial that shows a download button; the
		// second is paid and shows a purchase button with its price instead.
		assertEquals(2, items.getCount());
		View trial = items.getAdapter().getView(0, null, items);
		assertEquals("体験版", ((TextView) trial.findViewById(R.id.detailItemName)).getText().toString());
		assertEquals("1.00MB", ((TextView) trial.findViewById(R.id.detailItemFileSize)).getText().toString());
		assertEquals(View.VISIBLE, trial.findViewById(R.id.detailItemNewIcon).getVisibility());
		assertEquals(View.VISIBLE, trial.findViewById(R.id.detailItemFreeIcon).getVisibility());
		assertEquals("ダウンロード", shownButton(detail, R.id.detailButtonInstall).getText().toString());

		items.setSelection(1);
		await(() -> shown(detail, R.id.detailButtonPurchase));
		assertEquals("購入 ￥300", shownButton(detail, R.id.detailButtonPurchase).getText().toString());
		assertTrue(!shown(detail, R.id.detailButtonInstall));

		// The sample image viewer for this work holds two images.
		shownButton(detail, R.id.detailButtonSampleImage).performClick();
		View viewer = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(2, ((LinearLayout) viewer.findViewById(R.id.imageViewerLinearLayout)).getChildCount());
	}

	@Test
	public void buyOpensThePaymentPageOnTheTopScreen() {
		launchMain();
		AppDetailActivity detail = start(detail("1", "1002"));
		shownButton(detail, R.id.detailButtonPurchase).performClick();
		Intent payment = nextStarted(detail);
		// Payment runs in the main screen's web view: the detail screen passes the payment URL in
		// EXTRA_TEXT, and launching the main screen with that intent must load it.
		assertEquals(STORE + "payment.phtml?item_id=1002", payment.getStringExtra(Intent.EXTRA_TEXT));
		MainActivity main = launchMain(payment);
		assertEquals(STORE + "payment.phtml?item_id=1002", shadowOf(main.webview).getLastLoadedUrl());
	}

	@Test
	public void installDownloadsTheApkAndStartsTheInstaller() {
		loggedIn("member");
		AppDetailActivity detail = start(detail("1", "1001"));
		shownButton(detail, R.id.detailButtonInstall).performClick();
		await(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent installer = nextStarted(detail);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		// The APK is saved as temp_apk/tmp.apk in the cache directory and shared through a file
		// provider URI with read permission, because the installer cannot read the app's private
		// files directly.
		assertEquals("content://jp.torrario.fileprovider/temp_apk/tmp.apk", installer.getData().toString());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		File apk = new File(detail.getCacheDir(), "temp_apk/tmp.apk");
		assertEquals(1048576, apk.length());
	}

	@Test
	public void downloadStartsByItselfWithDlOnlyWhenLoggedIn() {
		loggedIn("member");
		// dl=1 starts the download without any click; the empty itemId lets the screen pick the
		// item, whose APK is 2097152 bytes.
		AppDetailActivity detail = start(detail("2", "").putExtra("dl", "1"));
		await(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_VIEW, nextStarted(detail).getAction());
		assertEquals(2097152, new File(detail.getCacheDir(), "temp_apk/tmp.apk").length());

		// For an item the member has not bought, the automatic download ends in an error dialog
		// and nothing is started.
		AppDetailActivity unpaid = start(detail("1", "1002").putExtra("dl", "1"));
		assertEquals("アプリをダウンロード出来ませんでした。", latestDialogMessage());
		assertEquals(null, shadowOf(unpaid).peekNextStartedActivity());
	}

	@Test
	public void installWhenLoggedOutOpensTheLoginPageThatComesBackToTheDownload() {
		launchMain();
		AppDetailActivity detail = start(detail("1", "1001"));
		shownButton(detail, R.id.detailButtonInstall).performClick();
		// When logged out, install leads to the login page. Once decoded, its runapp_cmd and
		// runapp_prm form the show_work command with dl=1, which reopens this download.
		assertEquals(STORE + "login.php?runapp_cmd=show_work&runapp_prm=dl%3D1%26id%3D1%26item_id%3D1001",
				nextStarted(detail).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void failedDownloadSaysSo() throws Exception {
		MainActivity main = loggedIn("member");
		((AbstractActivity.JSMarket) shadowOf(main.webview).getJavascriptInterface("JSMarket"))
				.runApp("install", "apk_url=" + URLEncoder.encode("http://api.example/android/apl/apk/1002.apk", "UTF-8"));
		// The failure is reported only after the progress dialog has closed.
		await(() -> !main.downloadProgressDialog.isShowing());
		assertEquals("ダウンロードに失敗いたしました。", latestDialogMessage());
	}

	@Test
	public void installedSameVersionOffersUninstallAndComingBackRefetches() {
		launchMain();
		ActivityController<AppDetailActivity> controller = starting(detail("1", "1001"));
		AppDetailActivity detail = controller.get();
		assertTrue(shown(detail, R.id.detailButtonInstall));

		// Installing the trial package at version code 3 outside the screen, then pausing and
		// resuming, makes the screen refetch and switch to the latest-installed and uninstall
		// buttons.
		install("jp.example.dragonrun.trial", 3);
		controller.pause().resume();
		await(() -> shown(detail, R.id.detailButtonLatestInstall));
		assertTrue(!shown(detail, R.id.detailButtonInstall));
		shownButton(detail, R.id.detailButtonUninstall).performClick();
		Intent uninstall = nextStarted(detail);
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:jp.example.dragonrun.trial", uninstall.getDataString());
	}

	@Test
	public void comingBackAfterFailedLoadsAndAnAccountLinkWithoutItsAppKeepTheScreen() throws Exception {
		launchMain();
		// Keeps the web view of a successfully loaded detail for the link check at the end.
		WebView page = StoreTestCase.<AppDetailActivity>start(detail("1", null)).detailWebView;
		ActivityController<AppDetailActivity> noWork = starting(detail("99", null));
		ActivityController<AppDetailActivity> noItem = starting(detail("1", "9999"));
		// Both failed screens show the same fetch error dialog.
		assertEquals("配信データを取得できませんでした。", latestDialogMessage());
		PausedExecutorService held = holdBackgroundWork();
		// Resuming the screen for work 99 queues no background task, so that screen keeps its
		// state instead of refetching.
		noWork.pause().resume();
		assertEquals(0, held.runAll());

		// With the server stopped, the refetch on resume fails and the screen ends with the
		// non-compliant button. The finally block restarts the server so later steps can still
		// reach it.
		stopStoreServer();
		try {
			noItem.pause().resume();
			await(() -> held.runAll() == 0 && !noItem.get().isResume);
		} finally {
			startStoreServer();
		}
		assertTrue(shown(noItem.get(), R.id.detailButtonNonCompliant));

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, starting an intent that no activity resolves would throw, so
		// returning true shows the auonemkt link was consumed without throwing.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "auonemkt://top"));
	}

	@Test
	public void paidItemWithAnOlderVersionInstalledOffersTheUpdate() {
		loggedIn("buyer");
		// As the buyer of item 1002, having version code 4 of its package installed shows update
		// and uninstall, with no purchase button.
		install("jp.example.dragonrun", 4);
		AppDetailActivity detail = start(detail("1", "1002"));
		shownButton(detail, R.id.detailButtonUpdate);
		shownButton(detail, R.id.detailButtonUninstall);
		assertTrue(!shown(detail, R.id.detailButtonPurchase));
	}

	@Test
	public void bookIsReadInTheViewerOrLeadsToIt() {
		loggedIn("member");
		AppDetailActivity detail = start(detail("11", "1013"));
		Button read = shownButton(detail, R.id.detailButtonInstall);
		assertEquals("読む", read.getText().toString());
		read.performClick();
		// With no reader app installed, the read button asks first, and OK opens the reader's
		// market page.
		okOnLatestDialog();
		await(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals("market://details?id=jp.co.celsys.android.bsreaderfors", nextStarted(detail).getDataString());

		// Registering a launcher activity for the reader package makes it count as installed, so
		// read then opens the book URL of item 1013 directly.
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "jp.co.celsys.android.bsreaderfors";
		viewer.activityInfo.name = "Viewer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), viewer);
		AppDetailActivity withViewer = start(detail("11", "1013"));
		shownButton(withViewer, R.id.detailButtonInstall).performClick();
		assertEquals("http://api.example/android/apl/book/1013", nextStarted(withViewer).getDataString());
	}
}
