/*
 * Stand-in for the VAU, the platform's video access unit that takes PTZ commands as RTSP
 * SET_PARAMETER requests. It listens on 127.0.0.1, answers each request 200 and keeps the
 * commands it got ("command,speed,param"), so a run can read them.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class VauServer {
	private final ServerSocket socket;
	public final List<String> commands = new CopyOnWriteArrayList<String>();

	public VauServer() throws IOException {
		socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket s = socket.accept()) {
					serve(s);
				} catch (IOException e) {
					// closed, or a broken request: go on with the next one
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
		String line = in.readLine();
		Map<String, String> headers = new HashMap<String, String>();
		for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine())
			headers.put(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
		char[] body = new char[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
		for (int n = 0; n < body.length; )
			n += in.read(body, n, body.length - n);
		Map<String, String> params = new HashMap<String, String>();
		for (String p : new String(body).split("\r\n"))
			if (p.contains(":"))
				params.put(p.substring(0, p.indexOf(':')).trim(), p.substring(p.indexOf(':') + 1).trim());
		String status = line != null && line.startsWith("SET_PARAMETER ") ? "200 OK" : "405 Method Not Allowed";
		if (status.startsWith("200"))
			commands.add(params.get("PTZCommand") + "," + params.get("Speed") + "," + params.get("Param"));
		OutputStream out = s.getOutputStream();
		out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + headers.get("CSeq") + "\r\n\r\n").getBytes("UTF-8"));
		out.flush();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void stop() throws IOException {
		socket.close();
	}
}
