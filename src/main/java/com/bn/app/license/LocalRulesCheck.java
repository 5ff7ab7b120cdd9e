package com.bn.app.license;

import java.util.HashMap;

/**
 * Local rules for the register screen: the phone number and IMEI formats, and whether a
 * licence must name this phone's number ("matchphone").
 */
public class LocalRulesCheck {

	public static HashMap rules = new HashMap();
	static {
		rules.put("matchphone", "true");
	}

	/** 11 digits starting with 1, such as 15550000001. */
	public static boolean validateMobileNumber(String number) {
		return number != null && number.matches("1\\d{10}");
	}

	/** 15 digits. */
	public static boolean validateImei(String imei) {
		return imei != null && imei.matches("\\d{15}");
	}
}
