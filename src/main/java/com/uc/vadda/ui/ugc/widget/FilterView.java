/*
 * Shows a slide-in filter picker: it inflates a layout with a tap area, a horizontal list of
 * filters and a confirm button, and builds one FilterItem per name in a string array, pairing each
 * with the icon and FilterType at the same index. currentIndex is the shared selection: list taps,
 * selectNext/selectPrevious and setSelectPosition all move it, and the adapter is told the new
 * position. The listener hears each selection and the start of a hide. SlideHelper runs the show
 * animation (animateLayout) and the hide animation (dismiss), and both the tap area and the
 * confirm button hide the view.
 */
package com.uc.vadda.ui.ugc.widget;

import android.animation.Animator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garbeto.media.constant.FilterType;
import com.uc.vadda.R;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.ui.animation.AnimatorEndListener;
import com.uc.vadda.ui.animation.slide.SlideHelper;
import com.uc.vadda.ui.ugc.garbeto.FilterItem;
import com.uc.vadda.ui.ugc.garbeto.FilterViewHolder;
import com.uc.vadda.ui.ugc.garbeto.HorizontalSpaceDecoration;
import com.uc.vadda.util.DensityUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 滤镜选择器
 */

public class FilterView extends LinearLayout implements View.OnClickListener {

    /**
     * Indexed in parallel with the filter name array and FilterType.getFilter(index), so list
     * position i shows filterIcons[i].
     */
    public static final int[] filterIcons = {
            R.drawable.ugc_icon_origin,
            R.drawable.ugc_icon_girl,
            R.drawable.ugc_icon_lolita,
            R.drawable.ugc_icon_japan,
            R.drawable.ugc_icon_oldtimes,
            R.drawable.ugc_icon_blue,
            R.drawable.ugc_icon_lively,
            R.drawable.ugc_icon_delicacy,
            R.drawable.ugc_icon_city,
            R.drawable.ugc_icon_grey,
            R.drawable.ugc_icon_colorful
    };

    private View spaceView;
    private RecyclerView filterRecyclerView;
    private FilterAdapter adapter = null;
    private WeakReference<RecyclerView> recyclerRef = null;
    private View sureButton;

    private FilterViewListener listener;
    private SlideHelper animationHelper;

    /**
     * Position of the selected filter in filters; starting at 0 makes the first filter the
     * preselected one when the list is built.
     */
    private int currentIndex = 0;
    /**
     * Assigned inside buildFilterList and handed to the adapter, so the selected flags changed by
     * the select methods are on the adapter's items.
     */
    private List<FilterItem> filters;

    public FilterView(Context context) {
        this(context, null);
    }

