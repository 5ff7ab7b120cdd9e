package com.zj.pub.mcu.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * Reads the parts of the rtsp URL that GetRtspAddr builds
 * (rtsp://ADDR:PORT/service?UserId=..&PuId-ChannelNo=..&...&PuProperty=..), and checks the SD
 * card and the network.
 */
public class McuHelper {

	private static String getParam(String url, String name) {
		int q = url.indexOf('?');
		if (q < 0)
			return null;
		for (String pair : url.substring(q + 1).split("&")) {
			if (pair.startsWith(name + "="))
				return pair.substring(name.length() + 1);
		}
		return null;
	}

	public static String getUserId(String url) {
		return getParam(url, "UserId");
	}

	public static String getPuIdChannelNo(String url) {
		return getParam(url, "PuId-ChannelNo");
	}

	public static String getPuName(String url) {
		return getParam(url, "PuName");
	}

	/** 1 when the device supports PTZ control. */
	public static int getPuProperty(String url) {
		try {
			return Integer.parseInt(getParam(url, "PuProperty"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** ADDR:PORT of the URL: the VAU that takes the PTZ commands. */
	private static String[] getHostPort(String url) {
		return url.substring(url.indexOf("//") + 2).split("[/?]")[0].split(":");
	}

	public static String getVauPtzAdd(String url) {
		return getHostPort(url)[0];
	}

	/** null when the URL names no port. */
	public static String getVauPtzPort(String url) {
		String[] hostPort = getHostPort(url);
		return hostPort.length > 1 ? hostPort[1] : null;
	}

	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Free bytes on the external storage. */
	public static long getSDSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes();
	}

	public static boolean isNetworkAvailable(Context context) {
		return NetHelper.isNetAvailable(context);
	}
}
