/*
 * Base class for the tab fragments on the author screen. On attach, it keeps the host activity as
 * the author id source if the activity implements AuthorIdProvider. When its view is destroyed, it
 * cancels the request a subclass stored.
 */
package com.uc.vadda.ui.ugc.author;

import android.app.Activity;

import com.uc.vadda.common.BaseWidgetFragment;
import com.uc.vadda.network.RequestTask;

public abstract class AuthorTabFragment extends BaseWidgetFragment {

	protected RequestTask request;

	/**
	 * Stays null when the host activity does not implement AuthorIdProvider.
	 */
	protected AuthorIdProvider authorHost;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			if(activity instanceof AuthorIdProvider) {
				authorHost = (AuthorIdProvider) activity;
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
				+ "must implement OnArticleSelectedListener");
		}
	}

	// Cancels the pending request
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(request != null) {
			request.setCancelled(true);
		}
	}

	public abstract String getTabName();

	public abstract String getSourceType();

	public interface AuthorIdProvider {
		String getAuthorId();
	}
}
