package com.obvivio.ajax.request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;

/**
 * Makes handlers that keep the requests in a map shared by the whole
 * application. As a listener (web.xml) it gives each handler stored in the
 * application the "sessionTimeout" (ms) that the proxy servlet published:
 * incomplete requests older than it are dropped.
 */
public class MapProxyRequestsHandlerFactory implements
		ProxyRequestsHandlerFactory, ServletContextAttributeListener {

	public ProxyRequestsHandler create() {
		return new MapProxyRequestsHandler();
	}

	public void attributeAdded(ServletContextAttributeEvent event) {
		Object timeout = event.getServletContext().getAttribute("sessionTimeout");
		if (event.getValue() instanceof MapProxyRequestsHandler
				&& timeout instanceof Integer) {
			((MapProxyRequestsHandler) event.getValue()).timeout = (Integer) timeout;
		}
	}

	public void attributeRemoved(ServletContextAttributeEvent event) {
	}

	public void attributeReplaced(ServletContextAttributeEvent event) {
	}

	static class MapProxyRequestsHandler implements ProxyRequestsHandler {
		private final Map<String, ProxyRequest> requests = new ConcurrentHashMap<String, ProxyRequest>();
		volatile long timeout; // 0: requests never expire

		public ProxyRequest getProxyRequest(String id) {
			if (timeout > 0) {
				long oldest = System.currentTimeMillis() - timeout;
				for (ProxyRequest request : requests.values()) {
					if (request.getCreated() < oldest) {
						requests.remove(request.getId(), request);
					}
				}
			}
			return requests.get(id);
		}

		public void setProxyRequest(ProxyRequest proxyRequest) {
			requests.put(proxyRequest.getId(), proxyRequest);
		}

		public void removeProxyRequest(String id) {
			requests.remove(id);
		}
	}
}
