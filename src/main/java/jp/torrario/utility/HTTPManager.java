/*
 * Performs blocking GET and POST requests with Apache HttpClient and returns the body as bytes,
 * text, a stream or a bitmap. Each call builds a fresh DefaultHttpClient with the given user
 * agent, 60-second timeouts and the cookie header from Setting. It shuts that client's connection
 * manager down in finally, so no connection is reused. All GET helpers go through getToByteArray,
 * and any status other than 200 is thrown as ClientProtocolException.
 */
package jp.torrario.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import jp.torrario.Setting;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HTTPManager {
	public static String get(
			String url,
			ArrayList<NameValuePair> params, 
			String encode, String agent) throws ClientProtocolException, IOException, URISyntaxException {
		// Decodes the whole body with the caller's charset name; an unknown name throws
		// UnsupportedEncodingException, which is an IOException.
		return new String(getToByteArray(url, params, agent), encode);
	}
	
	public static InputStream getToInputStream(
			String url,
			ArrayList<NameValuePair> params, String agent) throws ClientProtocolException, IOException, URISyntaxException {
		byte[] byteArray = getToByteArray(url, params, agent);
		// The body is fully buffered first, so the returned stream is memory-backed and holds no
		// network connection.
		return new ByteArrayInputStream(byteArray);
	}
	
	public static Bitmap getToBitmap(
			String url,
			ArrayList<NameValuePair> params, String agent) throws ClientProtocolException, IOException, URISyntaxException {
		byte[] imgAry = getToByteArray(url, params, agent);
		// BitmapFactory returns null for bytes it cannot decode, so callers can get null without
		// an exception.
		return BitmapFactory.decodeByteArray(imgAry, 0, imgAry.length);
	}
	
	public static byte[] getToByteArray(
			String url,
			ArrayList<NameValuePair> params, String agent) throws ClientProtocolException, IOException, URISyntaxException {
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    HttpParams hp = httpClient.getParams();
	    hp.setParameter("http.useragent", agent);
	    hp.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
	    // 60 * 1000 gives 60000 ms, used both for connecting and for waiting on socket reads.
	    HttpConnectionParams.setConnectionTimeout(hp, 60 * 1000);
	    HttpConnectionParams.setSoTimeout(hp, 60 * 1000);
		// A URL that already has a query gets "&" plus the UTF-8 encoded params, otherwise "?";
		// for example, params b=2 and c="x y" add "b=2&c=x+y". new URI rejects a malformed url
		// with URISyntaxException.
		if (params != null && params.size() > 0) {
			String queryString = URLEncodedUtils.format(params, "UTF-8");
			URI uri = new URI(url);
			if (uri.getQuery() == null) {
				url += "?" + queryString;
			} else {
				url += "&" + queryString;
			}
		}
		InputStream inputStream = null;
		HttpEntity entity = null;
		ByteArrayOutputStream baos = null;
		byte[] b = null;
		
		try {
		    HttpGet request = new HttpGet(url);
		    request.setHeader("Cookie", Setting.getCookieString());

		    //リクエスト実行
		    HttpResponse response = httpClient.execute(request);
		    //データ取得
		    int statusCode = response.getStatusLine().getStatusCode();
		    if (statusCode == HttpStatus.SC_OK) {
		      entity = response.getEntity();
		    } else {
		      // A 404, for example, surfaces as "404 Connection Error", and the body is never
		      // read.
		      throw new ClientProtocolException(statusCode + " Connection Error");
		    }
			inputStream = entity.getContent();
			
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int l = 0;
			
			// read returns -1 at end of stream, which ends the loop; with a 1024-byte buffer it
			// blocks for at least one byte, so it does not return 0 before then.
			while ((l = inputStream.read(buf)) > 0) {
				baos.write(buf, 0, l);
			}
			baos.close();
			inputStream.close();
			b = baos.toByteArray();
		} finally {
			// Runs on both success and failure; consuming the entity releases the connection
			// before shutdown, and repeating the closes after the normal path has no further
			// effect.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) { }
			}
			if (inputStream != null) { inputStream.close(); }
			if (baos != null) { baos.close(); }
		    httpClient.getConnectionManager().shutdown();
		}
		return b;
	}
	
	public static String post(
			String url, 
			ArrayList<NameValuePair> params,
			String agent
			) throws URISyntaxException, ClientProtocolException, IOException {
		HttpClient httpClient = new DefaultHttpClient();
	    HttpParams hp = httpClient.getParams();
	    hp.setParameter("http.useragent", agent);
	    HttpConnectionParams.setConnectionTimeout(hp, 60 * 1000);
	    HttpConnectionParams.setSoTimeout(hp, 60 * 1000);
		HttpEntity entity = null;
		String responseString = null;
		
		try {
		    HttpPost request = new HttpPost(url);
		    request.setHeader("Cookie", Setting.getCookieString());
		    //paramsが無いとエラーとなるのでnullチェック
		    if (params != null) {
		    	// Form fields are sent as UTF-8 url-encoded form data; with null params the POST
		    	// goes out without a body.
		    	request.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
		    }
		    
		    //リクエスト実行
		    HttpResponse response = httpClient.execute(request);
		    
		    //データ取得
		    int statusCode = response.getStatusLine().getStatusCode();
		    if (statusCode == HttpStatus.SC_OK) {
		      entity = response.getEntity();
		      // EntityUtils.toString uses the response's declared charset and falls back to
		      // ISO-8859-1 when none is given.
		      responseString = EntityUtils.toString(entity);
		    } else {
		      throw new ClientProtocolException(statusCode + " Connection Error");
		    }
		} finally {
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) { }
			}
	        httpClient.getConnectionManager().shutdown();
		}
	    return responseString;
	}
	
}
