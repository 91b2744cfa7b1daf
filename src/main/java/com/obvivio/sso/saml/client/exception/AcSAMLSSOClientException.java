package com.obvivio.sso.saml.client.exception;

/**
 * A failure of the SAML sign-in: the answer could not be processed, or the sign-in service reported an error.
 */
public class AcSAMLSSOClientException extends Exception {
	public enum Code {
		FAIL_TO_PROCESS_REQUEST, SERVICE_ERROR;

		public int getCode() {
			return ordinal() + 1;
		}
	}

	public static final Code FAIL_TO_PROCESS_REQUEST = Code.FAIL_TO_PROCESS_REQUEST;
	public static final Code SERVICE_ERROR = Code.SERVICE_ERROR;

	private final Code code;

	public AcSAMLSSOClientException(Code code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code.getCode();
	}
}
