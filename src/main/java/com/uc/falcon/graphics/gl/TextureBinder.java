package com.uc.falcon.graphics.gl;

import android.opengl.GLES20;

import com.uc.falcon.base.Disposable;
import com.uc.falcon.mesh.MeshData;
import com.uc.falcon.graphics.texture.Texture;
import com.uc.falcon.graphics.texture.TextureManager;

public class TextureBinder implements Disposable{
	private MeshData textureSource;
	private Texture texture;
	
	public TextureBinder(MeshData source){
		this.textureSource = source;
	}
	
	/**
	 * The texture is looked up again on every bind. When the texture path is null, the texture from
	 * the previous bind is reused.
	 */
	public void bind(){
		
		if(textureSource.texturePath!=null){
			texture =  TextureManager.getInstance().get(textureSource.texturePath);
		}
		if(texture!=null){
			texture.bind(0);
		}
		else{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, -1);
		}
	}

	/**
	 * Releases whichever texture the last bind found.
	 */
	@Override
	public void dispose() { 
		TextureManager.getInstance().release(texture);
	}
}
