package net.ixvatro.sqmk.android.lib.res.strings;

import android.content.Context;
import android.net.Uri;

import java.util.List;
import java.util.Map;

import net.ixvatro.sqmk.android.lib.api.ApiBase;

/**
 * Paths, schemes and headers of the content server's API. Every URL is
 * SERVER/api/groupId/id[?name=value&...], where SERVER is the app's string setting
 * SERVER_URL_SETTING (e.g. http://127.0.0.1:18765/sqmk), which gives the server's scheme and
 * host. The stand-in server (stubs/host/host/SqmkApi) uses the same constants.
 */
public class IXVATROUrls {

	/** Name of the app's string resource that holds the server's URL. */
	public static final String SERVER_URL_SETTING = "sqmk_server_url";

	public static final String APP_GETDATE_PATH = "getdate";
	public static final String APP_CAMPINFO_PATH = "campinfo";
	public static final String APP_CAMPAIGN_PATH = "campaign";
	public static final String APP_CAMPDISTCD_PATH = "campdistcd";
	public static final String RES_LIST_PATH = "reslist";

	/** Scheme of plain calls, used when the server setting names none. */
	public static final String IXVATRO_SCHEME = "http";
	/** Scheme of calls that need a secure channel, used when the server setting names none. */
	public static final String IXVATRO_SCHEME_S = "https";

	public static final String HTTP_HEADER_ACCEPT_LANGUAGE = "Accept-Language";
	/** Request signature (see ApiBase.makeOth). */
	public static final String HTTP_HEADER_REQOTH = "X-Sqsm-ReqOth";
	/** Response signature (see ApiBase.checkOth). */
	public static final String HTTP_HEADER_RESOTH = "X-Sqsm-ResOth";
	public static final String HTTP_HEADER_X_SQSM_SESSION = "X-Sqsm-Session";

	/**
	 * Builds SERVER/path1/path2/...[?name=value&...]. Names and values go in URL-encoded, as
	 * ApiBase adds its GET params.
	 *
	 * @param scheme IXVATRO_SCHEME or IXVATRO_SCHEME_S, taken when the setting has no scheme
	 */
	public static String buildUri(String scheme, List<String> paths, Map<String, String> params) {
		Context context = ApiBase.getContext();
		String server = context.getString(context.getResources().getIdentifier(SERVER_URL_SETTING,
				"string", context.getPackageName()));
		StringBuilder sb = new StringBuilder(server.contains("://") ? server : scheme + "://" + server);
		if (sb.charAt(sb.length() - 1) == '/') {
			sb.setLength(sb.length() - 1);
		}
		for (String path : paths) {
			sb.append('/').append(path);
		}
		if (params != null) {
			char sep = '?';
			for (Map.Entry<String, String> param : params.entrySet()) {
				sb.append(sep).append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
				sep = '&';
			}
		}
		return sb.toString();
	}
}
