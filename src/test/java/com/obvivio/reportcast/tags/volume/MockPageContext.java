/*
 * Provides a PageContext for running tags outside a JSP container. Every scope collapses into one
 * page-level map, the request knows only its URL, and the servlet context knows only its init
 * parameters. Tags store their results and error variables through setAttribute, and tests read
 * them back from the same map. All other members return null or do nothing.
 */
package com.obvivio.reportcast.tags.volume;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/** A page context for driving tags as a JSP container does: page-scope attributes, a request, the web.xml settings. */
class MockPageContext extends PageContext
{
	/**
	 * Package-visible and keyed by name; every scope argument below is ignored and goes to this
	 * one map.
	 */
	final Map<String, Object> attributes = new HashMap<String, Object>();
	private final ServletRequest request;
	private final ServletContext context;

	MockPageContext(final String sPageUrl, final Map<String, String> initParams)
	{
		// Only getRequestURL answers, with a new StringBuffer of the page URL on each call; every
		// other request method returns null.
		request = (ServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
			(p, m, a) -> "getRequestURL".equals(m.getName()) ? new StringBuffer(sPageUrl) : null);
		// getInitParameter answers from the given map, which the tests fill with reportServerURL;
		// other context methods return null.
		context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ServletContext.class},
			(p, m, a) -> "getInitParameter".equals(m.getName()) ? initParams.get(a[0]) : null);
	}

	public ServletRequest getRequest() { return request; }
	public ServletContext getServletContext() { return context; }
	public void setAttribute(String n, Object v) { attributes.put(n, v); }
	/**
	 * The scope is ignored, so a value set in request or session scope is still found by the plain
	 * getAttribute.
	 */
	public void setAttribute(String n, Object v, int s) { attributes.put(n, v); }
	public Object getAttribute(String n) { return attributes.get(n); }
	public Object getAttribute(String n, int s) { return attributes.get(n); }
	public Object findAttribute(String n) { return attributes.get(n); }
	public void removeAttribute(String n) { attributes.remove(n); }
	public void removeAttribute(String n, int s) { attributes.remove(n); }
	/**
	 * PAGE_SCOPE for any stored name and 0 when the name is absent.
	 */
	public int getAttributesScope(String n) { return attributes.containsKey(n) ? PAGE_SCOPE : 0; }
	/**
	 * Returns the same names whatever scope is asked for.
	 */
	public Enumeration<String> getAttributeNamesInScope(int s) { return Collections.enumeration(attributes.keySet()); }
	/**
	 * Nothing is reset here, so the tests build a fresh instance for each tag run.
	 */
	public void initialize(Servlet s, ServletRequest q, ServletResponse r, String e, boolean b, int i, boolean f) { }
	public void release() { }
	public HttpSession getSession() { return null; }
	public Object getPage() { return null; }
	public ServletResponse getResponse() { return null; }
	public Exception getException() { return null; }
	public ServletConfig getServletConfig() { return null; }
	public void forward(String s) { }
	public void include(String s) { }
	public void include(String s, boolean b) { }
	public void handlePageException(Exception e) { }
	public void handlePageException(Throwable t) { }
	/**
	 * There is no page writer, so a tag that writes output would get null.
	 */
	public JspWriter getOut() { return null; }
	public javax.servlet.jsp.el.ExpressionEvaluator getExpressionEvaluator() { return null; }
	public javax.servlet.jsp.el.VariableResolver getVariableResolver() { return null; }
	public javax.el.ELContext getELContext() { return null; }
}
