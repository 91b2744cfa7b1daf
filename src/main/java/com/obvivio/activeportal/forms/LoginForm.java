package com.obvivio.activeportal.forms;

import org.apache.struts.action.ActionForm;

/**
 * The login page's form: user, password and volume; loginpostback is true once the page is sent back to sign in.
 */
public class LoginForm extends ActionForm {
	private String userID;
	private String password;
	private String volume;
	private boolean loginpostback;
	private String errorMsg;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public boolean isLoginpostback() {
		return loginpostback;
	}

	public void setLoginpostback(boolean loginpostback) {
		this.loginpostback = loginpostback;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
