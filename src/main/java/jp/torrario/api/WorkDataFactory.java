/*
 * Loads the detail record of one work: its own fields, its sample image values and its items. Text
 * inside item elements fills the current WorkDataItemData, which is appended to the WorkData when
 * the item closes. Work-level tags go straight to the WorkData.
 */
package jp.torrario.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

import jp.torrario.Setting;
import jp.torrario.api.list.data.WorkData;
import jp.torrario.api.list.data.WorkDataItemData;
import jp.torrario.utility.HTTPManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WorkDataFactory {

	public static WorkData get(String workId) throws ClientProtocolException, IOException, URISyntaxException,XmlPullParserException {
		WorkData data = new WorkData();

		ArrayList<NameValuePair> qparamsl = new ArrayList<NameValuePair>();
		qparamsl.add(new BasicNameValuePair("work_id", workId));

		InputStream istream = HTTPManager.getToInputStream("http://api.example/android/apl/work_data.php", qparamsl, Setting.getUserAgent());

		String name = "";
		XmlPullParserFactory factory;
		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();

		parser.setInput(istream, "UTF-8");
		int eventType = parser.getEventType();

		// Routing depends only on the tag name, not on nesting: icon or work_name text always goes
		// to the work even inside an item, and item_id or size text always goes to the current
		// item.
		WorkDataItemData itemData = new WorkDataItemData();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
				// none
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName();
				
				if(name.equals("item")){
					itemData = new WorkDataItemData();
				}
				
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if(name.equals("item")){
					data.addItem(itemData);
				}
				// Clearing the name after each closing tag keeps the whitespace that follows from
				// reaching a setter.
				name = "";
				break;
			case XmlPullParser.TEXT:
				String value = parser.getText();
				if(name.equals("icon")){
					data.setIcon(value);
				}else if(name.equals("work_name")){
					data.setWorkName(value);
				}else if(name.equals("brand")){
					data.setBrand(value);
				}else if(name.equals("sample_image_num")){
					data.setSampleImageNum(value);
				}else if(name.equals("sample_image")){
					data.addSampleImage(value); 
				}else if(name.equals("item_num")){
					data.setItemNum(value); 
				}else if(name.equals("hold_points")){
					data.setHoldPoints(value);
				}else if(name.equals("work_type")){
					data.setWorkType(value);
				}else if(name.equals("item_id")){
					itemData.setItemId(value); 
				}else if(name.equals("item_name")){
					itemData.setItemName(value);
				}else if(name.equals("free")){
					itemData.setFree(value);
				}else if(name.equals("new")){
					itemData.setNew(value);
				}else if(name.equals("size")){
					itemData.setSize(value);
				}
				
				break;
			}
			eventType = parser.next();
		}

		return data;
	}
}
