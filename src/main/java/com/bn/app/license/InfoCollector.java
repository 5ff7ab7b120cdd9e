package com.bn.app.license;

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
