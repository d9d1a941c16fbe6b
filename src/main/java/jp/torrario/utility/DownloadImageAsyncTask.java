/*
 * Loads a bitmap for an ImageView off the UI thread and then shows it. It checks ImageCacheManager
 * first and falls back to HTTPManager.getToBitmap. The view's tag is captured at construction and
 * compared again in onPostExecute, so a result is dropped if the tag changed in the meantime.
 */
package jp.torrario.utility;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;

public class DownloadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;
	private ProgressBar progressBar;

	/**
	 * Tag captured at construction; a null tag is replaced by "" on both the view and this field,
	 * so the later equals check has a value to compare.
	 */
	private String imageViewTag;

	public DownloadImageAsyncTask(ImageView imageView, ProgressBar progressBar) {
		super();
		this.imageView = imageView;
		this.progressBar = progressBar;
		if (this.imageView.getTag() != null) {
			this.imageViewTag = this.imageView.getTag().toString();
		} else {
			this.imageView.setTag("");
			this.imageViewTag = "";
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// params[0] is both the cache key and the request URL, and params[1] is the user agent; on
		// any caught exception imgData stays null, which later hides the progress bar.
		Bitmap imgData = ImageCacheManager.getImage(params[0]);
		if (imgData == null) {
			try {
				imgData = HTTPManager.getToBitmap(params[0], null, params[1]);
				ImageCacheManager.putImage(params[0], imgData);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return imgData;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			// Only apply the image if the view has not been reused for another download
			if (this.imageViewTag.equals(this.imageView.getTag())) {
				this.imageView.setImageBitmap(result);
				if (this.progressBar != null) {
					this.progressBar.setVisibility(View.GONE);
				}
				this.imageView.setVisibility(View.VISIBLE);
			}
		} else if (this.progressBar != null && this.imageViewTag.equals(this.imageView.getTag())) {
			// 取得できなかった画像の読み込み表示を止める
			this.progressBar.setVisibility(View.GONE);
		}
	}

}
