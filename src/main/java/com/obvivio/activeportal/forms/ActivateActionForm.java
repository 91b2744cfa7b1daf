package com.obvivio.activeportal.forms;

import org.apache.struts.action.ActionForm;

/**
 * The activation page's form: the activation code, whether it reactivates an expired licence, and the error to show.
 */
public class ActivateActionForm extends ActionForm {
	private String activationCode;
	private boolean reactivate;
	private String errorMsg;

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public boolean isReactivate() {
		return reactivate;
	}

	public void setReactivate(boolean reactivate) {
		this.reactivate = reactivate;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
