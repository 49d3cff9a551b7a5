// Stands in for the app's web site at Utils.WEB_SITE (the update package that AutoUpdater downloads, the channel
// ads): a static-file HTTP server on 127.0.0.1 answering GET with the bytes put at a path, 404 otherwise.
// Start: new WebSite(0) takes a free port, then point Utils.WEB_SITE at getUrl().
package com.galnovel.tx.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebSite {
	private final HttpServer server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	public WebSite(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] data = files.get(exchange.getRequestURI().getPath().substring(1));
				// Any request method gets the stored bytes, and no Content-Type header is ever
				// sent, unlike a usual web server.
				exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
				if (data != null) {
					OutputStream out = exchange.getResponseBody();
					out.write(data);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
	}

	/** The site's root, ending in "/". */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Serves data at getUrl() + path (path without the leading "/"). */
	public void put(String path, byte[] data) {
		files.put(path, data);
	}

	public void stop() {
		server.stop(0);
	}
}
