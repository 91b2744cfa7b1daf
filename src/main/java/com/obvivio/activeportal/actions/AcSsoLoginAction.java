/*
 * Login entry point. In evaluation mode it first checks the license terms from ActivationAPI and
 * may divert to the "activate" forward. It then either falls back to AcLoginAction's form login or
 * hands the request to the SAML single sign-on client. Two session attributes steer later
 * requests: a stored SSI auth response makes the call a login postback, and the ssiDisabled flag,
 * once set, sends the session's later requests straight to form login. The SSO client is a shared
 * singleton, initialized under a lock with the default server URL and the SAMLEntityID context
 * parameter.
 */
package com.obvivio.activeportal.actions;

import com.obvivio.activeportal.beans.UserInfoBean;
import com.obvivio.activeportal.forms.ActivateActionForm;
import com.obvivio.activeportal.forms.LoginForm;
import com.obvivio.activeportal.utils.ActivationAPI;
import com.obvivio.iportal.utils.SingleLogoutHandlerImpl;
import com.obvivio.reportcast.utils.AcRequestHandlerBean;
import com.obvivio.reportcast.utils.StaticFuncs;
import com.obvivio.reportcast.utils.beans.message.MessageItem;
import com.obvivio.schemas.provisioning.GetLicenseTermsResponse;
import com.obvivio.sso.saml.client.AcSAMLSSOClient;
import com.obvivio.sso.saml.client.exception.AcSAMLSSOClientException;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AcSsoLoginAction extends AcLoginAction {
	private static Logger logger = Logger.getLogger(AcSsoLoginAction.class.getName());
	/**
	 * Session flag; any non-null value turns off SSO for the rest of that session.
	 */
	public static final String SESSION_KEY_SSI_DISABLED = "ssiDisabled";
	/**
	 * The presence of this session attribute makes execute mark the form as a login postback
	 * before delegating to AcLoginAction.
	 */
	public static final String SESSION_KEY_SSI_AUTH_RESP = "ssiAuthResponse";

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		
		// License
		if (StaticFuncs.isEvaluationMode()) {
			Object licenseTerms = ActivationAPI.getLicenseTerms();
			if (licenseTerms != null && licenseTerms instanceof GetLicenseTermsResponse) {
				GetLicenseTermsResponse licenseResponse = (GetLicenseTermsResponse) licenseTerms;
				if (licenseResponse.getRequiresActivation() != null && licenseResponse.getRequiresActivation()) {
					// Starting at Integer.MAX_VALUE means a missing or non-numeric days value
					// never counts as expired, so login carries on normally.
					int daysToExpiration = Integer.MAX_VALUE;
					try {
						if (licenseResponse.getDaysToExpiration() != null) {
							daysToExpiration = Integer.valueOf(licenseResponse.getDaysToExpiration());
						}
					} catch (NumberFormatException e) {
						// Ignore
					}
					
					// The user is diverted only at zero or fewer days left; the license's
					// activation code goes into the session, where AcCheckActivateStatus reads it
					// on reactivation.
					if (daysToExpiration <= 0) {
						session.setAttribute("activationCode", licenseResponse.getActivationCode());
						// A null activation state is treated like NOTACTIVATED: the activate page
						// is reached without a prepared form.
						if (licenseResponse.getActivationState() == null
								|| "NOTACTIVATED".equals(licenseResponse.getActivationState().getValue())) {
							return mapping.findForward("activate");
						} else if ("EXPIRED".equals(licenseResponse.getActivationState().getValue())
								|| "SYSTIMEERROR".equals(licenseResponse.getActivationState().getValue())) {
							ActivateActionForm activateForm = new ActivateActionForm();
							// EXPIRED marks the form for reactivation and fills
							// ACTIVATION_CODE_COMPLETED with the active period in days;
							// SYSTIMEERROR uses the key ACTIVATION_CODE_SYSTIMEERROR. Any other
							// state falls through to the normal login path.
							if ("EXPIRED".equals(licenseResponse.getActivationState().getValue())) {
								activateForm.setReactivate(true);
								activateForm.setErrorMsg(MessageFormat.format(getResources(request).getMessage(
										"ACTIVATION_CODE_COMPLETED"), licenseResponse.getActivePeriodInDays()));																							
							} else {
								activateForm.setErrorMsg(getResources(request)
										.getMessage("ACTIVATION_CODE_" + licenseResponse.getActivationState().getValue()));
							}
							
							// The prepared form is put in the request under activateActionForm
							// before the activate forward is returned.
							request.setAttribute("activateActionForm", activateForm);
							return mapping.findForward("activate");
						}
					}
				}
			} else if (licenseTerms != null && licenseTerms instanceof MessageItem) {
				// A MessageItem returned in place of license terms is turned into a forward name
				// by a.
				return mapping.findForward(a(request, (MessageItem) licenseTerms));
			}
		}
		
		AcRequestHandlerBean acRequestHandlerBean = new AcRequestHandlerBean();
		acRequestHandlerBean.setRequest(request);
		acRequestHandlerBean.setResponse(response);
		LoginForm loginForm = (LoginForm) form;

		// This check comes first, so a pending SSO auth response is handled as a postback even
		// when the session also carries the disabled flag.
		if (session.getAttribute(SESSION_KEY_SSI_AUTH_RESP) != null) {
			loginForm.setLoginpostback(true);
			return super.execute(mapping, loginForm, request, response);
		}

		if (session.getAttribute(SESSION_KEY_SSI_DISABLED) != null) {
			return super.execute(mapping, loginForm, request, response);
		}

		try {
			String ssoSpId = request.getSession().getServletContext().getInitParameter("SAMLEntityID");
			// optionally disables SSI
			if ("##SAML_SP_ID##".equalsIgnoreCase(ssoSpId)) {
				ssoSpId = null;
			}

			// With no entity ID, the session is flagged so later requests skip this lookup and go
			// straight to form login.
			if (ssoSpId == null || ssoSpId.length() == 0) {
				logger.log(Level.CONFIG, "IHUB SAMLEntityID is null or empty");
				session.setAttribute(SESSION_KEY_SSI_DISABLED, "yes");
				return super.execute(mapping, loginForm, request, response);
			}

			AcSAMLSSOClient acClient = AcSAMLSSOClient.getInstance();
			// Checked again after initSsoClient because init may still leave the client
			// uninitialized; in that case SSO is disabled for this session.
			if (!acClient.isInitialized()) {
				initSsoClient(ssoSpId);
				if (!acClient.isInitialized()) {
					System.out.println("SSI SSO client is not initialized");
					session.setAttribute(SESSION_KEY_SSI_DISABLED, "yes");
					return super.execute(mapping, loginForm, request, response);
				}
			}
			// The volume parameter is read through AcRequestHandlerBean; returning null tells
			// Struts not to forward, leaving the response to what authenticate did with it.
			acClient.authenticate(request, response, acRequestHandlerBean.getParameterFromHttpRequest("volume", null));
			return null;
		} catch (AcSAMLSSOClientException ex) {
			logger.log(Level.SEVERE, "IHUB SAML Service Error", ex);
			// Only FAIL_TO_PROCESS_REQUEST falls back to form login, and it disables SSO for the
			// session; any other SSO client error routes through a with the service-unavailable
			// message.
			if (AcSAMLSSOClientException.FAIL_TO_PROCESS_REQUEST.getCode() == ex.getCode()) {
				session.setAttribute(SESSION_KEY_SSI_DISABLED, "yes");
				return super.execute(mapping, loginForm, request, response);
			} else {
				return mapping.findForward(a(request, new MessageItem("errors.ihub.service.unavailable")));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any other exception, including one from the form login fallbacks inside the try, is
			// printed and rethrown wrapped in ServletException.
			throw new ServletException(ex);
		}
	}

	/**
	 * synchronized serializes callers on this action instance, and the isInitialized re-check
	 * inside stops a second init once another caller has set the client up.
	 */
	private synchronized void initSsoClient(String ssoSpId) {
		AcSAMLSSOClient acClient = AcSAMLSSOClient.getInstance();
		if (!acClient.isInitialized()) {
			String ssoUrl = UserInfoBean.getDefaultServerURL();

			logger.log(Level.INFO, "SsoUrl = " + ssoUrl + ", SsoSpId = " + ssoSpId);
			// When no default server URL is available, a fixed local SSI address is used instead.
			if (ssoUrl == null || ssoUrl.length() == 0) {
				ssoUrl = "http://localhost:8000/ihub3ssi";
				System.out.println("fallback to default SsoUrl = " + ssoUrl);
			}

			acClient.init(ssoUrl, ssoSpId, new SingleLogoutHandlerImpl());
		}
	}
}
