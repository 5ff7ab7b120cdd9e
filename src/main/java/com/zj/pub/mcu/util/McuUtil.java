package com.zj.pub.mcu.util;

public class McuUtil {
	/** Licence switches set by GetRtspAddr from the licence's control items; "1" turns one on. */
	public static String strVideoCapture = "0";
	public static String strVideoRecord = "0";
	public static String strPTZ = "0";
	public static String strVideoFullScreen = "0";

	/** The picture upload address that ImgUpload posts to, set by the host. */
	public static String uploadurl = null;
}
