package com.obvivio.activeportal.actions;

import com.obvivio.activeportal.beans.UserInfoBean;
import com.obvivio.activeportal.forms.LoginForm;
import com.obvivio.reportcast.utils.DefaultSoapHandler;
import com.obvivio.reportcast.utils.HttpResponse;
import com.obvivio.reportcast.utils.SoapParser;
import com.obvivio.reportcast.utils.StaticFuncs;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts Action class that signs a user in to the report server (setting reportServerURL, relative to the request)
 * with user, password and volume, once the login page is sent back (loginpostback).
 */
public class AcLoginAction extends AcBaseAction {
	public static final String USER_INFO = "userInfoBean";

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		LoginForm loginForm = (LoginForm) form;
		if (!loginForm.isLoginpostback()) {
			return mapping.findForward("login");
		}
		if (loginForm.getUserID() == null || loginForm.getUserID().length() == 0 || loginForm.getVolume() == null
				|| loginForm.getVolume().length() == 0) {
			loginForm.setErrorMsg(getResources(request).getMessage("errors.login.missing"));
			return mapping.findForward("login");
		}
		String login = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><Login><User>"
				+ xml(loginForm.getUserID()) + "</User><Password>" + xml(loginForm.getPassword()) + "</Password><Volume>"
				+ xml(loginForm.getVolume()) + "</Volume></Login></soap:Body></soap:Envelope>";
		HttpResponse answer = HttpResponse.post(new URL(new URL(request.getRequestURL().toString()),
				StaticFuncs.getSetting("reportServerURL")), "text/xml; charset=utf-8", login.getBytes("UTF-8"));
		LoginHandler handler = new LoginHandler();
		try {
			new SoapParser(handler).parse(answer.getNextPart());
		} finally {
			answer.closeSocket();
		}
		if (handler.authId == null) {
			loginForm.setErrorMsg(handler.error());
			return mapping.findForward("login");
		}
		UserInfoBean user = new UserInfoBean();
		user.setUserName(loginForm.getUserID());
		user.setVolume(loginForm.getVolume());
		user.setAuthId(handler.authId);
		request.getSession().setAttribute(USER_INFO, user);
		return mapping.findForward("success");
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
	}

	/** Reads the AuthId of the LoginResponse, or the fault. */
	private static class LoginHandler extends DefaultSoapHandler {
		String authId;

		public void bodyCharacters(char[] chars, int start, int length) {
			if ("AuthId".equals(sLocalName)) {
				authId = new String(chars, start, length);
			}
		}

		String error() {
			return eo == null ? "No AuthId in the report server's answer" : eo.getMessage();
		}
	}
}
