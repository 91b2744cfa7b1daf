/*
 * Carries the licence terms returned by the provisioning service: whether activation is required,
 * the activation code, the activation state, and two day counts. The day counts are kept as
 * strings, so callers must parse them and handle text that is not a number. requiresActivation is
 * a Boolean wrapper, so it can be null when the answer leaves it out. The state is held in its own
 * ActivationState object, whose value is a string.
 */
package com.obvivio.schemas.provisioning;

/**
 * The provisioning service's answer to GetLicenseTerms.
 */
public class GetLicenseTermsResponse {
	/**
	 * null, not false, when the answer does not say.
	 */
	private Boolean requiresActivation;
	/**
	 * Both day counts are text; this bean does no numeric conversion.
	 */
	private String daysToExpiration;
	private String activationCode;
	private ActivationState activationState;
	private String activePeriodInDays;

	public Boolean getRequiresActivation() {
		return requiresActivation;
	}

	public void setRequiresActivation(Boolean requiresActivation) {
		this.requiresActivation = requiresActivation;
	}

	public String getDaysToExpiration() {
		return daysToExpiration;
	}

	public void setDaysToExpiration(String daysToExpiration) {
		this.daysToExpiration = daysToExpiration;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public ActivationState getActivationState() {
		return activationState;
	}

	public void setActivationState(ActivationState activationState) {
		this.activationState = activationState;
	}

	public String getActivePeriodInDays() {
		return activePeriodInDays;
	}

	public void setActivePeriodInDays(String activePeriodInDays) {
		this.activePeriodInDays = activePeriodInDays;
	}
}
