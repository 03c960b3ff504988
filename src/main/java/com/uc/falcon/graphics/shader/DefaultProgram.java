/*
 * A pass-through program: positions go straight to gl_Position, and the fragment shader samples
 * the 2D texture uTexture at the interpolated coordinate. onLink registers the two attributes and
 * the sampler so ShaderProgram's lookups can find them. Each registered name must match the GLSL
 * source exactly, since any unregistered name resolves to -1.
 */
package com.uc.falcon.graphics.shader;

public class DefaultProgram extends ShaderProgram{	 
	@Override
	protected void onLink(int programId) {
		// register keeps only names for which GL reports a location, so a variable missing from
		// the linked program is silently absent.
		attribs.register(programId,"aVertexCo");
		attribs.register(programId, "aTextureCo");
		
		uniforms.register(programId, "uTexture");
	}

	 
	 @Override
	 protected String vertexSource(){
		 StringBuilder vShader = new StringBuilder();
		 vShader.append("precision highp float;\n");
		 vShader.append("precision highp int;\n\n");
		 vShader.append("attribute vec4 aVertexCo;\n");
		 vShader.append("attribute vec2 aTextureCo;\n\n");
		 vShader.append("varying vec2 vTextureCo;\n\n");
		 vShader.append("void main(){\n");
		 vShader.append("    gl_Position = aVertexCo;\n");
		 vShader.append("    vTextureCo = aTextureCo;\n");
		 vShader.append("}");
		return vShader.toString();
	}
	 
	 @Override
	 protected String fragmentSource() {
		 StringBuilder fShader = new StringBuilder();
		 fShader.append("precision highp float;\n");
		 fShader.append("varying vec2 vTextureCo;\n");
		 fShader.append("uniform sampler2D uTexture;\n\n");
		 fShader.append("void main() {\n");
		 fShader.append("    gl_FragColor = texture2D( uTexture, vTextureCo);\n");
		 fShader.append("}");
		 return fShader.toString();
	}
	 

	/**
	 * Nothing to free beyond the GL program that ShaderProgram.dispose deletes.
	 */
	@Override
	protected void onRelease() {

	}
}
