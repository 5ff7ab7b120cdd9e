/*
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes bodyOut's SoapObject as the request
 * element and reads the reply's body element into nested SoapObjects (leaves as their text).
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET services want the parameters in the method's namespace. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The first property of the reply, or null when there is none. */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	@Override
	protected void writeBody(XmlSerializer xw) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		xw.setPrefix("n0", request.getNamespace());
		xw.startTag(request.getNamespace(), request.getName());
		writeProperties(xw, request, dotNet ? request.getNamespace() : "");
		xw.endTag(request.getNamespace(), request.getName());
	}

	private void writeProperties(XmlSerializer xw, SoapObject obj, String ns) throws IOException {
		for (int i = 0; i < obj.getPropertyCount(); i++) {
			Object value = obj.getProperty(i);
			xw.startTag(ns, obj.getPropertyName(i));
			if (value instanceof SoapObject)
				writeProperties(xw, (SoapObject) value, ns);
			else if (value != null)
				xw.text(value.toString());
			xw.endTag(ns, obj.getPropertyName(i));
		}
	}

	@Override
	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		String ns = parser.getNamespace();
		String name = parser.getName();
		Object body = readElement(parser);
		bodyIn = body instanceof SoapObject ? body : new SoapObject(ns, name);
	}

	/** An element with child elements becomes a SoapObject, one with text only its text. */
	private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject obj = null;
		StringBuilder text = new StringBuilder();
		String ns = parser.getNamespace();
		String name = parser.getName();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (obj == null)
					obj = new SoapObject(ns, name);
				String child = parser.getName();
				obj.addProperty(child, readElement(parser));
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		return obj != null ? obj : text.toString();
	}
}
