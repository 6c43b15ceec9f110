// Stand-in for the banner ad service that AdsActivity asks; the real one can't be had here.
// Run: java stubs/banner/BannerServer.java PORT APP_ID...
// POST /ads/banner.php with pac=<asking app> answers {"name", "poster"} for the first APP_ID that is
// not the asking app, or 404; GET /posters/<app>.png serves stubs/banner/posters/<app>.png, or 404.
package banner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class BannerServer {
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
	}

	public static HttpServer start(int port, String... apps) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ads/banner.php", exchange -> {
			String pac = null;
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
				if (pair.startsWith("pac=")) {
					pac = URLDecoder.decode(pair.substring(4), "UTF-8");
				}
			}
			for (String app : apps) {
				if (!app.equals(pac)) {
					String poster = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/posters/" + app + ".png";
					send(exchange, 200, ("{\"name\":\"" + app + "\",\"poster\":\"" + poster + "\"}").getBytes("UTF-8"));
					return;
				}
			}
			send(exchange, 404, new byte[0]);
		});
		server.createContext("/posters/", exchange -> {
			Path file = Path.of("stubs/banner/posters", Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
			if (Files.isRegularFile(file)) {
				send(exchange, 200, Files.readAllBytes(file));
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
