/*
 * Recycler adapter that shows a flat list of comments, replies, more and close rows and a bottom
 * hint, using each item's type as its view type. Comment and reply rows are bound with the types
 * of their neighbours, so each view can shape itself by what comes before and after it, and taps
 * go to the CommentItemListener. Header views are reported to an AttachStateListener as they
 * attach and detach, and their heights can be summed. notifyCommentChanged takes data positions
 * and shifts them past the headers.
 */
package com.uc.vadda.ui.ugc.comment.treecomment;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Comment;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Reply;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.item.UGCCommentItemView;
import com.uc.vadda.widgets.item.UGCCommentReplyItemView;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

public class TreeCommentAdapter extends BaseRecyclerAdapter<Comment> {

    private DisplayImageOptions avatarOptions;
    private String uploaderUid;
    /**
     * When false, an empty list shows no footer.
     */
    private boolean showEmptyHint = true;
    private AttachStateListener attachStateListener;
    private CommentItemListener itemListener;


    public TreeCommentAdapter(CommentItemListener itemListener) {
        this.itemListener = itemListener;

        avatarOptions = ImageLoaderManager.buildPlaceholderOptions(0);
    }

    public void setUploaderUid(String uploaderUid) {
        this.uploaderUid = uploaderUid;
    }

    @Override
    protected int getDataItemViewType(int position) {
        // View types: 0 comment, 1 reply, 2 more, 3 close, 4 bottom hint; a null entry gives -1.
        return dataList.get(position) != null ? dataList.get(position).getType() : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;
        switch (viewType) {
            case 0:  // comment
                view = new UGCCommentItemView(parent.getContext());
                holder = new CommentHolder(view);
                break;
            case 1:  // reply
                view = new UGCCommentReplyItemView(parent.getContext());
                holder = new ReplyHolder(view);
                break;
            case 2:  // more
            case 3:  // close
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ugc_video_comment_more_close_layout, parent, false);
                holder = new MoreCloseHolder(view);
                break;
            case 4:  // bottom hint
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ugc_video_comment_bottom_layout, parent, false);
                holder = new BottomHintHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindItemView(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof CommentHolder) {
            // A missing neighbour is passed as type -1; e.g. the first item gets -1 as its upper
            // type and the last item gets -1 as its lower type.
            Comment upComment = position >= 1 ? dataList.get(position-1) : null;
            Comment nextComment = position < dataList.size()-1 ? dataList.get(position+1) : null;
            ((CommentHolder) viewHolder).commentView.bind(dataList.get(position), position, uploaderUid, avatarOptions, itemListener,
                    upComment == null ? -1 : upComment.getType(), nextComment == null ? -1 : nextComment.getType());
        } else if (viewHolder instanceof ReplyHolder) {
            Comment upComment = position >= 1 ? dataList.get(position-1) : null;
            Comment nextComment = position < dataList.size()-1 ? dataList.get(position+1) : null;
            ((ReplyHolder) viewHolder).replyView.bind((Reply) dataList.get(position), position, uploaderUid, avatarOptions, itemListener,
                    upComment == null ? -1 : upComment.getType(), nextComment == null ? -1 : nextComment.getType());
        } else if (viewHolder instanceof BottomHintHolder) {
            TextView commentHint = ((BottomHintHolder) viewHolder).hintView;
            // A bottom hint at data position 0 means nothing comes before it, so it shows the
            // empty text; at any later position it shows the no-more text.
            commentHint.setText(commentHint.getContext().getResources().getString(position == 0 ? R.string.comment_empty : R.string.comment_no_more_comment));
        } else if (viewHolder instanceof MoreCloseHolder) {
            TextView commentHint = ((MoreCloseHolder) viewHolder).actionText;
            Resources resources = commentHint.getContext().getResources();
            // Type 2 shows the more label; any other type reaching this branch shows the close
            // label.
            if (dataList.get(position).getType() == 2) {
                commentHint.setText(resources.getText(R.string.ugc_comment_more));
            } else {
                commentHint.setText(resources.getText(R.string.ugc_comment_close));
            }
            // The tap sends the bound position and its item to onItemClick, where
            // CommentActionHandler turns types 2 and 3 into more and close requests.
            commentHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onItemClick(position, dataList.get(position));
                    }
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        int position = holder.getLayoutPosition();
        // Only header positions are reported to attachStateListener, and only when one is set.
        if(isHeaderPosition(position) && attachStateListener != null) {
            attachStateListener.onItemAttached(position);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        int position = holder.getLayoutPosition();
        if(isHeaderPosition(position) && attachStateListener != null) {
            attachStateListener.onItemDetached(position);
        }
    }

    @Override
    public int getFooterCount() {
        // With showEmptyHint off and no data, reporting zero hides the footers; otherwise every
        // footer view counts.
        return !showEmptyHint && dataList.size() == 0 ? 0 : footerViews.size();
    }

    public int getHeadersHeight() {
        // Sums the current heights of all header views; a header not yet laid out adds 0.
        int count = headerViews.size();
        int total = 0;
        for(int i=0; i<count; i++) {
            total += headerViews.valueAt(i).getHeight();
        }
        return total;
    }

    public int getHeaderHeight(int position) {
        // A position past the last header gives 0.
        return (position >= headerViews.size()) ? 0 : headerViews.valueAt(position).getHeight();
    }

    public void notifyCommentChanged(int position) {
        // Adds the header count to turn a data position into an adapter position; e.g. with 2
        // headers, data position 3 refreshes adapter position 5.
        notifyItemChanged(getHeaderCount() + position);
    }

    public void setAttachStateListener(AttachStateListener attachStateListener) {
        this.attachStateListener = attachStateListener;
    }

    /**
     * Receives the layout positions of header views only.
     */
    public interface AttachStateListener {
        void onItemAttached(int position);
        void onItemDetached(int position);
    }

    private class CommentHolder extends RecyclerView.ViewHolder {
        UGCCommentItemView commentView;

        CommentHolder(View itemView) {
            super(itemView);
            commentView = (UGCCommentItemView) itemView;
        }
    }

    private class ReplyHolder extends RecyclerView.ViewHolder {
        UGCCommentReplyItemView replyView;

        ReplyHolder(View itemView) {
            super(itemView);
            replyView = (UGCCommentReplyItemView) itemView;
        }
    }

    private class MoreCloseHolder extends RecyclerView.ViewHolder {
        TextView actionText;

        MoreCloseHolder(View itemView) {
            super(itemView);
            // Only the more and close text view is kept; its click listener is set again on every
            // bind.
            actionText = (TextView) itemView.findViewById(R.id.comment_more_close);
        }
    }

    private class BottomHintHolder extends RecyclerView.ViewHolder {
        TextView hintView;

        BottomHintHolder(View itemView) {
            super(itemView);
            hintView = (TextView) itemView.findViewById(R.id.comment_bottom_hint);
        }
    }

}
