/*
 * Shared constants for the license flow: a debug switch, license file settings, the service
 * endpoint, request codes for the sub-activity LicController starts, command strings matched
 * against the intent's "cmd" extra, response flags, and user-facing error and result messages.
 * Classes implement the interface to use these names unqualified.
 */
package com.bn.app.license;

public interface LicCons {

	public static final boolean DEBUG = true; // /< debug flag

	public static final String licenseFile = "/sdcard/demo_applicense.xml"; // /< license

	public static final boolean useInterFile = false; // /< use internal file as
														// license

	public static final String serviceUrl = "http://192.168.18.2:12080/license/index.html";

	/**
	 * Request code for the register activity; LicController.onActivityResult checks it to route
	 * the returned result.
	 */
	public static final int ACTIVITY_REGISTER = 1;

	public static final int ACTIVITY_CHECK = 2;

	/**
	 * Matched case-insensitively in LicController.parseCmd: "renew" starts registration and
	 * "check" starts a check.
	 */
	public static final String CMD_RENEW = "renew";

	public static final String CMD_CHECK = "check";

	/**
	 * Same values LicDownload.run reports as its status: 1 when nothing threw, 0 after an
	 * exception.
	 */
	public static final int RESPONSE_SUCC = 1;

	public static final int RESPONSE_FAIL = 0;

	public static final String INFO_COMPANY = "Sample Corp";

	public static final String ERROR_APPINFO = "Sorry, please provide your Product Line, Product Name, and Application Version before you register!"; // /<
																																			// basic
																																			// information
																																			// required!

	public static final String ERROR_CONNECT = "Sorry, there are some inter connection problem with you phone, \n Please try later";

	/**
	 * Joined with INFO_COMPANY as a compile-time constant, so changing that constant changes this
	 * message too.
	 */
	public static final String ERROR_SIGN = "Sorry, the signature of you license file is nor correct, \n you are not allowed to register, please contact with: \n"
			+ INFO_COMPANY;

	public static final String ERROR_PARSE = "Sorry, the license file is borken, \nPlease contact with: \n"
			+ INFO_COMPANY;

	/**
	 * Ends with a newline so the expiration time can be appended after it.
	 */
	public static final String ERROR_TIME = "your License is out of date, the expiration time is: \n";

	public static final String ERROR_CONTRACT_NUM = "your contract number is: \n";

	public static final String ERROR_LOCAL_NUM = "your local phone number is: \n";

	public static final String ERROR_REG = "register failed!";

	public static final String TITLE_REG_FAIL = "Register Failed";

	public static final String TITLE_REG_SUCC = "Register Successful";

	public static final String MSG_REG_SUCC = "Congradulations, Your service is unlocked, and your expiration time is:\n";

	public static final String ERROR_REQ_PHONE = "Sorry, your phone number is not valide, please check again";

	public static final String ERROR_REQ_IMEI = "Sorry, your imei number is not valide, please check again";

	public static final String ERROR_REQ_SIM = "Sorry, your sim serials is not valide, please check again";

}
