// Stand-in for the licence (provisioning) and activation services: always refuses.
package com.obvivio.stubs.licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * A stand-in for the platform's licence (provisioning) service (/licence: Status, GetLicenseTerms, Activate) and the
 * vendor's activation service (/activation), on loopback. A licence server that always refuses: it holds no licence key
 * and has issued no activation code, so the install it speaks for is an evaluation one whose activation is required and
 * not done, its evaluation period is over, and every activation code is refused (INVALID; an empty one MISSING).
 * Registered as a listener in web.xml, it listens on the port of the setting licenceServiceURL.
 */
public class LicenceServerStandIn implements ServletContextListener {
	private HttpServer server;

	public void contextInitialized(ServletContextEvent event) {
		try {
			server = start(new URL(event.getServletContext().getInitParameter("licenceServiceURL")).getPort());
		} catch (IOException e) {
			throw new IllegalStateException("licence server stand-in did not start", e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		server.stop(0);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/licence/", exchange -> {
			String operation = exchange.getRequestURI().getPath().substring("/licence/".length());
			if ("Status".equals(operation)) {
				answer(exchange, 200, "running");
			} else if ("GetLicenseTerms".equals(operation)) {
				answer(exchange, 200, "RequiresActivation=true\nDaysToExpiration=0\nActivationState=NOTACTIVATED\n");
			} else if ("Activate".equals(operation)) {
				answer(exchange, 200, check(query(exchange).get("code")));
			} else {
				answer(exchange, 404, "no operation " + operation);
			}
		});
		server.createContext("/activation", exchange -> answer(exchange, 200, check(query(exchange).get("code"))));
		server.start();
		return server;
	}

	private static String check(String code) {
		return code == null || code.trim().length() == 0 ? "MISSING" : "INVALID";
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
