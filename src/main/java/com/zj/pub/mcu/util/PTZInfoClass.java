/*
 * Sends each PTZ command over a new TCP connection as one SET_PARAMETER request, addressed by the
 * user and channel given to the constructor. Only the status line of the answer is read.
 */
package com.zj.pub.mcu.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends PTZ commands for one channel to the VAU, the RTSP server of the stream, as RTSP
 * SET_PARAMETER requests.
 */
public class PTZInfoClass {
	private String puIdChannelNo;
	private String userId;
	private String vauPtzAdd;
	private int vauPtzPort;
	/**
	 * Counts requests per instance, so the first request carries CSeq 1.
	 */
	private int cseq = 0;

	public PTZInfoClass(String puIdChannelNo, String userId, String vauPtzAdd, int vauPtzPort) {
		this.puIdChannelNo = puIdChannelNo;
		this.userId = userId;
		this.vauPtzAdd = vauPtzAdd;
		this.vauPtzPort = vauPtzPort;
	}

	/** Throws IOException when the VAU cannot be reached or does not answer 200. */
	public void PTZ(String command, String speed, String param) throws IOException {
		// Each header line of the body ends in CRLF. For example, "left", "5" and "0" give
		// PTZCommand: left, Speed: 5 and Param: 0.
		String body = "PTZCommand: " + command + "\r\nSpeed: " + speed + "\r\nParam: " + param + "\r\n";
		String request = "SET_PARAMETER rtsp://" + vauPtzAdd + ":" + vauPtzPort + "/service?UserId=" + userId
				+ "&PuId-ChannelNo=" + puIdChannelNo + " RTSP/1.0\r\n"
				+ "CSeq: " + (++cseq) + "\r\n"
				+ "Content-Type: text/parameters\r\n"
				+ "Content-Length: " + body.getBytes("UTF-8").length + "\r\n\r\n" + body;
		Socket socket = new Socket();
		try {
			// A 5-second limit applies to connecting and the same limit to reading the answer.
			socket.connect(new InetSocketAddress(vauPtzAdd, vauPtzPort), 5000);
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes("UTF-8"));
			out.flush();
			String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
			// Only a status line beginning "RTSP/1.0 200" counts as success. A closed connection
			// gives null, which is also an error.
			if (status == null || !status.startsWith("RTSP/1.0 200"))
				throw new IOException("VAU answered: " + status);
		} finally {
			socket.close();
		}
	}
}
