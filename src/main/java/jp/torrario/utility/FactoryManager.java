/*
 * Wraps an AsyncTask with its own status, error fields and a Runnable callback that is delivered
 * to the main thread. executeFactory moves the status from PENDING to RUNNING and starts the task
 * once. Callers then mark the end with finishedFactory or cancelledFactory and deliver the
 * callback with sendFactory or postFactory.
 */
package jp.torrario.utility;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

public abstract class FactoryManager extends AsyncTask<Void, Void, Void> {
	public static final int FACTORY_PENDING = 0;
	public static final int FACTORY_RUNNING = 1;
	public static final int FACTORY_FINISHED = -1;
	public static final int FACTORY_CANCELLED = -2;
	
	private Context context;
	private Runnable runnable;
	
	private boolean is_cancel;
	private boolean is_error;
	private int status;
	
	private String errTitle;
	private String errMessage;
	
	public FactoryManager(Context context, Runnable runnable) {
		this.context = context;
		this.runnable = runnable;
		// Without an explicit callback, a context that itself implements Runnable becomes the
		// callback.
		if (this.runnable == null && this.context instanceof Runnable) {
			this.runnable = (Runnable) this.context;
		}
		this.status = FACTORY_PENDING;
		
		this.errTitle = this.errMessage = null;
		this.is_error = this.is_cancel = false;
	}
	
	public void setError(String errTitle, String errMessage) {
		this.errTitle = errTitle;
		this.errMessage = errMessage;
		this.is_error = true;
	}

	public void setCallback(Runnable runnable) {
		this.runnable = runnable;
	}
	
	public void executeFactory() {
		if (this.status == FACTORY_PENDING) {
			this.status = FACTORY_RUNNING;
			// Clears any error or cancel flag set before the start; status never returns to
			// PENDING, so a second call does nothing.
			this.is_error = this.is_cancel = false;

			super.execute();
		}
	}

	public void cancelledFactory() {
		// Only sets flags; AsyncTask.cancel is not called, so this stops nothing by itself.
		this.is_cancel = true;
		this.status = FACTORY_CANCELLED;
	}
	
	public void finishedFactory() {
		this.status = FACTORY_FINISHED;
	}
	
	public int getFactoryStatus() {
		return this.status;
	}
	
	public boolean isCancel() {
		return this.is_cancel;
	}
	
	public boolean isError() {
		return this.is_error;
	}
	
	public String getErrorTitle() {
		return this.errTitle;
	}
	
	public String getErrorMessage() {
		return this.errMessage;
	}
	
	public void sendFactory() {
		// Requires the context to be an Activity because of the cast; the callback runs at once
		// when already on the UI thread, otherwise it is queued.
		if (this.context != null && this.runnable != null) {
			((Activity)this.context).runOnUiThread(this.runnable);
		}
	}

	public void postFactory() {
		// Always queues the callback on the main looper, even from the main thread, and needs no
		// Activity.
		if (this.context != null && this.runnable != null) {
			new Handler(this.context.getMainLooper()).post(this.runnable);
		}
	}
}
