/*
 * Shows the detail screen for one work and its selectable items, driving a WebView page, an icon,
 * an item spinner and a row of action buttons. The flow starts in onCategoryListFactory, which
 * reads workId, itemId and dl from the launching intent and calls getWorkData. Three
 * FactoryManager and CallbackManager pairs share the activity's fields (workData, workItemData,
 * itemData, itemCount, isConnectionError, isInstallBook): one for the first load, one for a new
 * spinner selection, and one for the reload after a pause. Each background step writes those
 * fields and then calls sendFactory, after which its callback runs onWorkDataFactory,
 * setViewButtons or onItemDataFactory. setViewButtons turns itemData's install status into visible
 * buttons, and onClick acts on the button pressed.
 */
package jp.torrario;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;

import jp.torrario.adapter.ItemAdapter;
import jp.torrario.api.ItemDataFactory;
import jp.torrario.api.WorkDataFactory;
import jp.torrario.api.list.data.ItemData;
import jp.torrario.api.list.data.WorkData;
import jp.torrario.api.list.data.WorkDataItemData;
import jp.torrario.utility.CallbackManager;
import jp.torrario.utility.DownloadImageAsyncTask;
import jp.torrario.utility.FactoryManager;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

public class AppDetailActivity extends AbstractActivity {
	
	/**
	 * Page for the work; its WebViewClient reads the cookies after each page load and sets isLogin
	 * from them.
	 */
	WebView detailWebView;
	/**
	 * Filled by getWorkData's background step and read by every later step; reloadItemData runs
	 * only once this is non-null.
	 */
	WorkData workData;
	/**
	 * Spinner entry whose item is shown: index 0 on the first load, the chosen entry after a
	 * selection, and the entry at selectWorkItemIndex on reload.
	 */
	WorkDataItemData workItemData;
	/**
	 * Full detail of the current item; stays null when itemCount is 0, and a null value makes
	 * setViewButtons show only the non-compliant button.
	 */
	ItemData itemData;
	
	/**
	 * Parsed from workData's item count string; 0 hides the spinner and makes setViewButtons show
	 * the non-compliant button.
	 */
	int itemCount = 0;
	
	/**
	 * Kept so that reloadItemData fetches the same item the user last chose, not the first one.
	 */
	int selectWorkItemIndex = 0;
	
	/**
	 * Set by the first load on cancel or on any fetch failure; while true, onWorkDataFactory
	 * builds none of the screen and only closes the progress dialog.
	 */
	boolean isConnectionError = false;
	
	/**
	 * isPause is set in onPause. isResume is set when a reload starts. onItemDataFactory clears
	 * both, so one pause gives at most one reload.
	 */
	boolean isPause = false;
	boolean isResume = false;
	
	/**
	 * Extras from the launching intent; onCategoryListFactory replaces a null itemId or dl with
	 * "", but a null workId stops the load.
	 */
	String workId = null;
	String itemId = null;
	String dl = null;
	
	/**
	 * True when a reader package matching the fixed name is among the launchable apps; for book
	 * works the install button opens the book only when this is true.
	 */
	boolean isInstallBook = false;
	
	// Factoryのインスタンス
	public FactoryManager oncreateFactoryManager = null;  // onCreate
	/**
	 * Each manager is null until its getter first runs, so onProgressCancelled checks for null
	 * before cancelling.
	 */
	public FactoryManager onitemselFactoryManager = null; // アイテム変更時
	public FactoryManager onresumeFactoryManager = null;  // onResume

	// callBackマネージャ
	CallbackManager oncreateCallbackManager = null;
	/**
	 * Each callback is rebuilt with its factory and tells the activity what to do once that
	 * factory finishes.
	 */
	CallbackManager onitemselCallbackManager = null;
	CallbackManager onresumeCallbackManager = null;

	/**
	 * Cookie syncing runs only while the screen is in the background: onPause flushes, and
	 * onResume stops the sync thread.
	 */
	@Override
	protected void onResume() {
		// Webviewのクッキー処理のThread停止
		CookieSyncManager.getInstance().stopSync();
		
		// 作品データ取得済みでpause状態から復帰した場合アイテムデータを再取得する
		if (isPause && !isResume && workData != null) {
			// Refreshes the install status, because the user may have installed, updated or
			// removed the app while away.
			reloadItemData();
		}
		super.onResume();
	}
	
