package com.uc.vadda.common;

public class VisibilityFragment extends BaseFragment {
    protected boolean visible;

    public void onShow() {
    }

    public void onHide() {
    }

    @Override
    public void g(boolean bl) {
        super.g(bl);
        // visible and the callbacks follow t(), checked after super.g, not the bl argument.
        if (this.t()) {
            this.visible = true;
            this.onShow();
        } else {
            this.visible = false;
            this.onHide();
        }
    }
}
