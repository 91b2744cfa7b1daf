package com.obvivio.ajax.request;

/**
 * Keeps the proxy requests whose parts have not all arrived yet.
 */
public interface ProxyRequestsHandler {
	ProxyRequest getProxyRequest(String id);

	void setProxyRequest(ProxyRequest proxyRequest);

	void removeProxyRequest(String id);
}
