/*
 * Stand-in server (not the real servers): one com.sun.net.httpserver server on this machine that answers
 * the app's portal web API, the content server's API and files, and the push backend. It computes its
 * answers from the requests and from its data files under stubs/server/data (class path: /standin/).
 * The app's settings (res/values/settings.xml) point at it: http://127.0.0.1:PORT.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;

public final class StandIn {
	/** The port the app's settings name (res/values/settings.xml). */
	public static final int PORT = 18765;

	private static HttpServer server;
	private static FileLock lock;

	private StandIn() {}

	/** Starts the server once per JVM; a second JVM on this machine waits until the first one ends. */
	public static synchronized void start() throws IOException {
		if (server != null) return;
		if (lock == null) {
			try {
				lock = new RandomAccessFile(new File("/tmp/dqportal-standin.lock"), "rw")
						.getChannel().lock();
			} catch (OverlappingFileLockException e) {
				// this JVM holds it already (another class loader)
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		PortalApi.register(server);
		SqmkApi.register(server);
		PushApi.register(server);
		server.start();
	}

	/** Stops answering: the app then sees the server down. */
	public static synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		server = null;
	}

	/** A data file of the stand-in (stubs/server/data/NAME). */
	public static byte[] data(String name) throws IOException {
		try (InputStream in = StandIn.class.getResourceAsStream("/standin/" + name)) {
			if (in == null) throw new IOException("no stand-in data " + name);
			return in.readAllBytes();
		}
	}

	public static String text(String name) throws IOException {
		return new String(data(name), StandardCharsets.UTF_8);
	}

	public static byte[] body(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo(out);
		return out.toByteArray();
	}

	public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void sendJson(HttpExchange ex, int status, String json) throws IOException {
		send(ex, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}
}
