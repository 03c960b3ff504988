/*
 * Names the vertex attributes a Mesh can carry; toString gives the shader variable name, such as
 * aVertexCo.
 */
package com.uc.falcon.graphics.gl;

public enum VertexAttribute {
	Position(0x01,"aVertexCo"),TextureCoordinate(0x01<<1,"aTextureCo"),Normal(0x01<<2,"aNormal");
	
	private int bit;
	private String shaderName;
	private VertexAttribute(int value,String name){
		bit = value;
		shaderName = name;
	}
	
	@Override
	public String toString(){
		return this.shaderName;
	}
}
