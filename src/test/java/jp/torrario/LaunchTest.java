/*
 * Drives MainActivity's start from the launcher through its first dialog, its runtime permission
 * requests and its first data fetch, for granted, refused and unreachable-server cases. launch()
 * builds the activity and confirms the first dialog. answer() then waits until the activity has
 * asked for one given permission and delivers the chosen result. Each test calls them in that
 * order, and every wait goes through StoreTestCase.await, which keeps the main looper running
 * while background fetches finish.
 */
package jp.torrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Spinner;

import java.time.Duration;

import jp.torrario.api.CategoryListFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Launching the store. */
public class LaunchTest extends StoreTestCase {

	/**
	 * Builds the activity itself instead of using launchMain, because launchMain grants the
	 * permissions first and this test needs the dialog that opens before the first permission
	 * prompt.
	 */
	private MainActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		await(() -> dialogShowing());
		assertTrue(latestDialogMessage().startsWith("【電話】"));
		okOnLatestDialog();
		return main;
	}

	private void answer(MainActivity main, String permission, int result) {
		// The null check is needed because the activity may not have requested anything yet when
		// polling starts.
		await(() -> shadowOf(main).getLastRequestedPermission() != null
				&& shadowOf(main).getLastRequestedPermission().requestedPermissions[0].equals(permission));
		// Granting in the shadow application makes the context report the permission as held, so
		// the state matches the result delivered next; a denied answer leaves it ungranted.
		if (result == PackageManager.PERMISSION_GRANTED) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
		}
		main.onRequestPermissionsResult(1, new String[] {permission}, new int[] {result});
	}

	@Test
	public void grantedPermissionsLeadToTheStoreTopPageAndFilledSearchPanel() {
		// The id is set before launch, so the assertion on Setting.getDeviceId below shows that
		// the activity read it from the secure settings.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3d4");
		MainActivity main = launch();
		// answer waits for each request in turn, so the activity must ask for the phone state
		// before the storage permission.
		answer(main, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
		answer(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
		await(() -> shadowOf(main.webview).getLastLoadedUrl() != null);

		assertEquals("a1b2c3d4", Setting.getDeviceId());
		assertEquals(STORE + "index.php", shadowOf(main.webview).getLastLoadedUrl());
		assertNotNull(shadowOf(main.webview).getJavascriptInterface("JSMarket"));
		Spinner categories = main.findViewById(R.id.spinnerSearchCategory);
		assertEquals(4, categories.getCount());
		assertEquals("すべて", categories.getItemAtPosition(0).toString());
		assertEquals("ゲーム", categories.getItemAtPosition(1).toString());
		assertEquals("電子書籍", categories.getItemAtPosition(3).toString());
		Spinner orders = main.findViewById(R.id.spinnerSearchOrder);
		assertEquals("新着順", orders.getItemAtPosition(0).toString());
		assertEquals("人気順", orders.getItemAtPosition(1).toString());
	}

	@Test
	public void refusedPermissionEndsTheStore() {
		MainActivity main = launch();
		answer(main, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);
		await(() -> dialogShowing());
		assertEquals("権限が得られないため、ストアを終了します。", latestDialogMessage());
		okOnLatestDialog();
		await(() -> main.isFinishing());
		// Duration.ZERO from the main looper means nothing is left scheduled, so refusing must not
		// leave delayed work behind the finishing activity.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void unreachableStoreShowsTheErrorDialog() throws Exception {
		// The server stays down for the whole test, and the finally block restarts it so that
		// later tests in the same JVM still reach it.
		stopStoreServer();
		try {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
					Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The progress dialog is also a dialog, so dialogShowing alone could match it; waiting
			// for it to close first makes the checked dialog the one shown after the failed fetch.
			await(() -> !main.isShowingProgressDialog() && dialogShowing());
			assertEquals("データを取得できませんでした。", latestDialogMessage());
			// The category list stays null after the failed fetch, which is also why launchMain's
			// wait would never end here.
			assertEquals(null, new CategoryListFactory().getCategoryList());
		} finally {
			startStoreServer();
		}
	}
}
