/*
 * Extends the pass-through program by multiplying each position by the 4x4 uniform uProjectionMat,
 * set through ShaderProgram.setProjection. ShaderManager registers it under "default". Its
 * fragment shader is inherited unchanged, and super.onLink runs first so the parent's names are
 * registered too.
 */
package com.uc.falcon.graphics.shader;

public class ProjectionProgram extends DefaultProgram{
		
	 @Override
	 protected void onLink(int programId) {
		super.onLink(programId);
		uniforms.register(programId,"uProjectionMat");
	}


	@Override
	protected String vertexSource(){
		StringBuilder vShader = new StringBuilder();
		vShader.append("precision highp float;\n");
		vShader.append("precision highp int;\n\n");
		vShader.append("uniform mat4 uProjectionMat;\n\n");
		vShader.append("attribute vec4 aVertexCo;\n");
		vShader.append("attribute vec2 aTextureCo;\n\n");
		vShader.append("varying vec2 vTextureCo;\n\n");
		vShader.append("void main(){\n");
		vShader.append("    gl_Position = uProjectionMat*aVertexCo;\n");
		vShader.append("    vTextureCo = aTextureCo;\n");
		vShader.append("}");
		return vShader.toString();
	}

	

}
