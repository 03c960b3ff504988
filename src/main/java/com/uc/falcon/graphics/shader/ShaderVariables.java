/*
 * Holds the attribute or uniform locations of one program in a SparseArray keyed by location id.
 * The kind fixed in the constructor picks which GL query register uses.
 */
package com.uc.falcon.graphics.shader;

import android.util.SparseArray;

public class ShaderVariables {
	public enum VariableKind {
		Attrib, Uniform
	};

	private SparseArray<ShaderLocation> locations;
	private VariableKind kind;

	public ShaderVariables(VariableKind kind) {
		locations = new SparseArray<ShaderLocation>();
		this.kind = kind;
	}

	public ShaderLocation register(int programId, String name) {
		ShaderLocation location = null;
		if (this.kind == VariableKind.Attrib) {
			location = ShaderLocation.attribLocation(programId, name);
			if (location != null) {
				// Because entries are keyed by location, registering a second name that reports
				// the same location replaces the first entry.
				locations.put(location.getLocation(), location);
			}
		} else if (this.kind == VariableKind.Uniform) {
			location = ShaderLocation.uniformLocation(programId, name);
			if (location != null) {
				locations.put(location.getLocation(), location);
			}
		}
		return location;
	}

	/**
	 * Scans the entries linearly and returns the first name match, or -1 if the name was never
	 * registered. The name must not be null, since equals is called on it.
	 */
	public int locationOf(String name) {
		int location = -1;
		for (int i = 0; i < locations.size(); i++) {
			ShaderLocation tmpLocation = locations.valueAt(i);
			if (name.equals(tmpLocation.getName())) {
				location = tmpLocation.getLocation();
				break;
			}
		}
		return location;
	}
}
