package com.obvivio.reportcast.utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gives an action the parameters of the request it handles.
 */
public class AcRequestHandlerBean {
	private HttpServletRequest request;
	private HttpServletResponse response;

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	/**
	 * @return the request parameter, or defaultValue when the request has none or an empty one
	 */
	public String getParameterFromHttpRequest(String name, String defaultValue) {
		String value = request.getParameter(name);
		return value == null || value.length() == 0 ? defaultValue : value;
	}
}
