/*
 * An abstract BaseFragment that also implements ScrollHelper.ScrollableProvider and adds no
 * members.
 */
package com.uc.vadda.common;

import com.uc.vadda.widgets.ScrollHelper;

public abstract class BaseWidgetFragment extends BaseFragment implements ScrollHelper.ScrollableProvider {

}
