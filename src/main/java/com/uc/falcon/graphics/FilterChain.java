package com.uc.falcon.graphics;

import com.uc.falcon.base.Texture;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.graphics.filter.IFilter;

import java.util.Vector;

/**
 * Runs each added filter in insertion order. Every filter gets the same target, size and input
 * texture, not the previous filter's output.
 */
public class FilterChain implements IFilter {
	

	private Vector<IFilter> filters;

	
	public FilterChain() {
		filters = new Vector<IFilter>();
	}
	
	public void addFilter(IFilter filter){
		filters.add(filter);
	}
	
	@Override
	public void dispose() {
		for(IFilter filter:filters){
			filter.dispose();
		}
	}

	/**
	 * Results are OR-ed together, so a non-zero result from any filter makes the chain's result
	 * non-zero.
	 */
	@Override
	public int glInit() {
		int maskResult=0;
		for(IFilter filter:filters){
			int result = filter.glInit();
			maskResult|=result;
		}
		return maskResult;
	}

	@Override
	public void onEvent(FalconEvent event) {
		for(IFilter filter:filters){
			filter.onEvent(event);
		}
	}

	@Override
	public void glProcess(Texture texture, int width, int height, int textureId) {
		for(IFilter filter:filters){
			filter.glProcess(texture, width, height, textureId);
		}
	}

}
