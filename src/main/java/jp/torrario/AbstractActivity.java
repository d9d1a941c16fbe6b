/*
 * Base activity for the app's screens. It runs a startup chain, shows a bottom menu bar with a
 * slide-down search panel, answers JavaScript calls from web pages, and downloads APK files and
 * hands them to the package installer. The activity posts itself as a Runnable, and the single
 * iHandlerMessage slot decides what each run() does. onCreate starts the chain, askPermission
 * steps the modePermission state machine and re-posts itself, and the chain then reads the device
 * id and fetches the category list. categoryListFactory feeds the category dialog and the search
 * spinners. Subclasses must call setMenuClickListener after their layout is set, before any
 * search-panel method runs.
 */
package jp.torrario;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import jp.torrario.adapter.SearchCategoryAdapter;
import jp.torrario.adapter.SearchGenreAdapter;
import jp.torrario.adapter.SearchOrderAdapter;
import jp.torrario.api.CategoryListFactory;
import jp.torrario.api.list.CategoryList;
import jp.torrario.api.list.data.CategoryListData;
import jp.torrario.api.list.data.GenreData;
import jp.torrario.api.list.data.OrderData;
import jp.torrario.utility.AnimationManager;
import jp.torrario.utility.FactoryManager;
import jp.torrario.utility.PreferenceEditManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements OnClickListener for the menu bar and search-panel buttons, and Runnable so the
 * activity can post itself to a Handler and pick up the job stored in iHandlerMessage.
 */
abstract public class AbstractActivity extends Activity implements View.OnClickListener, Runnable {

	@Override
	public void run(){
		// Dispatches on the one pending message. A second postMessage before this runs overwrites
		// the first, so both posted runs see only the later message.
		switch(iHandlerMessage){
		case HANDLER_MESSAGE_GENERATE_CATEGORYLIST:
			// Cleared before the handler runs, so a later run() with no new message matches no
			// case and does nothing.
			clearHandlerMessage();
			onCategoryListFactory();
			break;
		case HANDLER_MESSAGE_ASK_PERMISSION:
			// Re-enters askPermission on every pass until Setting records that permissions are
			// done, or at once below API 23. Only then are the device id and the category list
			// loaded, so the telephony read comes after the phone-state request.
			if(!Setting.isPermission() && Build.VERSION.SDK_INT >= 23){
				askPermission();
			} else {
				clearHandlerMessage();
				initDeviceId();
				generateCategoryList();
			}
			break;
		case HANDLER_MESSAGE_TASK_BACK:
			// Reached from the exit confirmation in goToBack. The task is moved to the background
			// and the activity is not finished.
			moveTaskToBack(true);
			break;
		}
	}

	protected class JSMarket {

		private Context context = null;

		/**
		 * Pages send the string values, not the constant names. For example, SEND_DEVICE_INFO
		 * matches the text "show_device_info".
		 */
		static final String SEND_DEVICE_ID = "send_device_id";
		static final String SEND_DEVICE_INFO = "show_device_info";
		static final String SHOW_WORK = "show_work";
		static final String SHOW_WORK_LIST = "show_work_list";
		static final String SHOW_RANKING = "show_ranking";
		static final String SHOW_MY_APP = "show_my_app";
		static final String FINISH = "finish";
		static final String INSTALL = "install";
		static final String BROWSER = "browser";
		static final String BROWSER_AND_FINISH = "browser_and_finish";
		static final String STORE_VERSION = "store_version";
		static final String STORE_VERSION_CODE = "store_version_code";
		static final String STORE_RUNTIME_FLAG = "store_runtime_flag";

		public JSMarket(Context c) {
			context = c;
		}

