package com.obvivio.schemas.provisioning;

/**
 * The licence's activation state in the provisioning service's answers: NOTACTIVATED, ACTIVATED, EXPIRED or SYSTIMEERROR.
 */
public class ActivationState {
	private final String value;

	public ActivationState(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
