package com.obvivio.activeportal.utils;

import com.obvivio.reportcast.utils.StaticFuncs;
import com.obvivio.reportcast.utils.beans.message.MessageItem;
import com.obvivio.schemas.provisioning.ActivationState;
import com.obvivio.schemas.provisioning.GetLicenseTermsResponse;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Client of the platform's licence (provisioning) service, at the setting licenceServiceURL. Its operations are
 * HTTP GETs on &lt;licenceServiceURL&gt;/&lt;operation&gt;.
 */
public class ActivationAPI {
	public static final String SERVICE_UNAVAILABLE = "errors.licence.service.unavailable";

	/**
	 * Throws when the licence service does not answer, as nothing can be activated then.
	 */
	public static void checkPlatformServiceStop() throws IOException {
		StaticFuncs.httpGet(StaticFuncs.getSetting("licenceServiceURL") + "/Status");
	}

	/**
	 * @return Boolean.TRUE once the service accepted the code, else a MessageItem whose key is the service's error code
	 */
	public static Object activate(String code) throws IOException {
		String answer = StaticFuncs.httpGet(StaticFuncs.getSetting("licenceServiceURL") + "/Activate?code="
				+ URLEncoder.encode(code == null ? "" : code.trim(), "UTF-8"));
		return "ok".equalsIgnoreCase(answer) ? (Object) Boolean.TRUE : new MessageItem(answer);
	}

	/**
	 * @return the licence terms (GetLicenseTermsResponse), or a MessageItem when the service cannot be asked
	 */
	public static Object getLicenseTerms() {
		Properties terms = new Properties();
		try {
			terms.load(new StringReader(StaticFuncs.httpGet(StaticFuncs.getSetting("licenceServiceURL")
					+ "/GetLicenseTerms")));
		} catch (IOException e) {
			StaticFuncs.error(ActivationAPI.class.getName(), "Licence service error", e);
			return new MessageItem(SERVICE_UNAVAILABLE);
		}
		GetLicenseTermsResponse response = new GetLicenseTermsResponse();
		response.setRequiresActivation(Boolean.valueOf(terms.getProperty("RequiresActivation")));
		response.setDaysToExpiration(terms.getProperty("DaysToExpiration"));
		response.setActivationCode(terms.getProperty("ActivationCode"));
		if (terms.getProperty("ActivationState") != null) {
			response.setActivationState(new ActivationState(terms.getProperty("ActivationState")));
		}
		response.setActivePeriodInDays(terms.getProperty("ActivePeriodInDays"));
		return response;
	}
}
