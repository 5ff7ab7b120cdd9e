/*
 * SAX handler that turns the controlItem elements of a license XML into a map. Each element's ID
 * and value attributes are trimmed. IDs mpnumber, imei and time go straight into licData, and
 * every other ID goes into a nested map that endDocument stores under "properties". Read
 * getLicData only after parsing completes, since "properties" is added only at the end.
 */
package com.bn.app.license;

import java.util.HashMap;
import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LicHandler extends DefaultHandler {

	public static final String TAG = "LicenseHandler";

	private static int INDENT = 2;

	private HashMap licData = new HashMap();

	private HashMap subProp = new HashMap();

	private String controlPoint = "controlPoint";

	private String controlItem = "controlItem";

	// items kept at the top level of licData; all others go into "properties"
	private static HashSet unPropSet = new HashSet();
	static {
		unPropSet.add("mpnumber");
		unPropSet.add("imei");
		unPropSet.add("time");
	}

	private int idx = 0;

	StringBuffer sb = new StringBuffer();

	public void LicenseHandler() {
		LicUtil.Debug(TAG, " LicenseHandler created ");
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		try {
			// localName is the name compared, so the parser must be namespace-aware for it to be
			// filled in.
			if (controlItem.equals(localName)) {
				// A missing ID or value attribute makes trim throw; the exception is logged and
				// that element is skipped.
				String id = attributes.getValue("ID").trim();
				String value = attributes.getValue("value").trim();
				if (unPropSet.contains(id)) {
					licData.put(attributes.getValue("ID"), attributes
							.getValue("value").trim());
				} else {
					// A duplicate ID overwrites the earlier entry, so the last element with that
					// ID wins.
					subProp.put(id, value);
				}

			}

		} catch (Exception e) {
			LicUtil.Debug(TAG, " startEle Error " + e.getMessage());
		}

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

	}

	public void characters(char ch[], int start, int length)
			throws SAXException {

		super.characters(ch, start, length);
		// Appends the text content of every element into one shared buffer.
		sb.append(ch, start, length);
	}

	public void endDocument() throws SAXException {
		licData.put("properties", subProp);
		LicUtil.Debug(TAG, "...PARSING ends");
	}

	public void startDocument() throws SAXException {
		LicUtil.Debug(TAG, "PARSING begins...");
	}

	public HashMap getLicData() {
		return licData;
	}
}
