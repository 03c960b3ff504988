/*
 * Keeps one process-wide registry of shader programs keyed by name, plus one shared quad mesh. The
 * constructor seeds the registry with two default programs. Callers run initAll to link every
 * program before use, fetch programs with getProgram, and free them with disposeAll. Linking and
 * disposal are GL calls, so those two run on a thread with a current GL context.
 */
package com.uc.falcon.graphics;

import com.uc.falcon.graphics.gl.Mesh;
import com.uc.falcon.graphics.shader.ExternalTextureProgram;
import com.uc.falcon.graphics.shader.ProjectionProgram;
import com.uc.falcon.graphics.shader.ShaderProgram;

import java.util.HashMap;
import java.util.Map;

public class ShaderManager {
	private static ShaderManager instance;
	
	private HashMap<String, ShaderProgram> programs;
	private HashMap<String, ShaderProgram> defaultPrograms;
	
	private Mesh quad;
	
	private ShaderManager(){
		programs = new HashMap<String, ShaderProgram>();
		defaultPrograms = new  HashMap<String, ShaderProgram>();
		
		defaultPrograms.put("default", new ProjectionProgram());
		defaultPrograms.put("fmov_oes", new ExternalTextureProgram());
		// Both maps hold the same program objects, so a program loaded through programs is also
		// loaded as seen from defaultPrograms.
		programs.putAll(defaultPrograms);
		
		// A builder given no vertices yields four vertices with interleaved position and texture
		// coordinates covering the -1 to 1 square.
		quad = new Mesh.Builder().build();
	}
	
	public static ShaderManager getInstance(){
		if(instance==null){
			synchronized (ShaderManager.class) {
				if(instance==null){
					instance = new ShaderManager();
				}
			}
		}
		return instance;
	}
	
	public void initAll(){
		for(Map.Entry<String, ShaderProgram> entry : programs.entrySet()){
			entry.getValue().load();
		}
	}
	
	/**
	 * Returns null for a key that was never registered.
	 */
	public ShaderProgram getProgram(String key){
		ShaderProgram program = null;
		if(programs.containsKey(key)){
			program = programs.get(key);
		}
		return program;
	}
	
	public Mesh getQuad(){
		return quad;
	}
	
	public void disposeAll() {
		for(Map.Entry<String, ShaderProgram> entry : programs.entrySet()){
			entry.getValue().dispose();
		}
	}
}
