/*
 * Fetches the user's purchased items as XML and turns them into a BuyList. The request parameters
 * are built first, then a pull parser walks the reply, filling one BuyListData per item element
 * and the list-wide counts from the num_all and num tags. When each item closes, the package is
 * looked up through the PackageManager and its installed versionCode is compared with the server's
 * version to set an install status before the item is appended.
 */
package jp.torrario.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

import jp.torrario.Setting;
import jp.torrario.api.list.BuyList;
import jp.torrario.api.list.data.BuyListData;
import jp.torrario.utility.HTTPManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BuyListFactory {

	/**
	 * Every parameter is added to the query even when null; only page_id gets a default. Network
	 * and parse exceptions propagate, so the caller gets no partial list.
	 */
	public static BuyList get(Context context,String all,String pageId,String categoryId,
			String genreId,String keyword,String brand,String id,String sort) throws ClientProtocolException, IOException, URISyntaxException,XmlPullParserException {
		BuyList buyList = new BuyList();
		
		ArrayList<NameValuePair> qparamsl = new ArrayList<NameValuePair>();
		qparamsl.add(new BasicNameValuePair("all", all));
		// page_id defaults to "1" only when all is not "1" and no page was given; with all="1" the
		// caller's pageId, even null or empty, is sent unchanged.
		if(!"1".equals(all) && (pageId == null || pageId.equals(""))){
			qparamsl.add(new BasicNameValuePair("page_id", "1"));
		}else{
			qparamsl.add(new BasicNameValuePair("page_id", pageId));
		}
		qparamsl.add(new BasicNameValuePair("category_id", categoryId));
		qparamsl.add(new BasicNameValuePair("genre_id", genreId));
		qparamsl.add(new BasicNameValuePair("keyword", keyword));
		qparamsl.add(new BasicNameValuePair("brand", brand));
		qparamsl.add(new BasicNameValuePair("id", id));
		qparamsl.add(new BasicNameValuePair("sort", sort));
		
		// The returned list records page "1" whenever pageId is null or empty, whatever all is, so
		// it can differ from the page_id that was sent.
		if(pageId != null && !pageId.equals("")){
			buyList.setPageId(pageId);
		}else{
			buyList.setPageId("1");
		}
		PackageManager manager = context.getPackageManager();
		
		InputStream istream = HTTPManager.getToInputStream("https://ssl.api.example/android/apl/buy_list_data.php",qparamsl,Setting.getUserAgent());
		
		String name = "";
		XmlPullParserFactory factory;
		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();

		parser.setInput(istream, "UTF-8");
		int eventType = parser.getEventType();
		
		BuyListData data = new BuyListData();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
				// none
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName();
				
				// A new object per item opening tag keeps one item's fields out of the next; item
				// fields read before the first item go into the initial object, which is never
				// added.
				if(name.equals("item")){
					data = new BuyListData();
				}
				
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if(name.equals("item")){
					// appVer stays empty when the package is not installed, because
					// NameNotFoundException is swallowed; that empty value selects status 2 below.
					String appVer = "";
					try{
						PackageInfo packageInfo = manager.getPackageInfo(data.getPackageName(), PackageManager.GET_ACTIVITIES);
						appVer = String.valueOf(packageInfo.versionCode);
					}catch(PackageManager.NameNotFoundException e ){
						//見つからなかった
					}
					// Status 1 needs the installed versionCode string to equal a non-empty server
					// version, and any other installed case is 3. For example, installed
					// versionCode 5 with server version "6" gives 3, while "5" gives 1.
					if(appVer.equals("")){
						//インストールしてない
						data.setInstallStatus(2);
					}else if(appVer.equals(data.getVersion()) && !data.getVersion().equals("")){
						//アップデート不要
						data.setInstallStatus(1);
					}else{
						//アップデート必要
						data.setInstallStatus(3);
					}
					buyList.addBuyListData(data);
				}
				// Clearing name after any closing tag stops whitespace text that follows it from
				// overwriting the field just read.
				name = "";
				break;
			case XmlPullParser.TEXT:
				String value = parser.getText();
				
				if(name.equals("num_all")){
					buyList.setNumAll(value);
				}else if(name.equals("num")){
					buyList.setNum(value);
				}else if(name.equals("work_id")){
					data.setWorkId(value);
				}else if(name.equals("item_id")){
					data.setItemId(value); 
				}else if(name.equals("icon")){
					data.setIcon(value);
				}else if(name.equals("work_name")){
					data.setWorkName(value);
				}else if(name.equals("item_name")){
					data.setItemName(value);
				}else if(name.equals("package")){
					data.setPackageName(value);
				}else if(name.equals("version")){
					data.setVersion(value);
				}else if(name.equals("date")){
					data.setBoughtDate(value);
				}
				break;
			}
			eventType = parser.next();
		}
		
		return buyList;
	}


}
