/*
 * Stand-in for the content server (part of the stand-in server, see StandIn): the API that
 * net.ixvatro.sqmk.android.lib calls (getdate, campinfo, campaign, campdistcd, reslist) and the
 * resource files, under /sqmk/ as the app's setting sqmk_server_url names it. It speaks the
 * library's protocol with the library's own constants (IXVATROTags, IXVATROUrls, ResDecoder):
 * bodies URL-encoded JSON, signed requests checked and their answers signed with the app's
 * setting sqmk_key. Campaigns come from data/sqmk/campaigns.json; a resource group is the folder
 * data/sqmk/res/GROUP/ and its files are served as ResDecoder encodes them, each payload followed
 * by its CRC32. A group without a folder has no content right (errcode 2507).
 */
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.ixvatro.sqmk.android.lib.manager.AppCampaignManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROTags;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;
import net.ixvatro.sqmk.android.lib.utils.Misc;
import net.ixvatro.sqmk.android.lib.utils.ResDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * handle splits the path after /sqmk/ into exactly three segments; res requests go to file, and
 * the rest are API calls whose parameters come from the form body or the query. Every API call
 * except campinfo and reslist must carry a SHA-256 header over path, query, body and the first
 * half of sqmk_key, which is reread from settings.xml on each request. Their answers are then
 * signed with the one-time key and the key's second half. A bad signature answers result 9 before
 * the path is checked, so an unknown signed path gets result 9 rather than 404. Campaign status
 * compares the current time string with the start and end dates lexically. A passcode is right
 * when the campaign lists it, or when distCode derives it from the client's xc and another
 * campaign that points to this one. reslist versions a group by a CRC32 over its sorted file names
 * and contents, masked to 31 bits. file writes an 8-byte little-endian length of payload plus CRC,
 * then the payload encoded with the hex-decoded key.
 */
final class SqmkApi {
	private SqmkApi() {}

	static final String BASE = "/sqmk/";
	private static final String RES = "res";

	static final int ERRCODE_INVALID_PARAM = 2503;
	static final int ERRCODE_NO_CONTENT_RIGHT = 2507;

	static void register(HttpServer server) {
		server.createContext(BASE, SqmkApi::handle);
	}

