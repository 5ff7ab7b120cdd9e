package com.zj.pub.mcu.util;

import org.ksoap2.transport.HttpTransportSE;

/** The ksoap2 HTTP transport to the platform's web service at url. */
public class MyAndroidHttpTransport extends HttpTransportSE {
	public MyAndroidHttpTransport(String url) {
		super(url);
	}
}
