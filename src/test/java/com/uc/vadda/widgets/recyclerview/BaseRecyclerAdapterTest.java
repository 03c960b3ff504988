/*
 * Builds an adapter with one header, one footer and three items. It checks the global count, which
 * views the first and last global positions create, which data position a bind reports, and that a
 * removal shrinks both the list and the count.
 */
package com.uc.vadda.widgets.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The feed lists put an upload header before the videos and a load-more footer after
 * them; data positions are the global ones less the headers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseRecyclerAdapterTest {

    /**
     * Records the data positions its bind hook receives, which exposes how global positions map to
     * data ones.
     */
    private static class Adapter extends BaseRecyclerAdapter<String> {
        final List<Integer> bound = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
            return ItemViewHolder.create(parent.getContext(), new TextView(parent.getContext()));
        }

        @Override
        public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
            bound.add(position);
        }
    }

    @Test
    public void headersAndFootersFrameTheDataAndShiftItsPositions() {
        Adapter adapter = new Adapter();
        View header = new View(RuntimeEnvironment.getApplication());
        View footer = new View(RuntimeEnvironment.getApplication());
        adapter.addHeaderView(header);
        adapter.addFooterView(footer);
        // Inserting at 0 after replaceAll gives new, a, b. Three items plus the header and footer
        // make the count 5, with the footer at global position 4.
        adapter.replaceAll(Arrays.asList("a", "b"));
        adapter.insertItem(0, "new");

        assertEquals(5, adapter.getItemCount());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        assertSame(header, adapter.onCreateViewHolder(parent, adapter.getItemViewType(0)).itemView);
        assertSame(footer, adapter.onCreateViewHolder(parent, adapter.getItemViewType(4)).itemView);
        assertEquals(Arrays.asList("new", "a", "b"), adapter.getItems());

        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(2));
        // Global position 2 is data position 1, item a, since the header takes position 0. Binding
        // global 0 reaches the header and not onBindItemView, so bound holds only 1.
        adapter.onBindViewHolder(holder, 2);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(Arrays.asList(1), adapter.bound);

        // Removing data position 0 drops new, and the count falls to 4 with the header and footer
        // still counted.
        adapter.removeItem(0);
        assertEquals(Arrays.asList("a", "b"), adapter.getItems());
        assertEquals(4, adapter.getItemCount());
    }
}
