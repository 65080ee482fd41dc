package com.lantatia.android.guitarnotetrainer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the banner (an ad service) that Banner asks for at the start of the first mode
 * screen: a tiny HTTP server on localhost, on the port of R.string.webBanner
 * (http://localhost:8765/banner?), that answers every request with 200 and a plain page.
 * While it runs Banner finds its page and shows the banner dialog; without it, no banner.
 */
public final class BannerServer {

	public static final int PORT = 8765;
	private static final byte[] PAGE = ("<html><body style=\"margin:0;background:#FFF59D\">"
			+ "<p style=\"text-align:center\">Banner stand-in</p></body></html>").getBytes(StandardCharsets.UTF_8);

	private final HttpServer server;

	private BannerServer(HttpServer server) {
		this.server = server;
	}

	/** Starts serving the page on localhost:PORT. */
	public static BannerServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, PAGE.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(PAGE);
			}
		});
		server.start();
		return new BannerServer(server);
	}

	public void stop() {
		server.stop(0);
	}
}