	/** The app's setting NAME (src/main/res/values/settings.xml). */
	static String setting(String name) throws IOException {
		String xml = new String(Files.readAllBytes(new File("src/main/res/values/settings.xml").toPath()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<string name=\"" + name + "\"[^>]*>([^<]*)</string>").matcher(xml);
		if (!m.find()) throw new IOException("no setting " + name);
		return m.group(1);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String[] parts = path.substring(BASE.length()).split("/"); // api, group, id  |  res, group, file
		if (parts.length != 3) {
			StandIn.send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String key = setting("sqmk_key");
		if (parts[0].equals(RES)) {
			file(ex, key, parts[1], parts[2]);
			return;
		}
		boolean post = "POST".equals(ex.getRequestMethod());
		String raw = post ? new String(StandIn.body(ex), StandardCharsets.ISO_8859_1) : ex.getRequestURI().getQuery();
		Map<String, String> params = form(post ? raw : ex.getRequestURI().getRawQuery());
		boolean signed = !parts[0].equals(IXVATROUrls.APP_CAMPINFO_PATH) && !parts[0].equals(IXVATROUrls.RES_LIST_PATH);
		JsonObject res = new JsonObject();
		if (signed) {
			// ApiBase.makeOth: path|query|form|first half of the key (a POST has no query: "null")
			String base = path + "|" + (post ? "null" : raw) + "|" + (post ? raw : "") + "|" + key.substring(0, key.length() / 2);
			String oth = ex.getRequestHeaders().getFirst(IXVATROUrls.HTTP_HEADER_REQOTH);
			if (!Misc.getSHA256(base).equals(oth)) {
				res.addProperty(IXVATROTags.JSON_TAG_RESULT, 9);
				res.addProperty(IXVATROTags.JSON_TAG_RMES, "signature");
				answer(ex, res, null, key);
				return;
			}
		}
		res.addProperty(IXVATROTags.JSON_TAG_RESULT, 0);
		switch (parts[0]) {
		case IXVATROUrls.APP_GETDATE_PATH:
			res.addProperty(IXVATROTags.JSON_TAG_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			break;
		case IXVATROUrls.APP_CAMPINFO_PATH:
			res.add(IXVATROTags.JSON_TAG_CAMP_LIST, campInfo(params.get(IXVATROTags.HTTP_PARAM_LIST_TYPE)));
			break;
		case IXVATROUrls.APP_CAMPAIGN_PATH:
			res.add(IXVATROTags.JSON_TAG_CAMP_LIST, campaign(params));
			break;
		case IXVATROUrls.APP_CAMPDISTCD_PATH:
			res.add(IXVATROTags.JSON_TAG_CAMP_LIST, campDistCd(params));
			break;
		case IXVATROUrls.RES_LIST_PATH:
			resList(ex, params, res, key);
			break;
		default:
			StandIn.send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		answer(ex, res, signed ? params.get(IXVATROTags.HTTP_PARAM_ONETIMEKEY) : null, key);
	}

	/** Sends res URL-encoded, signed as ApiBase.checkOth checks it when oneTimeKey is given. */
	private static void answer(HttpExchange ex, JsonObject res, String oneTimeKey, String key) throws IOException {
		String json = res.toString();
		if (oneTimeKey != null) {
			ex.getResponseHeaders().set(IXVATROUrls.HTTP_HEADER_RESOTH,
					Misc.getSHA256(oneTimeKey + "|" + json + "|" + key.substring(key.length() / 2)));
		}
		StandIn.send(ex, 200, "text/plain; charset=UTF-8", URLEncoder.encode(json, "UTF-8").getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> form(String raw) throws IOException {
		Map<String, String> params = new HashMap<>();
		if (raw == null || raw.isEmpty()) return params;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static JsonArray campaigns() throws IOException {
		return JsonParser.parseString(StandIn.text("sqmk/campaigns.json")).getAsJsonArray();
	}

	private static JsonObject campaign(String id) throws IOException {
		for (JsonElement e : campaigns()) {
			if (e.getAsJsonObject().get(IXVATROTags.JSON_TAG_CAMPAIGNID).getAsString().equals(id)) return e.getAsJsonObject();
		}
		return null;
	}

	/** -1 before the campaign, 0 while it runs, 1 after it. */
	private static int when(JsonObject c) {
		String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		if (now.compareTo(c.get(IXVATROTags.JSON_TAG_START_DATE).getAsString()) < 0) return -1;
		return now.compareTo(c.get(IXVATROTags.JSON_TAG_END_DATE).getAsString()) > 0 ? 1 : 0;
	}

	private static int status(JsonObject c) {
		int when = when(c);
		return when == 0 ? AppCampaignManager.STATUS_OK
				: when > 0 ? AppCampaignManager.STATUS_CAMPAIGN_IS_OVER : AppCampaignManager.STATUS_CAMPAIGN_NOT_EXISTS;
	}

	private static final String[] LISTED = {IXVATROTags.JSON_TAG_CAMPAIGNID, IXVATROTags.JSON_TAG_CAMPAIGN_NAME,
			IXVATROTags.JSON_TAG_MEMBER_TYPE, IXVATROTags.JSON_TAG_CAMPAIGN_TYPE, IXVATROTags.JSON_TAG_START_DATE,
			IXVATROTags.JSON_TAG_END_DATE, IXVATROTags.JSON_TAG_MSG_1, IXVATROTags.JSON_TAG_MSG_2, IXVATROTags.JSON_TAG_MSG_3};

	/** The campaigns of a list type (AppCampaignManager.CAMPAIGN_LIST_TYPE_*). */
	private static JsonArray campInfo(String listType) throws IOException {
		JsonArray list = new JsonArray();
		for (JsonElement e : campaigns()) {
			JsonObject c = e.getAsJsonObject();
			int when = when(c);
			boolean listed = String.valueOf(AppCampaignManager.CAMPAIGN_LIST_TYPE_ALL).equals(listType)
					|| String.valueOf(AppCampaignManager.CAMPAIGN_LIST_TYPE_CURRENT).equals(listType) && when == 0
					|| String.valueOf(AppCampaignManager.CAMPAIGN_LIST_TYPE_FUTURE).equals(listType) && when < 0
					|| String.valueOf(AppCampaignManager.CAMPAIGN_LIST_TYPE_OVER).equals(listType) && when > 0;
			if (!listed) continue;
			JsonObject o = new JsonObject();
			for (String tag : LISTED) o.add(tag, c.get(tag));
			o.addProperty(IXVATROTags.JSON_TAG_STATUS, status(c));
			list.add(o);
		}
		return list;
	}

	/** The code a campaign that distributes passcodes gives to one client (xc). */
	private static String distCode(String campaignId, String xc) {
		return Misc.getSHA256(campaignId + "|" + xc).substring(0, 12).toUpperCase();
	}

	/** Applies a passcode: the campaign's own passcodes, or a code that a campaign handed out for it. */
	private static JsonArray campaign(Map<String, String> params) throws IOException {
		String id = params.get(IXVATROTags.HTTP_PARAM_CAMPAIGN_ID);
		String passcode = params.get(IXVATROTags.HTTP_PARAM_PASSCODE);
		JsonObject c = campaign(id);
		JsonObject o = new JsonObject();
		o.addProperty(IXVATROTags.JSON_TAG_CAMPAIGNID, id);
		o.addProperty(IXVATROTags.JSON_TAG_PASSCODE, passcode);
		int status = c == null ? AppCampaignManager.STATUS_CAMPAIGN_NOT_EXISTS : status(c);
		if (status == AppCampaignManager.STATUS_OK) {
			boolean right = passcode != null && c.getAsJsonArray("passcodes").contains(new JsonPrimitive(passcode));
			for (JsonElement e : campaigns()) {
				JsonObject d = e.getAsJsonObject();
				right |= d.has(IXVATROTags.JSON_TAG_DIST_CAMPAIGN_ID) && d.get(IXVATROTags.JSON_TAG_DIST_CAMPAIGN_ID).getAsString().equals(id)
						&& distCode(d.get(IXVATROTags.JSON_TAG_CAMPAIGNID).getAsString(), params.get(IXVATROTags.HTTP_PARAM_XC)).equals(passcode);
			}
			if (right) {
				for (String tag : new String[] {IXVATROTags.JSON_TAG_RES_TYPE, IXVATROTags.JSON_TAG_RETURN_GRP, IXVATROTags.JSON_TAG_RETURN_CODE,
						IXVATROTags.JSON_TAG_RETURN_INFO1, IXVATROTags.JSON_TAG_RETURN_INFO2, IXVATROTags.JSON_TAG_RETURN_INFO3}) {
					if (c.has(tag)) o.add(tag, c.get(tag));
				}
			} else {
				status = AppCampaignManager.STATUS_NG;
			}
		}
		o.addProperty(IXVATROTags.JSON_TAG_STATUS, status);
		JsonArray list = new JsonArray();
		list.add(o);
		return list;
	}

	/** Hands out this client's code of a campaign that distributes passcodes for another one. */
	private static JsonArray campDistCd(Map<String, String> params) throws IOException {
		String id = params.get(IXVATROTags.HTTP_PARAM_CAMPAIGN_ID);
		JsonObject c = campaign(id);
		JsonObject o = new JsonObject();
		o.addProperty(IXVATROTags.JSON_TAG_CAMPAIGNID, id);
		int status = c == null ? AppCampaignManager.STATUS_CAMPAIGN_NOT_EXISTS : status(c);
		if (status == AppCampaignManager.STATUS_OK && c.has(IXVATROTags.JSON_TAG_DIST_CAMPAIGN_ID)) {
			o.add(IXVATROTags.JSON_TAG_DIST_CAMPAIGN_ID, c.get(IXVATROTags.JSON_TAG_DIST_CAMPAIGN_ID));
			o.addProperty(IXVATROTags.JSON_TAG_RETURN_CODE, distCode(id, params.get(IXVATROTags.HTTP_PARAM_XC)));
		} else if (status == AppCampaignManager.STATUS_OK) {
			status = AppCampaignManager.STATUS_NG;
		}
		o.addProperty(IXVATROTags.JSON_TAG_STATUS, status);
		JsonArray list = new JsonArray();
		list.add(o);
		return list;
	}

	/** The folder of a resource group, or null when the stand-in has no data for it. */
	private static File group(String group) {
		if (group == null || !group.matches("\\w+")) return null;
		URL url = SqmkApi.class.getResource("/standin/sqmk/res/" + group);
		if (url == null || !"file".equals(url.getProtocol())) return null;
		File dir = new File(URI.create(url.toString()));
		return dir.isDirectory() && dir.list().length > 0 ? dir : null;
	}

	private static void resList(HttpExchange ex, Map<String, String> params, JsonObject res, String key) throws IOException {
		for (String p : new String[] {IXVATROTags.HTTP_PARAM_BIN_ID, IXVATROTags.HTTP_PARAM_APP_VER, IXVATROTags.HTTP_PARAM_XA,
				IXVATROTags.HTTP_PARAM_XU, IXVATROTags.HTTP_PARAM_RGRP}) {
			if (params.get(p) == null || params.get(p).isEmpty()) {
				res.addProperty(IXVATROTags.JSON_TAG_RESULT, 9);
				res.addProperty(IXVATROTags.JSON_TAG_ERRCODE, ERRCODE_INVALID_PARAM);
				return;
			}
		}
		String group = params.get(IXVATROTags.HTTP_PARAM_RGRP);
		File dir = group(group);
		if (dir == null) {
			res.addProperty(IXVATROTags.JSON_TAG_RESULT, 9);
			res.addProperty(IXVATROTags.JSON_TAG_ERRCODE, ERRCODE_NO_CONTENT_RIGHT);
			return;
		}
		String[] names = dir.list();
		Arrays.sort(names);
		CRC32 version = new CRC32();
		JsonArray list = new JsonArray();
		for (String name : names) {
			version.update(name.getBytes(StandardCharsets.UTF_8));
			version.update(Files.readAllBytes(new File(dir, name).toPath()));
			JsonObject item = new JsonObject();
			item.addProperty(IXVATROTags.JSON_TAG_FILENAME, name);
			list.add(item);
		}
		res.addProperty(IXVATROTags.JSON_TAG_ERRCODE, 0);
		res.addProperty(IXVATROTags.JSON_TAG_URL, "http://" + ex.getRequestHeaders().getFirst("Host") + BASE + RES + "/" + group);
		res.addProperty(IXVATROTags.JSON_TAG_VERSION, String.valueOf(version.getValue() & 0x7fffffff));
		res.addProperty(IXVATROTags.JSON_TAG_RESKEY, Misc.getSHA256(group + "|" + key).substring(0, 32));
		res.add(IXVATROTags.JSON_TAG_RESLIST, list);
	}

	/** A group's file: payload + big-endian CRC32(payload), encoded as ResDecoder decodes it with the key. */
	private static void file(HttpExchange ex, String key, String group, String name) throws IOException {
		File dir = group(group);
		File f = dir == null ? null : new File(dir, name);
		if (f == null || !Arrays.asList(dir.list()).contains(name)) {
			StandIn.send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		byte[] payload = Files.readAllBytes(f.toPath());
		CRC32 crc = new CRC32();
		crc.update(payload);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		plain.write(payload);
		for (int i = 3; i >= 0; i--) plain.write((int) (crc.getValue() >>> (8 * i)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long length = plain.size();
		for (int i = 0; i < 8; i++) out.write((int) (length >>> (8 * i)));
		byte[] keyBytes = new byte[key.length() / 2];
		for (int i = 0; i < keyBytes.length; i++) keyBytes[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
		try {
			new ResDecoder().encode(keyBytes, new ByteArrayInputStream(plain.toByteArray()), out);
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
		StandIn.send(ex, 200, "application/octet-stream", out.toByteArray());
	}
}
