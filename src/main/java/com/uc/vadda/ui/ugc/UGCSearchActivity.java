/*
 * Hosts an author search screen: it inflates the search layout, places an AuthorSearchFragment in
 * the container view and hides the soft keyboard when destroyed. The fragment is tagged with its
 * class's simple name, so it is added at most once.
 */
package com.uc.vadda.ui.ugc;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseFragmentActivity;
import com.uc.vadda.ui.ugc.author.AuthorSearchFragment;
import com.uc.vadda.util.KeyboardUtils;

public class UGCSearchActivity extends BaseFragmentActivity implements View.OnClickListener {

	private AuthorSearchFragment authorFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		applyFitSystemWindows();
		addAuthorSearchFragment();
	}
	private void applyFitSystemWindows(){
		
	}

	// adds the author search fragment unless it is already attached
	private void addAuthorSearchFragment(){
		FragmentManager fragmentManager = getSupportFragmentManager();
		String tag = AuthorSearchFragment.class.getSimpleName();
		// After recreation the fragment manager restores the tagged fragment itself, so adding it
		// again would stack a duplicate; in that case authorFragment stays null.
		if (fragmentManager.findFragmentByTag(tag) == null) {
			authorFragment = new AuthorSearchFragment();

			FragmentTransaction ft = fragmentManager.beginTransaction();

			ft.replace(R.id.container, authorFragment, tag);

			ft.commit();
		}
	}
	@Override
	public void onClick(View arg0) {
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides any open soft keyboard as the activity goes away.
		KeyboardUtils.hideKeyboardFromActivity(this);
	}

}
