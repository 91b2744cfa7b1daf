/*
 * Drives the proxy servlet with dynamic-proxy fakes of the servlet API and checks what it relays
 * to a real loopback HTTP server. Before each test, an HttpServer is started whose /echo context
 * answers with the method, the body and the first Cookie and User-Agent headers it received, and
 * it also sends two Set-Cookie headers. startServlet then builds a fresh servlet whose fake
 * context passes each setAttribute to a MapProxyRequestsHandlerFactory as an attribute event. The
 * get helper turns name/value pairs into request parameters and runs doGet. It returns the bytes
 * written, and every other response call is recorded in the headers list.
 */
package com.obvivio.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvivio.ajax.request.MapProxyRequestsHandlerFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The proxy servlet on fake servlet objects, relaying to a target on loopback. */
public class AjaxJsonProxyServletTest {
	/**
	 * Bound to a free loopback port, and the fake request URL reuses that port, so relative urls
	 * such as /echo reach this server.
	 */
	private HttpServer target;
	private AjaxJsonProxyServlet servlet;
	/**
	 * Holds the response calls of the latest get as "Name: value" lines, and is cleared at the
	 * start of each get.
	 */
	private final List<String> headers = new ArrayList<String>();

	@Before
	public void startTarget() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 leaves the default.
		target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		target.createContext("/echo", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The \A delimiter makes next() return the whole stream as one token. An empty
				// body has no token at all, hence the hasNext check.
				Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8")
						.useDelimiter("\\A");
				String body = in.hasNext() ? in.next() : "";
				byte[] answer = (exchange.getRequestMethod() + " " + body + " "
						+ exchange.getRequestHeaders().getFirst("Cookie") + " "
						+ exchange.getRequestHeaders().getFirst("User-Agent"))
						.getBytes("UTF-8");
				// Two Set-Cookie values let the tests see that each one reaches the client as its
				// own header.
				exchange.getResponseHeaders().add("Set-Cookie", "t=1");
				exchange.getResponseHeaders().add("Set-Cookie", "u=2");
				// The fixed length is answer.length, so the client reads exactly the bytes written
				// next.
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		target.start();
		// 15000 is the sessionTimeout init parameter, and the timeout test replaces the servlet
		// with one whose timeout is 50.
		startServlet("15000");
	}

	@After
	public void stopTarget() {
		// A delay of 0 stops the server at once.
		target.stop(0);
	}

	@Test
	public void relaysRequestWithCookiesAndAgent() throws Exception {
		// Part 0 of a total of 1 means the data is the whole request. In the expected body the
		// quotes come back escaped and each / as \/. The Cookie header reaches the target as the
		// two fake values joined with ", ".
		String reply = get("id", "r1", "part", "0", "total", "1", "data",
				"{\"url\":\"/echo\",\"method\":\"POST\",\"body\":\"<b>\\\"hi\\\"</b>\"}");
		assertEquals("ajaxJsonProxyReply(\"r1\", {\"status\":200,\"body\":"
				+ "\"POST <b>\\\"hi\\\"<\\/b> a=1, b=2 agent\\/1\"});", reply);
		assertTrue(headers.contains("Content-Type: text/javascript; charset=UTF-8"));
		assertTrue(headers.contains("Set-Cookie: t=1"));
		assertTrue(headers.contains("Set-Cookie: u=2"));
	}

	@Test
	public void assemblesPartsInAnyOrder() throws Exception {
		// Parts 2 and 0 arrive first and get an empty reply. Once part 1 arrives, the data joins
		// in part order into {"url":"/echo"}. That request names no method and goes out as GET.
		assertEquals("", get("id", "r2", "part", "2", "total", "3", "data", "/echo\"}"));
		assertEquals("", get("id", "r2", "part", "0", "total", "3", "data", "{\"url\""));
		assertTrue(get("id", "r2", "part", "1", "total", "3", "data", ":\"")
				.startsWith("ajaxJsonProxyReply(\"r2\", {\"status\":200,\"body\":\"GET "));
		// the finished request is gone: a new part 0 starts over
		assertEquals("", get("id", "r2", "part", "0", "total", "3", "data", "{\"url\""));
	}

	@Test
	public void dropsIncompleteRequestsAfterTheTimeout() throws Exception {
		// The timeout is 50 ms against a 120 ms sleep, so the stored part 0 is gone when part 1
		// comes. With one of two parts the request stays incomplete and the reply is empty.
		startServlet("50");
		get("id", "r3", "part", "0", "total", "2", "data", "{\"url\":");
		Thread.sleep(120);
		assertEquals("", get("id", "r3", "part", "1", "total", "2", "data", "\"/echo\"}"));
	}

