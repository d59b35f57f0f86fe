/*
 * Holds the spellings the content server's API shares with this library: names of query parameters
 * sent with requests, one fixed parameter value, and the JSON field names read from responses. A
 * value changed here no longer matches what the server sends or expects, so both sides must change
 * together.
 */
package net.ixvatro.sqmk.android.lib.res.strings;

/**
 * Names of the request parameters and response fields of the content server's API (see
 * IXVATROUrls for its paths and headers). The stand-in server (stubs/host/host/SqmkApi) uses the
 * same constants.
 */
public class IXVATROTags {

	// request parameters
	public static final String HTTP_PARAM_APP_VER = "app_ver";
	/**
	 * buildUri runs parameter names through Uri.encode as well, and these lowercase letters and
	 * underscores pass through it unchanged.
	 */
	public static final String HTTP_PARAM_BIN_ID = "bin_id";
	public static final String HTTP_PARAM_CAMPAIGN_ID = "campaign_id";
	public static final String HTTP_PARAM_CLVER = "clver";
	public static final String HTTP_PARAM_DIST = "dist";
	public static final String HTTP_PARAM_LIST_TYPE = "list_type";
	public static final String HTTP_PARAM_MODEL_ID = "model_id";
	public static final String HTTP_PARAM_ONETIMEKEY = "onetimekey";
	public static final String HTTP_PARAM_OS_TYPE = "os_type";
	public static final String HTTP_PARAM_OS_VER = "os_ver";
	public static final String HTTP_PARAM_PASSCODE = "passcode";
	public static final String HTTP_PARAM_RGRP = "rgrp";
	public static final String HTTP_PARAM_XA = "xa";
	public static final String HTTP_PARAM_XC = "xc";
	public static final String HTTP_PARAM_XU = "xu";

	/** Value of HTTP_PARAM_DIST: the app comes from Google Play. */
	public static final String HTTP_VALUE_DIST_GOOGLE_PLAY = "googleplay";

	// response fields
	public static final String JSON_TAG_RESULT = "result";
	/**
	 * Response names must match the server's JSON keys exactly, since org.json lookups such as the
	 * getString in ResItem are case-sensitive and throw JSONException when the key is absent.
	 */
	public static final String JSON_TAG_RMES = "rmes";
	public static final String JSON_TAG_DATE = "date";
	public static final String JSON_TAG_CAMP_LIST = "camp_list";
	public static final String JSON_TAG_CAMPAIGNID = "campaignid";
	public static final String JSON_TAG_CAMPAIGN_NAME = "campaign_name";
	public static final String JSON_TAG_CAMPAIGN_TYPE = "campaign_type";
	public static final String JSON_TAG_MEMBER_TYPE = "member_type";
	public static final String JSON_TAG_STATUS = "status";
	public static final String JSON_TAG_START_DATE = "start_date";
	public static final String JSON_TAG_END_DATE = "end_date";
	/**
	 * msg_1 to msg_3 form a numbered series, as do return_info1 to return_info3 below; one
	 * numbering has an underscore before the digit and the other does not.
	 */
	public static final String JSON_TAG_MSG_1 = "msg_1";
	public static final String JSON_TAG_MSG_2 = "msg_2";
	public static final String JSON_TAG_MSG_3 = "msg_3";
	public static final String JSON_TAG_PASSCODE = "passcode";
	public static final String JSON_TAG_RES_TYPE = "res_type";
	public static final String JSON_TAG_RETURN_GRP = "return_grp";
	public static final String JSON_TAG_RETURN_CODE = "return_code";
	public static final String JSON_TAG_RETURN_INFO1 = "return_info1";
	public static final String JSON_TAG_RETURN_INFO2 = "return_info2";
	public static final String JSON_TAG_RETURN_INFO3 = "return_info3";
	public static final String JSON_TAG_DIST_CAMPAIGN_ID = "dist_campaign_id";
	public static final String JSON_TAG_ERRCODE = "errcode";
	public static final String JSON_TAG_URL = "url";
	public static final String JSON_TAG_VERSION = "version";
	public static final String JSON_TAG_RESKEY = "reskey";
	public static final String JSON_TAG_RESLIST = "reslist";
	/** File name of a reslist entry; the file is fetched from the list's url + "/" + name. */
	public static final String JSON_TAG_FILENAME = "filename";
}
