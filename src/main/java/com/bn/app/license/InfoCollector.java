/*
 * Keeps two key-value maps: app info that callers set, and device info read from the telephony
 * service of the activity held in LicController.controller. Each getInstance call reruns the
 * collection on the shared instance, so phone number, device ID and subscriber ID are refreshed.
 * Nothing is collected while no controller activity is set.
 */
package com.bn.app.license;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;

public class InfoCollector {
	private HashMap appInfo = new HashMap();
	private HashMap localInfo = new HashMap();

	public static InfoCollector ins = new InfoCollector();

	public static InfoCollector getInstance() {
		ins.init();
		return ins;
	}

	private void init() {
		collectLocalInfo();
	}

	public Object getAppInfo(Object key) {
		return appInfo.get(key);
	}

	public void setAppInfo(Object key, Object value) {
		appInfo.put(key, value);
	}

	private void collectLocalInfo() {
		if (LicController.controller == null)
			return;
		try {
			TelephonyManager telemgr = (TelephonyManager) LicController.controller
					.getSystemService(Context.TELEPHONY_SERVICE);
			String number = telemgr.getLine1Number();
			setLocalInfo("mpnumber", number);
			setLocalInfo("imei", telemgr.getDeviceId());
			setLocalInfo("imsi", telemgr.getSubscriberId());
			// 'avanum' records as a string whether a line number was available: "false" for a null
			// or empty number, otherwise "true".
			setLocalInfo("avanum", number == null || number.length() == 0 ? "false" : "true");
		} catch (Exception e) {
			LicUtil.Debug("InfoCollector", "collectLocalInfo error " + e);
		}
	}

	/**
	 * Returns the local info stored under the key, or an empty string if
	 * there is none.
	 */
	public Object getLocalInfo(Object key) {
		return localInfo.get(key) == null ? "" : localInfo.get(key);
	}

	public void setLocalInfo(Object key, Object value) {
		localInfo.put(key, value);
	}
}
