// Stand-in for the SAML sign-in service, on loopback.
package com.obvivio.stubs.saml;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * A stand-in for the SAML 2.0 sign-in service (identity provider), on loopback: a GET with a SAMLRequest
 * (an AuthnRequest, HTTP-Redirect binding) is answered at once by sending the browser to the request's
 * AssertionConsumerServiceURL with a successful SAMLResponse (a numbered Response to the request's ID).
 * Registered as a listener in web.xml, it listens at the setting defaultServerURL.
 */
public class SamlSignInStandIn implements ServletContextListener {
	private HttpServer server;

	public void contextInitialized(ServletContextEvent event) {
		try {
			URL url = new URL(event.getServletContext().getInitParameter("defaultServerURL"));
			server = start(url.getPort(), url.getPath());
		} catch (IOException e) {
			throw new IllegalStateException("SAML sign-in stand-in did not start", e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		server.stop(0);
	}

	public static HttpServer start(int port, String path) throws IOException {
		final AtomicInteger responses = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			Element request;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getDecoder().decode(
						URLDecoder.decode(query.substring(query.indexOf("SAMLRequest=") + 12).split("&")[0], "UTF-8"))))
						.getDocumentElement();
			} catch (Exception e) {
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, -1);
				exchange.close();
				return;
			}
			String acs = request.getAttribute("AssertionConsumerServiceURL");
			String response = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_r"
					+ responses.incrementAndGet() + "\" Version=\"2.0\" InResponseTo=\"" + request.getAttribute("ID")
					+ "\"><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/>"
					+ "</samlp:Status></samlp:Response>";
			exchange.getResponseHeaders().set("Location", acs + (acs.contains("?") ? "&" : "?") + "SAMLResponse="
					+ URLEncoder.encode(Base64.getEncoder().encodeToString(response.getBytes("UTF-8")), "UTF-8"));
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
			exchange.close();
		});
		server.start();
		return server;
	}
}
