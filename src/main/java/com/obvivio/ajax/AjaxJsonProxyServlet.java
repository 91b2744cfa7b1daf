/*
 * Servlet that relays JSON requests from the browser through JsonRequest and streams the reply
 * back as JavaScript. init reads three servlet parameters (session timeout, handler factory class
 * and follow-redirect) and saves the results as servlet context attributes, which the request path
 * reads later. doGet checks the id, part and total parameters. prepareProxyRequestData then
 * rebuilds multi-part messages in a ProxyRequestsHandler shared across the application. Only a
 * complete message reaches processProxyRequest, which passes cookies and User-Agent in both
 * directions and copies the reply body to the client. Failures are written back as JSON errors
 * tagged with the request id.
 */
package com.obvivio.ajax;

import com.obvivio.ajax.json.JsonRequest;
import com.obvivio.ajax.json.JsonTools;
import com.obvivio.ajax.request.MapProxyRequestsHandlerFactory;
import com.obvivio.ajax.request.ProxyRequest;
import com.obvivio.ajax.request.ProxyRequestsHandler;
import com.obvivio.ajax.request.ProxyRequestsHandlerFactory;
import com.obvivio.web.xss.XssUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AjaxJsonProxyServlet extends HttpServlet {
	/**
	 * The init parameter names below double as the servlet context attribute names under which
	 * configureServlet stores the parsed values.
	 */
	private static final String ATTRIBUTE_FOLLOW_REDIRECT = "followRedirect";
	private static final String ATTRIBUTE_PROXY_REQUESTS_HANDLER = "proxyRequestsHandler";
	private static final String ATTRIBUTE_PROXY_REQUESTS_HANDLER_FACTORY = "proxyRequestsHandlerFactory";
	private static final String ATTRIBUTE_SESSION_TIMEOUT = "sessionTimeout";
	/**
	 * Used when the sessionTimeout init parameter is absent; this class only stores the value as a
	 * context attribute and never reads it.
	 */
	private static final int DEFAULT_SESSION_TIMEOUT = 15000;
	private static final String PARAMETER_DATA = "data";
	private static final String PARAMETER_ID = "id";
	private static final String PARAMETER_PART = "part";
	private static final String PARAMETER_TOTAL = "total";
	/**
	 * Set on both normal replies and error replies, so the client always receives JavaScript text
	 * in UTF-8.
	 */
	private static final String RESPONSE_CONTENT_TYPE = "text/javascript; charset=UTF-8";
	private static final long serialVersionUID = -5386840583905716140L;

	/**
	 * Must run during init, before any request, because isFollowRedirect and
	 * getProxyRequestsHandler unbox or dereference the attributes saved here.
	 */
	private void configureServlet(ServletConfig config) throws ServletException {
		String attributeValueSessionTimeOut;

		// Get the timeout value from a servlet parameter
		int sessionTimeout = DEFAULT_SESSION_TIMEOUT;
		attributeValueSessionTimeOut = config
				.getInitParameter(ATTRIBUTE_SESSION_TIMEOUT);
		try {
			if (attributeValueSessionTimeOut != null) {
				// A non-numeric value fails servlet start-up instead of falling back to the
				// default.
				sessionTimeout = Integer.parseInt(attributeValueSessionTimeOut);
			}
		} catch (NumberFormatException exception) {
			throw new ServletException("Invalid session timeout value \""
					+ attributeValueSessionTimeOut
					+ "\" specified in the servlet configuration attribute \""
					+ ATTRIBUTE_SESSION_TIMEOUT + "\"", exception);
		}

		// Instantiate the proxy requests handler factory
		ProxyRequestsHandlerFactory proxyRequestsHandlerFactory;
		String attributeValueProxyRequestsHandlerFactory = config
				.getInitParameter(ATTRIBUTE_PROXY_REQUESTS_HANDLER_FACTORY);
		// Without a configured class the map-based factory is used; otherwise the named class is
		// loaded by reflection and must have an accessible no-argument constructor.
		if (attributeValueProxyRequestsHandlerFactory == null) {
			proxyRequestsHandlerFactory = new MapProxyRequestsHandlerFactory();
		} else {
			try {
				Class proxyRequestsHandlerFactoryClass;

				proxyRequestsHandlerFactoryClass = Class
						.forName(attributeValueProxyRequestsHandlerFactory);
				proxyRequestsHandlerFactory = (ProxyRequestsHandlerFactory) proxyRequestsHandlerFactoryClass
						.newInstance();
			} catch (InstantiationException exception) {
				throw new ServletException(
						"Exception instantiating class \""
								+ attributeValueProxyRequestsHandlerFactory
								+ "\" specified in the servlet configuration attribute \""
								+ ATTRIBUTE_PROXY_REQUESTS_HANDLER_FACTORY
								+ "\"", exception);
			} catch (IllegalAccessException exception) {
				throw new ServletException(
						"Illegal access while instantiating class \""
								+ attributeValueProxyRequestsHandlerFactory
								+ "\" specified in the servlet configuration attribute \""
								+ ATTRIBUTE_PROXY_REQUESTS_HANDLER_FACTORY
								+ "\"", exception);
			} catch (ClassNotFoundException exception) {
				throw new ServletException(
						"The class \""
								+ attributeValueProxyRequestsHandlerFactory
								+ "\" specified in the servlet configuration attribute \""
								+ ATTRIBUTE_PROXY_REQUESTS_HANDLER_FACTORY
								+ "\" is not found.", exception);
			}
		}

		// Save the factory instance and timeout as context attributes
		config.getServletContext().setAttribute(
				ATTRIBUTE_PROXY_REQUESTS_HANDLER_FACTORY,
				proxyRequestsHandlerFactory);
		// A zero or negative timeout is valid input but leaves the context attribute unset.
		if (sessionTimeout > 0) {
			config.getServletContext().setAttribute(ATTRIBUTE_SESSION_TIMEOUT,
					new Integer(sessionTimeout));
		}

		// Save the 'follow redirect' servlet configuration flag
		String attributeValueFollowRedirect;
		Boolean followRedirect = Boolean.FALSE;
		attributeValueFollowRedirect = config
				.getInitParameter(ATTRIBUTE_FOLLOW_REDIRECT);
		if (attributeValueFollowRedirect != null) {
			// Boolean.valueOf yields true only for "true" in any case, so any other value keeps
			// redirects off.
			followRedirect = Boolean.valueOf(attributeValueFollowRedirect);
		}
		config.getServletContext().setAttribute(ATTRIBUTE_FOLLOW_REDIRECT,
				followRedirect);
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// The id parameter identifies the proxy request
		String idValue = request.getParameter(PARAMETER_ID);

		// An id flagged by XssUtil is blanked, so it gets the same "Bad request" reply as a
		// missing id, with an empty id in the error.
		if (XssUtil.isCrossSite(idValue)) {
			idValue = "";
		}
		if (idValue == null || "".equals(idValue)) {
			// The reply id parameter is missing
			returnError(response, idValue, "Bad request");
			return;
		}

		// Recover the reply part number
		int part = 0;
		try {
			// parseInt(null) also throws NumberFormatException, so a missing part or total is a
			// bad request too; the initial values 0 and 1 are always overwritten or abandoned.
			part = Integer.parseInt(request.getParameter(PARAMETER_PART));
		} catch (NumberFormatException e) {
			returnError(response, idValue, "Bad request");
			return;
		}

		// Recover the total number of parts
		int total = 1;
		try {
			total = Integer.parseInt(request.getParameter(PARAMETER_TOTAL));
		} catch (NumberFormatException e) {
			returnError(response, idValue, "Bad request");
			return;
		}

		// The dataValue value is the content of an individual part if the total
		// number of parts is greater than one, or it is the whole content
		String dataValue = request.getParameter(PARAMETER_DATA);
		// Returns null while parts are still outstanding, and in that case nothing at all is
		// written to the response for this call.
		dataValue = prepareProxyRequestData(request, idValue, part, total,
				dataValue);
		if (dataValue != null) {
			try {
				// The request is ready to be processed
				response.setContentType(RESPONSE_CONTENT_TYPE);
				// ConnectException is a SocketException, which in turn is an IOException, so the
				// catch order below matters; a closed socket is the only failure that writes
				// nothing back.
				processProxyRequest(request, response, idValue, dataValue);
			} catch (MalformedURLException e) {
				returnException(response, idValue, e);
			} catch (ConnectException e) {
				// The target cannot be reached
				returnException(response, idValue, e);
			} catch (SocketException e) {
				// The socket has been closed
				// The exception is ignored
			} catch (IOException e) {
				// A communication problem has occurred
				returnException(response, idValue, e);
			} catch (Exception e) {
				// The service is unavailable
				returnException(response, idValue, e);
			}
		}
	}

	private void forwardRequestCookies(HttpServletRequest request,
			JsonRequest jsonRequest) {
		Collection cookies;

		// Every Cookie header value from the browser is joined with ", " into a single Cookie
		// header on the outgoing request.
		cookies = Collections.list(request.getHeaders("Cookie"));
		if (!cookies.isEmpty()) {
			jsonRequest.addHeader("Cookie", implodeStrings(cookies, ", "));
		}
	}

	private void forwardResponseCookies(JsonRequest jsonRequest,
			HttpServletResponse response) throws IOException {
		Collection cookies;

		// Set-Cookie is read as a Collection of strings, and each one is added as its own response
		// header so several cookies stay separate.
		cookies = ((Collection) jsonRequest.getResponseHeaders().get(
				"Set-Cookie"));
		if (cookies != null) {
			Iterator iterator;

			iterator = cookies.iterator();
			while (iterator.hasNext()) {
				response.addHeader("Set-Cookie", (String) iterator.next());
			}
		}
	}

	private void forwardRequestUserAgent(HttpServletRequest request,
			JsonRequest jsonRequest) {
		String userAgent;

		userAgent = request.getHeader("User-Agent");
		if (userAgent != null) {
			jsonRequest.addHeader("User-Agent", userAgent);
		}
	}

	private void forwardResponseUserAgent(JsonRequest jsonRequest,
			HttpServletResponse response) throws IOException {
		String userAgent;

		// Unlike Set-Cookie, the User-Agent entry in the response header map is cast to a single
		// String.
		userAgent = (String) jsonRequest.getResponseHeaders().get("User-Agent");
		if (userAgent != null) {
			response.addHeader("User-Agent", userAgent);
		}
	}

	/**
	 * Check-then-create under the servlet instance lock, so concurrent requests share one handler
	 * for the whole application instead of each creating one.
	 */
	protected synchronized ProxyRequestsHandler getProxyRequestsHandler(
			HttpServletRequest request) {
		ServletContext applicationContext;
		ProxyRequestsHandler proxyRequestsHandler = null;

		applicationContext = request.getSession().getServletContext();

		// Recover the proxy requests handler
		proxyRequestsHandler = (ProxyRequestsHandler) applicationContext
				.getAttribute(ATTRIBUTE_PROXY_REQUESTS_HANDLER);
		if (proxyRequestsHandler == null) {
			ProxyRequestsHandlerFactory proxyRequestsHandlerFactory;

			// Create the proxy requests handler
			proxyRequestsHandlerFactory = (ProxyRequestsHandlerFactory) getServletContext()
					.getAttribute(ATTRIBUTE_PROXY_REQUESTS_HANDLER_FACTORY);
			// Uses the factory saved by configureServlet, so create is called at most once per
			// application while the attribute stays set.
			proxyRequestsHandler = proxyRequestsHandlerFactory.create();

			// Save the proxy requests handler as an application attribute
			applicationContext.setAttribute(ATTRIBUTE_PROXY_REQUESTS_HANDLER,
					proxyRequestsHandler);
		}
		return proxyRequestsHandler;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		configureServlet(config);
	}

	private boolean isFollowRedirect() {
		// Unboxing assumes configureServlet already stored the flag, which it always does as a
		// Boolean.
		return ((Boolean) getServletContext().getAttribute(
				ATTRIBUTE_FOLLOW_REDIRECT)).booleanValue();
	}

	private String prepareProxyRequestData(HttpServletRequest request,
			String idValue, int part, int total, String dataValue) {
		// Single-part messages (total of 1 or less) pass through unchanged. For total 3, the first
		// two parts return null and the third returns the whole serialized request.
		if (total > 1) {
			// The message is split into parts

			ProxyRequestsHandler proxyRequestsHandler;
			proxyRequestsHandler = getProxyRequestsHandler(request);
			// The request id is the sequence name
			ProxyRequest proxyRequest;
			// All parts share the id; the first part to arrive creates the ProxyRequest, sized by
			// that request's total.
			proxyRequest = proxyRequestsHandler.getProxyRequest(idValue);
			if (proxyRequest == null) {
				proxyRequest = new ProxyRequest(idValue, total);
			}
			// Re-reads the data parameter, which holds the same value doGet passed in as
			// dataValue.
			proxyRequest.setPart(part, request.getParameter(PARAMETER_DATA));
			// A finished request is removed from the handler before it is serialized; an
			// unfinished one is stored back to wait for the remaining parts.
			if (proxyRequest.isComplete()) {
				proxyRequestsHandler.removeProxyRequest(idValue);
				dataValue = proxyRequest.getSerializedRequest();
			} else {
				proxyRequestsHandler.setProxyRequest(proxyRequest);
				dataValue = null;
			}
		}
		return dataValue;
	}

	/**
	 * Sends the request to the server and receive the response,
	 *
	 * @param request
	 *            the servlet request
	 * @param response
	 *            the servlet response
	 * @param idValue
	 *            the value of the id request parameter
	 * @param dataValue
	 *            the value of the data request parameter
	 * @exception MalformedURLException
	 *                the request URL is malformed
	 * @exception IOException
	 *                a communication error has occurred
	 */
	private void processProxyRequest(HttpServletRequest request,
			HttpServletResponse response, String idValue, String dataValue)
			throws ProtocolException, MalformedURLException, IOException {
		JsonRequest jsonRequest;
		OutputStream outputStream = null;

		// Initialize the HTTP connection
		jsonRequest = new JsonRequest(idValue, dataValue, request);
		// The redirect flag and the forwarded headers must be set before open, which connects to
		// the target.
		jsonRequest.setFollowRedirect(isFollowRedirect());
		forwardRequestCookies(request, jsonRequest);
		forwardRequestUserAgent(request, jsonRequest);
		try {
			// Connect to the server
			jsonRequest.open();

			// Forward response headers cookie to the client
			forwardResponseCookies(jsonRequest, response);
			forwardResponseUserAgent(jsonRequest, response);
			response.addHeader("Pragma", "no-cache");
			response.addHeader("Expires", "Thu, 01 Jan 1970 00:00:00 GMT");

			// Get the response stream
			outputStream = response.getOutputStream();
			jsonRequest.writeResponse(outputStream);

			// All the data have been sent to the client
			outputStream.flush();
		} finally {
			// Runs even if open or writing fails, closing the connection and, if one was obtained,
			// the client output stream.
			jsonRequest.close();
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	private void returnError(HttpServletResponse response, String idValue,
			String message) throws IOException {
		response.setContentType(RESPONSE_CONTENT_TYPE);
		// Writes the id and message as a JSON error object to the response body.
		JsonTools.writeJsonError(response.getOutputStream(), idValue, message);
	}

	private void returnException(HttpServletResponse response, String idValue,
			Throwable exception) throws IOException {
		response.setContentType(RESPONSE_CONTENT_TYPE);
		JsonTools.writeJsonError(response.getOutputStream(), idValue, exception);
	}

	/**
	 * Joins the strings with the separator between them, e.g. ["a=1","b=2"] with ", " gives "a=1,
	 * b=2"; an empty collection gives an empty string.
	 */
	private String implodeStrings(Collection strings, String separator) {
		Iterator iterator;
		StringBuffer implodedStrings;

		implodedStrings = new StringBuffer();
		iterator = strings.iterator();
		while (iterator.hasNext()) {
			implodedStrings.append((String) iterator.next());
			if (iterator.hasNext()) {
				implodedStrings.append(separator);
			}
		}
		return implodedStrings.toString();
	}
}
