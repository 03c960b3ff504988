/*
 * Builds a two-page pager, notice first and then the chat list, over a row of equal-width text
 * tabs. It forwards the activity's create, start, stop and destroy to each page's presenter. Each
 * page is inflated once and handed to the pager as is, so the pager never rebuilds a page.
 */
package com.uc.vadda.ui.ugc.im.ui.main;

import android.os.Bundle;
import com.uc.vadda.common.BaseFragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.im.ui.chatlist.ChatListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The message center (route /NoticeMessage): a notice tab and a chat list tab. The extra "tabIndex"
 * picks the first page shown; each page's presenter follows this activity's lifecycle.
 */
public class IMActivity extends BaseFragmentActivity {
    /**
     * Pages in tab order: a page's list index is both its pager position and its tab's index.
     */
    private final List<IMTabPage> pages = new ArrayList<>();
    private final List<TextView> tabs = new ArrayList<>();
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent, so the layout root's own params are ignored; the pager adds
        // the view later.
        ChatListView chatList = (ChatListView) inflater.inflate(R.layout.im_tab_chat, null);
        chatList.getPresenter().setStrangerMode(false);
        // Notice first and chat second: this order decides which page each tabIndex value opens.
        pages.add((IMTabPage) inflater.inflate(R.layout.im_tab_notice, null));
        pages.add(chatList);
        LinearLayout tabRow = (LinearLayout) findViewById(R.id.im_tabs);
        pager = (ViewPager) findViewById(R.id.im_pager);
        for (int i = 0; i < pages.size(); i++) {
            final int index = i;
            TextView tab = new TextView(this);
            tab.setGravity(Gravity.CENTER);
            tab.setText(pages.get(i).getTitle());
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(index);
                }
            });
            // A width of 0 with weight 1 gives every tab an equal share of the row.
            tabRow.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tabs.add(tab);
            // Every presenter is created, in page order, before the adapter is set.
            pages.get(i).getPresenter().create(savedInstanceState);
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key object, so the match is
                // by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same view object is returned each time and destroyItem only detaches it, so
                // a page keeps its state while paging.
                View view = pages.get(position).getView();
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        int first = getIntent().getIntExtra("tabIndex", 0);
        // ViewPager clamps an index outside the page range to the nearest page.
        pager.setCurrentItem(first);
        // Called directly because onPageSelected fires only when the page changes, and page 0 is
        // already current.
        selectTab(first);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.size(); i++) {
            // Colours the chosen tab and resets every other one, so it works for any change of
            // page.
            tabs.get(i).setTextColor(getResources().getColor(i == position ? R.color.im_tab_selected : R.color.im_tab_normal));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Presenters start after the activity has started; onStop and onDestroy call theirs before
        // the superclass, the mirrored order.
        for (IMTabPage page : pages) {
            page.getPresenter().start();
        }
    }

    @Override
    protected void onStop() {
        for (IMTabPage page : pages) {
            page.getPresenter().stop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (IMTabPage page : pages) {
            page.getPresenter().destroy();
        }
        super.onDestroy();
    }
}
