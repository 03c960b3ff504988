/*
 * Turns a Model's interleaved float vertices into a direct, native-order buffer and draws it with
 * a ShaderProgram. Builder fills in default attributes and vertices. The constructor computes
 * attribute byte offsets and the stride, copies vertices and each submesh's indices into buffers,
 * and wraps materials in TextureBinders. Each draw is bindAttributes, then draw, then
 * unbindAttributes with the same program, because draw relies on the attribute pointers that
 * bindAttributes set.
 */
package com.uc.falcon.graphics.gl;

import android.opengl.GLES20;

import com.uc.falcon.mesh.MeshData;
import com.uc.falcon.mesh.Model;
import com.uc.falcon.graphics.shader.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

public class Mesh{
	public static class Builder{
		private Model data;
		
		public Builder(){
			data = new Model();
		}
		
		public Builder vertices(float ... values){
			data.vertices = values;
			return this;
		}
		
		public Mesh build(){
			if(data.attributes==null){
				data.attributes = new com.uc.falcon.mesh.VertexAttribute[]{
					new com.uc.falcon.mesh.VertexAttribute(VertexAttribute.Position,2),
					new com.uc.falcon.mesh.VertexAttribute(VertexAttribute.TextureCoordinate,2),
				};
			}
			if(data.vertices==null){
				data.vertices = new float[]{
						  -1.0f,-1.0f,0.0f,0.0f,
						  1.0f,-1.0f,1.0f,0.0f,
						  -1.0f,1.0f,0.0f,1.0f,
						  1.0f,1.0f,1.0f,1.0f
						};
			}

			// vertexCount is derived from the attribute sizes. With the default two 2-float
			// attributes, floatPerVertex is 4, so the 16 default floats give 4 vertices. An empty
			// attribute array makes floatPerVertex 0, and the division throws ArithmeticException.
			if(data.vertexCount==0){
				int floatPerVertex = 0;
		
				for(int i=0,c=data.attributes.length;i<c;i++){
					floatPerVertex+=data.attributes[i].size;
				}
				data.vertexCount=data.vertices.length/floatPerVertex;
			}
			return new Mesh(data);
		}
	}
	
	private FloatBuffer vertexBuffer;
	private HashMap<String,ShortBuffer> indexBuffers;
	private HashMap<String,TextureBinder> textures;
	private Model data;
	private int stride;
	
	public Mesh(Model data){
		this.data = data;
		// The total byte size of all attributes becomes the stride between consecutive vertices.
		this.stride = assignOffsets(data);
		// Uses 4 bytes per float, in native byte order so GL can read the buffer directly.
		vertexBuffer = ByteBuffer.allocateDirect(data.vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.position(0);
		vertexBuffer.put(data.vertices);
		
		if(data.meshes!=null){
			
			if(data.materials!=null){
				textures = new HashMap<String, TextureBinder>();
				// One TextureBinder per material key. draw later looks each one up by the
				// submesh's materialKey.
				for(Map.Entry<String,MeshData> entry: data.materials.entrySet()){
					textures.put(entry.getKey(),new TextureBinder(entry.getValue()));
				}
			}
			
			indexBuffers = new HashMap<String,ShortBuffer>();
			for(com.uc.falcon.mesh.Mesh mesh:data.meshes){
				// Uses 2 bytes per short index. Buffers are keyed by submesh name.
				ShortBuffer buffer = ByteBuffer.allocateDirect(mesh.indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
				buffer.position(0);
				buffer.put(mesh.indices);
				indexBuffers.put(mesh.name, buffer);
			}
		}
	}
	
	/**
	 * Writes each attribute's byte offset as the running total of the earlier attributes'
	 * getByteSize, and returns the total.
	 */
	private int assignOffsets(Model data){
		int offset = 0;
		for(com.uc.falcon.mesh.VertexAttribute attr:data.attributes){
			attr.offset=offset;
			offset+=attr.getByteSize();
		}
		return offset;
	}
	
	public void bindAttributes(ShaderProgram program){
		for(int i=0;i<data.attributes.length;i++){
			final com.uc.falcon.mesh.VertexAttribute attr = data.attributes[i];
			final int location = program.attribLocation(attr.description);
			if(location!=-1){
				program.enableAttrib(location);
				// Buffer positions count floats, so the byte offset is divided by 4.
				// glVertexAttribPointer starts reading at the buffer's current position, so this
				// must be set before the pointer call.
				vertexBuffer.position(attr.offset/4);
				program.setAttribPointer(location, attr.size, attr.type, attr.normalized, stride, vertexBuffer);
			}
		}
	}
	
	/**
	 * With submeshes, each one binds its material texture when materials exist and is drawn with
	 * glDrawElements from its 16-bit indices. Otherwise, the whole vertex array is drawn with the
	 * model's drawMode and vertexCount.
	 */
	public void draw(ShaderProgram program){
		if(data.meshes!=null){
			//binding multi textures from materials
			for(com.uc.falcon.mesh.Mesh mesh:data.meshes){
				if(textures!=null){
					textures.get(mesh.materialKey).bind();
				}
				ShortBuffer buffer = indexBuffers.get(mesh.name);
				if(buffer!=null){
					// After the constructor's put, the position sits at the end, so it is rewound
					// before GL reads from it.
					buffer.position(0);
					GLES20.glDrawElements(mesh.drawMode, mesh.indices.length, GLES20.GL_UNSIGNED_SHORT,buffer);
				}
			}
		}
		else{
			GLES20.glDrawArrays(data.drawMode, 0, data.vertexCount);
		}
		
	}
	
	/**
	 * Disables only attributes the program registered; others were never enabled by
	 * bindAttributes.
	 */
	public void unbindAttributes(ShaderProgram program){
		for(int i=0,c=data.attributes.length;i<c;i++){
			final com.uc.falcon.mesh.VertexAttribute attr = data.attributes[i];
			final int location = program.attribLocation(attr.description);
			if(location!=-1){
				GLES20.glDisableVertexAttribArray(location);
			}
		}
	}
	
	public void releaseTextures(){
		if(textures!=null){
			for(Map.Entry<String,TextureBinder> entry: textures.entrySet()){
				entry.getValue().dispose();
			}
		}
	}
}
