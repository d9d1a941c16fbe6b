/*
 * Hosts the web storefront in a WebView. onCreate turns on cookie syncing and adds a suffix to the
 * user agent. onCategoryListFactory picks the start URL, installs a WebViewClient and registers
 * the JSMarket bridge. The client sends special schemes, mail links and hosts outside the domain
 * to other apps, and loads in-domain links itself. After each page it stores the site cookie
 * through Setting, updates the menus and the login flag, and on category pages builds genre
 * buttons that open AppListActivity. onResume sends the WebView away from the login page once
 * categories have loaded.
 */
package jp.torrario;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.torrario.api.list.CategoryList;
import jp.torrario.api.list.data.CategoryListData;

public class MainActivity extends AbstractActivity {

	/**
	 * Activityの起動時の処理
	 */
	@Override
	protected void onStart() {
		super.onStart();
		isFirst = true;
	}

	/**
	 * Resume時の処理
	 */
	@Override
	protected void onResume() {
		// URLがログイン画面のパラメータであり、カテゴリーが取得済みなら
		// トップ画面に強制遷移
		if (webview.getUrl() != null && categoryListFactory.getCategoryList() != null
				&& webview.getUrl().endsWith("login.php?runapp_cmd=show_work_list")) {
			// History is cleared here and again in onPageFinished for the index page, so Back does
			// not return to the login page.
			webview.clearHistory();
			webview.loadUrl("http://shop.example/android/apl/index.php");
		}
		super.onResume();
	}

