/*
 * Fetches the details of one item by id, parses the flat XML reply into an ItemData, and derives
 * an install status from the server's paid, free and version fields together with the package's
 * installed versionCode. Results are kept in a static map keyed by item id, so repeated calls
 * reuse the first fetch unless a reload is requested.
 */
package jp.torrario.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.torrario.Setting;
import jp.torrario.api.list.data.ItemData;
import jp.torrario.utility.HTTPManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ItemDataFactory {
	/**
	 * Nothing here removes entries; a reload replaces the entry for its id.
	 */
	private static HashMap<String, ItemData> map = new HashMap<String, ItemData>();

	public static ItemData get(Context context, String itemId) throws ClientProtocolException, IOException, URISyntaxException,XmlPullParserException {
		return get(context, itemId, false);
	}

	/**
	 * With isReload true the cache lookup is skipped and the entry is overwritten. An exception
	 * from the request or the parser propagates before map.put, so a failed fetch stores nothing.
	 */
	public static ItemData get(Context context, String itemId, boolean isReload) throws ClientProtocolException, IOException, URISyntaxException,XmlPullParserException {
		if(!isReload && map.containsKey(itemId)) return map.get(itemId);

		PackageManager manager = context.getPackageManager();

		ArrayList<NameValuePair> qparamsl = new ArrayList<NameValuePair>();
		qparamsl.add(new BasicNameValuePair("item_id", itemId));

		ItemData data = new ItemData();

		InputStream istream = HTTPManager.getToInputStream("https://ssl.api.example/android/apl/item_data.php",qparamsl,Setting.getUserAgent());

		String name = "";
		XmlPullParserFactory factory;
		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();

		parser.setInput(istream, "UTF-8");
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
				// none
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName();
				break;
			// The reply has no repeated records, so only the current element name matters;
			// clearing it on each closing tag keeps the whitespace that follows from overwriting a
			// field.
			case XmlPullParser.END_TAG:
				name = "";
				break;
			case XmlPullParser.TEXT:
				String value = parser.getText();

				if(name.equals("item_name")){
					data.setItemName(value);
				}else if(name.equals("package")){
					data.setPackageName(value);
				}else if(name.equals("size")){
					data.setSize(value);
				}else if(name.equals("paid")){
					data.setPaid(value);
				}else if(name.equals("version")){
					data.setVersion(value);
				}else if(name.equals("price")){
					data.setPrice(value);
				}else if(name.equals("free")){
					data.setFree(value); 
				}else if(name.equals("new")){
					data.setNew(value); 
				}else if(name.equals("apk_url")){
					data.setApkUrl(value); 
				}else if(name.equals("point")){
					data.setPoint(value); 
				}else if(name.equals("book_url")){
					data.setBookUrl(value); 
				}else if(name.equals("viewer")){
					data.setViewer(value); 
				}
				break;
			}
			eventType = parser.next();
		}

		String appVer = "";
		try{
			PackageInfo packageInfo = manager.getPackageInfo(data.getPackageName(), PackageManager.GET_ACTIVITIES);
			appVer = String.valueOf(packageInfo.versionCode);
		}catch(PackageManager.NameNotFoundException e ){
			//見つからなかった
		}
		// Branch order decides the status: not installed and paid gives NOT_INSTALL; installed
		// with a matching non-empty version gives LATEST; other paid cases give NOT_UPDATE; free
		// "1" gives NOT_INSTALL; anything else gives NOT_YET_PURCHASED. For example, paid "0",
		// free "1", installed versionCode 3 and version "4" gives NOT_INSTALL.
		if(appVer.equals("") && data.getPaid().equals("1")){
			//インストールしてない
			data.setInstallStatus(ItemData.STATUS_NOT_INSTALL);
		}else if(appVer.equals(data.getVersion()) && !data.getVersion().equals("")){
			//アップデート不要
			data.setInstallStatus(ItemData.STATUS_LATEST_INSTALL);
		}else if(data.getPaid().equals("1")){
			//アップデート必要
			data.setInstallStatus(ItemData.STATUS_NOT_UPDATE);
		}else if(data.getFree().equals("1")){
			//インストールしてない
			data.setInstallStatus(ItemData.STATUS_NOT_INSTALL);
		}else{
			//無料アイテムではない
			data.setInstallStatus(ItemData.STATUS_NOT_YET_PURCHASED);
		}
		map.put(itemId, data);
		return data;
	}


}
