package com.obvivio.activeportal.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvivio.activeportal.forms.ActivateActionForm;
import com.obvivio.activeportal.forms.LoginForm;
import com.obvivio.reportcast.utils.StaticFuncs;
import com.obvivio.reportcast.utils.beans.message.MessageItem;
import com.obvivio.stubs.licence.LicenceServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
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
 * message resources in the request, the licence server stand-in on loopback.
 */
public class ActivationActionsTest {
	static final Map<String, Object> settings = new HashMap<String, Object>();
	static final ModuleConfigImpl config = new ModuleConfigImpl("");
	static HttpServer licence;
	Map<String, Object> attributes = new HashMap<String, Object>();
	Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	Map<String, Object> parameters = new HashMap<String, Object>();

	@BeforeClass
	public static void start() throws Exception {
		licence = LicenceServerStandIn.start(0);
		String url = "http://127.0.0.1:" + licence.getAddress().getPort();
		settings.put("licenceServiceURL", url + "/licence");
		settings.put("activationServiceURL", url + "/activation");
		new StaticFuncs().contextInitialized(new ServletContextEvent(mock(ServletContext.class, settings, null)));
		Digester digester = new Digester();
		digester.register("-//Apache Software Foundation//DTD Struts Configuration 1.3//EN",
				ActionServlet.class.getResource("/org/apache/struts/resources/struts-config_1_3.dtd").toString());
		digester.push(config);
		digester.addRuleSet(new ConfigRuleSet());
		digester.parse(new File("src/main/webapp/WEB-INF/struts-config.xml"));
		config.freeze();
	}

	@AfterClass
	public static void stop() {
		licence.stop(0);
	}

	static <T> T mock(Class<T> type, final Map<String, Object> attributes, final Object session) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			if (name.equals("setAttribute")) {
				return attributes.put((String) args[0], args[1]) == null ? null : null;
			}
			return name.equals("getSession") ? session : name.startsWith("get") ? attributes.get(args[0]) : null;
		}));
	}

	ActionForward run(Action action, String path, ActionForm form) throws Exception {
		attributes.put(Globals.MESSAGES_KEY, MessageResources.getMessageResources("com.obvivio.activeportal.ApplicationResources"));
		HttpSession session = mock(HttpSession.class, sessionAttributes, null);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getParameter")
						? parameters.get(args[0]) : method.invoke(mock(HttpServletRequest.class, attributes, session), args));
		return action.execute((ActionMapping) config.findActionConfig(path), form, request, null);
	}

	static String closedService() throws Exception {
		try (ServerSocket closed = new ServerSocket(0)) {
			return "http://127.0.0.1:" + closed.getLocalPort() + "/licence";
		}
	}

	ActivateActionForm code(String code) {
		ActivateActionForm form = new ActivateActionForm();
		form.setActivationCode(code);
		parameters.put("activationCode", code);
		return form;
	}

	@Test
	public void ssoSignInStopsAtActivationWhileTheLicenceServerRefuses() throws Exception {
		assertEquals("/activate.jsp", run(new AcSsoLoginAction(), "/ssoLogin", new LoginForm()).getPath());
		assertNull(sessionAttributes.get("activationCode"));
	}

	@Test
	public void ssoSignInShowsTheErrorPageWhenTheLicenceServiceIsDown() throws Exception {
		Object url = settings.put("licenceServiceURL", closedService());
		try {
			assertEquals("/error.jsp", run(new AcSsoLoginAction(), "/ssoLogin", new LoginForm()).getPath());
			assertEquals("The licence service is unavailable.", ((MessageItem) attributes.get("errorMessage")).getMessage());
		} finally {
			settings.put("licenceServiceURL", url);
		}
	}

	@Test
	public void checkingACodeAsksTheActivationService() throws Exception {
		ActivateActionForm form = code("ABC-123");
		assertEquals("error", run(new ActivateAction(), "/activate", form).getName());
		assertEquals("The activation service refused this activation code.", form.getErrorMsg());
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
}