	/**
	 * Pause時の処理
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 画面表示(onCreate処理)
	 * 
	 * @param savedInstanceState
	 *            Bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cookieの同期を設定
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();

		// レイアウトを設定
		setContentView(R.layout.main);

		// WebViewで表示
		webview = (WebView) findViewById(R.id.top_web);
		webview.setVerticalScrollbarOverlay(true);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setJavaScriptEnabled(true);
		String userAgent = webview.getSettings().getUserAgentString();
		// Adds a fixed suffix to the default user agent for every request from this WebView.
		webview.getSettings().setUserAgentString(userAgent + " Torrario");
	}

	/**
	 * カテゴリーを取得したときの処理
	 */
	@Override
	public void onCategoryListFactory() {
		super.onCategoryListFactory();

		// Intentからデータ取得
		Intent getIntent = getIntent();
		String webUrl = "http://shop.example/android/apl/index.php";
		// The EXTRA_TEXT URL is used only if it starts with the app's base path. A missing extra
		// or any other URL falls back to the index page.
		if (getIntent != null) {
			webUrl = getIntent.getStringExtra(Intent.EXTRA_TEXT);
			if (webUrl == null
					|| !webUrl.startsWith("http://shop.example/android/apl/")) {
				webUrl = "http://shop.example/android/apl/index.php";
			}
		}

		// WEBメニューを利用可
		isEnableWebViewMenu = true;

		// WebViewClientを設定
		webview.setWebViewClient(new WebViewClient() {
			// Cookie string last read in onPageFinished. It is used to set the login flag.
			private String _cookieValue;

			@Override
			public void doUpdateVisitedHistory(WebView view, String url,
					boolean isReload) {
				super.doUpdateVisitedHistory(view, url, isReload);
			}

			/**
			 * WebViewにおいてリンクを押下した直後に呼び出す
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Three custom URI schemes are passed to other apps with ACTION_VIEW. If no app
				// handles them, the error is ignored. Returning true stops the WebView from
				// loading them.
				if (url.startsWith("control-auoneidsetting://")
						|| url.startsWith("ast-servicestart://")
						|| url.startsWith("auonemkt://")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
					return true;
				} else if (url.startsWith("mailto:")) {
					// メール送信の場合
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse(url));
					MainActivity.this.startActivity(Intent.createChooser(intent,
							"メールを送信"));
					return true;
				} else if (!("." + Uri.parse(url).getHost()).endsWith("." + Setting.DOMAIN_NAME)) {
					// ストア外のページはJSMarketのないブラウザで開く
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
					}
					return true;
				}
				// In-domain URLs load in this same WebView. The method returns true because the
				// load was started here.
				view.loadUrl(url);
				return true;
			}

			/**
			 * ページ処理開始
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// パス順の取り出し
				Uri uri = Uri.parse(url);
				// Stores the path plus the query, for example "/a/b?x=1", in the inherited refPath
				// at the start of each page load.
				refPath = uri.getPath();
				if (uri.getQuery() != null) {
					refPath += "?" + uri.getQuery();
				}

				showProgressDialog();
				super.onPageStarted(view, url, favicon);
				// The genre bar is hidden for every page that is not a category page;
				// onPageFinished shows it again for category pages.
				if (!url.startsWith("http://shop.example/android/apl/index.php?category_id=")) {
					findViewById(R.id.genre).setVisibility(View.GONE);
				}
				hideSearch();
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			/**
			 * 例外発生時の処理
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				showErrorDialog("エラー", "ページを表示できませんでした。");
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			/**
			 * ページの読み込み完了
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				closeProgressDialog();
				super.onPageFinished(view, url);

				// Cookieの取得
				CookieManager cookieManager = CookieManager.getInstance();
				// After each page, expired cookies are dropped, the current site cookie is passed
				// to Setting for use outside the WebView, and the cookie store is synced.
				cookieManager.removeExpiredCookie();
				_cookieValue = cookieManager
						.getCookie("http://shop.example/android/apl/");
				Setting.setCookieString(_cookieValue);
				CookieSyncManager.getInstance().sync();

				// メニューの設定
				if (url
						.startsWith("http://shop.example/android/apl/index.php?category_id=")) {
					setEnableMenu(true, true, true, true, true);
				} else if (url.startsWith("http://shop.example/android/apl/index.php")) {
					// Pages other than category pages clear the selected category by setting the
					// index to -1.
					selectedCategoryIndex = -1;
					setEnableMenu(false, false, true, true, true);
					webview.clearHistory();
				} else if (Setting.isDisableUrl(url)) {
					selectedCategoryIndex = -1;
					if (Setting.isNoBackUrl(url)) {
						setEnableMenu(false, true, false, false, false);
					} else {
						setEnableMenu(true, true, false, false, false);
					}
				} else {
					setEnableMenu(true, true, true, true, true);
				}

				// ログイン直後の判定
				isLogin = false;
				if (_cookieValue != null) {
					isLogin = _cookieValue.indexOf("login_session_cookie") != -1;
				}

				if (url
						.startsWith("http://shop.example/android/apl/index.php?category_id=")) {
					// The category comes from the URL's category_id query parameter and is looked
					// up in the cached category list.
					Uri clickUri = Uri.parse(url);
					String categoryId = clickUri.getQueryParameter("category_id");
					CategoryList categoryList = categoryListFactory
							.getCategoryList();
					if (categoryList != null) {
						final CategoryListData tmpCategory = categoryList
								.getCategory(categoryId);
						selectedCategoryIndex = categoryList
								.getCategoryIndex(categoryId);
						TextView textview = (TextView) findViewById(R.id.titleText);
						textview.setText(tmpCategory.getCategoryName());
						ArrayList<HashMap<String, String>> genreMappedList = tmpCategory
								.getGenreMap(false);
						Resources resources = getResources();
						DisplayMetrics dm = resources.getDisplayMetrics();
						float density = dm.density;
						// Sizes are given in dp and converted using the display density. For
						// example, at density 2.0 the buttons are 64 px high with 6 px side
						// margins. All buttons share this one params object.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								(int) (32 * density));
						params.setMargins((int) (3 * density), (int) (2 * density),
								(int) (3 * density), (int) (2 * density));
						LinearLayout layout = (LinearLayout) findViewById(R.id.selectGenreLayout);
						// Old buttons are removed first so reloading a category page does not add
						// duplicates.
						layout.removeAllViews();
						for (final HashMap<String, String> genre : genreMappedList) {
							Button button = new Button(getApplicationContext(),
									null, R.style.categoryButtonGenre);
							button.setText(genre.get("name"));
							button.setTextSize(
									TypedValue.COMPLEX_UNIT_SP, 12);
							button.setGravity(Gravity.CENTER);
							button.setTextColor(Color.WHITE);
							button
									.setBackgroundResource(R.drawable.category_button_genre);
							button.setLayoutParams(params);
							button.setMinWidth((int) (120 * density));
							button.setPadding((int) (13 * density), 0,
									(int) (13 * density), 0);
							layout.addView(button);
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											getApplicationContext(),
											AppListActivity.class);
									// Each genre button opens the work list at page 1, sorted by
									// date, with an empty keyword. FLAG_ACTIVITY_CLEAR_TOP reuses
									// an existing AppListActivity from the back stack instead of
									// adding another one.
									intent
											.setFlags(
													Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("pageId", "1");
									intent.putExtra("categoryId", tmpCategory
											.getCategoryId());
									intent.putExtra("genreId", genre.get("id"));
									intent.putExtra("sort", "date");
									intent.putExtra("keyword", "");
									startActivity(intent);
								}
							});

						}
						findViewById(R.id.genre).setVisibility(View.VISIBLE);
					} else {
						showErrorDialog("エラー", "データを取得できませんでした。");
					}
				}
			}

		});

		// カテゴリーが取得できている場合
		if (categoryListFactory.getCategoryList() != null) {
			webview.loadUrl(webUrl);
		}

		// JSMarketを登録
		JSMarket jsMarket = new JSMarket(this);
		// Pages loaded in this WebView can call the bridge object's exposed methods under the
		// JavaScript name JSMarket.
		webview.addJavascriptInterface(jsMarket, "JSMarket");

		// メニューのクリックリスナを設定
		setMenuClickListener();
	}

	/**
	 * 検索ボタンの表示状態により呼び出し
	 */
	@Override
	protected void setClickableBySearch(Boolean clickable) {
		LinearLayout genreLayout = (LinearLayout) findViewById(R.id.genre);
		// Only switches between VISIBLE and INVISIBLE, so a genre bar that is GONE on a
		// non-category page stays hidden when search closes.
		if (clickable == false) {
			if (genreLayout.getVisibility() == View.VISIBLE) {
				genreLayout.setVisibility(View.INVISIBLE);
			}
		} else {
			if (genreLayout.getVisibility() == View.INVISIBLE) {
				genreLayout.setVisibility(View.VISIBLE);
			}
		}
		super.setClickableBySearch(clickable);
	}

	/**
	 * カテゴリーインテントで呼ばれる
	 */
	@Override
	protected void sendCategoryIntent() {
		// Loads the category page for the inherited selectedCategoryIndex. If the category list or
		// that index is missing, it shows the error dialog instead.
		final CategoryList categoryList = categoryListFactory
				.getCategoryList();
		if (categoryList != null) {
			final CategoryListData tmpCategory = categoryList
					.getCategory(selectedCategoryIndex);
			if (tmpCategory != null) {
				webview
						.loadUrl("http://shop.example/android/apl/index.php?category_id="
								+ tmpCategory.getCategoryId());
			} else {
				showErrorDialog("エラー", "データを取得できませんでした。");
			}
		} else {
			showErrorDialog("エラー", "データを取得できませんでした。");
		}
	}


}
