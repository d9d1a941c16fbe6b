/*
 * Holds the app's fixed endpoint and page URLs plus process-wide session values. The URLs are
 * built once by joining path names onto one of two base URLs. User agent, cookie string and device
 * ID sit in static fields that setters fill and getters read back; each reads null until it is
 * set, and the permission flag reads false until set. The list adapters read the user agent here
 * on every row bind. Page URLs are checked against two path-fragment lists, and two builders
 * return sort-option lists for spinners.
 */
package jp.torrario;

import android.net.Uri;

import java.util.ArrayList;

import jp.torrario.api.list.data.OrderData;

public class Setting {
	
	// ドメイン
	public static final String DOMAIN_NAME = "shop.example";
	
	// UA
	private static String userAgent = null;
	
	// Cookie
	private static String cookieString = null;
	
	// Cookieキー
	public static final String LOGIN_COOKIE_KEY = "login_session_cookie";
	
	// デバイスID
	private static String deviceId = null;
	
	// 許可フラグ
	private static boolean permission = false;
	
	// APIURL
	public static final String BASE_URL = "http://shop.example/android/apl/";
	public static final String BASE_SSL_URL = "https://ssl.shop.example/android/apl/";
	/**
	 * Data endpoints are built on the plain base URL; only the purchase-list endpoint below uses
	 * the SSL base.
	 */
	public static final String API_URL_RANKING_DATA = BASE_URL + "ranking_data.php";
	public static final String API_URL_CATEGORY_LIST_DATA = BASE_URL + "category_list_data.php";
	public static final String API_URL_WORK_LIST_DATA = BASE_URL + "work_list_data.php";
	public static final String API_URL_WORK_DATA = BASE_URL + "work_data.php";
	public static final String API_URL_ITEM_DATA = BASE_URL + "item_data.php";
	public static final String API_URL_BUY_LIST_DATA = BASE_SSL_URL + "buy_list_data.php";
	
	// URL
	public static final String URL_HOME = BASE_URL + "index.php";
	public static final String URL_LOGIN = BASE_URL + "login.php";
	/**
	 * Ends with the query key, so the caller appends the category ID: ID 5 yields
	 * index.php?category_id=5 under the base path.
	 */
	public static final String URL_CATEGORY = URL_HOME + "?category_id=";
	public static final String URL_DETAIL = BASE_URL + "work.phtml";
	public static final String URL_PAYMENT = BASE_URL + "payment.phtml";
	public static final String URL_LOGOUT = URL_HOME + "?logout=1";
	public static final String URL_INFORMATION = BASE_URL + "info.phtml";
	public static final String URL_POINT_HISTORY = BASE_URL + "mypage/pointbuy_list.phtml";
	public static final String URL_AGE_CHECK = URL_HOME;
	/**
	 * A bare query fragment with no leading ? or &, so whoever adds it to URL_AGE_CHECK supplies
	 * the separator.
	 */
	public static final String AGE_CHECK = "age_check=1";
	
	// Backボタンを押下しても戻らないURL
	public static final String[] URL_NO_BACKS = {"mypage/point_order.phtml", "order.phtml"};
	
	// 操作無効にするURL
	public static final String[] URL_DISABLES = {"payment.phtml", "payment_card.phtml",
		"point_payment_card.phtml", "payment_bitcash.phtml", "mypage/point_payment_bitcash.phtml",
		"payment_point.phtml", "point_error.phtml", "payment_bitcash.phtml", "mypage/point.phtml",
		"mypage/point_payment.phtml", "mypage/point_payment_card.phtml",
		"mypage/point_payment_bitcash.phtml", "mypage/point_order.phtml",
		"order.phtml", "login.php", "member_mail_regist.phtml", "member_mail_regist.phtml",
		"mypage/member_resignation.phtml", "info.phtml", "member_mail_regist.phtml", "error.php",
		"mypage/pointbuy_list.phtml"};
	
	// XMLエンコード
	public static final String XML_ENCODE = "UTF-8";
	
	// UAセット
	public static void setUserAgent(String agentStr) {
		userAgent = agentStr;
	}
	
	// UAゲット
	public static String getUserAgent() {
		return userAgent;
	}
	
	// Cookieセット
	public static void setCookieString(String str) {
		cookieString = str;
	}
	
	// Cookieゲット
	public static String getCookieString() {
		return cookieString;
	}

	// デバイスIDセット
	public static void setDeviceId(String str) {
		deviceId = str;
	}
	
	// デバイスIdゲット
	public static String getDeviceId() {
		return deviceId;
	}
	
	// 許可セット
	public static void setPermission() {
		// One-way switch: nothing here resets the flag, so once called it stays true for the rest
		// of the process.
		permission = true;
	}
	
	// 許可チェック
	public static boolean isPermission() {
		return permission;
	}
	
	// No Back URLチェック
	public static boolean isNoBackUrl(String url) {
		// Only the URL path is tested, so host and query string are ignored, and each URL_NO_BACKS
		// entry matches as a substring anywhere in it. For example,
		// /android/apl/mypage/point_order.phtml contains order.phtml, so it returns true.
		// Uri.getPath yields null for a URI without a hierarchical path, which counts as no match.
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		} else {
			boolean ret = false;
			for (int i = 0; i < URL_NO_BACKS.length; i++) {
				if (path.indexOf(URL_NO_BACKS[i]) > -1) {
					ret = true;
					break;
				}
			}
			return ret;
		}
	}
	
	// 操作無効URLチェック
	public static boolean isDisableUrl(String url) {
		// Same path-substring test as isNoBackUrl, but over URL_DISABLES; the loop stops at the
		// first fragment found.
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		} else {
			boolean ret = false;
			for (int i = 0; i < URL_DISABLES.length; i++) {
				if (path.indexOf(URL_DISABLES[i]) > -1) {
					ret = true;
					break;
				}
			}
			return ret;
		}
	}
	
	// 並び替えマップ取得
	public static ArrayList<OrderData> getOrderMap() {
		// Builds a new list on every call, so callers may change it freely. Index 0 holds ID date
		// and index 1 holds ID dl, which is the position a spinner bound to this list reports.
		ArrayList<OrderData> data = new ArrayList<OrderData>();
		
		// 新着順
		OrderData newOrder = new OrderData();
		newOrder.setOrderId("date");
		newOrder.setOrderName("新着順");
		data.add(newOrder);
		
		
		// 人気順
		OrderData popularOrder = new OrderData();
		popularOrder.setOrderId("dl");
		popularOrder.setOrderName("人気順");
		data.add(popularOrder);
		
		return data;
	}
	
	// 並び替えマップ取得
	public static ArrayList<OrderData> getSqueezeMap() {
		// Same shape as getOrderMap, for filtering purchases: index 0 carries ID date and index 1
		// carries ID status.
		ArrayList<OrderData> data = new ArrayList<OrderData>();
		
		// 購入日
		OrderData dateOrder = new OrderData();
		dateOrder.setOrderId("date");
		dateOrder.setOrderName("購入日");
		data.add(dateOrder);
		
		
		// 状態順
		OrderData popularOrder = new OrderData();
		popularOrder.setOrderId("status");
		popularOrder.setOrderName("状態順");
		data.add(popularOrder);
		
		return data;
	}
}
