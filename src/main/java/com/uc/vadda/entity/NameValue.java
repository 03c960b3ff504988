/*
 * Stores a name and a value as given, reachable through the public fields and through the getters,
 * with no null checks.
 */
package com.uc.vadda.entity;

/**
 * One name and value pair of a NameValueList.
 */
public class NameValue {

	public String name;
	public String value;

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
