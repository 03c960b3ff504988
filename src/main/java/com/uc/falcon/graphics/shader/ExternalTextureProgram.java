package com.uc.falcon.graphics.shader;

public class ExternalTextureProgram extends TextureMatProgram{
	 
	 // colour is read from the left half of the frame, alpha from the red channel of the right half
	 @Override
	 protected String fragmentSource(){
		StringBuilder fShader = new StringBuilder();
		fShader.append("#extension GL_OES_EGL_image_external : require\n\n");
		fShader.append("precision mediump float;\n");	
		fShader.append("varying vec2 vTextureCo;\n");
		fShader.append("uniform samplerExternalOES uTexture;\n\n");
		fShader.append("void main() {\n");
			// Halving x maps the full quad onto the left half: x=0.4 reads colour at 0.2 and alpha
			// at 0.7.
			fShader.append("    vec2 point=vec2(vTextureCo.x/2.0,vTextureCo.y);\n");      
			fShader.append("    vec4 color = texture2D( uTexture, point);\n");
			fShader.append("    color.a=texture2D( uTexture, point+vec2(0.5,0.0)).r;\n");
			fShader.append("    gl_FragColor=color;\n");
		
		fShader.append("}");
		return fShader.toString();
	 }
}
