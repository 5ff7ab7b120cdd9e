/*
 * Entry activity of the license flow. onCreate stores the activity in the static controller field,
 * reads the "cmd" extra, and forwards the whole intent bundle to LicRegister with a request code
 * for either renew or check. When LicRegister returns, the returned intent is passed back to this
 * activity's caller with RESULT_OK, and the activity finishes. InfoCollector reads telephony data
 * through controller, so it collects nothing until this activity has been created.
 */
package com.bn.app.license;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

public class LicController extends Activity implements LicCons {
	private final String TAG = "LicenseControl";

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Ends the whole process once this activity is destroyed, so static state such as
		// controller and the maps does not carry over into a later launch.
		System.exit(0);
	}

	public static HashMap fileInfo = new HashMap();
	public static HashMap licData = new HashMap();
	public static HashMap signInfo = new HashMap();
	public static Activity controller = null; // /< control Activity

	public LicRegister lr = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before parseCmd, because InfoCollector returns no device info while controller
		// is null.
		controller = this;
		parseCmd();
	}

	public void parseCmd() {
		LicUtil.Debug(TAG, "LicenseController started");

		// Get bundle data
		String cmd = null;
		Bundle bundle = this.getIntent().getExtras();

		if (null != bundle) {
			cmd = (String) bundle.get("cmd");
			if (null != cmd) {

				// Any other cmd value is ignored, which leaves the activity open with no result
				// set.
				if (CMD_RENEW.equalsIgnoreCase(cmd)) {
					LicUtil.Debug(TAG, "getCmd:" + cmd + " : Do Register ");
					doRegister(bundle);
				} else if (CMD_CHECK.equalsIgnoreCase(cmd)) {
					LicUtil.Debug(TAG, "getCmd:" + cmd + " : Do Check ");
					doCheck(bundle);
				}

			} else {
				Log.d(TAG, " no Command found from the request information ");
			}
		} else {
			LicUtil.Debug(TAG, " no bundle data received! ");
		}
	}

	private void doRegister(Bundle registerData) {

		Intent in = new Intent();
		if (null != registerData)
			in.putExtras(registerData);
		in.setClass(this, LicRegister.class);
		startActivityForResult(in, ACTIVITY_REGISTER);

	}

	private void doCheck(Bundle checkData) {

		Intent in = new Intent();
		if (null != checkData)
			in.putExtras(checkData);
		in.setClass(this, LicRegister.class);
		startActivityForResult(in, ACTIVITY_CHECK);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (ACTIVITY_REGISTER == requestCode) {
			Log.d(TAG, " return the response data ");
			// LicRegister's resultCode is dropped; the caller always gets RESULT_OK together with
			// whatever intent came back, which may be null.
			setResult(Activity.RESULT_OK, data);
			this.finish();
		} else if (ACTIVITY_CHECK == requestCode) {
			Log.d(TAG, " return the response data ");
			setResult(Activity.RESULT_OK, data);
			this.finish();
		}

	}

}
