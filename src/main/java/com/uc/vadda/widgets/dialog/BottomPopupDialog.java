/*
 * An abstract dialog with a full-screen style, pinned to the bottom of the window. It holds an
 * optional title, a content list that a subclass fills, and an optional tail row. The constructor
 * inflates the shared layout, hides the empty parts, then calls the subclass hooks
 * addContentLayout and initContent before setting the content view. show and dismiss wrap the base
 * calls in a SlideHelper animation on the container view.
 */
package com.uc.vadda.widgets.dialog;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.ui.animation.AnimatorEndListener;
import com.uc.vadda.ui.animation.slide.SlideHelper;
import com.uc.vadda.util.StringUtils;

/**
 * 底部弹框提示
 */
public abstract class BottomPopupDialog extends Dialog {

    protected Context context;
    private SlideHelper animator;
    protected ViewGroup root;
    protected TextView titleView;
    protected View divider1;
    protected LinearLayout contentList;
    protected View divider2;
    protected TextView tailView;
    private View container;
    /**
     * @param title titleView显示的text
     * @param contentViewRes 中间list中的item视图
     * @param tail tailView显示的text
     */
    public BottomPopupDialog(Context context, String title, int contentViewRes, String tail){
        super(context, R.style.DialogFullscreen);
        this.context = context;
        root = (ViewGroup) View.inflate(getContext(), R.layout.layout_bottom_popup_dialog, null);
        titleView = root.findViewById(R.id.bottom_popup_dialog_title);
        divider1 = root.findViewById(R.id.diviver1);
        contentList = root.findViewById(R.id.bottom_popup_dialog_content_list);
        divider2 = root.findViewById(R.id.diviver2);
        tailView = root.findViewById(R.id.bottom_popup_dialog_tail);
        container = root.findViewById(R.id.container);

        // An empty title hides both the title and the divider above the list. An empty tail hides
        // only tailView.
        if(!StringUtils.isEmpty(title)){
            titleView.setText(title);
        }else{
            divider1.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        }

        // These hooks run from this constructor, before any subclass constructor body, so subclass
        // fields are still unset inside addContentLayout and initContent. The hooks should read
        // such fields only later, for example inside click callbacks.
        addContentLayout(contentViewRes);

        if(!StringUtils.isEmpty(tail)){
            tailView.setText(tail);
        }else{
            tailView.setVisibility(View.GONE);
        }

        initContent();

        setContentView(root);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window height wraps the content and the gravity is BOTTOM, so the dialog sits along
        // the bottom edge.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(lp);
    }

    @Override
    public void show(){
        super.show();
        // The SlideHelper is created on the first show or dismiss and reused after that.
        if(animator == null){
            animator = new SlideHelper(container);
        }
        animator.animate();
    }

    @Override
    public void dismiss(){
        if(animator == null){
            animator = new SlideHelper(container);
        }
        // The real dismissal waits for the animation end callback, so the dialog stays showing
        // while the exit animation runs.
        animator.animateWithQuart(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                BottomPopupDialog.super.dismiss();
            }
        });
    }

    protected abstract void addContentLayout(int contentViewRes);

    protected abstract void initContent();
}
