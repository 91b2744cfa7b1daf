/*
 * Calls portal actions directly through Action.execute, without a servlet container. start() runs
 * once: it brings up two loopback HTTP servers, passes their URLs to StaticFuncs through a proxied
 * ServletContext, and loads the Struts mappings into the shared config. Each test then fills the
 * per-instance request, session and parameter maps, calls run() or AcSAMLSSOClient, and checks the
 * forward along with what the code left in the form and the maps. The settings map is shared, so
 * the two tests that repoint licenceServiceURL put the old value back.
 */
package com.obvivio.activeportal.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obvivio.activeportal.forms.ActivateActionForm;
import com.obvivio.activeportal.forms.LoginForm;
import com.obvivio.reportcast.utils.StaticFuncs;
import com.obvivio.iportal.utils.SingleLogoutHandlerImpl;
import com.obvivio.reportcast.utils.beans.message.MessageItem;
import com.obvivio.sso.saml.client.AcSAMLSSOClient;
import com.obvivio.sso.saml.client.exception.AcSAMLSSOClientException;
import com.obvivio.stubs.licence.LicenceServerStandIn;
import com.obvivio.stubs.saml.SamlSignInStandIn;
import com.sun.net.httpserver.HttpServer;

import com.obvivio.activeportal.beans.UserInfoBean;
import com.obvivio.stubs.reportserver.ReportServerServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.digester.Digester;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.config.ConfigRuleSet;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.apache.struts.util.MessageResources;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sign-in and activation actions run as Struts runs them: with the mappings of struts-config.xml (frozen), the
 * message resources in the request, the licence server and report server stand-ins on loopback.
 */
public class SignInAndActivationTest {
	/**
	 * Init parameters answered by the proxied ServletContext's getInitParameter; shared by all
	 * tests.
	 */
	static final Map<String, Object> settings = new HashMap<String, Object>();
	/**
	 * A module config with an empty prefix, filled from struts-config.xml and frozen in start();
	 * run() looks up action mappings here.
	 */
	static final ModuleConfigImpl config = new ModuleConfigImpl("");
	static HttpServer licence;
	static HttpServer reportServer;
	/**
	 * JUnit 4 creates a new instance for each test method, so these maps start empty in every
	 * test: request attributes, session attributes and request parameters.
	 */
	Map<String, Object> attributes = new HashMap<String, Object>();
	Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	Map<String, Object> parameters = new HashMap<String, Object>();