    public FilterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.lf_ugc_publish_record_filter, this, true);
        spaceView = findViewById(R.id.viewSpace);
        spaceView.setOnClickListener(this);

        filterRecyclerView = (RecyclerView) findViewById(R.id.recyclerViewFilter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        filterRecyclerView.setLayoutManager(layoutManager);
        filterRecyclerView.addItemDecoration(new HorizontalSpaceDecoration(DensityUtil.dpToPx(getContext(), 6.0F), DensityUtil.dpToPx(getContext(), 5.0F)));
        recyclerRef = new WeakReference<>(filterRecyclerView);

        // 滤镜列表
        adapter = new FilterAdapter(getContext(), buildFilterList(currentIndex), recyclerRef.get());
        adapter.setOnItemClickListener(new FilterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, FilterItem item, int position) {
                // A list tap only moves currentIndex; no selected flag on the items is changed in
                // this code.
                currentIndex = position;
                if (listener != null){
                    listener.onFilterSelected(item);
                }
            }
        });
        filterRecyclerView.setAdapter(adapter);

        sureButton = findViewById(R.id.btnSure);
        sureButton.setOnClickListener(this);
    }

    // 显示动画，结束后重新布局
    public void animateLayout() {
        if (animationHelper == null){
            animationHelper = new SlideHelper(this);
        }

        // The layout is requested again only once the bounce animation has ended.
        animationHelper.animateWithBounce(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                FilterView.this.requestLayout();
            }
        });
    }

    public void dismiss(boolean hasAnimation) {
        if (animationHelper == null){
            animationHelper = new SlideHelper(this);
        }

        // onHideStart fires when the animation starts, but the view becomes GONE only at its end,
        // and only if it is still VISIBLE then.
        Animator.AnimatorListener listener = new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 动画完成后才隐藏View
                if (FilterView.this.getVisibility() == FilterView.this.VISIBLE) {
                    FilterView.this.setVisibility(FilterView.this.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (FilterView.this.listener != null) {
                    FilterView.this.listener.onHideStart();
                }
            }
        };

        animationHelper.animateWithQuart(listener);
    }

    public boolean isFirst(){
        return currentIndex == 0;
    }

    public boolean isLast(){
        return currentIndex == filterIcons.length - 1;
    }

    public void selectNext(){
        // The old item's flag is cleared before moving; the index wraps, so with 11 filters the
        // step after 10 is 0.
        filters.get(currentIndex).selected = false;
        if (currentIndex == filters.size() - 1){
            currentIndex = 0;
        } else {
            currentIndex++;
        }
        if (adapter != null){
            adapter.selectPosition(currentIndex);
        }
        FilterItem item = filters.get(currentIndex);
        item.selected = true;

        if (listener != null){
            listener.onFilterSelected(item);
        }
    }

    public void selectPrevious(){
        filters.get(currentIndex).selected = false;
        // Wraps the other way: from 0 with 11 filters the index becomes 10.
        if (currentIndex == 0){
            currentIndex = filters.size() - 1;
        } else {
            currentIndex--;
        }
        if (adapter != null){
            adapter.selectPosition(currentIndex);
        }
        FilterItem item = filters.get(currentIndex);
        item.selected = true;

        if (listener != null){
            listener.onFilterSelected(item);
        }
    }

    /**
     * Moves the index and tells the adapter, but changes no selected flag and does not notify the
     * listener.
     */
    public void setSelectPosition(int position) {
        currentIndex = position;
        if (adapter != null){
            adapter.selectPosition(position);
        }
    }

    public String getCurrentFilterName(){
        return filters.get(currentIndex).name;
    }

    public boolean isShowing(){
        return getVisibility() == VISIBLE;
    }

    // 构造滤镜列表
    private List<FilterItem> buildFilterList(int currentIndex) {
        filters = new ArrayList<>();
        // 滤镜的名字
        String[] nameArray = getContext().getResources().getStringArray(R.array.lf_ugc_record_filter_names);

        for (int index = 0; index < nameArray.length; index++) {
            FilterItem item = createFilter(nameArray, index);
            if (index == currentIndex) {
                item.selected = true;
            }

            filters.add(item);
        }

        return filters;
    }

    /**
     * index must be valid for both nameArray and filterIcons, or ArrayIndexOutOfBoundsException is
     * thrown. The item's iconRes field receives the drawable resource id.
     */
    public static FilterItem createFilter(String[] nameArray, int index) {
        FilterItem item = new FilterItem();
        item.name = nameArray[index];
        item.type = FilterType.getFilter(index);
        item.iconRes = filterIcons[index];
        return item;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.logTaggedInfo(this, "onAttachedToWindow()");

        // While visible, the current item's name is recoloured directly if its holder is laid out;
        // otherwise the adapter is asked to rebind that position.
        if (getVisibility() == VISIBLE) {
            FilterViewHolder viewHolder = (FilterViewHolder) filterRecyclerView.findViewHolderForAdapterPosition(currentIndex);
            if (viewHolder != null) {
                viewHolder.name.setTextColor(getContext().getResources().getColor(R.color.lf_color_ffd855));
            } else {
                adapter.notifyItemChanged(currentIndex);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.logTaggedInfo(this, "onDetachedFromWindow()");
    }

    public void setFilterViewListener(FilterViewListener listener){
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The confirm button and the tap area both hide the picker the same way.
        if (sureButton.getId() == v.getId()){
            dismiss(false);
        } else if (spaceView.getId() == v.getId()){
            dismiss(false);
        }
    }

    /**
     * onHideStart is called when the hide animation starts; onFilterSelected is called for list
     * taps and for selectNext/selectPrevious.
     */
    public interface FilterViewListener{
        void onHideStart();

        void onFilterSelected(FilterItem item);
    }
}
