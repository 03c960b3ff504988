package com.uc.vadda.common;

public class VisibilityFragment extends BaseFragment {
    protected boolean visible;

    public void onShow() {
    }

    public void onHide() {
    }

    @Override
    public void setUserVisibleHint(boolean bl) {
        super.setUserVisibleHint(bl);
        // visible and the callbacks follow getUserVisibleHint(), checked after super.setUserVisibleHint, not the bl argument.
        if (this.getUserVisibleHint()) {
            this.visible = true;
            this.onShow();
        } else {
            this.visible = false;
            this.onHide();
        }
    }
}
