package com.obvivio.reportcast.utils.beans.message;

/**
 * A message for the user: the key of its text in the message resources and, once known, the text itself.
 */
public class MessageItem {
	private String key;
	private String message;

	public MessageItem() {
	}

	public MessageItem(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
