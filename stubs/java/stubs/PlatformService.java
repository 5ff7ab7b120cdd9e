/*
 * Stand-in for the platform's web service (SOAP over HTTP on 127.0.0.1), which belongs to the
 * camera platform and is not here. It answers ReqUserChannelInfo (the account's channels:
 * puId_ChannelNo, userId, puProperty with online and ptzFlag) and reqVauAdd (the VAU's RTSP
 * address and port as properties 2 and 3; with no VAU address given, result 1 and no address) from
 * the channel table it is given.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each POST body is parsed as namespace-aware XML, the first element in the SOAP Body picks the
 * method by its local name, and that element's child elements become a name-to-text map. The
 * answer method builds the return element from the channel table, and envelope wraps it. Any
 * exception, such as an unknown method or malformed XML, becomes a 500 reply holding a SOAP Fault
 * with the exception's text.
 */
public class PlatformService {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** One row of the channel table. */
	public static class Channel {
		final String account, puIdChannelNo, userId, online, ptzFlag;

		public Channel(String account, String puIdChannelNo, String userId, String online, String ptzFlag) {
			this.account = account;
			this.puIdChannelNo = puIdChannelNo;
			this.userId = userId;
			this.online = online;
			this.ptzFlag = ptzFlag;
		}
	}

	private final HttpServer server;
	private final List<Channel> channels;
	private final String vauAddress;
	private final int vauPort;

	public PlatformService(List<Channel> channels, String vauAddress, int vauPort) throws IOException {
		this.channels = channels;
		this.vauAddress = vauAddress;
		this.vauPort = vauPort;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String reply;
			int status = 200;
			try {
				reply = answer(exchange.getRequestBody().readAllBytes());
			} catch (Exception e) {
				status = 500;
				reply = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + e
						+ "</faultstring></soap:Fault>");
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/wsformge/services/GEForMsp";
	}

	public void stop() {
		server.stop(0);
	}

	private String answer(byte[] request) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element body = (Element) f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(request))
				.getElementsByTagNameNS(ENV, "Body").item(0);
		Element method = firstElement(body.getFirstChild());
		Map<String, String> params = new HashMap<String, String>();
		for (Element p = firstElement(method.getFirstChild()); p != null; p = firstElement(p.getNextSibling()))
			params.put(p.getLocalName(), p.getTextContent());
		String name = method.getLocalName();
		StringBuilder ret = new StringBuilder();
		if ("ReqUserChannelInfo".equals(name)) {
			ret.append("<return><userChannelList>");
			for (Channel c : channels)
				if (c.account.equals(params.get("account")))
					ret.append("<channel><puId_ChannelNo>").append(c.puIdChannelNo).append("</puId_ChannelNo><userId>")
							.append(c.userId).append("</userId><puProperty><online>").append(c.online)
							.append("</online><ptzFlag>").append(c.ptzFlag).append("</ptzFlag></puProperty></channel>");
			ret.append("</userChannelList></return>");
		} else if ("reqVauAdd".equals(name)) {
			for (Channel c : channels)
				if (c.puIdChannelNo.contains(String.valueOf(params.get("puId_ChannelNo")))) {
					ret.append("<return><puId_ChannelNo>").append(c.puIdChannelNo).append("</puId_ChannelNo>");
					if (vauAddress == null) // no VAU serves the channel
						ret.append("<result>1</result></return>");
					else
						ret.append("<result>0</result><vauRtspAdd>").append(vauAddress).append("</vauRtspAdd><vauRtspPort>")
								.append(vauPort).append("</vauRtspPort></return>");
					break;
				}
		} else {
			throw new IllegalArgumentException("no method " + name);
		}
		return envelope("<ns:" + name + "Response xmlns:ns=\"" + method.getNamespaceURI() + "\">" + ret + "</ns:" + name
				+ "Response>");
	}

	private static Element firstElement(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>" + body
				+ "</soap:Body></soap:Envelope>";
	}
}
