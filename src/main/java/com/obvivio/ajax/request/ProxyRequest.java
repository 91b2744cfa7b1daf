package com.obvivio.ajax.request;

/**
 * A proxy request sent in several parts (numbered from 0), kept until all
 * parts arrived.
 */
public class ProxyRequest {
	private final String id;
	private final String[] parts;
	private final long created = System.currentTimeMillis();

	public ProxyRequest(String id, int total) {
		this.id = id;
		this.parts = new String[total];
	}

	public String getId() {
		return id;
	}

	long getCreated() {
		return created;
	}

	public synchronized void setPart(int part, String data) {
		parts[part] = data;
	}

	public synchronized boolean isComplete() {
		for (String part : parts) {
			if (part == null) {
				return false;
			}
		}
		return true;
	}

	/** The parts joined in order. */
	public synchronized String getSerializedRequest() {
		StringBuilder request = new StringBuilder();
		for (String part : parts) {
			request.append(part);
		}
		return request.toString();
	}
}
