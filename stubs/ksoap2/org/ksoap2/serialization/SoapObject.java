/*
 * Stand-in for ksoap2's SoapObject: a named element with ordered properties, each a nested
 * SoapObject or the text of a leaf.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

/**
 * Names and values sit in parallel lists, so one index gives a property's name and its value, in
 * insertion order.
 */
public class SoapObject {
	private String namespace;
	private String name;
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public Object getProperty(String name) {
		int index = names.indexOf(name);
		if (index < 0)
			throw new RuntimeException("illegal property: " + name);
		return values.get(index);
	}

	public String getPropertyName(int index) {
		return names.get(index);
	}

	public int getPropertyCount() {
		return values.size();
	}
}
