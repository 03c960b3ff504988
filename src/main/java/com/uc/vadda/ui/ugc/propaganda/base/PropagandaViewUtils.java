/*
 * Builds RecyclerView holders for the propaganda list and fills card views from a PropagandaItem.
 * createHolder maps an integer view type to a new card view wrapped in a matching holder. The
 * static bind methods set rank badges, titles, user counts and like info on views the cards pass
 * in. Most bind methods return without touching the views when the item or a view is null.
 */
package com.uc.vadda.ui.ugc.propaganda.base;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.propaganda.itemview.LoadEmptyView;
import com.uc.vadda.ui.ugc.propaganda.itemview.MoreItemView;
import com.uc.vadda.ui.ugc.propaganda.itemview.MyTopicCard;
import com.uc.vadda.ui.ugc.propaganda.itemview.PoolRankCard;
import com.uc.vadda.ui.ugc.propaganda.itemview.RichRankCard;
import com.uc.vadda.ui.ugc.propaganda.itemview.TitleView;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.NumberFormatUtils;

public class PropagandaViewUtils {
    /**
     * Types 1 to 6 map to pool rank, rich rank, my topic, title, more and load-empty views; a null
     * parent or any other type yields null, so the adapter's type codes have to match these
     * values.
     */
    public static RecyclerView.ViewHolder createHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder viewHolder = null;
        if (parent != null) {
            switch (type) {
                case 1:
                    viewHolder = new PoolRankHolder(new PoolRankCard(parent.getContext()));
                    break;
                case 2:
                    viewHolder = new RichRankHolder(new RichRankCard(parent.getContext()));
                    break;
                case 3:
                    viewHolder = new MyTopicHolder(new MyTopicCard(parent.getContext()));
                    break;
                case 4:
                    viewHolder = new TitleHolder(new TitleView(parent.getContext()));
                    break;
                case 5:
                    viewHolder = new MoreItemHolder(new MoreItemView(parent.getContext()));
                    break;
                case 6:
                    viewHolder = new LoadEmptyHolder(new LoadEmptyView(parent.getContext()));
                    break;
            }
        }

        return viewHolder;
    }

    /**
     * Chooses between an image badge and a text rank: nothing happens on null input, both views
     * hide when showRank is false, ranks 1 to 3 show iconView and any other rank shows rankView.
     */
    public static void bindRankBadge(PropagandaItem item, ImageView iconView, TextView rankView) {
        if (item == null || iconView == null ||rankView == null) {
            return;
        }

        if (!item.showRank) {
            iconView.setVisibility(View.GONE);
            rankView.setVisibility(View.GONE);
            return;
        }

        // bind icon
        int icon = 0;
        switch (item.rank) {
            case 1:
                icon = R.drawable.no1;
                break;
            case 2:
                icon = R.drawable.no2;
                break;
            case 3:
                icon = R.drawable.no3;
                break;
            default:
                // do nothing
        }

        // A non-zero icon means a top-three rank; its drawable goes to buildCircleOptions while
        // item.imageUrl is loaded into iconView. Other ranks, such as 7 with an empty rankLabel,
        // show the text "7".
        if (icon != 0) {
            iconView.setVisibility(View.VISIBLE);
            rankView.setVisibility(View.GONE);
            ImageLoaderManager.getInstance().displayImageDirect(
                    item.imageUrl, iconView, ImageLoaderManager.buildCircleOptions(icon));
        } else {
            iconView.setVisibility(View.GONE);
            rankView.setVisibility(View.VISIBLE);
            rankView.setText(TextUtils.isEmpty(item.rankLabel) ? String.valueOf(item.rank) : item.rankLabel);
        }
    }

    public static void bindTopicTitle(PropagandaItem item, TextView titleView) {
        if (item == null || titleView == null) {
            return;
        }

        // Strips only one leading '#', so "#dance" shows as "dance" and "##a" as "#a"; a null or
        // empty title is set as it is.
        String title = item.title;
        if (!TextUtils.isEmpty(title)) {
            if (title.startsWith("#")) {
                title = title.substring(1, title.length());
            }
        }

        titleView.setText(title);
    }

    /**
     * Does the same stripping as bindTopicTitle but for a bare string, and has no null check on
     * titleView.
     */
    public static void bindTitle(String text, TextView titleView) {
        String title = text;
        if (!TextUtils.isEmpty(title)) {
            if (title.startsWith("#")) {
                title = title.substring(1, title.length());
            }
        }

        titleView.setText(title);
    }

    public static void bindUserCount(PropagandaItem item, TextView userCountView) {
        if (item == null || userCountView == null) {
            return;
        }

        // The resource string is a format pattern that receives item.userCount through
        // String.format.
        String str = userCountView.getResources().getString(R.string.topic_rank_user_pre);
        userCountView.setText(String.format(str, item.userCount));
    }

    /**
     * Applies the same label rule as the text branch of bindRankBadge: rankLabel when it is
     * non-empty, otherwise the numeric rank.
     */
    public static void bindRankLabel(PropagandaItem item, TextView rankLabel) {
        if (item == null || rankLabel == null) {
            return;
        }

        if (!item.showRank) {
            rankLabel.setVisibility(View.GONE);
        } else {
            rankLabel.setVisibility(View.VISIBLE);
            rankLabel.setText(TextUtils.isEmpty(item.rankLabel) ? String.valueOf(item.rank) : item.rankLabel);
        }
    }

    public static void bindItemInfo(PropagandaItem item, TextView title, TextView likeView) {
        // An empty item.likesDesc leaves both views untouched, so a reused view keeps its previous
        // text and count.
        if (item == null || title == null || likeView == null || TextUtils.isEmpty(item.likesDesc)) {
            return;
        }

        title.setText(item.likesDesc);
        // The like count is formatted by NumberFormatUtils before display, while likesDesc fills
        // the title view.
        likeView.setText(NumberFormatUtils.formatCount(item.likes));
    }

    /**
     * Every holder sets full-width, wrap-content layout params because its view is built in code
     * without any, so each row spans the list and sizes to its content.
     */
    public static class TitleHolder extends RecyclerView.ViewHolder {
        public TitleHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public static class PoolRankHolder extends RecyclerView.ViewHolder {
        private PoolRankCard poolCard;

        public PoolRankHolder(PoolRankCard itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            poolCard = itemView;
        }
    }

    public static class RichRankHolder extends RecyclerView.ViewHolder {
        private RichRankCard richCard;

        public RichRankHolder(RichRankCard itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            richCard = itemView;
        }
    }

    private static class MyTopicHolder extends RecyclerView.ViewHolder {
        public MyTopicHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private static class LoadEmptyHolder extends RecyclerView.ViewHolder {
        public LoadEmptyHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private static class MoreItemHolder extends RecyclerView.ViewHolder {
        public MoreItemHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
