/*
 * Static helpers for OpenGL ES 2.0: compiling and linking shader source into a program id,
 * creating textures, supplying quad coordinates and reporting GL errors. linkProgram calls
 * compileShader for each stage and returns 0 on any failure, logging through FalconManager.logger.
 * createProgram first loads both sources from FalconManager.resourceStorage. Every method issues
 * GL calls and needs a current GL context on the calling thread.
 */
package com.uc.falcon.graphics.gl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Build;

import com.uc.falcon.FalconManager;

public class GlUtils {

	/**
	 * Returns the new shader id, or 0 when the source is null, GL cannot create the shader, or
	 * compilation fails. A shader that fails to compile is deleted before returning, so its id
	 * does not stay allocated.
	 */
	public static int compileShader(int shaderType, String source) {
		int shader = 0;

		if (source == null) {
			FalconManager.logger.report(4,"graphics", "Shader source ==null : shaderType =" + shaderType);
		} else {
			shader = GLES20.glCreateShader(shaderType);
			if (shader != 0) {
				GLES20.glShaderSource(shader, source);
				GLES20.glCompileShader(shader);
				int[] compiled = new int[1];
				GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
				// A compile status of 0 means the shader did not compile.
				if (compiled[0] == 0) {
					FalconManager.logger.report(4,"graphics", "Could not compile shader:" + shaderType);
					FalconManager.logger.report(4,"graphics", "GLES20 Error:" + GLES20.glGetShaderInfoLog(shader));
					GLES20.glDeleteShader(shader);
					shader = 0;
				}
			}
		}
		return shader;
	}
	
	/**
	 * Null or empty sources are rejected before any GL call. The fragment shader is compiled only
	 * if the vertex shader compiled. Every failure path returns 0, so callers test for a positive
	 * id.
	 */
	public static int linkProgram(String vertexShader, String fragmentShader) {
		if(vertexShader==null||fragmentShader==null||vertexShader.length()==0||fragmentShader.length()==0){
			FalconManager.logger.report(4,"graphics", "shader source param is empty");
			return 0;
		}
		
		int program = 0;
		int vertexShaderID = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
		if (vertexShaderID != 0) {
			int pixelShaderID = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
			if (pixelShaderID != 0) {
				program = GLES20.glCreateProgram();
				if (program != 0) {
					GLES20.glAttachShader(program, vertexShaderID);
					GLES20.glAttachShader(program, pixelShaderID);
					GLES20.glLinkProgram(program);
					int[] linkStatus = new int[1];
					GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
					// On link failure the info log is both logged and dispatched as an event, and
					// the program is deleted.
					if (linkStatus[0] != GLES20.GL_TRUE) {
						FalconManager.logger.report(4,"graphics", "Could not link program:" + GLES20.glGetProgramInfoLog(program));
						FalconManager.eventListener.dispatch(8193, -234881022, "Could not link program:" + GLES20.glGetProgramInfoLog(program), null);
						GLES20.glDeleteProgram(program);
						program = 0;
					}
				}
			}
		}

		return program;
	}
	
	/**
	 * Both arguments are resource keys, not GLSL text. Whatever resourceStorage returns goes to
	 * linkProgram, which returns 0 for null or empty text.
	 */
	public static int createProgram(String vertexShaderRef, String fragmentShaderRef){
		String vShader = FalconManager.resourceStorage.load(vertexShaderRef,String.class);
    	String fShader = FalconManager.resourceStorage.load(fragmentShaderRef,String.class);
		return linkProgram(vShader, fShader);
	}
	
	 /**
	  * Four 2D corners in the order top-left, bottom-left, top-right, bottom-right, spanning clip
	  * space from -1 to 1. Each call returns a new array, so a caller may change it freely.
	  */
	 public static float [] quadVertices(){
		 return new float[]{
			-1.0f,1.0f,
			-1.0f,-1.0f,
			1.0f,1.0f,
			1.0f,-1.0f,
		  };
	 }
	 
	 /**
	  * Matches quadVertices entry by entry; for example, vertex (-1,1) gets texture coordinate
	  * (0,1).
	  */
	 public static float[] quadTexCoords(){
		 return new float[]{
			0.0f,1.0f,
			0.0f,0.0f,
			1.0f,1.0f,
			1.0f,0.0f,
		  };
	 }
	 
	 /**
	  * Only reports the error through the event listener; nothing is thrown, and drawing
	  * continues.
	  */
	 public static void checkGlError() {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			// reports the file and line of the direct caller
			StackTraceElement[] traces = new Throwable().getStackTrace();
			// Index 0 is checkGlError itself, so index 1 is the method that called it.
			StackTraceElement myCaller = traces[1];
			FalconManager.eventListener.dispatch(8193, -234881022, "getGlError: " + GLU.gluErrorString(error) + " in " + myCaller.getFileName() + ":Line " + myCaller.getLineNumber(),null);
		}
	}
	
	public static int createTexture(boolean isExternalOES){
		return createTextureWithParams(isExternalOES,GLES20.GL_LINEAR,GLES20.GL_LINEAR,GLES20.GL_CLAMP_TO_EDGE,GLES20.GL_CLAMP_TO_EDGE);
	}
	
	/**
	 * The external OES target is used only on API level ICE_CREAM_SANDWICH_MR1 and above; on older
	 * devices even a request for an external texture gets GL_TEXTURE_2D. The new texture is still
	 * bound when the method returns.
	 */
	public static int createTextureWithParams(boolean isExternalOES,int min,int mag,int wrapS,int wrapT){
		int textureTarget = GLES20.GL_TEXTURE_2D;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			textureTarget = isExternalOES?GLES11Ext.GL_TEXTURE_EXTERNAL_OES:textureTarget;
		}
    	
    
        int[] tex = new int[1];
    	GLES20.glGenTextures(tex.length, tex, 0);
		GLES20.glBindTexture(textureTarget, tex[0]);
		
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER,min);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER,mag);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S,wrapS);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T,wrapT);
   
    	return tex[0];
    }
	
	/**
	 * Uploads the bitmap as level 0 of a new 2D texture with linear filtering and edge clamping;
	 * the texture is left bound.
	 */
	public static int createTextureFromBitmap(Bitmap bitmap){
		int[] tex = new int[1];
		GLES20.glGenTextures(tex.length, tex, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap,0);
		return tex[0];
	}
}
