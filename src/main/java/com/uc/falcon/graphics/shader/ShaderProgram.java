/*
 * Base for the GL programs: subclasses supply vertex and fragment source and register their
 * variables in onLink. load links once and marks the program linked only on success, so a failed
 * load can be retried. use, the uniform setters and the attribute helpers then act on that
 * program, looking names up in attribs and uniforms. dispose deletes the program and clears the
 * linked flag.
 */
package com.uc.falcon.graphics.shader;

import android.opengl.GLES20;

import com.uc.falcon.base.Disposable;
import com.uc.falcon.graphics.gl.GlUtils;

import java.nio.Buffer;

public abstract class ShaderProgram implements Disposable {
	private int programId;
	
	private boolean linked;
	protected ShaderVariables attribs;
	protected ShaderVariables uniforms;

	public ShaderProgram() {
		linked = false;
		
		attribs = new ShaderVariables(ShaderVariables.VariableKind.Attrib);
		uniforms = new ShaderVariables(ShaderVariables.VariableKind.Uniform);
	}
	
	public void load(){
		if(!this.linked){
			programId = GlUtils.linkProgram(vertexSource(), fragmentSource());
			// linkProgram returns 0 on failure, so only a positive id counts as linked.
			if(programId>0){
				onLink(programId);
				linked = true;
			}
		}
	}
	
	protected abstract void onLink(int programId);
	protected abstract void onRelease();
	protected abstract String vertexSource();
	protected abstract String fragmentSource();

	public void use() {
		GLES20.glUseProgram(programId);
	}

	public int attribLocation(String name) {
		return attribs.locationOf(name);
	}

	public int uniformLocation(String name) {
		return uniforms.locationOf(name);
	}

	/**
	 * A name that was never registered gives -1 and the call is skipped. glUniform writes to the
	 * program currently in use, so use() must come first.
	 */
	public void setUniformInt(String name, int data) {
		int location = uniforms.locationOf(name);
		if (location != -1) {
			GLES20.glUniform1i(location, data);
		}
	}

	public void setUniformMatrix(String name, float[] data) {
		int location = uniforms.locationOf(name);
		if (location != -1) {
			// Reads 16 floats from data starting at index 0, taken as a column-major matrix
			// without transposing.
			GLES20.glUniformMatrix4fv(location, 1, false, data, 0);
		}
	}
	
	public void setProjection(float [] matrix){
		setUniformMatrix("uProjectionMat",matrix);
	}

	public void enableAttrib(int attributeId) {
		GLES20.glEnableVertexAttribArray(attributeId);
	}
	
	public void enableAttribByName(String name){
		int location = attribs.locationOf(name);
		if(location!=-1){
			GLES20.glEnableVertexAttribArray(location);
		}
	}

	public void setAttribPointer(int location, int size, int type, boolean normalized, int stride, Buffer buffer) {
		GLES20.glVertexAttribPointer(location, size, type, normalized, stride, buffer);
	}

	@Override
	public void dispose() {
		// linked is cleared even when GL no longer recognises the id as a program; in that case
		// onRelease and the delete are skipped.
		if (linked) {
			this.linked = false;
			if (GLES20.glIsProgram(programId)) {
				onRelease();
				GLES20.glDeleteProgram(programId);
				programId = -1;
			}
		}
	}
}
