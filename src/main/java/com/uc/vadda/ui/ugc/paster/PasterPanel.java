/*
 * Bottom panel that shows stickers in a grid and slides in and out of view. It receives lists of
 * PasterInfo through onChanged. It shows a loading bar while waiting, a retry view for an empty
 * list, and the grid otherwise. A PasterPage created with the panel's type drives the loading.
 * Selections go to PasterPanelListener, and the type also sets the container height.
 */
package com.uc.vadda.ui.ugc.paster;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.uc.vadda.R;
import com.uc.vadda.core.ugc.PasterInfo;
import com.uc.vadda.mediaplayer.network.DisplayUtil;
import com.uc.vadda.ui.animation.AnimatorEndListener;
import com.uc.vadda.ui.animation.Easing;
import com.uc.vadda.ui.animation.slide.SlideHelper;
import com.uc.vadda.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class PasterPanel implements Observer<List<PasterInfo>> {
    private Context context;
    private int type = 0;
    private View panelView;
    private ProgressBar loadingBar;
    private android.view.View downButton;
    private View loadFailView;
    private GridView gridView;
    private List<PasterInfo> pasters = new ArrayList<>();
    private PasterAdapter adapter;

    private SlideHelper slideHelper;
    private PasterPage page;

    private PasterPanelListener listener;

    public void setListener(PasterPanelListener l) {
        listener = l;
    }

    public PasterPanel(Context context, View panelView) {
        this(context, panelView, 0);
    }

    public PasterPanel(Context context, View panelView, int type) {
        this.context = context;
        this.panelView = panelView;
        // type must be set before bindViews, which calls updateContainerHeight and reads it.
        this.type = type;
        bindViews();

        page = new PasterPage(type, this);
        page.create(null);
    }

    private void bindViews() {
        this.loadFailView = this.panelView.findViewById(R.id.ugc_paster_loading_fail);
        this.loadingBar = (ProgressBar)this.panelView.findViewById(R.id.loadingProgressBar);

        this.gridView = (GridView)this.panelView.findViewById(R.id.ugc_edit_paster_list);

        this.downButton = this.panelView.findViewById(R.id.ugc_edit_paster_down);
        this.downButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                hide();
            }
        });

        // Retry shows the loading bar, restarts loading on the page and reports the retry with the
        // panel type.
        this.panelView.findViewById(R.id.btn_retry_load).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                PasterPanel.this.showLoading();
                PasterPanel.this.page.startLoading();
                PasterReport.reportRetryLoadSticker(type);
            }
        });

        // Tapping the space outside the content also closes the panel.
        this.panelView.findViewById(R.id.viewSpace).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                PasterPanel.this.hide();
            }
        });

        updateContainerHeight();
    }

    private void updateContainerHeight() {
        View container = this.panelView.findViewById(R.id.ugc_edit_paster_container);
        ViewGroup.LayoutParams containerParams = container.getLayoutParams();
        // Type 0 gets 248dp, and any other type gets 192dp.
        containerParams.height = DisplayUtil.dipToPx(this.context, (this.type == 0 ? 248.0f : 192.0f));
        container.setLayoutParams(containerParams);
    }

    private void refreshContent() {
        // A null or empty list shows the retry view rather than an empty grid.
        if (this.pasters == null || this.pasters.isEmpty()) {
            showFailed();
        } else {
            showGrid();
            // The adapter is created on the first non-empty list and reused afterwards, receiving
            // each new list through setPasters.
            if (this.adapter != null) {
                this.adapter.setPasters(this.pasters);
                return;
            }
            this.adapter = new PasterAdapter(this.context, this.type, this.pasters, new PasterAdapter.AdapterCallback() {
                public void onPasterReady() {
                    // A paster that becomes ready closes the panel.
                    PasterPanel.this.hide();
                }

                public void onDataChanged() {
                }

                @Override
                public void onPasterSelected(String dir, String name) {
                    // listener is called here without a check, so it must be set before a paster
                    // can be selected.
                    PasterPanel.this.listener.onPasterSelected(dir, name);
                }
            });
            this.gridView.setAdapter(this.adapter);
        }
    }

    private void showLoading() {
        this.gridView.setVisibility(View.GONE);
        this.loadFailView.setVisibility(View.GONE);
        this.loadingBar.setVisibility(View.VISIBLE);
    }

    private void showFailed() {
        this.gridView.setVisibility(View.GONE);
        this.loadFailView.setVisibility(View.VISIBLE);
        this.loadingBar.setVisibility(View.GONE);
    }

    private void showGrid() {
        this.gridView.setVisibility(View.VISIBLE);
        this.loadingBar.setVisibility(View.GONE);
        this.loadFailView.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return this.panelView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        // The panel becomes visible and shows loading before the page starts, so any list that
        // arrives afterwards replaces the loading bar.
        animateIn();
        showLoading();
        page.start();
    }

    private void animateIn() {
        this.panelView.setVisibility(View.VISIBLE);

        int screenHeight = DensityUtil.getScreenHeight(this.context);
        int padding = DensityUtil.dp2px(this.context, 8);
        // The panel starts just below the screen. With a 1920-pixel screen and 8dp as 24 pixels,
        // translationY goes from 1896 to 0 over 500 ms, overshooting slightly with EaseOutBack.
        float startTop = (float) (screenHeight - padding);
        this.panelView.setTranslationY(startTop);
        float endTop = 0;
        ValueAnimator translate = ObjectAnimator.ofFloat(this.panelView, "translationY", startTop, endTop);
        translate.setDuration(500);
        translate.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseOutBack));
        translate.start();
    }

    public void hide() {
        // One SlideHelper is created lazily and reused for every hide.
        if (slideHelper == null) {
            slideHelper = new SlideHelper(panelView);
        }
        slideHelper.animateWithQuart(new AnimatorEndListener() {
            public void onAnimationStart(android.animation.Animator animator) {
                // onHideStart fires as the slide begins. Visibility turns GONE only at the end, so
                // isShowing stays true during the slide.
                if (listener != null) listener.onHideStart();
            }

            public void onAnimationEnd(Animator animator) {
                panelView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Destroys the page, which removes it from the connectivity receiver. The owning screen calls
     * this when it is destroyed.
     */
    public void destroy() {
        page.destroy();
    }

    @Override
    public void onChanged(List<PasterInfo> pasters) {
        // Holds the delivered list itself and redraws from it.
        this.pasters = pasters;
        refreshContent();
    }
    public interface PasterPanelListener {
        void onHideStart();

        void onPasterSelected(String dir, String name);
    }
}
