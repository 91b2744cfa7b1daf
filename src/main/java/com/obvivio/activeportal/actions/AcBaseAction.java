package com.obvivio.activeportal.actions;

import com.obvivio.reportcast.utils.beans.message.MessageItem;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/**
 * The portal's Struts actions' base.
 */
public abstract class AcBaseAction extends Action {
	public static final String ERROR_MESSAGE = "errorMessage";

	/**
	 * Leaves the error's message (its text from the message resources, unless it has one) in the request attribute
	 * errorMessage for the error page.
	 * @return the name of the error forward
	 */
	protected String a(HttpServletRequest request, MessageItem item) {
		if (item.getMessage() == null) {
			item.setMessage(getResources(request).getMessage(item.getKey()));
		}
		request.setAttribute(ERROR_MESSAGE, item);
		return "error";
	}
}
