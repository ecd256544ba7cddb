// Stand-in for the feed sites, which this machine cannot reach: an HTTP proxy on this machine that
// answers each proxied GET from the file <folder>/<host><path>. Start: FeedSite PORT FOLDER
package feedsite;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class FeedSite {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	/**
	 * Serves the folder's files: 200 with Last-Modified, 304 when If-Modified-Since is at or
	 * after the file's time (to the second), 404 when there is no such file
	 */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			// A proxied request line carries the whole URL
			URI uri = exchange.getRequestURI();
			File file = new File(folder, uri.getHost() + uri.getPath());
			long modified = file.lastModified() / 1000 * 1000;
			String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
			// Only the RFC 1123 date form parses here, and a malformed If-Modified-Since makes
			// parse throw, unlike HTTP, where a server ignores an invalid date.
			int status = !file.isFile() ? 404 : since != null && ZonedDateTime
					.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
					.toEpochMilli() >= modified ? 304 : 200;
			System.out.println(uri + " " + status);
			if (status == 200) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
						.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else
				exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		return server;
	}
}
