/*
 * Downloads the category tree once and keeps it in a static field shared by every instance. Later
 * get() calls return that same CategoryList without a request until clear() empties it. Parsing
 * builds categories, each holding genres, into a local list that is published only after the whole
 * document has been read.
 */
package jp.torrario.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

import jp.torrario.Setting;
import jp.torrario.api.list.CategoryList;
import jp.torrario.api.list.data.CategoryListData;
import jp.torrario.api.list.data.GenreData;
import jp.torrario.utility.HTTPManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CategoryListFactory {
	private static volatile CategoryList categoryList;
	
	public synchronized CategoryList getCategoryList(){
		return categoryList;
	}
	
	public synchronized void clear(){
		categoryList = null;
	}

	/**
	 * Sends no query parameters. On any network or parse exception the cached field keeps its
	 * previous value.
	 */
	public CategoryList get() throws ClientProtocolException, IOException, URISyntaxException,XmlPullParserException {
		if(categoryList != null) return categoryList;
		ArrayList<NameValuePair> qparamsl = new ArrayList<NameValuePair>();
		CategoryList categoryList_local = new CategoryList();
		InputStream istream = HTTPManager.getToInputStream("http://api.example/android/apl/category_list_data.php",qparamsl,Setting.getUserAgent());

		String name = "";
		XmlPullParserFactory factory;
		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();

		parser.setInput(istream, "UTF-8");
		int eventType = parser.getEventType();

		// A genre is attached to the current category when its closing tag is seen, so genre
		// elements have to come inside their category, before that category closes.
		CategoryListData data = new CategoryListData();
		GenreData genreData = new GenreData();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
				// none
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName();
				
				if(name.equals("category")){
					data = new CategoryListData();
				}else if(name.equals("genre")){
					genreData = new GenreData();
				}
				
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if(name.equals("category")){
					categoryList_local.addCategories(data);
				}else if(name.equals("genre")){
					data.addGenre(genreData);
				}
				name = "";
				break;
			case XmlPullParser.TEXT:
				String value = parser.getText();

				// category_num sets the count on the whole list, while genre_num sets it on the
				// current category.
				if(name.equals("category_num")){
					categoryList_local.setCategoryNum(value);
				}else if(name.equals("category_id")){
					data.setCategoryId(value);
				}else if(name.equals("category_name")){
					data.setCategoryName(value);
				}else if(name.equals("genre_num")){
					data.setGenreNum(value);
				}else if(name.equals("genre_id")){
					genreData.setGenreId(value);
				}else if(name.equals("genre_name")){
					genreData.setGenreName(value);
				}
				break;
			}
			eventType = parser.next();
		}
		
		// Assigning only after parsing finishes means no caller ever receives a half-filled list.
		synchronized (this) {
			categoryList = categoryList_local;
			return categoryList_local;
		}
	}

}