	// アイテムデータ取得後処理
	public void onItemDataFactory() {
		// After showing the error, the method still goes on and recomputes the button state from
		// whatever itemData holds.
		if (onresumeFactoryManager.isCancel()) {
			showErrorDialog("エラー", "データを取得できませんでした。");
		} else if (onresumeFactoryManager.isError()) {
			showErrorDialog(onresumeFactoryManager.getErrorTitle(),
					onresumeFactoryManager.getErrorMessage());
		}

		// BS_Reader_Sがインストールされているか
		final PackageManager packageManager = this.getPackageManager();
		// Reset before the scan, so an uninstalled reader is noticed. The query lists every
		// launcher activity, and the loop stops at the first package that matches.
		isInstallBook = false;
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> launchableAppList = packageManager.queryIntentActivities(mainIntent, 0);
		for (final ResolveInfo launchableApp : launchableAppList) {
			if (launchableApp.activityInfo.packageName.equals("jp.co.celsys.android.bsreaderfors")) {
				isInstallBook = true;
				break;
			}
		}

		// 各種ボタンの表示文言変更と処理
		if (workData.getWorkType().equals(WorkData.WORK_TYPE_BOOK)) {
			if (itemData != null) {
				// 書籍の場合
				if (itemData.getPaid().equals("1")) {
					// 購入済み
					itemData.setInstallStatus(ItemData.STATUS_NOT_INSTALL);
				} else if (itemData.getFree().equals("1")) {
					// 無料アイテム
					itemData.setInstallStatus(ItemData.STATUS_NOT_INSTALL);
				} else {
					// 購入ボタン
					itemData.setInstallStatus(ItemData.STATUS_NOT_YET_PURCHASED);
				}
			}
		} else {
			// インストール状態のバージョン情報
			String versionCode = "";
			// versionCode stays "" when there are no items, no package name, or the package is not
			// installed (NameNotFoundException).
			try {
				this.itemCount = Integer.parseInt(workData.getItemNum());
				if (this.itemCount > 0 && itemData != null) {
					String packageName = itemData.getPackageName();
					if (packageName != null) {
						versionCode = String.valueOf(packageManager.getPackageInfo(packageName,
								PackageManager.GET_ACTIVITIES).versionCode);
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// 未インストールの場合はバージョン情報なし
			}

			if (itemData != null) {
				// Worked cases: not installed and paid gives NOT_INSTALL; installed code 12 with
				// item version "12" gives LATEST_INSTALL; installed 11, version "12", paid gives
				// NOT_UPDATE; not paid but free gives NOT_INSTALL; otherwise NOT_YET_PURCHASED. An
				// empty item version never counts as the latest.
				if (versionCode.equals("") && itemData.getPaid().equals("1")) {
					// 購入されている（さらにアプリがインストールされていない場合）
					itemData.setInstallStatus(ItemData.STATUS_NOT_INSTALL);
				} else if (versionCode.equals(itemData.getVersion()) && !itemData.getVersion().equals("")) {
					// 最新バージョンインストール済み
					itemData.setInstallStatus(ItemData.STATUS_LATEST_INSTALL);
				} else if (itemData.getPaid().equals("1")) {
					// 更新
					itemData.setInstallStatus(ItemData.STATUS_NOT_UPDATE);
				} else if (itemData.getFree().equals("1")) {
					// 無料アイテムインストールボタン
					itemData.setInstallStatus(ItemData.STATUS_NOT_INSTALL);
				} else {
					// 購入ボタン
					itemData.setInstallStatus(ItemData.STATUS_NOT_YET_PURCHASED);
				}
			}
		}
		setViewButtons();
		// Cleared only here, so a later pause and resume can start a new reload.
		isPause = false;
		isResume = false;
	}
	
	@Override
	protected void onPause() {
		// Marks the pause so onResume knows a reload is needed.
		isPause = true;
		
		// Webviewのクッキーを同期
		CookieSyncManager.getInstance().sync();
		
		super.onPause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// createInstance must run here before onResume and onPause call
		// CookieSyncManager.getInstance().
		super.onCreate(savedInstanceState);

		// Webviewのクッキー（初期化＆処理開始）
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		
		// レイアウト作成
		setContentView(R.layout.detail);
		
		// メニュークリックリスナの登録
		setMenuClickListener();
		
		// WebView
		this.detailWebView = (WebView) findViewById(R.id.detailWebView);
		this.detailWebView.setVerticalScrollbarOverlay(true);
		this.detailWebView.getSettings().setBuiltInZoomControls(false);	// ズーム調整無効
		this.detailWebView.getSettings().setJavaScriptEnabled(true);	//JavaScript有効
		String useragent = detailWebView.getSettings().getUserAgentString();
		// Keeps the WebView's default user agent and appends a fixed token to it.
		this.detailWebView.getSettings().setUserAgentString(useragent + " Torrario");
	}
	
	// カテゴリ取得後処理
	@Override
	public void onCategoryListFactory() {
		// Runs after the superclass has handled the category list, and only then starts this
		// screen's own work fetch.
		super.onCategoryListFactory();
		
		// The dialog stays open until the page finishes loading or the work fetch fails.
		showProgressDialog();

		// インテントからデータを取得
		Intent intent = getIntent();
		// A null intent gives "" here, but an intent without an extra gives null, and null is
		// handled below.
		workId = (intent != null ? intent.getStringExtra("workId") : "");
		itemId = (intent != null ? intent.getStringExtra("itemId") : "");
		dl = (intent != null ? intent.getStringExtra("dl") : "");

		// Without workId nothing can be fetched, so the load stops. itemId and dl are optional and
		// default to "".
		if (workId == null) {
			// 基本IDがなければここでエラー
			closeProgressDialog();
			showErrorDialog("エラー", "データを取得できませんでした。");
		} else {
			if (itemId == null) {
				itemId = "";
			}
			if (dl == null) {
				dl = "";
			}
			
			// runapp_cmd の使用準備
			runappCmd = "show_work";
			// For workId "42" the parameter becomes "id=42".
			runappPrm = "id=" + workId;
			
			// メンバ変数の初期化
			isConnectionError = false;
			// Reset so that a failure or item count from an earlier load does not carry over.
			itemCount = 0;
			
			// データ取得
			getWorkData();
		}
	}




	/**
	 * 作品データ取得後処理
	 */
	public void onWorkDataFactory() {

		// Cancel and error both count as connection errors, so the screen setup below is skipped.
		if (oncreateFactoryManager.isCancel()) {
			showErrorDialog("エラー", "データを取得できませんでした。");
			isConnectionError = true;
		} else if (oncreateFactoryManager.isError()) {
			showErrorDialog(oncreateFactoryManager.getErrorTitle(),
					oncreateFactoryManager.getErrorMessage());
			isConnectionError = true;
		}
		
		if(!isConnectionError) {
			// タイトル
			((TextView) findViewById(R.id.titleText)).setText(workData.getWorkName());
			
			// WebView
			detailWebView.setWebViewClient(new WebViewClient() {
				
				// Latest cookie string for the site, read after each page finishes.
				private String _cookieValue;
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}
				
				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					// Closes the progress dialog opened in onCategoryListFactory, now that the
					// page has loaded.
					closeProgressDialog();
					super.onPageFinished(view, url);
					
					// 期限切れのクッキーを削除する
					CookieManager cManager = android.webkit.CookieManager.getInstance();
					// Expired cookies are removed before reading, so a lapsed session cookie does
					// not count as a login.
					cManager.removeExpiredCookie();
					_cookieValue = cManager.getCookie("http://shop.example/android/apl/");
					// ログイン状態の保持
					Setting.setCookieString(_cookieValue);
					// クッキーをフラッシュ
					CookieSyncManager.getInstance().sync();
					
					// ログイン状態をクッキーから判定
					isLogin = false;


					if (_cookieValue != null) {
						// isLogin is true only when the cookie string contains the session
						// cookie's name; a null cookie string leaves it false.
						isLogin = (_cookieValue.indexOf("login_session_cookie") != -1);
					}

				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
					// These schemes go to whatever app handles them. If none does, the exception
					// is swallowed and the link is still consumed.
					if (url.startsWith("control-auoneidsetting://") || url.startsWith("ast-servicestart://")
							|| url.startsWith("auonemkt://")) {
						// au one idアプリ
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try {
							startActivity(i);
						} catch (ActivityNotFoundException e) {
						}
						return true;
					}
					
					// Opens a chooser over the apps that can send to the mailto address.
					if (url.startsWith("mailto:")) {
						// メールアプリ
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SENDTO);
				        intent.setData(Uri.parse(url));
				        startActivity(Intent.createChooser(intent, "メールを送信"));
						return true;
					}
					
					// Every branch returns true, so the WebView never navigates by itself: links
					// to the detail page are ignored, and any other link goes to
					// startMainActivity.
					if (url.startsWith("http://shop.example/android/apl/work.phtml")) {
						// 同じ詳細ページ
						// 無視する
						return true;
					} else {
						// 詳細ページ以外のリンク
						startMainActivity(url);
						return true;
					}
				}
			});
			// Loads the detail page with the work id as its query, for example "?id=42".
			detailWebView.loadUrl("http://shop.example/android/apl/work.phtml" + "?id=" + workId);
			
			// アイコン画像
			if (workData.getIcon().length() > 0) {
				ImageView icon = (ImageView) findViewById(R.id.detailImageThumbnail);
				icon.setTag(workData.getIcon());
				new DownloadImageAsyncTask(icon, null).execute(workData.getIcon(), Setting.getUserAgent());
			}

			
			Spinner sp = (Spinner) findViewById(R.id.spinnerItem);
			// The spinner appears only when there is at least one item; its adapter lists
			// workData's items.
			if (this.itemCount > 0) {
				// アイテムアダプター
				sp.setVisibility(View.VISIBLE);
				sp.setPadding(0, 0, 0, 0);
				ItemAdapter spinAdapter = new ItemAdapter(
						getApplicationContext(), workData.getItems());
				spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp.setAdapter(spinAdapter);
				
				// 選択済みアイテムをデフォルトにセット
				selectWorkItemIndex = workData.getItemIndexByItemId(itemId);
				sp.setSelection(selectWorkItemIndex);
		
				// アイテム選択イベント
				sp.setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener() {
						// 選択時
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
	
							// Stores the index for reloadItemData, takes the entry as workItemData
							// and fetches its detail; getItemData's callback then refreshes the
							// buttons.
							selectWorkItemIndex = position;
							workItemData = (WorkDataItemData) parent.getItemAtPosition(position);
							getItemData();
						}
	
						// 非選択時
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
			} else {
				sp.setVisibility(View.GONE);
			}
	
			// ボタン動作
			setViewButtons();
			
			// サンプル画像ボタンリスナー
			Button imgBtn = (Button) findViewById(R.id.detailButtonSampleImage);
			imgBtn.setOnClickListener(this);
			// Hidden when the work has no sample images, that is, when the count is the string
			// "0".
			if (workData.getSampleImageNum().equals("0")) {
				imgBtn.setVisibility(View.GONE);
			}
	
			// WebViewにJavascript-Bridge登録
			AbstractActivity.JSMarket jsMarket = new AbstractActivity.JSMarket(this);
			// Lets the page's JavaScript call methods on the JSMarket object under the name
			// "JSMarket".
			detailWebView.addJavascriptInterface(jsMarket, "JSMarket");
			
			/**
			 * ログイン済みで自動ダウンロードの条件の場合にダウンロード
			 */
			if (isLogin && dl.equals("1")) {
				// dl="1" asks for a download as soon as the screen opens; it runs only when
				// isLogin is already true at this point.
				downloadTask(itemData.getApkUrl());
			}
		} else {
			// 作品データの取得に失敗した場合はプログレスを閉じる
			closeProgressDialog();
		}
	}

	@Override
	protected void setClickableBySearch(Boolean flag) {
		// Turns clicks on or off for both the page and the info area together.
		detailWebView.setClickable(flag);
		View v = findViewById(R.id.infoLayout);
		v.setClickable(flag);
	}
	
	@Override
	public void onClick(View v) {
		// All clicks reach super.onClick after this switch, including those handled here.
		switch (v.getId()) {
		case R.id.detailButtonInstall:
			// Logged-out users are sent to the login page instead. Its runapp_prm carries dl=1,
			// the flag onWorkDataFactory reads to start the download.
			if (isLogin) {
				if (workData.getWorkType().equals(WorkData.WORK_TYPE_BOOK)) {
					// Without the reader, a dialog offers to open itemData's viewer URL; with it,
					// the book URL is opened directly.
					if (!isInstallBook) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("ビューアのインストール");
						builder.setMessage("この作品の閲覧にはビューアの「BS Reader S」が必要です。"
								+ "(無料)Androidマーケットのダウンロード画面へ"
								+ "遷移しますがよろしいですか？");
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Uri uri = Uri.parse(itemData.getViewer());
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(i);
							}
						});
						builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.show();
					} else {
						Uri uri = Uri.parse(itemData.getBookUrl());
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(i);
					}
				} else {
					downloadTask(itemData.getApkUrl());
				}
			} else {
				String prm = "";
				try {
					// For work "42" and item "7", prm is "dl=1&id=42&item_id=7", and URLEncoder
					// turns it into "dl%3D1%26id%3D42%26item_id%3D7", so it stays one query value.
					prm = "dl=1&id=" + workData.getWorkId() + "&item_id=" + workItemData.getItemId();
					startMainActivity("http://shop.example/android/apl/login.php"
							+ "?runapp_cmd=" + URLEncoder.encode("show_work", "UTF-8")
							+ "&runapp_prm=" + URLEncoder.encode(prm, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			break;
			
		case R.id.detailButtonPurchase:
			// Opens the payment page for the current item in MainActivity, passing the URL as
			// EXTRA_TEXT and starting a new task.
			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Intent.EXTRA_TEXT, "http://shop.example/android/apl/payment.phtml" + "?item_id="
					+ workItemData.getItemId());
			startActivity(intent);
			break;

		case R.id.detailButtonSampleImage:
			// ダイアログでサンプル画像を表示する
			showSampleImageViewer();
			break;
			
		case R.id.detailButtonUninstall:
			// Uninstalls by the item's package name.
			uninstallApp(itemData.getPackageName());
			break;
			
		case R.id.detailButtonUpdate:
			// Same login fallback as the install button, again with dl=1.
			if (isLogin) {
				downloadTask(itemData.getApkUrl());
			} else {
				String prm = "";
				try {
					prm = "dl=1&id=" + workData.getWorkId() + "&item_id=" + workItemData.getItemId();
					startMainActivity("http://shop.example/android/apl/login.php"
							+ "?runapp_cmd=" + URLEncoder.encode("show_work", "UTF-8")
							+ "&runapp_prm=" + URLEncoder.encode(prm, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			break;
		}
		super.onClick(v);
	}

	/**
	 * コンパネボタン処理
	 */
	private void setViewButtons() {
		// Resets every button to its default state (sample shown, all others gone), then shows
		// only those that fit itemData's install status, so repeated calls never leave stale
		// buttons.
		Button imgBtn = (Button) findViewById(R.id.detailButtonSampleImage);
		Button buyBtn = (Button) findViewById(R.id.detailButtonPurchase);
		Button updBtn = (Button) findViewById(R.id.detailButtonUpdate);
		Button instBtn = (Button) findViewById(R.id.detailButtonInstall);
		Button latestBtn = (Button) findViewById(R.id.detailButtonLatestInstall);
		Button nonCompliantBtn = (Button) findViewById(R.id.detailButtonNonCompliant);
		Button uninstBtn = (Button) findViewById(R.id.detailButtonUninstall);
		Button readBtn = (Button) findViewById(R.id.detailButtonRead);

		imgBtn.setVisibility(View.VISIBLE);
		buyBtn.setVisibility(View.GONE);
		updBtn.setVisibility(View.GONE);
		instBtn.setVisibility(View.GONE);
		latestBtn.setVisibility(View.GONE);
		nonCompliantBtn.setVisibility(View.GONE);
		uninstBtn.setVisibility(View.GONE);
		readBtn.setVisibility(View.GONE);

		// No item detail means nothing can be bought or installed.
		if (itemData == null) {
			imgBtn.setVisibility(View.GONE);
			nonCompliantBtn.setVisibility(View.VISIBLE);
		} else if(itemCount > 0) {
			switch (itemData.getInstallStatus()) {
			// Not yet bought: shows the price on the buy button and keeps the sample button unless
			// the count is "0".
			case ItemData.STATUS_NOT_YET_PURCHASED:
				// 購入
				if (workData.getSampleImageNum().equals("0")) {
					imgBtn.setVisibility(View.GONE);
				}
				buyBtn.setText("購入 ￥" + itemData.getPrice());
				buyBtn.setVisibility(View.VISIBLE);
				buyBtn.setOnClickListener(this);
				break;
				
			// Latest version installed: only the latest label and uninstall remain.
			case ItemData.STATUS_LATEST_INSTALL:
				// インストール済み
				imgBtn.setVisibility(View.GONE);
				latestBtn.setVisibility(View.VISIBLE);
				uninstBtn.setVisibility(View.VISIBLE);
				uninstBtn.setOnClickListener(this);
				break;
				
			// Text depends on the kind: read for books, download for free apps, and the install
			// text for bought apps.
			case ItemData.STATUS_NOT_INSTALL:
				if (workData.getSampleImageNum().equals("0")) {
					imgBtn.setVisibility(View.GONE);
				}
				if (workData.getWorkType().equals(WorkData.WORK_TYPE_BOOK)) {
					// 書籍
					instBtn.setText(R.string.read);
				} else {
					// インストール
					if (itemData.getFree().equals("1")) {
						instBtn.setText(R.string.download);
					} else {
						instBtn.setText(R.string.not_install);
					}
				}
				instBtn.setVisibility(View.VISIBLE);
				instBtn.setOnClickListener(this);
				break;
				
			// An older version is installed: offers update and uninstall.
			case ItemData.STATUS_NOT_UPDATE:
				// アップデート
				imgBtn.setVisibility(View.GONE);
				updBtn.setVisibility(View.VISIBLE);
				updBtn.setOnClickListener(this);
				uninstBtn.setVisibility(View.VISIBLE);
				uninstBtn.setOnClickListener(this);
				break;
			}
		} else {
			// Items exist on the work but none were counted as usable, so the non-compliant button
			// is shown.
			nonCompliantBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * サンプル画像をダイアログで表示
	 */
	private void showSampleImageViewer() {
		// Builds a dialog with one ImageView per sample URL; each one downloads on its own while
		// sharing one progress bar, and the dialog opens before the downloads finish.
		LayoutInflater factory = LayoutInflater.from(this);
		View vi = factory.inflate(R.layout.image_viewer_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(vi);
		builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		LinearLayout sampleImageLayout = (LinearLayout) vi
				.findViewById(R.id.imageViewerLinearLayout);
		ProgressBar progress = (ProgressBar) vi.findViewById(R.id.imageViewerProgressBar);
		
		for(String path : workData.getSampleImages()) {
			ImageView image = new ImageView(this);
			image.setPadding(5, 0, 10, 0);
			image.setTag(path);
			new DownloadImageAsyncTask(image, progress).execute(path, Setting.getUserAgent());
			sampleImageLayout.addView(image);
		}
		builder.show();
	}





	/**
	 * 作品データ取得
	 */
	public void getWorkData() {
		
		// 作品データ取得後処理
		oncreateCallbackManager = new CallbackManager(this) {
			// Once the factory reports, the callback hands control to onWorkDataFactory.
			@Override
			public void run() {
				((AppDetailActivity) context).onWorkDataFactory();
			}
		};
		
		// 作品データ取得Factory
		oncreateFactoryManager = new FactoryManager(this, oncreateCallbackManager) {
			
			@Override
			protected void onCancelled() {
				// Marks the load as failed and still calls sendFactory, so onWorkDataFactory runs
				// and shows the cancel dialog.
				isConnectionError = true;
				cancelledFactory();
				sendFactory();
				super.onCancelled();
			}

			protected Void doInBackground(Void... params) {
				try {
					// The work id is set on the result by hand, from the id the request used.
					workData = WorkDataFactory.get(workId);
					workData.setWorkId(workId);

					try {
						// An empty itemId loads the first item's detail; otherwise the intent's
						// item is loaded, even when it is not the first entry.
						itemCount = Integer.parseInt(workData.getItemNum());
						
						if (itemCount > 0) {
							workItemData = workData.getItemData(0);
	
							// アイテムデータ
							if (itemId.equals("")) {
								itemData = ItemDataFactory.get(getApplicationContext(),
										workItemData.getItemId(), true);
							} else {
								itemData = ItemDataFactory.get(getApplicationContext(),
										itemId, true);
							}
						}
						
						// BS_Reader_Sがインストールされているか
						PackageManager packageManager = getPackageManager();
						// Same reader check as in onItemDataFactory, so isInstallBook is ready
						// when the first buttons are drawn.
						isInstallBook = false;
						Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
						mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						List<ResolveInfo> launchableAppList = packageManager.queryIntentActivities(mainIntent, 0);
						for (ResolveInfo launchableApp : launchableAppList) {
							if (launchableApp.activityInfo.packageName.equals("jp.co.celsys.android.bsreaderfors")) {
								isInstallBook = true;
								break;
							}
						}
						
						// 各種ボタンの表示文言変更と処理
						if (workData.getWorkType().equals(WorkData.WORK_TYPE_BOOK)) {
							if (itemData != null) {
								// 書籍の場合
								if (itemData.getPaid().equals("1")) {
									// 購入済み
									itemData.setInstallStatus(ItemData.STATUS_NOT_INSTALL);
								} else if (itemData.getFree().equals("1")) {
									// 無料アイテム
									itemData.setInstallStatus(ItemData.STATUS_NOT_INSTALL);
								} else {
									// 購入ボタン
									itemData.setInstallStatus(ItemData.STATUS_NOT_YET_PURCHASED);
								}
							}
						}
					} catch (ClientProtocolException e) {
						// Failures while reading items or checking the reader raise the
						// delivery-data message.
						isConnectionError = true;
						setError("エラー",
							"配信データを取得できませんでした。");
					// 通信できないときの共通エラー
					} catch (IOException e) {
						isConnectionError = true;
						if (e instanceof SocketTimeoutException) {
							setError("エラー", "通信がタイムアウトしました。");
						} else {
							setError("エラー",
								"データを取得できませんでした。");
						}
					} catch (URISyntaxException e) {
						isConnectionError = true;
						setError("エラー",
							"配信データを取得できませんでした。");
					} catch (XmlPullParserException e) {
						isConnectionError = true;
						setError("エラー",
							"配信データを取得できませんでした。");
					}
		
				// 作品データ取得エラー
				} catch (ClientProtocolException e) {
					// Failures of the work fetch itself raise the product-data message; a timeout
					// gets its own message at either level.
					isConnectionError = true;
					setError("エラー", "商品データを取得できませんでした。");
				// 通信できないときの共通エラー
				} catch (IOException e) {
					isConnectionError = true;
					if (e instanceof SocketTimeoutException) {
						setError("エラー", "通信がタイムアウトしました。");
					} else {
						setError("エラー",
							"データを取得できませんでした。");
					}
				} catch (URISyntaxException e) {
					isConnectionError = true;
					setError("エラー",
						"商品データを取得できませんでした。");
				} catch (XmlPullParserException e) {
					isConnectionError = true;
					setError("エラー", "商品データを取得できませんでした。");
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// finishedFactory comes before sendFactory, so the state is final before the
				// callback runs.
				finishedFactory();
				sendFactory();
				super.onPostExecute(result);
			}
		};
		oncreateFactoryManager.executeFactory();
	}



	/**
	 * アイテムデータ取得
	 */
	public void getItemData() {

		// アイテムデータ取得後処理
		onitemselCallbackManager = new CallbackManager(this){

			@Override
			public void run() {
				// Shows an error dialog when the fetch failed, and otherwise redraws the buttons
				// for the new item.
				FactoryManager fm = ((AppDetailActivity) context).onitemselFactoryManager;
				if (fm.isError()) {
					((AppDetailActivity) context).showErrorDialog(
							fm.getErrorTitle(), fm.getErrorMessage());
				} else {
					((AppDetailActivity) context).setViewButtons();
				}
			}
		};

		// 商品データ取得Factory
		onitemselFactoryManager = new FactoryManager(this, onitemselCallbackManager) {

			@Override
			protected void onCancelled() {
				// Unlike the other two factories, this one's onCancelled does not call
				// sendFactory.
				cancelledFactory();
				super.onCancelled();
			}

			protected Void doInBackground(Void... params) {
				try {
					// Only book items get a status here; an app item keeps the status set on its
					// freshly fetched object.
					itemData = ItemDataFactory.get(getApplicationContext(),
							workItemData.getItemId(), true);

					if (workData.getWorkType().equals(WorkData.WORK_TYPE_BOOK)) {
						if (itemData != null) {
							// 書籍の場合
							if (itemData.getPaid().equals("1")) {
								// 購入済み
								itemData.setInstallStatus(ItemData.STATUS_NOT_INSTALL);
							} else if (itemData.getFree().equals("1")) {
								// 無料アイテム
								itemData.setInstallStatus(ItemData.STATUS_NOT_INSTALL);
							} else {
								// 購入ボタン
								itemData.setInstallStatus(ItemData.STATUS_NOT_YET_PURCHASED);
							}
						}
					}
				} catch (ClientProtocolException e) {
					// Errors here do not set isConnectionError, so the screen stays usable after a
					// failed item switch.
					setError("エラー",
						"データを取得できませんでした。");
				// 通信できないときの共通エラー
				} catch (IOException e) {
					if (e instanceof SocketTimeoutException) {
						setError("エラー", "通信がタイムアウトしました。");
					} else {
						setError("エラー",
							"データを取得できませんでした。");
					}
				} catch (URISyntaxException e) {
					setError("エラー",
						"データを取得できませんでした。");
				} catch (XmlPullParserException e) {
					setError("エラー", "データを取得できませんでした。"); 
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				finishedFactory();
				sendFactory();
				super.onPostExecute(result);
			}
		};
		onitemselFactoryManager.executeFactory();
	}
	
	
	/**
	 * 画面復帰時にデータを再読み込み
	 */
	public void reloadItemData() {
		// 商品データ取得後処理
		onresumeCallbackManager = new CallbackManager(this){

			// The callback runs onItemDataFactory, which recomputes the status for both books and
			// apps.
			@Override
			public void run() {
				((AppDetailActivity) context).onItemDataFactory();
			}
		};

		// 商品データ取得Factory
		onresumeFactoryManager = new FactoryManager(this, onresumeCallbackManager) {

			@Override
			protected void onCancelled() {
				cancelledFactory();
				sendFactory();
				super.onCancelled();
			}

			protected Void doInBackground(Void... params) {
				try {
					itemCount = Integer.parseInt(workData.getItemNum());
					
					if (itemCount > 0) {
						// Falls back to the first entry when the stored index gives no item.
						workItemData = workData.getItemData(selectWorkItemIndex);
						if (workItemData == null) {
							workItemData = workData.getItemData(0);
						}
						itemData = ItemDataFactory.get(getApplicationContext(),
								workItemData.getItemId(), true);
					}
				} catch (ClientProtocolException e) {
					setError("エラー", "配信データを取得できませんでした。");
				// 通信できないときの共通エラー
				} catch (IOException e) {
					if (e instanceof SocketTimeoutException) {
						setError("エラー", "通信がタイムアウトしました。");
					} else {
						setError("エラー", "データを取得できませんでした。");
					}
				} catch (URISyntaxException e) {
					setError("エラー", "配信データを取得できませんでした。");
				} catch (XmlPullParserException e) {
					setError("エラー", "配信データを取得できませんでした。");
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				finishedFactory();
				sendFactory();
				super.onPostExecute(result);
			}
		};
		// Set before execution, so a second onResume while this fetch runs does not start another
		// reload.
		isResume = true;
		onresumeFactoryManager.executeFactory();
	}

	@Override
	protected void onProgressCancelled() {
		// 実行中のFactoryをキャンセル
		if (oncreateFactoryManager != null) {
			// Only a factory still running is cancelled; cancel is called with false as its
			// argument.
			if (oncreateFactoryManager.getFactoryStatus() == FactoryManager.FACTORY_RUNNING) {
				oncreateFactoryManager.cancel(false);
			}
		}
		
		if (onitemselFactoryManager != null) {
			if (onitemselFactoryManager.getFactoryStatus() == FactoryManager.FACTORY_RUNNING) {
				onitemselFactoryManager.cancel(false);
			}
		}
		
		if (onresumeFactoryManager != null) {
			if (onresumeFactoryManager.getFactoryStatus() == FactoryManager.FACTORY_RUNNING) {
				onresumeFactoryManager.cancel(false);
			}
		}
	}
}
