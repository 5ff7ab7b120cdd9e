package com.zj.pub.mcu.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The HTTP POST connection that ImgUpload writes to. */
public class HttpCommUtil {

	/** A POST connection to the URL, or null when it cannot be made. */
	public HttpURLConnection getHttpURLConn(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			return conn;
		} catch (Exception e) {
			return null;
		}
	}

	public DataOutputStream openConnectionOutputStream(HttpURLConnection conn) throws IOException {
		return new DataOutputStream(conn.getOutputStream());
	}

	/** The answer's stream, or null when the server cannot be read or does not answer 200. */
	public InputStream openConnectionInputStream(HttpURLConnection conn) {
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return conn.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	public void closeConnection(HttpURLConnection conn, DataOutputStream out, InputStream in) {
		try {
			if (out != null)
				out.close();
			if (in != null)
				in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (conn != null)
			conn.disconnect();
	}
}
