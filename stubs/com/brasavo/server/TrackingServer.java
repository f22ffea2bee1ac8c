// Stand-in for the Brasavo conversion-tracking server: serves /conversiontrack-server/ctrequest
// on a free port of this machine, answers 200, and prints and keeps each request's query.
package com.brasavo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TrackingServer implements HttpHandler {
	public final BlockingQueue<String> queries = new LinkedBlockingQueue<String>();
	private final HttpServer server;

	public TrackingServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/conversiontrack-server/ctrequest", this);
		server.start();
	}

	/** The base address for the system property brasavo.tracker. */
	public String address() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		System.out.println("tracking server got: " + query);
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
		queries.add(query);
	}

	public void stop() {
		server.stop(0);
	}
}
