/*
 * Lists or searches works by page, category, genre, keyword, brand, id, sort, topic and special
 * id, and parses the XML reply into a WorkList of WorkListData entries plus its total and per-page
 * counts. Each work element gets a fresh entry that is appended when it closes, while the count
 * tags set fields on the list itself.
 */
package jp.torrario.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.torrario.Setting;
import jp.torrario.api.list.WorkList;
import jp.torrario.api.list.data.WorkListData;
import jp.torrario.utility.HTTPManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WorkListFactory {

	/**
	 * Network and parse exceptions propagate, and no partial list is returned.
	 */
	public static WorkList get(String pageId,String categoryId,String genreId,
			String keyword,String brand,String id,String sort, String topicsId, String specialId) throws ClientProtocolException, IOException, URISyntaxException,XmlPullParserException {
		WorkList workList = new WorkList();
		ArrayList<NameValuePair> qparamsl = new ArrayList<NameValuePair>();
		qparamsl.add(new BasicNameValuePair("page_id", pageId));
		qparamsl.add(new BasicNameValuePair("category_id", categoryId));
		qparamsl.add(new BasicNameValuePair("genre_id", genreId));
		// A null keyword is left out of the request, while every other parameter is added even
		// when null.
		if(keyword != null){
			// The keyword is URL-encoded as UTF-8 before being added, so "a b" becomes "a+b" and
			// non-ASCII text becomes percent escapes.
			qparamsl.add(new BasicNameValuePair("keyword", URLEncoder.encode(keyword, "UTF-8")));
		}
		qparamsl.add(new BasicNameValuePair("brand", brand));
		qparamsl.add(new BasicNameValuePair("id", id));
		qparamsl.add(new BasicNameValuePair("sort", sort));
		qparamsl.add(new BasicNameValuePair("topics_id", topicsId));
		qparamsl.add(new BasicNameValuePair("special_id", specialId));
		
		InputStream istream = HTTPManager.getToInputStream("http://api.example/android/apl/work_list_data.php",qparamsl,Setting.getUserAgent());
		String name = "";
		XmlPullParserFactory factory;
		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();

		parser.setInput(istream, "UTF-8");
		int eventType = parser.getEventType();
		
		WorkListData data = new WorkListData();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
				// none
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName();
				
				// A new entry per opening work tag keeps one work's fields from carrying over into
				// the next.
				if(name.equals("work")){
					data = new WorkListData();
				}
				
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if(name.equals("work")){
					workList.addWorkListData(data);
				}
				// Resetting name after each closing tag keeps the whitespace that follows from
				// overwriting the value just read.
				name = "";
				break;
			case XmlPullParser.TEXT:
				String value = parser.getText();
				if(name.equals("num_all")){
					workList.setNumAll(value);
				}else if(name.equals("num")){
					workList.setNum(value);
				}else if(name.equals("work_id")){
					data.setWorkId(value);
				}else if(name.equals("icon")){
					data.setIcon(value);
				}else if(name.equals("work_name")){
					data.setWorkName(value);
				}else if(name.equals("description")){
					data.setDescription(value);
				}else if(name.equals("new")){
					data.setIsNew(value);
				}else if(name.equals("free")){
					data.setIsFree(value);
				}
				break;
			}
			eventType = parser.next();
		}

		return workList;
	}
}
