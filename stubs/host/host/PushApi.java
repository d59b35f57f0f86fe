/*
 * Stand-in for the push backend (part of the stand-in server, see StandIn), under /2013-09-01/ as the app's
 * push_server_url setting names it: installations (create, update by objectId, search) and files (upload,
 * update by fileName, search), kept in memory while the server runs. Errors answer {"code","error"}.
 */
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Requests are routed by method, collection and optional key, and handle is synchronized, so
 * exchanges that touch the shared in-memory maps run one at a time. A POST to installations stores
 * a JSON body under a random 16-hex-character objectId. A POST to files/NAME stores fields parsed
 * from a multipart body, and a repeated name gets 409. A PUT merges fields into an existing record
 * and stamps updateDate. A GET keeps records whose fields equal every where entry, and adds no
 * more once limit results are collected.
 */
final class PushApi {
	/** The records of each collection, by their key (installations: objectId, files: fileName). */
	private static final Map<String, Map<String, JsonObject>> store = Map.of("installations", new LinkedHashMap<>(),
			"files", new LinkedHashMap<>());
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern PART_TYPE = Pattern.compile("Content-Type: (\\S+)");

	private PushApi() {}

	static void register(HttpServer server) {
		server.createContext("/2013-09-01/", PushApi::handle);
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().split("/", 4); // "", "2013-09-01", collection, key
		Map<String, JsonObject> records = parts.length < 3 ? null : store.get(parts[2]);
		String key = parts.length < 4 ? null : parts[3];
		String method = ex.getRequestMethod();
		String now = Instant.now().toString();
		JsonObject answer = new JsonObject();
		if (records == null) {
			error(ex, 404, "E404001", "No such collection.");
		} else if (method.equals("GET") && key == null) {
			answer.add("results", search(records, ex.getRequestURI().getRawQuery()));
			StandIn.sendJson(ex, 200, answer.toString());
		} else if (method.equals("POST") && parts[2].equals("installations") && key == null) {
			JsonObject record = JsonParser.parseString(new String(StandIn.body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
			create(ex, records, "objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 16), record, now);
		} else if (method.equals("POST") && parts[2].equals("files") && key != null) {
			if (records.containsKey(key)) {
				error(ex, 409, "E409001", "fileName is duplicated.");
			} else {
				create(ex, records, "fileName", key, upload(ex), now);
			}
		} else if (method.equals("PUT") && key != null) {
			JsonObject record = records.get(key);
			if (record == null) {
				error(ex, 404, "E404001", "No data available.");
				return;
			}
			JsonObject fields = JsonParser.parseString(new String(StandIn.body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
			for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
				record.add(field.getKey(), field.getValue());
			}
			record.addProperty("updateDate", now);
			answer.addProperty("updateDate", now);
			StandIn.sendJson(ex, 200, answer.toString());
		} else {
			error(ex, 405, "E405001", "Request is not supported.");
		}
	}

	/** Stores a new record under key, and answers its key field and createDate. */
	private static void create(HttpExchange ex, Map<String, JsonObject> records, String keyField, String key, JsonObject record,
			String now) throws IOException {
		record.addProperty(keyField, key);
		record.addProperty("createDate", now);
		records.put(key, record);
		JsonObject answer = new JsonObject();
		answer.addProperty(keyField, key);
		answer.addProperty("createDate", now);
		StandIn.sendJson(ex, 201, answer.toString());
	}

	/** The records whose fields equal each of where's (query: where=JSON&limit=N). */
	private static JsonArray search(Map<String, JsonObject> records, String query) {
		JsonObject where = new JsonObject();
		int limit = Integer.MAX_VALUE;
		for (String param : query == null ? new String[0] : query.split("&")) {
			String[] kv = param.split("=", 2);
			String value = URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
			if (kv[0].equals("where")) where = JsonParser.parseString(value).getAsJsonObject();
			if (kv[0].equals("limit")) limit = Integer.parseInt(value);
		}
		JsonArray results = new JsonArray();
		for (JsonObject record : records.values()) {
			boolean match = results.size() < limit;
			for (Map.Entry<String, JsonElement> condition : where.entrySet()) {
				match &= condition.getValue().equals(record.get(condition.getKey()));
			}
			if (match) results.add(record);
		}
		return results;
	}

	/** A multipart/form-data upload: the part "file" gives mimeType and fileSize, each other part a field. */
	private static JsonObject upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		String body = new String(StandIn.body(ex), StandardCharsets.ISO_8859_1);
		JsonObject record = new JsonObject();
		for (String part : body.split(Pattern.quote(boundary))) {
			int sep = part.indexOf("\r\n\r\n");
			if (sep < 0) continue;
			String head = part.substring(0, sep);
			String content = part.substring(sep + 4, part.length() - 2);
			Matcher name = PART_NAME.matcher(head);
			if (!name.find()) continue;
			if (name.group(1).equals("file")) {
				Matcher mime = PART_TYPE.matcher(head);
				record.addProperty("mimeType", mime.find() ? mime.group(1) : "application/octet-stream");
				record.addProperty("fileSize", content.length());
			} else {
				record.addProperty(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return record;
	}

	private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("error", message);
		StandIn.sendJson(ex, status, o.toString());
	}
}
