/*
 * Provides the shared request and response flow for the server API calls. A one-time static init
 * builds the library state that every instance depends on: it creates the InfoManager, checks a
 * build-number resource, formats the version strings, reads the break session and creates a
 * main-looper Handler. An instance's call resets its results and runs the subclass's callApi.
 * callApi sends a GET or POST through innerGetHttp with default headers and, for the Oth variants,
 * a one-time key and a SHA-256 request signature header. NetUtils hands the response to onReceive,
 * which decodes it into JSON and posts a ResponseRunnable to the Handler, where getResult,
 * checkOth and the subclass hooks run.
 */
package net.ixvatro.sqmk.android.lib.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.manager.ContentsInfo;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;
import net.ixvatro.sqmk.android.lib.utils.Misc;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils.GetAsyncHttpException;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils.OnGetAsyncHttpListener;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiBase implements NetUtils.OnGetAsyncHttpListener {

	/**
	 * Result codes read from the response's result field by getResult; any code other than
	 * RESULT_SUCCESS leaves mSuccess false.
	 */
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_MAINTENANCE = 6;
	public static final int RESULT_NG = 9;
	public static final int RESULT_SESSION_NG = 10;
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static final String VERSION = "EX.1.0.6";

	/**
	 * Loads confPas through the InfoManager's class, so sInfoManager must already be set. Returns
	 * false when the resource is absent and true when its text matches the build number. When the
	 * resource exists but differs, it throws, so init stops instead of trying the next location.
	 */
	private static boolean checkBuildNo(String confPas) throws Exception {
		Long buildno = 1443404479L;
		boolean isExist = false;
		InputStream is = sInfoManager.getClass().getResourceAsStream(confPas);
		if (is != null) {
			isExist = true;
			String confStr = Misc.inputStreamToString(is, "ISO-8859-1");
			// Whole-text equality, so a trailing newline or space in the resource counts as a
			// mismatch.
			if (!confStr.equals(buildno.toString())) {
				String msg = "Unmatch Lib Buildno. Please set correct 'ct.inf' in " + confPas;
				Log.e("net.ixvatro.lib", msg);
				throw new Exception(msg);
			}
		}
		return isExist;
	}

	/**
	 * Returns a new map on each call, so callers may add their own entries; th adds the XA and XU
	 * values to the four device and app values.
	 */
	public static HashMap<String, String> getDefaultParam(boolean th) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put(IXVATROTags.HTTP_PARAM_BIN_ID, getInfoManager().getBinId());
		param.put(IXVATROTags.HTTP_PARAM_OS_VER, getInfoManager().getOSVersion());
		param.put(IXVATROTags.HTTP_PARAM_MODEL_ID, getInfoManager().getModel());
		param.put(IXVATROTags.HTTP_PARAM_APP_VER, getInfoManager().getVersionStr());
		if (th) {
			param.put(IXVATROTags.HTTP_PARAM_XA, getInfoManager().getXA());
			param.put(IXVATROTags.HTTP_PARAM_XU, getInfoManager().getXU());
		}
		return param;
	}

	private static final String VERSION_FORMAT = "%s.%d";
	private static final String VERSION_PARAM_FORMAT = "%s=%s";
	private static final String CT_INJAR = "/net/ixvatro/sqmk/android/lib/res/ct.inf";
	private static final String CT_ASSET = "/assets/ct.inf";

	/**
	 * Must run before any instance is created or called, because getContext, the default headers
	 * and the version strings all read the static fields set here. The jar copy of the
	 * build-number file is checked first and the assets copy only when the jar copy is absent;
	 * init throws when neither exists. Calling init again replaces all static state.
	 */
	public static void init(Activity activity, String contentsId, String platform, String key, String imageFile, String developersName) throws Exception {
		sInfoManager = InfoManager.getInfoManager(new ContentsInfo(activity, contentsId, platform, key,
				imageFile, developersName));

		if (!checkBuildNo(CT_INJAR)) {
			if (!checkBuildNo(CT_ASSET)) {
				String msg = "Not specified buildno. Please set correct 'ct.inf' in " + CT_ASSET;
				Log.e("net.ixvatro.lib", msg);
				throw new Exception(msg);
			}
		}

		// With "%s.%d" this gives "EX.1.0.6.1443404479". sCookieVer becomes "<CLVER tag>=<that
		// value>", which innerGetHttp appends to every GET URL.
		sVer = String.format(VERSION_FORMAT, VERSION, 1443404479L);
		sCookieVer = String.format(VERSION_PARAM_FORMAT, IXVATROTags.HTTP_PARAM_CLVER, sVer);
		sBreakSession = fetchBreakSession();

		sActivity = activity;
		// sHandler stays null until this Runnable has run on the UI thread, and onReceive posts
		// every response to it.
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sHandler = new Handler(sActivity.getMainLooper());
			}
		});
	}

	private String getFirstKey() {
		return InfoManager.getInfoManager().getFirstKey();
	}

	/**
	 * Chooses the separator by whether a '?' is already present: "a?x=1" plus "y=2" gives
	 * "a?x=1&y=2", while "a" plus "y=2" gives "a?y=2". param must already be encoded.
	 */
	private String addParamToUrl(String url, String param) {
		return url.indexOf("?") > -1 ? url + "&" + param : url + "?" + param;
	}

	/**
	 * Reads the "brksession" preference of another installed package through a restricted package
	 * context. Returns the fixed default when the key is missing, and null, after logging, when
	 * the package context or preferences cannot be obtained.
	 */
	private static String fetchBreakSession() {
		String result = null;
		try {
			Context context = sInfoManager.getContext().createPackageContext(
					"com.ixvatro.internal.sqmkbrkapp", Context.CONTEXT_RESTRICTED);
			SharedPreferences pref = context.getSharedPreferences("Settings",
					Activity.MODE_PRIVATE);
			result = pref.getString("brksession", "00000000000000000000000000000000");
		} catch (Exception e) {
			IXVATROApplication.printStackTrace(null, e);
		}
		return result;
	}

	private static String sBreakSession = null;

	protected static void setBreakSession(String session) {
		ApiBase.sBreakSession = session;
	}

	public static String getBreakSession() {
		return sBreakSession;
	}

	/**
	 * Adds the session header only when sBreakSession is non-null, and always sets Accept-Language
	 * to the default Locale string, such as "en_US". Existing entries under those keys are
	 * replaced.
	 */
	public static void getDefaultHeaders(Map<String, List<String>> headers) {
		if (sBreakSession != null) {
			List<String> bs = new ArrayList<String>();
			bs.add(sBreakSession);
			headers.put(IXVATROUrls.HTTP_HEADER_X_SQSM_SESSION, bs);
		}

		List<String> alValue = new ArrayList<String>();
		alValue.add(Locale.getDefault().toString());
		headers.put(IXVATROUrls.HTTP_HEADER_ACCEPT_LANGUAGE, alValue);
	}

	public static Map<String, List<String>> getDefaultHeaders() {
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		getDefaultHeaders(headers);
		return headers;
	}

	public static String getLibVersion() {
		return sVer;
	}

	/**
	 * Uses the default locale and time zone; returns null when the text does not match the
	 * pattern.
	 */
	public static Date strToDate(String string) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = df.parse(string);
		} catch (ParseException e) {
		}
		return date;
	}

	/**
	 * Same pattern as strToDate, so its output parses back with that method.
	 */
	public static String getCurrentDateStr() {
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		Date date = new Date();
		return df.format(date);
	}

	static Activity sActivity = null;

	public static Activity getActivity() {
		return sActivity;
	}

	public static Context getContext() {
		return getInfoManager().getContext();
	}

	private static InfoManager sInfoManager = null;

	public static InfoManager getInfoManager() {
		return sInfoManager;
	}

	static Handler sHandler = null;

	private static String sVer = null;

	private static String sCookieVer = null;

	/**
	 * Raw message field from the last response; getResult uses it only as the maintenance message.
	 */
	private String mRMes;

	/**
	 * mResCode, mResultMessage, mSuccess and mLastException are package-visible because
	 * ResponseRunnable overwrites them directly.
	 */
	int mResCode;

	/**
	 * True from the moment a request is dispatched until onReceive runs.
	 */
	private boolean mProcessing;

	/**
	 * Key sent with the last signed request; checkOth hashes it to verify the response.
	 */
	private String mLastOneTimeKey;

	/**
	 * Whether the last request was signed; when false, checkOth accepts any response.
	 */
	private boolean mNeedOth;

	String mResultMessage;

	boolean mSuccess;

	NetUtils.GetAsyncHttpException mLastException;

	/**
	 * Setting true also resets the code and both messages. Setting false changes only the flag, so
	 * the earlier code and message remain.
	 */
	protected void setSuccess(boolean b) {
		mSuccess = b;
		if (mSuccess) {
			mResCode = RESULT_SUCCESS;
			mRMes = "";
			mResultMessage = "";
		}
	}

	/**
	 * Results are reset before sending so values from an earlier call don't leak into this one.
	 * Any exception from callApi is rethrown as an ApiException with the original as its cause.
	 * Results arrive later, through onReceive.
	 */
	public void call() {
		initResults();
		try {
			callApi();
		} catch (Exception e) {
			IXVATROApplication.printStackTrace(this, e);
			ApiException apiException = new ApiException(this);
			apiException.initCause(e);
			throw apiException;
		}
	}

	/**
	 * Runs after the default headers are added, so entries added here can replace them, and before
	 * makeOth, so they are sent with the signed request.
	 */
	protected void addHeader(Map<String, List<String>> headers) {
	}

	protected abstract void callApi();

	/**
	 * Called by ResponseRunnable after responceApi returns true. It routes to responceSuccess or
	 * responceFail by mSuccess and returns that flag.
	 */
	protected boolean checkResult(JSONObject json) {
		if (mSuccess) {
			responceSuccess(mResCode, mResultMessage);
		} else {
			responceFail(json);
		}

		return mSuccess;
	}

	protected void responceSuccess(int resCode, String resultMessage) {

	}

	/**
	 * Uses a slash-separated pattern, unlike strToDate. Returns null when the key is missing or
	 * the text does not parse, because parsing a null string throws and that exception is caught.
	 */
	public Date getDateValue(JSONObject json, String key) {
		Date ret = null;
		try {
			String dateStr = getValue(json, key);
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			ret = format.parse(dateStr);
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * Unsigned GET; getHttpOth sends the same request with a one-time key and a signature header.
	 */
	protected void getHttp(String uri, Map<String, List<String>> headers,
			Map<String, String> params) {
		innerGetHttp(0, uri, headers, params, false);
	}

	protected void getHttpOth(String uri, Map<String, List<String>> headers,
			Map<String, String> params) {
		innerGetHttp(0, uri, headers, params, true);
	}

	/**
	 * Returns -1 when the key is missing, holds "null" or is not an integer, so a real value of -1
	 * cannot be told apart from a failure.
	 */
	public int getIntValue(JSONObject json, String key) {
		int ret = -1;
		try {
			String str = getValue(json, key);
			ret = Integer.parseInt(str);
		} catch (Exception ex) {
		}
		return ret;
	}

	public NetUtils.GetAsyncHttpException getLastException() {
		return mLastException;
	}

	/**
	 * Path segments in order: api, group id, then content id.
	 */
	protected List<String> getPaths(String api) {
		List<String> paths = new ArrayList<String>();
		paths.add(api);
		paths.add(getInfoManager().getGroupId());
		paths.add(getInfoManager().getId());
		return paths;
	}

	public int getResCode() {
		return mResCode;
	}

	public String getResultMessage() {
		return mResultMessage;
	}

	public boolean getSuccess() {
		return mSuccess;
	}

	/**
	 * Returns null for a null object, a missing key or the literal text "null". org.json's
	 * getString turns numbers into text, which getIntValue relies on. Any <br> in any letter case
	 * becomes a newline: "a<BR>b" gives "a\nb".
	 */
	public String getValue(JSONObject json, String key) {
		String ret = null;
		try {
			String str = json != null ? json.getString(key) : null;
			if (str != null && !"null".equals(str)) {
				ret = str.replaceAll("<[Bb][Rr]>", "\n");
			}
		} catch (JSONException e) {
		}
		return ret;
	}

	/**
	 * method 0 sends a GET and any other value sends a POST. A null headers map is replaced by a
	 * new one, so the default and subclass headers are always added.
	 */
	protected void innerGetHttp(int method, String uri, Map<String, List<String>> headers,
			Map<String, String> params, boolean needOth) {
		mNeedOth = needOth;
		if (headers == null) {
			headers = new HashMap<String, List<String>>();
		}
		getDefaultHeaders(headers);
		addHeader(headers);

		if (method == 0) {
			String outUrl = addParamToUrl(uri, sCookieVer);
			if (params != null) {
				// Each key and value is encoded with Uri.encode and appended after the version
				// parameter.
				for (Map.Entry<String, String> param : params.entrySet()) {
					outUrl = addParamToUrl(outUrl, Uri.encode(param.getKey()) + "=" + Uri.encode(param.getValue()));
				}
			}
			// The one-time key is appended before makeOth runs, so the signed query includes it
			// along with every other parameter.
			if (mNeedOth) {
				outUrl = addParamToUrl(outUrl, IXVATROTags.HTTP_PARAM_ONETIMEKEY + "="
						+ getOneTimeKey());
				makeOth(headers, outUrl, null);
			}
			NetUtils.getAsyncHttpWithCookie(outUrl, headers, null, this, getContext());
		} else {
			if (params == null) {
				params = new HashMap<String, String>();
			}
			// These entries go into the caller's map when one is passed, so that map gains CLVER
			// and, when signed, the one-time key.
			params.put(IXVATROTags.HTTP_PARAM_CLVER, sVer);
			if (mNeedOth) {
				params.put(IXVATROTags.HTTP_PARAM_ONETIMEKEY, getOneTimeKey());
				makeOth(headers, uri, params);
			}
			NetUtils.postAsyncHttpWithCookie(uri, headers, params, this, getContext());
		}
		mProcessing = true;
	}

	/**
	 * Each call makes a new random UUID and replaces the stored key. A second signed request sent
	 * before the first response arrives therefore changes the key that checkOth verifies against.
	 */
	private String getOneTimeKey() {
		mLastOneTimeKey = UUID.randomUUID().toString();
		return mLastOneTimeKey;
	}

	public boolean isProcessing() {
		return mProcessing;
	}

	/**
	 * Starts from the failure defaults, so a null json leaves the failure state, RESULT_NG and the
	 * communication-failure message. Each known code sets its own message, and a code outside the
	 * switch keeps the default message. A missing or non-integer result field gives RESULT_NG with
	 * the invalid-response message. For example, code 6 with no message field uses the fixed
	 * maintenance text.
	 */
	final void getResult(JSONObject json) {
		initResults();

		if (json != null) {
			try {
				mResCode = json.getInt(IXVATROTags.JSON_TAG_RESULT);

				mRMes = getValue(json, IXVATROTags.JSON_TAG_RMES);

				switch (mResCode) {
				case RESULT_SUCCESS:
					mSuccess = true;
					mResultMessage = "";
					break;
				case RESULT_MAINTENANCE:
					mResultMessage = mRMes;
					if (mResultMessage == null) {
						mResultMessage = "メンテナンス中です\nしばらくしてからもう一度お試しください";
					}
					break;
				case RESULT_NG:
					mResultMessage = "API エラーです";
					break;
				case -1:
					mResultMessage = "エラーです";
					break;
				case RESULT_SESSION_NG:
					mResultMessage = "セッションエラーです";
					break;
				}
			} catch (JSONException e) {
				mResultMessage = "不正な戻り値です";
				mSuccess = false;
				mResCode = RESULT_NG;
			}
		}
	}

	/**
	 * Failure state is the starting point for every call and every response; mProcessing is also
	 * cleared.
	 */
	private void initResults() {
		mResultMessage = "通信に失敗しました";
		mSuccess = false;
		mResCode = RESULT_NG;
		mProcessing = false;
	}

	// Adds a request signature header built from the path, query, encoded params and the first half of the first key.
	private void makeOth(Map<String, List<String>> headers, String uri,
			Map<String, String> params) {
		// Parameters are joined as key=value pairs with URLEncoder's default-charset overload,
		// which encodes a space as '+' ({a:"x y"} gives "a=x+y"). The leading '&' is then dropped.
		// Entries follow the map's iteration order, so the signature depends on that order.
		String sha256Param = "";
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				sha256Param += "&"
						+ URLEncoder.encode(param.getKey())
						+ "="
						+ URLEncoder.encode(param.getValue());
			}
			if (sha256Param.length() > 0) {
				sha256Param = sha256Param.substring(1);
			}
		}

		// For GET the parameters are already in the query and params is null. For POST the query
		// is whatever the URI carries, and a null query is written as "null" by the string
		// concatenation.
		Uri urlPack = Uri.parse(uri);
		String urlQuery = urlPack.getQuery();
		String urlPath = urlPack.getPath();

		String firstKey = getFirstKey();
		// Integer division gives the first half, with the middle character of an odd-length key
		// left for checkOth's second half: for length 5, this takes 2 characters and checkOth
		// takes 3.
		String halfKey = firstKey.substring(0, firstKey.length() / 2);
		String baseStr = urlPath + "|"
				+ urlQuery + "|"
				+ sha256Param + "|"
				+ halfKey;
		String shaStr = Misc.getSHA256(baseStr);

		// When Misc.getSHA256 returns null, the request is sent without the signature header.
		if (shaStr != null) {
			List<String> oth = new ArrayList<String>();
			oth.add(shaStr);
			headers.put(IXVATROUrls.HTTP_HEADER_REQOTH, oth);
		}
	}

	@Override
	public void onReceive(String url, HttpResponse resp, InputStream is,
			NetUtils.GetAsyncHttpException e) {
		mProcessing = false;
		mLastException = e;

		// rawBody is the URL-decoded text before carriage returns are removed, and the response
		// signature is checked against it. If decoding throws, rawBody stays as read.
		String resBody = Misc.inputStreamToString(is, "UTF-8");
		// Body as received (after URL decoding), used for the response signature check
		String rawBody = resBody;

		try {
			resBody = URLDecoder.decode(resBody, "UTF-8");
			rawBody = resBody;
			resBody = resBody.replace("\r", "");
		} catch (UnsupportedEncodingException e1) {
			IXVATROApplication.printStackTrace(this, e1);
		}

		// A first parse failure triggers a retry with newlines removed; jsonRes stays null if the
		// retry also fails.
		JSONObject jsonRes = null;
		try {
			jsonRes = new JSONObject(resBody);
		} catch (JSONException e1) {
			resBody = resBody.replace("\n", "");
			try {
				jsonRes = new JSONObject(resBody);
			} catch (JSONException e2) {
			}
		}
		// Everything the result steps need is packed into the Runnable and posted to the
		// main-looper Handler, so getResult and the subclass callbacks run on the main thread.
		ResponseRunnable r = new ResponseRunnable(this);
		r.mJson = jsonRes;
		r.mResponse = resp;
		r.mResBody = rawBody;

		sHandler.post(r);
	}

	/**
	 * Signed and unsigned POST counterparts of getHttp and getHttpOth.
	 */
	protected void postHttp(String uri, Map<String, List<String>> headers,
			Map<String, String> params) {
		innerGetHttp(1, uri, headers, params, false);
	}

	protected void postHttpOth(String uri, Map<String, List<String>> headers,
			Map<String, String> params) {
		innerGetHttp(1, uri, headers, params, true);
	}

	/**
	 * Receives null when the signature check fails, and otherwise the parsed object, which may
	 * itself be null.
	 */
	protected abstract void responceFail(JSONObject json);

	/**
	 * Returning true sends the result on to checkResult; returning false calls responceFail with
	 * the same object.
	 */
	protected abstract boolean responceApi(JSONObject json);

	// Verifies the response signature header against the one-time key, the body and the second half of the first key.
	final boolean checkOth(String body, HttpResponse response) {
		boolean ret = false;
		// Unsigned requests and responses with a non-success code pass without a check. A null
		// response, or one without the signature header, fails.
		if (!mNeedOth) {
			ret = true;
		} else if (mResCode != RESULT_SUCCESS) {
			ret = true;
		} else if (response != null) {
			Header[] othHead = response.getHeaders(IXVATROUrls.HTTP_HEADER_RESOTH);
			if (othHead.length > 0) {
				String headOth = othHead[0].getValue();
				String firstKey = getFirstKey();
				// Uses the second half of the key, from length/2 to the end, and hashes
				// "oneTimeKey|body|halfKey". Only the first signature header is compared.
				String halfKey = firstKey.substring(firstKey.length() / 2);
				String baseStr = mLastOneTimeKey + "|" + body + "|" + halfKey;
				String shaStr = Misc.getSHA256(baseStr);

				ret = headOth.equals(shaStr);
				// When the first digest does not match, the legacy digest is tried, and a match
				// with either one passes.
				if (!ret) {
					shaStr = Misc.getSHA256ForLegacyOSVer(baseStr);
					ret = headOth.equals(shaStr);
				}
			}
		}
		return ret;
	}

}
