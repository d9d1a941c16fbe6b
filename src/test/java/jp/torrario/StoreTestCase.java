package jp.torrario;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.torrario.api.CategoryListFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the stand-in store server (stubs/StoreServer.java) once for the test JVM, resets the
 * app's static state before each test, and drives screens the way the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestCase {
	static final String STORE = "http://shop.example/android/apl/";

	private static Process server;

	@BeforeClass
	public static void startStoreServer() throws Exception {
		if (isListening(443)) {
			return;
		}
		File keystore = new File(System.getProperty("stub.dir", "target/stubs"), "store.p12");
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		server = new ProcessBuilder(java, "stubs/StoreServer.java", keystore.getPath(),
				"src/test/resources/purchases.tsv").inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		long end = System.currentTimeMillis() + 60000;
		while (!(isListening(80) && isListening(443))) {
			if (!server.isAlive() || System.currentTimeMillis() > end) {
				fail("the stand-in store server did not start");
			}
			Thread.sleep(100);
		}
	}

	static void stopStoreServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	private static boolean isListening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Before
	public void resetAppState() throws Exception {
		Field permission = Setting.class.getDeclaredField("permission");
		permission.setAccessible(true);
		permission.set(null, false);
		Setting.setDeviceId(null);
		Setting.setCookieString(null);
		AbstractActivity.isLogin = false;
		new CategoryListFactory().clear();
		CookieManager.getInstance().removeAllCookies(null);
		// FileProvider keeps its roots per authority, and each test has a cache folder of its own
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/** Waits for background work, running the main looper meanwhile. */
	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Holds the screens' background work until the test runs it, to act while a fetch is running. */
	static PausedExecutorService holdBackgroundWork() {
		PausedExecutorService held = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(held);
		return held;
	}

	/** Launches MainActivity as the launcher does, with its permissions already granted. */
	static MainActivity launchMain(Intent intent) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		await(() -> new CategoryListFactory().getCategoryList() != null
				&& shadowOf(main.webview).getLastLoadedUrl() != null);
		return main;
	}

	static MainActivity launchMain() {
		return launchMain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** The Intent the screen sent last, which must exist. */
	static Intent nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		return intent;
	}

	/** Starts the screen that the Intent names, as Android would, and waits for its first data. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> starting(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			AbstractActivity screen = (AbstractActivity) controller.get();
			if (screen instanceof AppDetailActivity) {
				// the detail screen closes its progress dialog when its work page has loaded
				WebView page = ((AppDetailActivity) screen).detailWebView;
				await(() -> shadowOf(page).getLastLoadedUrl() != null || screen.errorDialog != null);
				if (shadowOf(page).getLastLoadedUrl() != null) {
					pageLoaded(page, shadowOf(page).getLastLoadedUrl());
				}
			}
			await(() -> screen.progressDialog != null && !screen.isShowingProgressDialog());
			return controller;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static <T extends Activity> T start(Intent intent) {
		return StoreTestCase.<T>starting(intent).get();
	}

	static Intent screen(Class<? extends Activity> type) {
		return new Intent().setClassName("jp.torrario", type.getName());
	}

	/** Plays a store page's part: the page at url starts and finishes loading in the WebView. */
	static void pageLoaded(WebView webView, String url) {
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
	}

	/** As the store's login page leaves it: the session cookie on the store's host. */
	static void logIn(String session) {
		CookieManager.getInstance().setCookie(STORE, Setting.LOGIN_COOKIE_KEY + "=" + session);
	}

	/** The store top page, shown with the login cookie as the login page left it. */
	static MainActivity loggedIn(String session) {
		logIn(session);
		MainActivity main = launchMain();
		pageLoaded(main.webview, STORE + "index.php");
		return main;
	}

	/** A package on the device, as the installer leaves it. */
	static void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	static void okOnLatestDialog() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> true);
	}

	static boolean dialogShowing() {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}
}
