/*
 * Checks an activation code with an "initial" request to StaticFuncs.getActivationReponse before
 * the final activation step. A blank or missing code, a reply other than "ok", or any exception
 * sends the user to "error" with a localized message set on the form. On success the trimmed code
 * is set as the request attribute activationCode and the mapped "success" forward is kept.
 */
package com.obvivio.activeportal.actions;

import com.obvivio.activeportal.forms.ActivateActionForm;
import com.obvivio.reportcast.dstruct.VersionInfo;
import com.obvivio.reportcast.utils.StaticFuncs;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts Action class that validates the submitted activation code.
 *
 */
public class ActivateAction extends AcBaseAction {

	public ActivateAction() {
		super();
	}
	
	/**
	 * @param mapping mapping info
	 * @param form form info
	 * @param request request info
	 * @param response response info
	 * @return the forward to follow
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		ActivateActionForm activateForm = (ActivateActionForm) form;
		ActionForward forward = mapping.findForward("success");
		try {
			// Whitespace-only codes count as missing and get the ACTIVATION_CODE_MISSING message.
			if (activateForm.getActivationCode() != null
					&& activateForm.getActivationCode().trim().length() != 0) {
				// Sent as an "initial" check, with reactivation off and no previous code; the code
				// is trimmed and UTF-8 URL-encoded first.
				String responseStr = StaticFuncs.getActivationReponse(URLEncoder
						.encode(activateForm.getActivationCode().trim(), "UTF-8"),
						VersionInfo.instance().getVersion(), "initial", false,
						null);
				if ("ok".equalsIgnoreCase(responseStr)) {
					request.setAttribute("activationCode", activateForm.getActivationCode().trim());
				} else {
					StaticFuncs.error("StaticFuncs",
							"Initial call Validation error from marketing service: error code = "+responseStr);
					// The reply string itself is the message key suffix, as in
					// AcCheckActivateStatus.
					activateForm.setErrorMsg(getResources(request).getMessage("ACTIVATION_CODE_" + responseStr));
					forward = mapping.findForward("error");
				}
			} else {
				activateForm.setErrorMsg(getResources(request).getMessage("ACTIVATION_CODE_MISSING"));
				forward = mapping.findForward("error");
			}
		} catch (Exception e) {
			// Failures from encoding or the remote call are logged with the untrimmed code and
			// shown as ACTIVATION_CODE_error.
			StaticFuncs.error("StaticFuncs",
					"Validation exception renewal key = "
							+ activateForm.getActivationCode(), e);
			activateForm.setErrorMsg(getResources(request).getMessage("ACTIVATION_CODE_error"));
			forward = mapping.findForward("error");
		}
		
		return forward;
	}

	/**
	 * @param args String[]
	 */
	public static void main(String[] args) {

	}
}
