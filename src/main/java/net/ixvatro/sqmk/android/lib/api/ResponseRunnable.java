/*
 * Carries one response to the main-thread Handler and runs its owner's result steps in order:
 * getResult, a forced failure when a transport exception was recorded, the signature check, then
 * responceApi with checkResult, or responceFail.
 */
package net.ixvatro.sqmk.android.lib.api;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

class ResponseRunnable implements Runnable {
	public JSONObject mJson;
	public HttpResponse mResponse;
	public String mResBody;
	final ApiBase owner;

	ResponseRunnable(ApiBase owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (mJson != null) {
		}
		owner.getResult(mJson);
		if (owner.mLastException != null) {
			owner.mSuccess = false;
		}
		// A failed signature check sets code 9 (RESULT_NG) and passes null, so subclasses handle
		// it like an empty response.
		if (!owner.checkOth(mResBody, mResponse)) {
			owner.mSuccess = false;
			owner.mResCode = 9;
			owner.mResultMessage = "不正な戻り値です";
			owner.responceFail(null);
		} else if (owner.responceApi(mJson)) {
			owner.checkResult(mJson);
		} else {
			owner.responceFail(mJson);
		}
	}
}
