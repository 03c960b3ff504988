/*
 * Pairs a shader variable name with the location GL reports for it in one linked program. Both
 * factories return null instead of an object when GL answers -1, as it does for unknown names or
 * variables removed from the linked program.
 */
package com.uc.falcon.graphics.shader;

import android.opengl.GLES20;

public class ShaderLocation {
	private int location;
	private String name;

	private ShaderLocation() {
	}

	public static ShaderLocation attribLocation(int programId, String name) {
		ShaderLocation location = null;
		int id = GLES20.glGetAttribLocation(programId, name);
		if (id != -1) {
			location = new ShaderLocation();
			location.name = name;
			location.location = id;
		}
		return location;
	}

	public static ShaderLocation uniformLocation(int programId, String name) {
		ShaderLocation location = null;
		int id = GLES20.glGetUniformLocation(programId, name);
		if (id != -1) {
			location = new ShaderLocation();
			location.name = name;
			location.location = id;
		}
		return location;
	}

	public int getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

}
