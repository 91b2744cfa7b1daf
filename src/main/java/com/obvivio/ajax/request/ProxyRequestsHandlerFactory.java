package com.obvivio.ajax.request;

public interface ProxyRequestsHandlerFactory {
	ProxyRequestsHandler create();
}
