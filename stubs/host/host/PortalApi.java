/*
 * Stand-in for the portal web server (part of the stand-in server, see StandIn): getcopyright, getleftmenu
 * and the menu's icon files, under /portal/v<versionName>/ as ContentInfo.getPortalUrl() builds it.
 */
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Year;

final class PortalApi {
	private PortalApi() {}

	static void register(HttpServer server) {
		server.createContext("/portal/", PortalApi::handle);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		String[] parts = path.split("/", 4); // "", "portal", "v<version>", rest
		if (parts.length < 4 || !parts[2].startsWith("v")) {
			StandIn.send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String base = "http://127.0.0.1:" + StandIn.PORT + "/portal/" + parts[2];
		String rest = "/" + parts[3];
		if (rest.equals("/getcopyright/")) {
			JsonObject data = new JsonObject();
			data.addProperty("copyright", String.format(StandIn.text("portal/copyright.txt"), Year.now().getValue()));
			envelope(ex, true, data);
		} else if (rest.equals("/getleftmenu/")) {
			if (!"os=A".equals(query)) {
				envelope(ex, false, null);
				return;
			}
			JsonObject data = JsonParser.parseString(StandIn.text("portal/leftmenu.json")).getAsJsonObject();
			for (String list : new String[] {"pickup", "new", "list"}) {
				for (JsonElement item : data.getAsJsonObject("app").getAsJsonArray(list)) {
					JsonObject o = item.getAsJsonObject();
					o.addProperty("icon_url", base + o.get("icon_url").getAsString());
				}
			}
			envelope(ex, true, data);
		} else if (rest.startsWith("/icon/")) {
			byte[] png;
			try {
				png = StandIn.data("portal" + rest);
			} catch (IOException e) {
				StandIn.send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			StandIn.send(ex, 200, "image/png", png);
		} else {
			StandIn.send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** The {success, data} envelope CustomRequest parses. */
	private static void envelope(HttpExchange ex, boolean success, JsonElement data) throws IOException {
		JsonObject o = new JsonObject();
		o.addProperty("success", success);
		if (data != null) o.add("data", data);
		StandIn.sendJson(ex, 200, o.toString());
	}
}
