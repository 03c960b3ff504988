/*
 * Draws an external OES texture. Positions pass through unchanged, and each texture coordinate is
 * transformed by the 4x4 uniform uTextureMat before a samplerExternalOES is sampled. The fragment
 * shader requires the GL_OES_EGL_image_external extension, so the bound texture must use the
 * external target, as GlUtils.createTexture(true) gives on supported API levels.
 */
package com.uc.falcon.graphics.shader;

public class TextureMatProgram extends DefaultProgram{

	 @Override
	protected void onLink(int programId) {
		super.onLink(programId);
		// Registered on top of the parent's names, so callers can set it with
		// setUniformMatrix("uTextureMat", matrix).
		uniforms.register(programId,"uTextureMat");
	}


	@Override
	 protected String vertexSource(){
		 StringBuilder vShader = new StringBuilder();
		 vShader.append("precision highp float;\n");
		 vShader.append("precision highp int;\n\n");
		 vShader.append("uniform mat4 uTextureMat;\n\n");
		 vShader.append("attribute vec4 aVertexCo;\n");
		 vShader.append("attribute vec2 aTextureCo;\n\n");
		 vShader.append("varying vec2 vTextureCo;\n\n");
		 vShader.append("void main(){\n");
		 vShader.append("    gl_Position = aVertexCo;\n");
		 // The coordinate is widened to (u,v,0,1) so the matrix's translation column applies, and
		 // only xy is kept. With an identity matrix, (0.5,0.5) comes out unchanged.
		 vShader.append("    vTextureCo = (uTextureMat*vec4(aTextureCo,0,1)).xy;\n");
		 vShader.append("}");
		return vShader.toString();
	}

	@Override
	 protected String fragmentSource(){
		StringBuilder fShader = new StringBuilder();
		fShader.append("#extension GL_OES_EGL_image_external : require\n\n");
		fShader.append("precision mediump float;\n");	
		fShader.append("varying vec2 vTextureCo;\n");
		fShader.append("uniform samplerExternalOES uTexture;\n" );
		fShader.append("void main() {\n");
		fShader.append("    gl_FragColor = texture2D( uTexture, vTextureCo);\n");
		fShader.append("}\n");
		return fShader.toString();
	 }
}
