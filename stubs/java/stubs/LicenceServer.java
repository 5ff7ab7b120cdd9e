/*
 * Stand-in for the licence server (HTTP on 127.0.0.1). The real one is the maker's and is not
 * here; this one always refuses (403), so no licence is ever issued. It keeps the request URIs
 * it got, so a run can read what was asked.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceServer {
	private final HttpServer server;
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	public LicenceServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/license/index.jsp";
	}

	public void stop() {
		server.stop(0);
	}
}
