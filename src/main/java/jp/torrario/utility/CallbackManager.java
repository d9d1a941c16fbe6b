/*
 * Abstract Runnable base that holds a Context for subclasses' run bodies.
 */
package jp.torrario.utility;

import android.content.Context;

public abstract class CallbackManager implements Runnable {
	protected Context context;
	
	public CallbackManager(Context context) {
		this.context = context;
	}
}
