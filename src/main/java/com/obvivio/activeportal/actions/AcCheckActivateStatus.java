/*
 * Runs the final activation submit. It first calls ActivationAPI.activate with the submitted code.
 * Only if that returns no MessageItem does it send an "activate" check to
 * StaticFuncs.getActivationReponse, passing the session's stored activationCode when the request's
 * reactivate parameter is true. Every failure (a MessageItem, a reply other than "ok", or an
 * exception) goes to "reactivateerror" with a reactivationError request attribute when
 * reactivating, or to "error" with a localized message on the form otherwise. On success the
 * method returns a new forward that copies the mapped "success" path and redirect flag, adding
 * fromActivation=true on a first activation.
 */
package com.obvivio.activeportal.actions;

import com.obvivio.activeportal.forms.ActivateActionForm;
import com.obvivio.activeportal.utils.ActivationAPI;
import com.obvivio.reportcast.dstruct.VersionInfo;
import com.obvivio.reportcast.utils.StaticFuncs;
import com.obvivio.reportcast.utils.beans.message.MessageItem;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts Action class that activates or reactivates the product with the submitted activation code.
 *
 */
public class AcCheckActivateStatus extends AcBaseAction {

	public AcCheckActivateStatus() {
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
		// A new forward named "success" is built here instead of returning the mapped one, so the
		// end of the method can set path and redirect without calling setPath on the mapping's own
		// forward.
		ActionForward forward = new ActionForward();
		forward.setName("success");
		ActivateActionForm activateForm = (ActivateActionForm) form;
		// Read with Boolean.parseBoolean at each use, so a missing parameter or any value other
		// than "true" (case-insensitive) means a first activation.
		String reactivate = request.getParameter("reactivate");
		try {
			// Runs before activate; an exception here skips both checks and lands in the catch
			// block below.
			ActivationAPI.checkPlatformServiceStop();
			Object activateResponse = ActivationAPI.activate(activateForm.getActivationCode());
			String activationCode = (String) request.getSession().getAttribute("activationCode");
			// A MessageItem reply means activation failed, and its key picks the message resource
			// ACTIVATION_CODE_<key>; instanceof already rejects null, so the null test adds
			// nothing.
			if (activateResponse != null && activateResponse instanceof MessageItem) {
				if (Boolean.parseBoolean(reactivate)) {
					request.setAttribute("reactivationError", true);
					forward = mapping.findForward("reactivateerror");
				} else {
					MessageItem item = (MessageItem) activateResponse;
					activateForm.setErrorMsg(getResources(request).getMessage("ACTIVATION_CODE_" + item.getKey()));
					forward = mapping.findForward("error");
				}
			} else {
				String responseStr = null;
				// The submitted code is trimmed and URL-encoded as UTF-8; the session's
				// activationCode is encoded and sent only on reactivation, otherwise null is
				// passed.
				responseStr = StaticFuncs.getActivationReponse(URLEncoder.encode(activateForm
						.getActivationCode().trim(), "UTF-8"), VersionInfo
						.instance().getVersion(), "activate", Boolean.parseBoolean(reactivate),
						Boolean.parseBoolean(reactivate) ? URLEncoder.encode(activationCode, "UTF-8") : null);
				// Any reply other than "ok" (case-insensitive) is taken as an error code and used
				// directly as the message key suffix, e.g. a reply X reads ACTIVATION_CODE_X.
				if (!"ok".equalsIgnoreCase(responseStr)) {
					StaticFuncs.error("StaticFuncs",
							"Final call Validation error from marketing service: error code = "
									+ responseStr);
					if (Boolean.parseBoolean(reactivate)) {
						request.setAttribute("reactivationError", true);
						forward = mapping.findForward("reactivateerror");
					} else {
						activateForm.setErrorMsg(getResources(request).getMessage("ACTIVATION_CODE_" + responseStr));
						forward = mapping.findForward("error");
					}
				} else {
					StaticFuncs
							.info("Renewal key validated by server and marketing");
				}
			}

		} catch (Exception e) {
			StaticFuncs.error(AcCheckActivateStatus.class.getName(),
					"Renewal key server error", e);
			if (Boolean.parseBoolean(reactivate)) {
				request.setAttribute("reactivationError", true);
				forward = mapping.findForward("reactivateerror");
			} else {
				String error = getResources(request).getMessage("ACTIVATION_CODE_error");
				activateForm.setErrorMsg(error);
				forward = mapping.findForward("error");
			}
		}
		// Only the untouched initial forward is still named "success" here, because every error
		// branch swaps in a mapped forward looked up under another name.
		if (forward.getName().equals("success")) {
			if (!Boolean.parseBoolean(reactivate)) {
				// The query flag is appended to the mapped success path only on a first
				// activation; reactivation reuses the path as is.
				forward.setPath(mapping.findForward("success").getPath() + "?fromActivation=true");	
			} else {
				forward.setPath(mapping.findForward("success").getPath());
			}
			forward.setRedirect(mapping.findForward("success").getRedirect());
		}
		return forward;
	}

	/**
	 * @param args String[]
	 */
	public static void main(String[] args) {
		
	}
}
