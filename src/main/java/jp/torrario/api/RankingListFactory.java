/*
 * Requests one page of the ranking for a category and collects each work element into a
 * RankingData appended to a RankingList, along with the total and per-page counts. The parse loop
 * tracks the current tag name and routes each text value either to the list or to the current
 * work.
 */
package jp.torrario.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

import jp.torrario.Setting;
import jp.torrario.api.list.RankingList;
import jp.torrario.api.list.data.RankingData;
import jp.torrario.utility.HTTPManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RankingListFactory {
	
	public static RankingList get(String pageId, String categoryId)
			throws ClientProtocolException, IOException, URISyntaxException,
			XmlPullParserException {
		RankingList rankingList = new RankingList();

		// The page id is stored exactly as passed, with no default, and both parameters are sent
		// even when null.
		rankingList.setPageId(pageId);

		ArrayList<NameValuePair> qparamsl = new ArrayList<NameValuePair>();
		qparamsl.add(new BasicNameValuePair("page_id", pageId));
		qparamsl.add(new BasicNameValuePair("category_id", categoryId));

		InputStream istream = HTTPManager.getToInputStream(
				"http://api.example/android/apl/ranking_data.php", qparamsl,
				Setting.getUserAgent());
		String name = "";
		XmlPullParserFactory factory;
		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();

		parser.setInput(istream, "UTF-8");
		int eventType = parser.getEventType();

		RankingData data = new RankingData();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
				// none
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName();

				// A new RankingData is made at each opening work tag and added only at the
				// matching closing tag, so work fields read before the first work are never
				// listed.
				if (name.equals("work")) {
					data = new RankingData();
				}

				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name.equals("work")) {
					rankingList.addRankingData(data);
				}
				// Resetting name keeps whitespace after a closing tag from replacing the value
				// just stored.
				name = "";
				break;
			case XmlPullParser.TEXT:
				String value = parser.getText();
				if (name.equals("num_all")) {
					rankingList.setNumAll(value);
				} else if (name.equals("num")) {
					rankingList.setNum(value);
				} else if (name.equals("work_id")) {
					data.setWorkId(value);
				} else if (name.equals("icon")) {
					data.setIcon(value);
				} else if (name.equals("work_name")) {
					data.setWorkName(value);
				} else if (name.equals("description")) {
					data.setDescription(value);
				}
				break;
			}
			eventType = parser.next();
		}
		return rankingList;
	}	
	
}