		/**
		 * Single-argument entry point. Query commands return a string, navigation commands are
		 * forwarded to the two-argument overload with an empty parameter string, and unknown
		 * commands return "". A null cmd throws at the first equals call.
		 */
		@JavascriptInterface
		public String runApp(String cmd) {

			String retString = "";

			if (cmd.equals(SEND_DEVICE_ID)) {
				String deviceId = Setting.getDeviceId();
				// Before initDeviceId has stored an id, the page gets an empty string instead of
				// null.
				if(deviceId != null){
					retString = deviceId;
				}
			} else if (cmd.equals(SEND_DEVICE_INFO)) {
				TelephonyManager telephonyManager =
						(TelephonyManager) getSystemService(TELEPHONY_SERVICE);

				String simserial = telephonyManager.getSimSerialNumber();
				String subscriberid = telephonyManager.getSubscriberId();
				String androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                String model = Build.MODEL;
                String release = Build.VERSION.RELEASE;

				// Values are concatenated as they are, so a null from TelephonyManager becomes the
				// text null inside quotes, e.g. simserial:"null". The keys are unquoted, so the
				// result reads as a JavaScript object literal rather than strict JSON.
				retString = "{" +
						"simserial:\"" + simserial + "\"," +
						"subscriberid:\"" + subscriberid + "\"," +
						"androidid:\"" + androidid + "\"," +
						"model:\"" + model + "\"," +
                        "release:\"" + release + "\"" +
						"}";
			} else if (cmd.equals(SHOW_WORK_LIST)) {
				// Forwarding with an empty parameter string means every query lookup in the
				// overload returns null, so the target activity gets null extras.
				retString = runApp(SHOW_WORK_LIST, "");
			} else if (cmd.equals(SHOW_RANKING)) {
				retString = runApp(SHOW_RANKING, "");
			} else if (cmd.equals(SHOW_MY_APP)) {
				retString = runApp(SHOW_MY_APP, "");
			} else if (cmd.equals(FINISH)) {
				((Activity)context).finish();
			} else if (cmd.equals(BROWSER)) {
				// The fixed url parameter is already percent-encoded. The overload's
				// Uri.getQueryParameter decodes it before the browser intent is built.
				retString = runApp(BROWSER, "url=http%3A%2F%2Fshop.example%2Fandroid%2Fapl%2F");
			} else if (cmd.equals(BROWSER_AND_FINISH)) {
				retString = runApp(BROWSER_AND_FINISH, "url=http%3A%2F%2Fshop.example%2Fandroid%2Fapl%2F");
			} else if (cmd.equals(STORE_VERSION)) {
				// If the package lookup fails, the empty default is returned.
				try {
					retString = context.getPackageManager().
							getPackageInfo(context.getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) { }
			} else if (cmd.equals(STORE_VERSION_CODE)) {
				try {
					// Concatenation with "" turns the integer versionCode into its decimal text,
					// e.g. 42 becomes "42".
					retString = "" + context.getPackageManager().
							getPackageInfo(context.getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) { }
			} else if (cmd.equals(STORE_RUNTIME_FLAG)) {
				retString = "run";
			}

			return retString;

		}

		/**
		 * prm is a query string without the leading "?". Prefixing "?" lets Uri.parse treat it as
		 * a query, e.g. "id=12&dl=1" becomes "?id=12&dl=1", and getQueryParameter("id") returns
		 * "12". Keys that are absent give null extras. This overload always returns "".
		 */
		@JavascriptInterface
		public String runApp(String cmd, String prm) {

			Uri uri;

			if (cmd.equals(SHOW_WORK_LIST)){
                try {
                    // Only the work-list command URL-decodes prm as EUC-JP before parsing, so
                    // percent-encoded keywords in that charset become text. If the charset is
                    // rejected, the raw prm is parsed instead.
                    uri = Uri.parse("?" + URLDecoder.decode(prm, "EUC_JP"));
                } catch (UnsupportedEncodingException e) {
                    uri = Uri.parse("?" + prm);
                    e.printStackTrace();
                }
			} else {
				uri = Uri.parse("?" + prm);
			}

			if(cmd.equals(SHOW_WORK)){
				// Query keys map to extras under different names (id to workId, item_id to
				// itemId). AppDetailActivity reads them by these extra names.
				Intent intent = new Intent(context, AppDetailActivity.class);
				intent.putExtra("workId", uri.getQueryParameter("id"));
				intent.putExtra("itemId", uri.getQueryParameter("item_id"));
				intent.putExtra("dl", uri.getQueryParameter("dl"));
				startActivity(intent);
			} else if (cmd.equals(INSTALL)) {
				// downloadTask itself rejects a null or empty apk_url with a message dialog, so no
				// check is needed here.
				downloadTask(uri.getQueryParameter("apk_url"));
			} else if (cmd.equals(SHOW_WORK_LIST)) {
				// Snake-case query keys are copied one by one into camel-case extras. A key must
				// be added here before AppListActivity can receive it.
				Intent intent = new Intent(context, AppListActivity.class);
				intent.putExtra("pageId", uri.getQueryParameter("page_id"));
                intent.putExtra("categoryId", uri.getQueryParameter("category_id"));
                intent.putExtra("genreId", uri.getQueryParameter("genre_id"));
				intent.putExtra("keyword", uri.getQueryParameter("keyword"));
				intent.putExtra("brand", uri.getQueryParameter("brand"));
				intent.putExtra("id", uri.getQueryParameter("id"));
				intent.putExtra("sort", uri.getQueryParameter("sort"));
				intent.putExtra("topicsId", uri.getQueryParameter("topics_id"));
				intent.putExtra("specialId", uri.getQueryParameter("special_id"));
                intent.putExtra("tagName", uri.getQueryParameter("tag_name"));
                intent.putExtra("brandName", uri.getQueryParameter("brand_name"));
				startActivity(intent);
			} else if (cmd.equals(SHOW_RANKING)) {
				// Only page and category are passed for rankings. Other query keys are ignored.
				Intent intent = new Intent(context, RankingActivity.class);
				intent.putExtra("pageId", uri.getQueryParameter("page_id"));
				intent.putExtra("categoryId", uri.getQueryParameter("category_id"));
				startActivity(intent);
			} else if (cmd.equals(SHOW_MY_APP)) {
				// Same mapping as the work list plus "all", without topics, special, tag or brand
				// name.
				Intent intent = new Intent(context, MyAppActivity.class);
				intent.putExtra("pageId", uri.getQueryParameter("page_id"));
                intent.putExtra("categoryId", uri.getQueryParameter("category_id"));
                intent.putExtra("genreId", uri.getQueryParameter("genre_id"));
				intent.putExtra("keyword", uri.getQueryParameter("keyword"));
				intent.putExtra("brand", uri.getQueryParameter("brand"));
				intent.putExtra("id", uri.getQueryParameter("id"));
				intent.putExtra("sort", uri.getQueryParameter("sort"));
				intent.putExtra("all", uri.getQueryParameter("all"));
				startActivity(intent);
			} else if (cmd.equals(BROWSER)) {
				try {
					getPackageManager().
					getApplicationInfo("com.android.browser", 0);
				} catch (PackageManager.NameNotFoundException e) { }

				// Opens the url in a new task with ACTION_VIEW. Any exception, such as no app
				// handling the link, is swallowed so the JavaScript call still returns.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.getQueryParameter("url")));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (Exception e) {
				}
			} else if (cmd.equals(BROWSER_AND_FINISH)) {
                // On KitKat and later the url is only recorded and the activity finishes;
                // onDestroy opens the browser after the activity is gone. Below KitKat the browser
                // opens first, and finish runs only if startActivity did not throw.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    finishedBrowser = true;
                    finishedBrowserUri = uri.getQueryParameter("url");
                    ((Activity) context).finish();
                } else {
                    try {
                        getPackageManager().
                                getApplicationInfo("com.android.browser", 0);
                    } catch (PackageManager.NameNotFoundException e) { }

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.getQueryParameter("url")));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        ((Activity) context).finish();
                    } catch (Exception e) {
                    }
                }
			}
			return "";
		}
	}

	/**
	 * Empty hook called just before the app exits from either finish confirmation. Subclasses
	 * override it to act at that point.
	 */
	public void terminateCookie(){
	}

	/**
	 * Single pending job for run(). postMessage writes it, and the GENERATE_CATEGORYLIST and
	 * ASK_PERMISSION paths in run() clear it.
	 */
	private int iHandlerMessage = HANDLER_MESSAGE_NONE;
	private final static int HANDLER_MESSAGE_NONE = 0;
	private final static int HANDLER_MESSAGE_GENERATE_CATEGORYLIST = 1;
	private final static int HANDLER_MESSAGE_ASK_PERMISSION = 2;
	private final static int HANDLER_MESSAGE_TASK_BACK = 3;

	/**
	 * Static, so every activity instance shares the login state. It picks login or logout in the
	 * options menu and the path taken by goToMyApp.
	 */
	protected static boolean isLogin = false;

	/**
	 * Item ids 1 to 7 in group 0. They must stay distinct because onPrepareOptionsMenu looks each
	 * one up with findItem.
	 */
	private static final int OPTION_MENU_GROUP = 0;
	private static final int OPTION_MENU_LOGIN = OPTION_MENU_GROUP + 1;
	private static final int OPTION_MENU_LOGOUT = OPTION_MENU_GROUP + 2;
	private static final int OPTION_MENU_FINISH = OPTION_MENU_GROUP + 3;
	private static final int OPTION_MENU_HELP = OPTION_MENU_GROUP + 4;
	private static final int OPTION_MENU_SETTING = OPTION_MENU_GROUP + 5;
	private static final int OPTION_MENU_PASSWORDCLEAR = OPTION_MENU_GROUP + 6;
	private static final int OPTION_MENU_RELOAD = OPTION_MENU_GROUP + 7;

	/**
	 * States of askPermission. INITIALIZE moves to INDEX, which checks the next permission.
	 * DESCRIPTION waits on the explanation dialog, and ASK waits on the system prompt. NONE means
	 * either all checks finished or a refusal stopped the chain.
	 */
	private static final int MODE_PERMISSION_NONE 			= 0;
	private static final int MODE_PERMISSION_INITIALIZE 	= 1;
	private static final int MODE_PERMISSION_INDEX			= 2;
	private static final int MODE_PERMISSION_ASK 			= 3;
	private static final int MODE_PERMISSION_DESCRIPTION	= 4;

	protected CategoryListFactory categoryListFactory;
	protected ProgressDialog progressDialog;
	protected ProgressDialog downloadProgressDialog;
	protected Dialog errorDialog;
	protected Dialog messageDialog;

	protected FactoryManager factoryManager = null;
	protected WebView webview = null;
	/**
	 * -1 means no category chosen. Spinner positions are one higher than this index: showSearch
	 * selects position index+1, so -1 selects position 0.
	 */
	protected int selectedCategoryIndex = -1;
	/**
	 * Reset to 0 by the category spinner listener whenever a different category position is
	 * picked.
	 */
	protected int selectedGenreIndex = 0;
	protected int selectedOrderIndex = 0;
	/**
	 * Written back into the keyword box each time the search panel opens.
	 */
	protected String inputKeyword = "";
	/**
	 * The login menu sends the runapp pair when runappCmd is non-empty; otherwise it sends
	 * refPath.
	 */
	protected String refPath = "";
	protected String runappCmd = "";
	protected String runappPrm = "";
	/**
	 * Set by the BROWSER_AND_FINISH command on KitKat and later, and consumed once in onDestroy.
	 */
	protected boolean finishedBrowser = false;
	protected String finishedBrowserUri = "";
	/**
	 * Read in onCreate. When it is true there, the category list factory is cleared right after
	 * creation.
	 */
	protected boolean isFirst = false;
	/**
	 * Each flag mirrors the enabled state of one bottom button, set through setEnableMenu. onClick
	 * and onKeyDown check them again, and when all five are false the options menu hides every
	 * item.
	 */
	protected boolean isEnableMenuBack = true;
	protected boolean isEnableMenuTop = true;
	protected boolean isEnableMenuCategory = true;
	protected boolean isEnableMenuSearch = true;
	protected boolean isEnableMenuMyApp = true;
	/**
	 * Shows the reload and password-clear items, both of which call webview, so a subclass that
	 * sets this must also set webview.
	 */
	protected boolean isEnableWebViewMenu = false;
	protected PreferenceEditManager preferenceEditManager;


    /**
     * Position of the next entry of permissions to check. It is reset to 0 when the state machine
     * starts.
     */
    private int permissionsIndex;
    private int modePermission = MODE_PERMISSION_INITIALIZE;

	/**
	 * Checked in this order. Only READ_PHONE_STATE gets an explanation dialog before the system
	 * prompt.
	 */
	static final String[] permissions = new String[] {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Performs one step per call and re-posts ASK_PERMISSION. Trace with nothing granted:
	 * INITIALIZE sets index 0; the next pass shows the phone dialog (DESCRIPTION); passes poll
	 * every 50 ms; OK switches to ASK; a grant sets INDEX; index 1 requests storage directly; a
	 * grant sets INDEX again; index 2 calls setPermission. A refusal sets NONE and the chain
	 * stops.
	 */
	private void askPermission(){
		if(Build.VERSION.SDK_INT >= 23) {
            switch (modePermission) {
                case MODE_PERMISSION_INITIALIZE:
                    modePermission = MODE_PERMISSION_INDEX;
                    permissionsIndex = 0;
                    break;
                case MODE_PERMISSION_INDEX:
                    if (permissionsIndex < permissions.length) {
                        // The index is advanced before the check, so a permission that is already
                        // granted is skipped on the next pass.
                        String permission = permissions[permissionsIndex++];
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
								permissionMessageDialog(Manifest.permission.READ_PHONE_STATE,
										"【電話】\n" +
												"本アプリでお客様の端末の識別するために使用いたします。\n" +
												"通話などの発着信を行うことはございません。");
                                // Leaves the switch with DESCRIPTION set by the dialog, so the
                                // re-post below just polls until the user answers.
                                break;
                            }
                            modePermission = MODE_PERMISSION_ASK;
                            requestPermissions(new String[] { permission }, 1);
                        }
                        break;
                    } else {
                        // All entries were checked. This call records completion, which makes
                        // run() move on to the device id instead of calling back here.
                        Setting.setPermission();
                    }
                    modePermission = MODE_PERMISSION_NONE;
                    break;
                case MODE_PERMISSION_ASK:
                	// Waits for onRequestPermissionsResult to change the mode. It keeps polling
                	// every 50 ms until then.
                	postMessage(HANDLER_MESSAGE_ASK_PERMISSION, 50);
                    return;
				case MODE_PERMISSION_DESCRIPTION:
					postMessage(HANDLER_MESSAGE_ASK_PERMISSION, 50);
					return;
				// Reached after a refusal. No re-post here, so the chain ends while the refusal
				// dialog finishes the activity.
				case MODE_PERMISSION_NONE:
					// 権限が拒否された
					return;
            }
        } else {
            // Below API 23 permissions come with the install, so completion is recorded at once.
            Setting.setPermission();
        }
		// The shorter 10 ms delay applies after a state change, compared with the 50 ms used while
		// waiting on a dialog.
		postMessage(HANDLER_MESSAGE_ASK_PERMISSION, 10);
	}
	
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            String[] permissions, int[] grantResults) {
        // Both request sites use code 1 and ask for one permission each, so only the first result
        // matters. An empty result array leaves the mode at ASK and the polling goes on.
        if (requestCode == 1 && grantResults != null
                && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Back to INDEX so the next polled pass checks the following permission.
                modePermission = MODE_PERMISSION_INDEX;
            } else {
            	insufficientAuthority();
            }
        }
    }

    private void insufficientAuthority(){
    	// Setting NONE first stops the askPermission loop before the dialog appears. Both OK and
    	// cancel finish the activity.
    	modePermission = MODE_PERMISSION_NONE;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("アプリの終了");
		builder.setMessage("権限が得られないため、ストアを終了します。");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.show();
    }
    
    /**
     * Sets DESCRIPTION so the polling loop waits. OK switches to ASK and opens the system prompt
     * for innerPermission. A back-key cancel counts as a refusal. Touches outside the dialog are
     * ignored, so only OK or back can close it.
     */
    private void permissionMessageDialog(final String innerPermission, String message){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("権限の許可が必要です");
	    builder.setMessage(message);
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        
		    public void onClick(DialogInterface dialog, int which) {
        		if(Build.VERSION.SDK_INT >= 23) {
        			modePermission = MODE_PERMISSION_ASK;
        			requestPermissions(new String[] { innerPermission }, 1);
        		}
		    }
	    });
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	@Override
	    	public void onCancel(DialogInterface dialog) {
	    		insufficientAuthority();
	    	}
	    });
	    AlertDialog dialog = builder.create();
	    modePermission = MODE_PERMISSION_DESCRIPTION;
	    dialog.setCanceledOnTouchOutside(false);
	    dialog.show();
    }

	/**
	 * Runs from run() after the category fetch reports back. A cancel or an error shows a dialog
	 * and clears the factory. A success does nothing here, so subclasses extend this to use the
	 * list.
	 */
	protected void onCategoryListFactory(){
		if (factoryManager.isCancel()) {
			showErrorDialog("エラー", "データを取得できませんでした。");
			categoryListFactory.clear();
		} else if (factoryManager.isError()) {
			showErrorDialog(factoryManager.getErrorTitle(), factoryManager.getErrorMessage());
			categoryListFactory.clear();
		}
	}

	protected void onProgressCancelled(){}

	/**
	 * The WebView is created only to read the platform's default user agent string. The result,
	 * with " Torrario" appended, is cached in Setting so later launches skip this step.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String userAgent = Setting.getUserAgent();
		if(userAgent == null){
			WebView webView = new WebView(this);
			Setting.setUserAgent(webView.getSettings().getUserAgentString() + " Torrario");
		}
		categoryListFactory = new CategoryListFactory();

		// Because this runs inside super.onCreate, a subclass must set isFirst before calling
		// super.onCreate for it to take effect here.
		if(isFirst){
			categoryListFactory.clear();
		}
		// Posted rather than called, so run() fires after the subclass's onCreate has returned and
		// its layout exists.
		postMessage(HANDLER_MESSAGE_ASK_PERMISSION);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag is cleared before any launch, so the deferred url opens at most once per
		// BROWSER_AND_FINISH. The stock browser component is targeted by name only when its
		// package is found; otherwise a generic VIEW intent in a new task is used, and any launch
		// failure is swallowed.
		if (finishedBrowser){
			boolean installedBrowser = false;
			finishedBrowser = false;
			try {
				getPackageManager().
				getApplicationInfo("com.android.browser", 0);
				installedBrowser = true;
			} catch (PackageManager.NameNotFoundException e) { }

			try {
				if (installedBrowser) {
					Intent intent = new Intent();
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					intent.setAction("android.intent.action.VIEW");
					intent.addCategory("android.intent.category.BROWSABLE");
					intent.setData(Uri.parse(finishedBrowserUri));
					startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finishedBrowserUri));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds every item unconditionally; onPrepareOptionsMenu decides which ones show each time
		// the menu opens.
		menu.add(OPTION_MENU_GROUP, OPTION_MENU_LOGIN, Menu.NONE, "ログイン").setIcon(R.drawable.icon_login);
		menu.add(OPTION_MENU_GROUP, OPTION_MENU_LOGOUT, Menu.NONE, "ログアウト").setIcon(R.drawable.icon_logout);
		menu.add(OPTION_MENU_GROUP, OPTION_MENU_RELOAD, Menu.NONE, "更新").setIcon(R.drawable.icon_reload);
		menu.add(OPTION_MENU_GROUP, OPTION_MENU_HELP, Menu.NONE, "ヘルプ").setIcon(android.R.drawable.ic_menu_help);
		menu.add(OPTION_MENU_GROUP, OPTION_MENU_PASSWORDCLEAR, Menu.NONE, "パスワードクリア").setIcon(android.R.drawable.ic_menu_delete);
		menu.add(OPTION_MENU_GROUP, OPTION_MENU_SETTING, Menu.NONE, "設定").setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(OPTION_MENU_GROUP, OPTION_MENU_FINISH, Menu.NONE, "終了").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If any bottom button is enabled, login or logout shows according to isLogin, reload and
		// password clear follow isEnableWebViewMenu, and the rest always show. With all five
		// disabled, the menu is empty.
		if (isEnableMenuBack ||
				isEnableMenuTop ||
				isEnableMenuCategory ||
				isEnableMenuSearch ||
				isEnableMenuMyApp ) {
			menu.findItem(OPTION_MENU_LOGIN).setVisible(!isLogin);
			menu.findItem(OPTION_MENU_LOGOUT).setVisible(isLogin);
			menu.findItem(OPTION_MENU_RELOAD).setVisible(isEnableWebViewMenu);
			menu.findItem(OPTION_MENU_HELP).setVisible(true);
			menu.findItem(OPTION_MENU_PASSWORDCLEAR).setVisible(isEnableWebViewMenu);
			menu.findItem(OPTION_MENU_SETTING).setVisible(true);
			menu.findItem(OPTION_MENU_FINISH).setVisible(true);
		} else {
			menu.findItem(OPTION_MENU_LOGIN).setVisible(false);
			menu.findItem(OPTION_MENU_LOGOUT).setVisible(false);
			menu.findItem(OPTION_MENU_RELOAD).setVisible(false);
			menu.findItem(OPTION_MENU_HELP).setVisible(false);
			menu.findItem(OPTION_MENU_PASSWORDCLEAR).setVisible(false);
			menu.findItem(OPTION_MENU_SETTING).setVisible(false);
			menu.findItem(OPTION_MENU_FINISH).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case OPTION_MENU_LOGIN:
				try {
					// A pending runapp command takes priority, so the login page receives the
					// command and its parameters rather than refPath. Both values are URL-encoded
					// as UTF-8.
					if (runappCmd.length() > 0) {
						startMainActivity("http://shop.example/android/apl/login.php" +
								"?runapp_cmd=" + URLEncoder.encode(runappCmd, "UTF-8") +
								"&runapp_prm=" + URLEncoder.encode(runappPrm, "UTF-8"));
					} else {
						startMainActivity("http://shop.example/android/apl/login.php" +
								"?ref_path=" + URLEncoder.encode(refPath, "UTF-8"));
					}
				} catch (UnsupportedEncodingException e) {
					// Plain login URL used if encoding fails; UTF-8 is a standard charset on the
					// platform.
					startMainActivity("http://shop.example/android/apl/login.php");
					e.printStackTrace();
				}
				break;

			case OPTION_MENU_LOGOUT:
				startMainActivity("http://shop.example/android/apl/index.php" +
						"?logout=1");
				break;

			case OPTION_MENU_FINISH:
				AlertDialog.Builder builder = new AlertDialog.Builder(AbstractActivity.this);
				builder.setTitle("アプリの終了");
				builder.setMessage("アプリを終了しますか");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The cookie hook runs first; then the task goes to the background
								// and this activity finishes.
								terminateCookie();
								moveTaskToBack(true);
								AbstractActivity.this.finish();
							}
						});
				builder.setNegativeButton("CANCEL",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				builder.show();

				break;

			case OPTION_MENU_HELP:
				startMainActivity("http://shop.example/android/apl/info.phtml");
				break;

			case OPTION_MENU_PASSWORDCLEAR:
				AlertDialog.Builder builder2 = new AlertDialog.Builder(AbstractActivity.this);
				builder2.setTitle("パスワードクリア");
				builder2.setMessage("パスワードをクリアしますか");
				builder2.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Clears both stored HTTP-auth and stored form credentials, then
								// reloads the current page. webview must be non-null, which the
								// isEnableWebViewMenu visibility rule assumes.
								WebViewDatabase.getInstance(getApplicationContext()).clearHttpAuthUsernamePassword();
								WebViewDatabase.getInstance(getApplicationContext()).clearUsernamePassword();
								webview.reload();
							}
						});
				builder2.setNegativeButton("CANCEL",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				builder2.show();
				break;

			case OPTION_MENU_RELOAD:
				webview.reload();
				break;

			case OPTION_MENU_SETTING:
				optionSetting();
				break;

			default:
				break;
		}

		// Every selection is reported as handled, including unknown ids.
		return true;
	}

	/**
	 * Shows the app name and version name in a custom layout. The version is blank if the package
	 * lookup fails. The link row opens a fixed URL in an external viewer, and the only button
	 * closes the dialog.
	 */
	private void optionSetting() {

		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.setting_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setView(dialogView);

		TextView appVer = (TextView)dialogView.findViewById(R.id.applicationVersion);
		appVer.setText(versionName);

		dialogView.findViewById(R.id.applicationUrl).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri url = Uri.parse("http://portal.example/");
				    	Intent intent = new Intent(Intent.ACTION_VIEW, url);
				    	startActivity(intent);
					}
				});

		builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Back behaviour in priority order: close an open search panel; else step back in web history,
	 * only if the back button is enabled, otherwise nothing happens; else at the task root, or on
	 * a URL ending "index.php##noback", confirm exit; else finish and return to the previous
	 * activity.
	 */
	protected void goToBack() {
		String currentUrl = "";
		if (webview != null){
			if (webview.getUrl()!=null){
				currentUrl = webview.getUrl();
			}
		}

		if (isShowSearch()){

			hideSearch();

		} else if (webview != null && webview.canGoBack()) {

			if (isEnableMenuBack){
				webview.goBack();
			}

		} else if (isTaskRoot() || currentUrl.endsWith("index.php##noback")) {

			AlertDialog.Builder builder = new AlertDialog.Builder(AbstractActivity.this);
			builder.setTitle("アプリの終了");
			builder.setMessage("アプリを終了しますか");
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							terminateCookie();
							// Exit is a delayed TASK_BACK message, so the activity moves to the
							// background instead of being destroyed.
							postMessage(HANDLER_MESSAGE_TASK_BACK, 100);
						}
					});
			builder.setNegativeButton("CANCEL",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.show();

		} else {

			finish();

		}
	}

	/**
	 * CLEAR_TOP brings an existing MainActivity to the front and closes the activities above it. A
	 * non-root screen also finishes itself, while a root screen stays under the new one.
	 */
	protected void goToTop() {
		if (isTaskRoot()) {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Builds the category choice from the factory. Any exception while reading the names, such as
	 * a missing list, is treated as an empty list and ends in the error dialog.
	 */
	protected void showCategoryDialog() {

		CharSequence[] categoryList = null;
		try {
			categoryList = categoryListFactory.getCategoryList().getCategoryNames();
		} catch (Exception e) {
		}

		if (categoryList != null && categoryList.length > 0) {
			AlertDialog.Builder builderCategory = new AlertDialog.Builder(this);
			builderCategory.setTitle("カテゴリー");
			// The single-choice listener writes selectedCategoryIndex on every tap, so the old
			// value is kept to restore on CANCEL, including -1.
			final int tmpSelected = selectedCategoryIndex;
			selectedCategoryIndex = selectedCategoryIndex < 0 ? 0 : selectedCategoryIndex;
			builderCategory.setSingleChoiceItems(categoryList, selectedCategoryIndex,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedCategoryIndex = which;
						}
					});
			builderCategory.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					sendCategoryIntent();
				}
			});
			builderCategory.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectedCategoryIndex = tmpSelected;
					dialog.cancel();
				}
			});
			builderCategory.show();
		} else {
			showErrorDialog("エラー", "カテゴリーを取得できませんでした。");
		}

	}

	protected void sendCategoryIntent() {
		// The chosen index is resolved to a category. A missing list or an out-of-range entry
		// gives an error dialog instead of navigation.
		CategoryList categories = categoryListFactory.getCategoryList();
		if (categories != null) {
			CategoryListData catList = categories.getCategory(selectedCategoryIndex);
			if (catList != null) {
				startMainActivity("http://shop.example/android/apl/index.php" +
						"?category_id=" + catList.getCategoryId());
			} else {
				showErrorDialog("エラー", "データを取得できませんでした。");
			}
		} else {
			showErrorDialog("エラー", "データを取得できませんでした。");
		}
	}

	/**
	 * MainActivity loads the url directly. Any other screen starts MainActivity with SINGLE_TOP
	 * and the url in EXTRA_TEXT. The check compares only the simple class name.
	 */
	protected void startMainActivity(String url) {
		if (getClass().getSimpleName().equals("MainActivity")) {
			webview.loadUrl(url);
		} else {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(Intent.EXTRA_TEXT, url);
			startActivity(intent);
		}
	}

	protected Boolean isShowSearch(){
		// Precondition: searchLayout must already be assigned by setMenuClickListener or
		// setSearchSpinner.
		return searchLayout.getVisibility() == View.VISIBLE;
    }

	/**
	 * Default opens the panel in list mode; subclasses override it to change what the search
	 * button and key do.
	 */
	protected void search(){
		showSearch();
	}

	/**
	 * Opens the same panel in squeeze mode: the search button and order spinner are hidden, and
	 * the squeeze button and squeeze spinner are shown. Fields are refilled from the stored index
	 * and keyword before the slide-down starts.
	 */
	protected void searchSqueeze(){
		if (!isShowSearch()){

			//スピナー初期化
			Spinner spinnerCategory = (Spinner)searchLayout.findViewById(R.id.spinnerSearchCategory);
			// Spinner position is the stored index plus one, e.g. index 2 selects position 3, and
			// -1 selects position 0.
			spinnerCategory.setSelection(selectedCategoryIndex+1);
			Spinner spinnerSearchSqueeze = (Spinner)searchLayout.findViewById(R.id.spinnerSearchSqueeze);
			spinnerSearchSqueeze.setSelection(selectedOrderIndex);
			EditText editText = (EditText)searchLayout.findViewById(R.id.textSearchKeyword);
			editText.setText(inputKeyword);

			((Button)searchLayout.findViewById(R.id.buttonSearch)).setVisibility(View.GONE);
			((Button)searchLayout.findViewById(R.id.buttonSqueeze)).setVisibility(View.VISIBLE);
			((Spinner)searchLayout.findViewById(R.id.spinnerSearchOrder)).setVisibility(View.GONE);
			((Spinner)searchLayout.findViewById(R.id.spinnerSearchSqueeze)).setVisibility(View.VISIBLE);

			searchLayout.setVisibility(View.VISIBLE);
			searchLayout.findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
			Animation animation = AnimationManager.slideDownAnimation();
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// The page under the panel stops taking clicks only once the slide-down has
					// finished.
					setClickableBySearch(false);
				}
			});
			searchLayout.startAnimation(animation);
			searchLayout.setClickable(false);
		}
	}

	/**
	 * List-mode counterpart of searchSqueeze. It shows the search button and order spinner and
	 * sets the order spinner from selectedOrderIndex.
	 */
	protected void showSearch(){
		if (!isShowSearch()){

			//スピナー初期化
			Spinner spinnerCategory = (Spinner)searchLayout.findViewById(R.id.spinnerSearchCategory);
			spinnerCategory.setSelection(selectedCategoryIndex+1);
			Spinner spinnerSearchOrder = (Spinner)searchLayout.findViewById(R.id.spinnerSearchOrder);
			spinnerSearchOrder.setSelection(selectedOrderIndex);
			EditText editText = (EditText)searchLayout.findViewById(R.id.textSearchKeyword);
			editText.setText(inputKeyword);

			((Button)searchLayout.findViewById(R.id.buttonSearch)).setVisibility(View.VISIBLE);
			((Button)searchLayout.findViewById(R.id.buttonSqueeze)).setVisibility(View.GONE);
			((Spinner)searchLayout.findViewById(R.id.spinnerSearchOrder)).setVisibility(View.VISIBLE);
			((Spinner)searchLayout.findViewById(R.id.spinnerSearchSqueeze)).setVisibility(View.GONE);

			searchLayout.setVisibility(View.VISIBLE);
			searchLayout.findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
			Animation animation = AnimationManager.slideDownAnimation();
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					setClickableBySearch(false);
				}
			});
			searchLayout.startAnimation(animation);
			searchLayout.setClickable(false);
		}
	}

    protected void hideSearch(){
		if (isShowSearch()){
			// Clicks are restored before the panel hides, so the page responds even while the
			// slide-up animation plays.
			setClickableBySearch(true);
			searchLayout.setVisibility(View.GONE);
			searchLayout.findViewById(R.id.search_layout).setVisibility(View.GONE);
	    	searchLayout.startAnimation(AnimationManager.slideUpAnimation());
		}
    }

	/**
	 * Does nothing on screens without a webview.
	 */
	protected void setClickableBySearch(Boolean isFlag){
		if(webview != null){
			webview.setClickable(isFlag);
		}
	}

	protected void goToMyApp() {
		// When logged in, My Apps opens directly with all=1. Otherwise the login page receives the
		// show_my_app command with "all=1", the same pair that runApp's SHOW_MY_APP branch reads.
		if (isLogin) {
			Intent intent = new Intent(getApplicationContext(), MyAppActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("all", "1");
			startActivity(intent);
		} else {
			try {
				startMainActivity("http://shop.example/android/apl/login.php" +
								"?runapp_cmd=" + URLEncoder.encode("show_my_app", "UTF-8") +
								"&runapp_prm=" + URLEncoder.encode("all=1", "UTF-8")
				);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Starts My Apps from the panel's squeeze fields. Page is fixed at 1 and all at 1. The genre
	 * is sent only for a category with a non-empty id, which is also when the genre row is
	 * visible. The keyword is always sent, even when empty.
	 */
	protected void goToMyAppBySqueeze(){

		final Spinner spinnerCategory = (Spinner)searchLayout.findViewById(R.id.spinnerSearchCategory);
		final Spinner spinnerGenre = (Spinner)searchLayout.findViewById(R.id.spinnerSearchGenre);
		final Spinner spinnerSearchSqueeze = (Spinner)searchLayout.findViewById(R.id.spinnerSearchSqueeze);
		final EditText editText = (EditText)searchLayout.findViewById(R.id.textSearchKeyword);

		CategoryListData selectedCategory = (CategoryListData)spinnerCategory.getSelectedItem();
		GenreData selectedGenre = (GenreData)spinnerGenre.getSelectedItem();
		OrderData selectedOrder = (OrderData)spinnerSearchSqueeze.getSelectedItem();

		Intent intent = new Intent(getApplicationContext(), MyAppActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("pageId", "1");
		intent.putExtra("all", "1");
		if(selectedCategory != null){
			intent.putExtra("categoryId", selectedCategory.getCategoryId());
			if(!selectedCategory.getCategoryId().equals("") && selectedGenre != null){
				intent.putExtra("genreId", selectedGenre.getGenreId());
			}
		}
		if(selectedOrder != null){
			intent.putExtra("sort", selectedOrder.getOrderId());
		}
		intent.putExtra("keyword", editText.getText().toString());
		startActivity(intent);
	}

	/**
	 * Same as goToMyAppBySqueeze but uses the order spinner, opens AppListActivity and sends no
	 * "all" extra.
	 */
	protected void goToList(){

		final Spinner spinnerCategory = (Spinner)searchLayout.findViewById(R.id.spinnerSearchCategory);
		final Spinner spinnerGenre = (Spinner)searchLayout.findViewById(R.id.spinnerSearchGenre);
		final Spinner spinnerSearchOrder = (Spinner)searchLayout.findViewById(R.id.spinnerSearchOrder);
		final EditText editText = (EditText)searchLayout.findViewById(R.id.textSearchKeyword);

		CategoryListData selectedCategory = (CategoryListData)spinnerCategory.getSelectedItem();
		GenreData selectedGenre = (GenreData)spinnerGenre.getSelectedItem();
		OrderData selectedOrder = (OrderData)spinnerSearchOrder.getSelectedItem();

		Intent intent = new Intent(getApplicationContext(), AppListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("pageId", "1");
		if(selectedCategory != null){
			intent.putExtra("categoryId", selectedCategory.getCategoryId());
			if(!selectedCategory.getCategoryId().equals("") && selectedGenre != null){
				intent.putExtra("genreId", selectedGenre.getGenreId());
			}
		}
		if(selectedOrder != null){
			intent.putExtra("sort", selectedOrder.getOrderId());
		}
		intent.putExtra("keyword", editText.getText().toString());
		startActivity(intent);
	}


	/**
	 * Assigned in setMenuClickListener and setSearchSpinner. Every search-panel method reads it.
	 */
	private LinearLayout searchLayout;

	/**
	 * Must run after the subclass sets a layout with these ids. The squeeze button starts hidden
	 * and the search button visible. The method ends by filling the panel spinners.
	 */
	protected void setMenuClickListener(){

		((Button)findViewById(R.id.button_menu_back)).setOnClickListener(this);
		((Button)findViewById(R.id.button_menu_top)).setOnClickListener(this);
		((Button)findViewById(R.id.button_menu_category)).setOnClickListener(this);

		Button searchButton = (Button)findViewById(R.id.button_menu_search);
		searchButton.setOnClickListener(this);
		searchButton.setVisibility(View.VISIBLE);

		Button searchSqueeze = (Button)findViewById(R.id.button_menu_squeeze);
		searchSqueeze.setOnClickListener(this);
		searchSqueeze.setVisibility(View.GONE);

		((Button)findViewById(R.id.button_menu_mine)).setOnClickListener(this);

		//検索パーツ
		searchLayout = (LinearLayout)findViewById(R.id.search_menu);

		((Button)searchLayout.findViewById(R.id.buttonSearch)).setOnClickListener(this);
		((Button)searchLayout.findViewById(R.id.buttonSqueeze)).setOnClickListener(this);

		// カテゴリーとソートのスピナ設定
		setSearchSpinner();
	}

	/**
	 * Removes the left, top and bottom padding of each spinner and keeps the right. If the
	 * category list is missing, an error dialog appears and the spinners are left without
	 * adapters.
	 */
	public void setSearchSpinner(){
		searchLayout = (LinearLayout)findViewById(R.id.search_menu);
		Spinner spinnerCategory = (Spinner)searchLayout.findViewById(R.id.spinnerSearchCategory);
		spinnerCategory.setPadding(0, 0, spinnerCategory.getPaddingRight(), 0);
		final Spinner spinnerGenre = (Spinner)searchLayout.findViewById(R.id.spinnerSearchGenre);
		spinnerGenre.setPadding(0, 0, spinnerGenre.getPaddingRight(), 0);
		Spinner spinnerOrder = (Spinner)searchLayout.findViewById(R.id.spinnerSearchOrder);
		spinnerOrder.setPadding(0, 0, spinnerOrder.getPaddingRight(), 0);
		Spinner spinnerSqueeze = (Spinner)searchLayout.findViewById(R.id.spinnerSearchSqueeze);
		spinnerSqueeze.setPadding(0, 0, spinnerSqueeze.getPaddingRight(), 0);

		CategoryList categories = categoryListFactory.getCategoryList();
		if (categories==null){
			showErrorDialog("エラー", "データを取得できませんでした。");
			return;
		}
		SearchCategoryAdapter adapter = new SearchCategoryAdapter(
				getApplicationContext(),
				categories.getCategoriesAppendAll());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCategory.setAdapter(adapter);
		spinnerCategory.setSelection(0);
		spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				CategoryListData catData = (CategoryListData)parent.getItemAtPosition(position);

				// A genre choice survives only when the same category position is re-selected. For
				// example, with index 2, position 3 keeps selectedGenreIndex and position 5 resets
				// it to 0. The listener never writes selectedCategoryIndex itself.
				if (selectedCategoryIndex + 1 != position) {
					selectedGenreIndex = 0;
				}

				((LinearLayout)findViewById(R.id.searchGenreLayout)).setVisibility(
						(catData.getCategoryId().equals(""))?View.GONE:View.VISIBLE
				);

				if (!catData.getCategoryId().equals("")) {
					// The genre adapter is rebuilt for each selected category, then positioned at
					// selectedGenreIndex.
					SearchGenreAdapter gAdapter = new SearchGenreAdapter(
							getApplicationContext(),
							catData.getGenresAppendAll());
					gAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerGenre.setAdapter(gAdapter);
					spinnerGenre.setSelection(selectedGenreIndex);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The order and squeeze spinners use separate maps from Setting and both start at position
		// 0.
		SearchOrderAdapter orderAdapter = new SearchOrderAdapter(
				getApplicationContext(),
				Setting.getOrderMap());
		orderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerOrder.setAdapter(orderAdapter);
		spinnerOrder.setSelection(0);

        SearchOrderAdapter squeezeAdapter = new SearchOrderAdapter(
                getApplicationContext(),
                Setting.getSqueezeMap());
        squeezeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSqueeze.setAdapter(squeezeAdapter);
        spinnerSqueeze.setSelection(0);
	}

	/**
	 * Stores the five flags and applies them to the buttons. The same flags also decide the
	 * options menu contents and guard onClick and the search key.
	 */
	protected void setEnableMenu(boolean _isEnableMenuBack,
			boolean _isEnableMenuTop,
			boolean _isEnableMenuCategory,
			boolean _isEnableMenuSearch,
			boolean _isEnableMenuMyApp){
		isEnableMenuBack = _isEnableMenuBack;
		isEnableMenuTop = _isEnableMenuTop;
		isEnableMenuCategory = _isEnableMenuCategory;
		isEnableMenuSearch = _isEnableMenuSearch;
		isEnableMenuMyApp = _isEnableMenuMyApp;

		((Button)findViewById(R.id.button_menu_back)).setEnabled(isEnableMenuBack);
		((Button)findViewById(R.id.button_menu_top)).setEnabled(isEnableMenuTop);
		((Button)findViewById(R.id.button_menu_category)).setEnabled(isEnableMenuCategory);
		((Button)findViewById(R.id.button_menu_search)).setEnabled(isEnableMenuSearch);
		((Button)findViewById(R.id.button_menu_mine)).setEnabled(isEnableMenuMyApp);
	}

	@Override
	public void onClick(View v) {

		// Menu bar buttons respect their enable flags. The panel's own search and squeeze buttons
		// hide the panel before navigating, so the page becomes clickable again. The squeeze menu
		// button is not guarded by a flag.
		switch (v.getId()) {

			case R.id.button_menu_back:
				if (isEnableMenuBack){
					goToBack();
				}
				break;
			case R.id.button_menu_top:
				if (isEnableMenuTop){
					hideSearch();
					goToTop();
				}
				break;
			case R.id.button_menu_category:
				if (isEnableMenuCategory){
					hideSearch();
					showCategoryDialog();
				}
				break;
			case R.id.button_menu_search:
				if (isEnableMenuSearch){
					search();
				}
				break;

			case R.id.button_menu_squeeze:
				searchSqueeze();
				break;

			case R.id.buttonSearch:
				hideSearch();
				goToList();
				break;

			case R.id.buttonSqueeze:
				hideSearch();
				goToMyAppBySqueeze();
				break;

			case R.id.button_menu_mine:
				if (isEnableMenuMyApp){
					hideSearch();
					goToMyApp();
				}
				break;
			default:
				break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is always consumed, even when search is disabled.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {

			if (isEnableMenuSearch){
				search();
			}
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back is always consumed and sent through goToBack, even with the back button
			// disabled; only the web-history step inside goToBack checks that flag.
			goToBack();
			return true;

		} else {

			return super.onKeyDown(keyCode, event);

		}


	}


	/**
	 * エラーダイアログを表示させます。
	 */
	public void showErrorDialog(String title, String errorMessage){

		// Only one error or message dialog shows at a time, since both share errorDialog; a new
		// request while one is showing is dropped. The button cancels the dialog, and the cancel
		// listener then calls goToBack.
		if (errorDialog == null || !errorDialog.isShowing()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(errorMessage);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setNegativeButton("戻る",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			errorDialog = builder.create();

			errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					goToBack();
				}
			});

			errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {

				}
			});

			errorDialog.show();

		}
	}

	/**
	 * メッセージダイアログを表示させます。
	 * @param message
	 */
	public void showMessageDialog(String title, String message){
		// Shares the errorDialog slot with showErrorDialog. Its cancel listener does nothing, so
		// closing it leaves the screen where it is.
		if (errorDialog == null || !errorDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(AbstractActivity.this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setNegativeButton("戻る",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			errorDialog = builder.create();

			errorDialog.show();

			errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {

				}
			});

			errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {

				}
			});
		}
	}

	/**
	 * プログレスダイアログを表示させます。
	 */
	public void showProgressDialog() {

		// Keeps a single progress dialog; a call while one is showing does nothing.
		if (isShowingProgressDialog())
			return;

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("通信中...");

		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {}
		});

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				// On cancel, the subclass hook runs first, then the first matching action: cancel
				// a running fetch, close the search panel, step back in web history, or finish a
				// non-root screen.
				onProgressCancelled();

				if (factoryManager!=null &&
						factoryManager.getFactoryStatus() == FactoryManager.FACTORY_RUNNING){
					factoryManager.cancel(false);
				} else if(isShowSearch()){
					hideSearch();
				} else if (webview != null && webview.canGoBack()){
					webview.goBack();
				} else if (!isTaskRoot()){
					finish();
				}
			}
		});
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Every back-key event is consumed. Only the key-down of a showing dialog cancels
                // it, so the up event cannot trigger a second back elsewhere.
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    if (progressDialog.isShowing() && event.getAction() == KeyEvent.ACTION_DOWN){
                        progressDialog.cancel();
                    }
                    return true;
                }
                return false;
            }
        });
		progressDialog.show();
	}

	/**
	 * プログレスダイアログが表示されているかどうかを返します。
	 * @return
	 */
	public boolean isShowingProgressDialog(){
		return progressDialog!=null && progressDialog.isShowing();
	}

	/**
	 * プログレスダイアログが表示されている場合は閉じさせます。
	 */
	public void closeProgressDialog(){
		if (isShowingProgressDialog())
			progressDialog.dismiss();
	}

	public void uninstallApp(String pkgName) {
		// A package: URI with ACTION_DELETE opens the system uninstall prompt for pkgName.
		Uri uri = Uri.fromParts("package", pkgName, null);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void downloadTask(String url) {
		// A null or empty url shows a message dialog instead of starting a download.
		if(url == null || url.length() < 1){
			showMessageDialog("エラー","アプリをダウンロード出来ませんでした。");
			return;
		}

		// A second request while a download dialog is showing is ignored.
		if (downloadProgressDialog != null && downloadProgressDialog.isShowing()){
			return;
		}
		final AsyncTask<String, Integer, String> task = new DownloadAsyncTask();
		downloadProgressDialog = new ProgressDialog(this);
		downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadProgressDialog.setMax(100);
		downloadProgressDialog.setTitle("ダウンロード");
		downloadProgressDialog.setCanceledOnTouchOutside(false);
		downloadProgressDialog.setCancelable(true);
		downloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
        	public void onCancel(DialogInterface dialog) {
                //キャンセル時の処理
				if (task.getStatus()==AsyncTask.Status.RUNNING){
					// cancel(false) only marks the task as cancelled and does not interrupt the
					// running download. Because AsyncTask then calls onCancelled instead of
					// onPostExecute, the installer is never opened.
					task.cancel(false);

					showMessageDialog("ダウンロード", "ダウンロードを中断いたしました。");
        		}
        	}
        });
		downloadProgressDialog.show();
		task.execute(url);
	}

	/**
	 * Fetches the APK on a background thread and reports progress from 0 to 100 in the shared
	 * download dialog, then opens the installer. isError separates a failure from a user cancel:
	 * only a failure shows the error dialog, and the cancel message comes from the dialog
	 * listener.
	 */
	private class DownloadAsyncTask extends AsyncTask<String,Integer,String>{

		private boolean isError = false;


		@Override
		protected void onCancelled() {
			if (isError){
				showErrorDialog("エラー", "ダウンロードに失敗いたしました。");
				downloadProgressDialog.dismiss();
			}
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Values below 100 move the bar; 100 closes the dialog.
			if (values[0]<100){
				downloadProgressDialog.setProgress(values[0]);
			} else {
				downloadProgressDialog.dismiss();
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(String... params) {

			// 引数からURIを変換
			Uri uri = Uri.parse(params[0]);

		    //ＨＴＴＰクライアントを作成
		    HttpClient client = new DefaultHttpClient();
		    //パラメータを取得
		    HttpParams httpParams = client.getParams();
		    //接続のタイムアウトを設定する。
		    HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
		    //通信のタイムアウトを設定する。
		    HttpConnectionParams.setSoTimeout(httpParams, 60000);


			HttpEntity httpEntity = null;
			InputStream in = null;
			BufferedOutputStream out = null;
			try {
				HttpGet getMethod = new HttpGet(uri.toString());
				// Sends the stored cookie string so the server sees the same session as the web
				// pages.
				getMethod.setHeader(
						"Cookie",
						Setting.getCookieString());

			    //HttpResponseを取得
			    HttpResponse authResponse = client.execute(getMethod);
			    //レスポンスが200(success)以外なら
				final int status = authResponse.getStatusLine().getStatusCode();
			    // Any status other than 200 is turned into ClientProtocolException and takes the
			    // same failure path as I/O errors.
			    if (status != 200) {
				    //エラー
				    throw new ClientProtocolException(""+ status+ " Connection Error");
			    }

			    //レスポンスからエンティティをもらう
			    httpEntity = authResponse.getEntity();

				String path = "";

				// コンテンツ長取得
				long finish = httpEntity.getContentLength();


				// 接続
				in = httpEntity.getContent();

				// 出力先取得
				FileOutputStream os;
				// Above API 23 the file goes to cache/temp_apk/tmp.apk so onPostExecute can share
				// it through FileProvider; older versions write tmp.apk in the files directory.
				// Every download replaces the same file.
				if (Build.VERSION.SDK_INT > 23) {
					File tempdir = new File(getApplicationContext().getCacheDir(), "temp_apk");
					if (!tempdir.exists()) {
						tempdir.mkdirs();
					}
					File tempFile = new File(tempdir, "tmp.apk");
					os = new FileOutputStream(tempFile);
					path = tempFile.getAbsolutePath();
				} else {
					os = getApplicationContext().openFileOutput("tmp.apk",
							Context.MODE_WORLD_READABLE);
					path = getApplicationContext().getFilesDir() + "/tmp.apk";
				}
				out = new BufferedOutputStream(os);

				// データ読み込み＆書き込み
				byte[] buffer = new byte[32 * 1024];
				int c = 0;
				int cc = 0;
				int lastProgress = 0;
				while(true){

					c = in.read(buffer);
					cc += c;
					// read returns -1 at end of stream, which ends the loop.
					if (c <= 0){
						break;
					}
					out.write(buffer, 0, c);

					// Percentage of the content length, e.g. 320 000 of 1 000 000 bytes gives 32.
					// It is published only when it grows. When the server sends no length,
					// getContentLength is -1, p is negative, and no progress is shown.
					final int p = (int)((float) cc / finish * 100);
					if (lastProgress < p) {
						this.publishProgress(p);
						lastProgress = p;
					}
				}
				out.flush();
				out.close();
				in.close();

				// Returning the path makes AsyncTask call onPostExecute with it.
				return path;


			} catch (ClientProtocolException e) {
				// The failure is flagged and the task cancels itself, so null is returned and
				// onCancelled shows the error instead of onPostExecute running.
				isError = true;
				this.cancel(false);
			} catch (IOException e) {
				isError = true;
				this.cancel(false);
			} finally {
			    //必ずエンティティオブジェクトに対して、consumeContentメソッドを呼び出す
				if (httpEntity != null){
					try {
						// Consuming the entity releases the connection. The streams are closed
						// again here to cover exits through an exception, and the connection
						// manager is shut down last.
						httpEntity.consumeContent();
					} catch (IOException e2) {
					}
				}
				if (in !=null) {
					try {
						in.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
				if (out !=null) {
					try {
						out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			    client.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Intent intent;
			// From API 24 a file URI given to another app throws, so a content URI from the app's
			// FileProvider authority is used with a read grant. Older versions pass the file URI
			// directly.
			if (Build.VERSION.SDK_INT > 23) {
				intent = new Intent(Intent.ACTION_VIEW);
				File tempFile = new File(result);

				Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "jp.torrario.fileprovider",
						tempFile);

				intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.fromFile(new File(result)),
						"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			// The dialog is closed before the installer starts.
			downloadProgressDialog.dismiss();
			startActivity(intent);
		    super.onPostExecute(result);
		}
	}

    /**
     * Fetches the category list through a FactoryManager whose background step calls
     * categoryListFactory.get() and records any failure with setError. A socket timeout gets its
     * own message. Both completion callbacks close the progress dialog and mark the factory
     * finished or cancelled before sendFactory.
     */
    public void generateCategoryList(){

		factoryManager = new FactoryManager(this, this){
			@Override
			protected void onCancelled() {

				closeProgressDialog();
				factoryManager.cancelledFactory();
				factoryManager.sendFactory();

				super.onCancelled();
			}

			@Override
			protected Void doInBackground(Void... params) {

				try {

					// カテゴリリスト取得
					categoryListFactory.get();

				} catch (ClientProtocolException e) {
					factoryManager.setError("エラー","データを取得できませんでした。だよ");
				} catch (IOException e) {
					if (e instanceof SocketTimeoutException){
						factoryManager.setError("エラー","通信がタイムアウトしました。");
					} else {
						factoryManager.setError("エラー","データを取得できませんでした。");
					}
				} catch (URISyntaxException e) {
					factoryManager.setError("エラー","データを取得できませんでした。");
				} catch (XmlPullParserException e) {
					factoryManager.setError("エラー","データを取得できませんでした。");
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				closeProgressDialog();
				factoryManager.finishedFactory();
				factoryManager.sendFactory();

				super.onPostExecute(result);
			}
		};

		// Set before either branch so the next run() goes to onCategoryListFactory and reports
		// cancel or error.
		setHandlerMessage(HANDLER_MESSAGE_GENERATE_CATEGORYLIST);

		// The progress dialog appears and the network fetch runs only when no list is cached yet;
		// otherwise the existing result is posted straight away.
		if (categoryListFactory.getCategoryList() == null){

			// カテゴリ未取得の場合
			showProgressDialog();
			factoryManager.executeFactory();

		} else {

			// カテゴリ取得済みの場合
			factoryManager.postFactory();

		}
	}

	private void setHandlerMessage(int message){
		this.iHandlerMessage = message;
	}

	private void clearHandlerMessage(){
		iHandlerMessage = HANDLER_MESSAGE_NONE;
	}

	private void postMessage(int message) {
		postMessage(message, 0);
	}
	
	/**
	 * The Handler is bound to the calling thread's looper, which is the main thread for every call
	 * site here. The message is stored at once and run() reads it when the delay ends.
	 */
	private void postMessage(int message, long delay) {
		Handler hand = new Handler();
		setHandlerMessage(message);
		hand.postDelayed(this, delay);
	}

	/**
	 * Runs once per install: the IMEI from getDeviceId is stored, or ANDROID_ID when that is null.
	 * It is called only after the permission chain, because reading the IMEI needs
	 * READ_PHONE_STATE on API 23 and later.
	 */
	private void initDeviceId(){
		if(Setting.getDeviceId() == null){
		    /**********************/
		    /* 端末IDを取得する     */
		    /**********************/
		    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		    String uid = manager.getDeviceId();
		    if(uid == null){
		    	// 端末からIMEIが取得できなかった場合、「android_id」を代わりに使う
		    	uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		    }
		    Setting.setDeviceId(uid);
		}
	}
}
