/*
 * Stand-in for the picture upload server (HTTP on 127.0.0.1). It reads what ImgUpload writes:
 * an int, then user, image name, station and description as UTF strings, then the image bytes;
 * it stores the image under its name in the folder it is given and answers 200.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UploadServer {
	private final HttpServer server;
	public volatile int type;
	public volatile String user, name, station, description;

	public UploadServer(File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			type = in.readInt();
			user = in.readUTF();
			name = in.readUTF();
			station = in.readUTF();
			description = in.readUTF();
			File image = new File(folder, new File(name).getName());
			Files.write(image.toPath(), in.readAllBytes());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
	}

	public void stop() {
		server.stop(0);
	}
}