	@Test
	public void errorReplies() throws Exception {
		String bad = "ajaxJsonProxyReply(\"r4\", {\"error\":\"Bad request\"});";
		// A missing part parameter and a total that isn't a number both get the same Bad request
		// reply, with the id echoed.
		assertEquals(bad, get("id", "r4", "total", "1", "data", "{\"url\":\"/echo\"}"));
		assertEquals(bad, get("id", "r4", "part", "0", "total", "x"));
		// An id such as <script> is not echoed, and the reply carries an empty id instead.
		assertEquals("ajaxJsonProxyReply(\"\", {\"error\":\"Bad request\"});",
				get("id", "<script>", "part", "0", "total", "1"));
		// Binding and then closing a free port gives a port with nothing listening, so the relay
		// fails and the error text starts with ConnectException.
		ServerSocket socket = new ServerSocket(0, 1, target.getAddress().getAddress());
		socket.close();
		assertTrue(get("id", "r4", "part", "0", "total", "1", "data",
				"{\"url\":\"http://127.0.0.1:" + socket.getLocalPort() + "/\"}")
				.startsWith("ajaxJsonProxyReply(\"r4\", {\"error\":\"java.net.ConnectException"));
		// x:y names an unknown protocol, which the URL parser rejects with MalformedURLException.
		assertTrue(get("id", "r4", "part", "0", "total", "1", "data", "{\"url\":\"x:y\"}")
				.startsWith("ajaxJsonProxyReply(\"r4\", {\"error\":\"java.net.MalformedURLException"));
	}

	/**
	 * Each call builds a new servlet. In the fake context, setAttribute stores the value in the
	 * map and tells the listener, and every call answers with the map entry for its first
	 * argument.
	 */
	private void startServlet(String sessionTimeout) throws Exception {
		final Map<String, Object> attributes = new HashMap<String, Object>();
		final MapProxyRequestsHandlerFactory listener = new MapProxyRequestsHandlerFactory();
		final ServletContext context = fake(ServletContext.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("setAttribute")) {
					attributes.put((String) args[0], args[1]);
					listener.attributeAdded(new ServletContextAttributeEvent(
							(ServletContext) proxy, (String) args[0], args[1]));
				}
				return attributes.get(args[0]);
			}
		});
		final Map<String, String> init = new HashMap<String, String>();
		init.put("sessionTimeout", sessionTimeout);
		servlet = new AjaxJsonProxyServlet();
		// The fake config answers getServletContext with the fake context, and any other call,
		// such as an init parameter lookup, from the init map.
		servlet.init(fake(ServletConfig.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return method.getName().equals("getServletContext") ? context
						: init.get(args[0]);
			}
		}));
	}

	private String get(String... parameters) throws Exception {
		final Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < parameters.length; i += 2) {
			values.put(parameters[i], parameters[i + 1]);
		}
		// Every session call, whatever it is, returns the servlet's context.
		final HttpSession session = fake(HttpSession.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return servlet.getServletContext();
			}
		});
		// getRequestURL points at the target's port, getHeaders gives two Cookie values and
		// getHeader gives agent/1 for User-Agent. Any other call is looked up by its first
		// argument in values, as a parameter.
		HttpServletRequest request = fake(HttpServletRequest.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getRequestURL")) {
					return new StringBuffer("http://127.0.0.1:"
							+ target.getAddress().getPort() + "/ajaxJsonProxy");
				} else if (name.equals("getSession")) {
					return session;
				} else if (name.equals("getHeaders")) {
					return Collections.enumeration("Cookie".equals(args[0])
							? java.util.Arrays.asList("a=1", "b=2")
							: Collections.<String> emptyList());
				} else if (name.equals("getHeader")) {
					return "User-Agent".equals(args[0]) ? "agent/1" : null;
				}
				return values.get(args[0]);
			}
		});
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		headers.clear();
		// A one-argument call is recorded as the content type and a two-argument call as a header,
		// while output bytes go to out.
		HttpServletResponse response = fake(HttpServletResponse.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("getOutputStream")) {
					return new ServletOutputStream() {
						public void write(int b) {
							out.write(b);
						}
					};
				}
				headers.add(args.length == 1 ? "Content-Type: " + args[0]
						: args[0] + ": " + args[1]);
				return null;
			}
		});
		servlet.doGet(request, response);
		// Decoded as UTF-8, the charset the servlet names in its Content-Type.
		return out.toString("UTF-8");
	}

	/**
	 * Builds a JDK dynamic proxy of the interface, and every call on it goes to handler.
	 */
	private static <T> T fake(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(),
				new Class[] { type }, handler));
	}
}
