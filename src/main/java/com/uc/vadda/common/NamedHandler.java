/*
 * A Handler that stores the name string passed to its constructor.
 */
package com.uc.vadda.common;

import android.os.Handler;

public class NamedHandler extends Handler {
	private String name;

	public NamedHandler(String name) {
		super();
		this.name = name;
	}
}
