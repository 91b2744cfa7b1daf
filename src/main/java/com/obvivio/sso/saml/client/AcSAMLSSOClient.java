package com.obvivio.sso.saml.client;

import com.obvivio.iportal.utils.SingleLogoutHandlerImpl;
import com.obvivio.sso.saml.client.exception.AcSAMLSSOClientException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.UUID;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The portal's client (service provider) of a SAML 2.0 sign-in service (identity provider), using the HTTP-Redirect binding.
 */
public class AcSAMLSSOClient {
	private static final Logger logger = Logger.getLogger(AcSAMLSSOClient.class.getName());
	private static final AcSAMLSSOClient INSTANCE = new AcSAMLSSOClient();
	private static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
	private static final String SESSION_KEY_REQUEST_ID = "ssiAuthRequestID";
	public static final String SESSION_KEY_AUTH_RESP = "ssiAuthResponse";

	private String ssoUrl;
	private String spEntityId;
	private SingleLogoutHandlerImpl logoutHandler;

	public static AcSAMLSSOClient getInstance() {
		return INSTANCE;
	}

	public synchronized boolean isInitialized() {
		return ssoUrl != null;
	}

	/**
	 * Sets the sign-in service's address and this portal's entity id; stays uninitialized when the address is no URL.
	 */
	public synchronized void init(String ssoUrl, String spEntityId, SingleLogoutHandlerImpl logoutHandler) {
		try {
			new URL(ssoUrl);
		} catch (MalformedURLException e) {
			logger.warning("SAML sign-in service address is no URL: " + ssoUrl);
			return;
		}
		this.ssoUrl = ssoUrl;
		this.spEntityId = spEntityId;
		this.logoutHandler = logoutHandler;
	}

	/**
	 * Without an answer in the request, sends the browser to the sign-in service with an AuthnRequest whose answer
	 * comes back to this request's address (with the volume). With the answer (SAMLResponse), checks it against the
	 * request sent, keeps it in the session as ssiAuthResponse and sends the browser back to that address.
	 */
	public void authenticate(HttpServletRequest request, HttpServletResponse response, String volume)
			throws AcSAMLSSOClientException, IOException {
		HttpSession session = request.getSession();
		String back = request.getRequestURL() + (volume == null ? "" : "?volume=" + URLEncoder.encode(volume, "UTF-8"));
		String answer = request.getParameter("SAMLResponse");
		if (answer == null) {
			String id = "_" + UUID.randomUUID();
			session.setAttribute(SESSION_KEY_REQUEST_ID, id);
			String authnRequest = "<samlp:AuthnRequest xmlns:samlp=\"" + PROTOCOL + "\" ID=\"" + id
					+ "\" Version=\"2.0\" AssertionConsumerServiceURL=\"" + xml(back)
					+ "\"><saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + xml(spEntityId)
					+ "</saml:Issuer></samlp:AuthnRequest>";
			response.sendRedirect(ssoUrl + "?SAMLRequest="
					+ URLEncoder.encode(Base64.getEncoder().encodeToString(authnRequest.getBytes("UTF-8")), "UTF-8"));
			return;
		}
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getDecoder().decode(answer)))
					.getDocumentElement();
		} catch (Exception e) {
			throw new AcSAMLSSOClientException(AcSAMLSSOClientException.FAIL_TO_PROCESS_REQUEST, "Unreadable SAMLResponse", e);
		}
		if (!"Response".equals(root.getLocalName())
				|| !root.getAttribute("InResponseTo").equals(session.getAttribute(SESSION_KEY_REQUEST_ID))) {
			throw new AcSAMLSSOClientException(AcSAMLSSOClientException.FAIL_TO_PROCESS_REQUEST,
					"SAMLResponse answers no request of this session", null);
		}
		NodeList status = root.getElementsByTagNameNS(PROTOCOL, "StatusCode");
		if (status.getLength() == 0 || !((Element) status.item(0)).getAttribute("Value").endsWith(":Success")) {
			throw new AcSAMLSSOClientException(AcSAMLSSOClientException.SERVICE_ERROR, "Sign-in refused by the service", null);
		}
		session.removeAttribute(SESSION_KEY_REQUEST_ID);
		session.setAttribute(SESSION_KEY_AUTH_RESP, answer);
		response.sendRedirect(back);
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