	@BeforeClass
	public static void start() throws Exception {
		licence = LicenceServerStandIn.start(0);
		// The port the licence server is bound to is read back from getAddress(), so both service
		// URLs point at it.
		String url = "http://127.0.0.1:" + licence.getAddress().getPort();
		settings.put("licenceServiceURL", url + "/licence");
		settings.put("activationServiceURL", url + "/activation");
		final ReportServerServlet servlet = new ReportServerServlet();
		// Port 0 lets the operating system choose a free loopback port; the real port is read back
		// below.
		reportServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The servlet writes the body into a buffer, and its return value is used as the status
		// code. Buffering is needed because sendResponseHeaders takes the body length before any
		// body byte is written. An empty body gives length 0, which HttpServer treats as chunked,
		// and closing the exchange ends it.
		reportServer.createContext("/reportServer", exchange -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			exchange.sendResponseHeaders(servlet.handle(exchange.getRequestBody(), out), out.size());
			out.writeTo(exchange.getResponseBody());
			exchange.close();
		});
		reportServer.start();
		settings.put("reportServerURL", "http://127.0.0.1:" + reportServer.getAddress().getPort() + "/reportServer");
		// Must follow all the settings.put calls: the context proxy has no attribute map and
		// answers getInitParameter from settings, so StaticFuncs receives the loopback URLs.
		new StaticFuncs().contextInitialized(new ServletContextEvent(mock(ServletContext.class, null, settings, null)));
		Digester digester = new Digester();
		// Maps the Struts 1.3 DTD public id to the copy inside the Struts jar, so the DOCTYPE is
		// resolved from the classpath.
		digester.register("-//Apache Software Foundation//DTD Struts Configuration 1.3//EN",
				ActionServlet.class.getResource("/org/apache/struts/resources/struts-config_1_3.dtd").toString());
		// Pushed as the root object, so the ConfigRuleSet rules fill this config with the parsed
		// mappings.
		digester.push(config);
		digester.addRuleSet(new ConfigRuleSet());
		// A relative path, so the tests must run with the project root as the working directory.
		digester.parse(new File("src/main/webapp/WEB-INF/struts-config.xml"));
		// Freezing makes the config read-only before any test looks up mappings.
		config.freeze();
	}

	@AfterClass
	public static void stop() {
		licence.stop(0);
		reportServer.stop(0);
	}

	static <T> T mock(Class<T> type, Map<String, Object> attributes, Map<String, Object> parameters, Object session) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "setAttribute":
				attributes.put((String) args[0], args[1]);
				return null;
			case "getAttribute":
				return attributes.get(args[0]);
			case "getParameter":
			case "getInitParameter":
				return parameters.get(args[0]);
			case "getSession":
				return session;
			case "sendRedirect":
				attributes.put("Location", args[0]);
				return null;
			case "getRequestURL":
				return new StringBuffer("http://127.0.0.1/login.do");
			default:
				return null;
			}
		}));
	}

	/**
	 * Puts the application's messages where Struts expects them in the request, wraps
	 * sessionAttributes in a session, and executes the action with the mapping for path. The
	 * response is null, so actions run this way must not use it.
	 */
	ActionForward run(Action action, String path, ActionForm form) throws Exception {
		attributes.put(Globals.MESSAGES_KEY, MessageResources.getMessageResources("com.obvivio.activeportal.ApplicationResources"));
		HttpSession session = mock(HttpSession.class, sessionAttributes, null, null);
		return action.execute((ActionMapping) config.findActionConfig(path), form,
				mock(HttpServletRequest.class, attributes, parameters, session), null);
	}

	/**
	 * The socket closes when the method returns, so connections to this port are normally refused;
	 * the tests use this to make a service unreachable.
	 */
	static String closedService() throws Exception {
		try (ServerSocket closed = new ServerSocket(0)) {
			return "http://127.0.0.1:" + closed.getLocalPort() + "/licence";
		}
	}

	/**
	 * The code reaches the action both as the form field and as the request parameter
	 * activationCode.
	 */
	ActivateActionForm code(String code) {
		ActivateActionForm form = new ActivateActionForm();
		form.setActivationCode(code);
		parameters.put("activationCode", code);
		return form;
	}

	@Test
	public void ssoSignInStopsAtActivationWhileTheLicenceServerRefuses() throws Exception {
		// /ssoLogin with an empty LoginForm must end on /activate.jsp, with no activation code
		// left in the session.
		assertEquals("/activate.jsp", run(new AcSsoLoginAction(), "/ssoLogin", new LoginForm()).getPath());
		assertNull(sessionAttributes.get("activationCode"));
	}

	@Test
	public void ssoSignInShowsTheErrorPageWhenTheLicenceServiceIsDown() throws Exception {
		// Map.put returns the previous URL, which the finally block restores so later tests reach
		// the running licence server.
		Object url = settings.put("licenceServiceURL", closedService());
		try {
			assertEquals("/error.jsp", run(new AcSsoLoginAction(), "/ssoLogin", new LoginForm()).getPath());
			assertEquals("The licence service is unavailable.", ((MessageItem) attributes.get("errorMessage")).getMessage());
		} finally {
			settings.put("licenceServiceURL", url);
		}
	}

	@Test
	public void samlSignInKeepsTheAnswerToItsOwnRequestInTheSession() throws Exception {
		HttpServer service = SamlSignInStandIn.start(0, "/sso");
		try {
			AcSAMLSSOClient client = AcSAMLSSOClient.getInstance();
			client.init("http://127.0.0.1:" + service.getAddress().getPort() + "/sso", "portal", new SingleLogoutHandlerImpl());
			HttpSession session = mock(HttpSession.class, sessionAttributes, null, null);
			Map<String, Object> sent = new HashMap<String, Object>();
			HttpServletResponse response = mock(HttpServletResponse.class, sent, null, null);
			client.authenticate(mock(HttpServletRequest.class, attributes, parameters, session), response, "Default Volume");
			HttpURLConnection request = (HttpURLConnection) new URL((String) sent.get("Location")).openConnection();
			request.setInstanceFollowRedirects(false);
			String back = request.getHeaderField("Location");
			// 14 is the length of "&SAMLResponse=", so the substring starts at the encoded answer;
			// decoding it gives the Base64 text that the client reads as a parameter.
			String answer = URLDecoder.decode(back.substring(back.indexOf("&SAMLResponse=") + 14), "UTF-8");
			parameters.put("SAMLResponse", answer);
			// Second call: the answer's InResponseTo matches the kept id, so the answer is stored
			// and the browser is sent back to the fixed request URL plus the encoded volume, where
			// Default Volume becomes Default+Volume.
			client.authenticate(mock(HttpServletRequest.class, attributes, parameters, session), response, "Default Volume");
			assertEquals(answer, sessionAttributes.get(AcSAMLSSOClient.SESSION_KEY_AUTH_RESP));
			assertEquals("http://127.0.0.1/login.do?volume=Default+Volume", sent.get("Location"));
			try {
				// removeAttribute on the first session reaches the proxy's default branch and
				// leaves the id in place, so a fresh map is needed. In it, getAttribute gives
				// null, which no InResponseTo equals, so the same answer is refused.
				HttpSession other = mock(HttpSession.class, new HashMap<String, Object>(), null, null);
				client.authenticate(mock(HttpServletRequest.class, attributes, parameters, other), response, null);
				fail("an answer to no request of this session was taken");
			} catch (AcSAMLSSOClientException e) {
				// FAIL_TO_PROCESS_REQUEST is the first Code constant, so its code is ordinal 0 + 1
				// = 1.
				assertEquals(AcSAMLSSOClientException.FAIL_TO_PROCESS_REQUEST.getCode(), e.getCode());
			}
		} finally {
			service.stop(0);
		}
	}

	@Test
	public void checkingACodeAsksTheActivationService() throws Exception {
		ActivateActionForm form = code("ABC-123");
		assertEquals("error", run(new ActivateAction(), "/activate", form).getName());
		assertEquals("The activation service refused this activation code.", form.getErrorMsg());
		// A refused code must not be exposed as the request attribute activationCode.
		assertNull(attributes.get("activationCode"));
		form = code(" ");
		assertEquals("error", run(new ActivateAction(), "/activate", form).getName());
		assertEquals("Please enter an activation code.", form.getErrorMsg());
	}

	@Test
	public void activationRefusedFollowsTheErrorForwards() throws Exception {
		ActivateActionForm form = code("ABC-123");
		assertEquals("/activate.jsp", run(new AcCheckActivateStatus(), "/checkActivateStatus", form).getPath());
		assertEquals("The activation service refused this activation code.", form.getErrorMsg());
		parameters.put("reactivate", "true");
		assertEquals("reactivateerror", run(new AcCheckActivateStatus(), "/checkActivateStatus", form).getName());
		assertEquals(Boolean.TRUE, attributes.get("reactivationError"));
	}

	@Test
	public void activationFailsWithTheGeneralErrorWhenTheLicenceServiceIsDown() throws Exception {
		Object url = settings.put("licenceServiceURL", closedService());
		try {
			ActivateActionForm form = code("ABC-123");
			assertEquals("error", run(new AcCheckActivateStatus(), "/checkActivateStatus", form).getName());
			assertEquals("The activation could not be done because of an error. Please try again later.", form.getErrorMsg());
		} finally {
			settings.put("licenceServiceURL", url);
		}
	}

	/**
	 * Builds a submitted login form, with loginpostback set, for the volume Default Volume.
	 */
	LoginForm login(String user, String password) {
		LoginForm form = new LoginForm();
		form.setLoginpostback(true);
		form.setUserID(user);
		form.setPassword(password);
		form.setVolume("Default Volume");
		return form;
	}

	@Test
	public void plainLoginReachesHome() throws Exception {
		// Correct credentials lead to /home.jsp and put a UserInfoBean for that user in the
		// session.
		assertEquals("/home.jsp", run(new AcLoginAction(), "/login", login("Administrator", "adminpw")).getPath());
		assertEquals("Administrator", ((UserInfoBean) sessionAttributes.get("userInfoBean")).getUserName());
	}

	@Test
	public void plainLoginRefusedShowsTheLoginPageWithTheError() throws Exception {
		LoginForm form = login("Administrator", "wrong");
		assertEquals("/login.jsp", run(new AcLoginAction(), "/login", form).getPath());
		assertEquals("Wrong user name or password", form.getErrorMsg());
		form = login("", "adminpw");
		assertEquals("/login.jsp", run(new AcLoginAction(), "/login", form).getPath());
		assertEquals("Please enter a user name and a volume.", form.getErrorMsg());
		assertNull(sessionAttributes.get("userInfoBean"));
	}
}
