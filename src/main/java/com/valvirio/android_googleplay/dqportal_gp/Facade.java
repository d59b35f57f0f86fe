/*
 * Application subclass that publishes itself as a static singleton and owns one Volley request
 * queue for the whole app, created on first use. Requests carry a tag so a caller can cancel its
 * own batch.
 */
package com.valvirio.android_googleplay.dqportal_gp;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;

/**
 *
 * アプリ全体への処理
 */
public class Facade extends IXVATROApplication
{
	/** Applicationインスタンスの参照  */
	private static Facade instance;

	public static final String defaultTag = Facade.class.getName();

	public static Facade getInstance(){
		return instance;
	}

	private RequestQueue requestQueue;

	/**
	 * Volleyのリクエストを入れるキューの設定
	 */
	public <T> void addToRequestQueue(Request<T> req, Object tag) {
		// Untagged requests share defaultTag, so cancelAll(defaultTag) cancels all of them
		// together.
		req.setTag(tag == null ? defaultTag : tag);
		getRequestQueue().add(req);
	}

	/**
	 * キューをキャンセル
	 */
	public void cancelAll(Object tag) {
		if (requestQueue != null) {
			requestQueue.cancelAll(tag);
		}
	}

	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		return requestQueue;
	}

	@Override
	public void onCreate()
	{
		// Set before super.onCreate so that code run by the base class can already reach
		// getInstance().
		instance = this;
		super.onCreate();
	}
}
