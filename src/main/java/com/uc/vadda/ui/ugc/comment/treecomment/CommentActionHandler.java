/*
 * Routes taps from comment list rows to profile navigation, login prompts, the row popup menu and
 * the reply input. Name taps open a profile. The "more" button and row taps first require a login,
 * then either show the menu through the CommentMenuAdapter built here or point the shared
 * CommentInputView at the tapped comment. Rows of type 2 and 3 are also handed to
 * MoreCloseListener as more and close requests.
 */
package com.uc.vadda.ui.ugc.comment.treecomment;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.comment.CommentStats;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Comment;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Reply;

public class CommentActionHandler implements CommentItemListener {

    private Context context;
    private CommentInputView inputView;
    private CommentMenuAdapter menuAdapter;
    private MoreCloseListener moreCloseListener;

    public CommentActionHandler(Context context, CommentInputView inputView, MoreCloseListener moreCloseListener) {
        this.context = context;
        this.inputView = inputView;
        this.moreCloseListener = moreCloseListener;
        // The menu adapter is created here and not exposed, so the uploader uid and menu listeners
        // reach it only through the two setters below.
        menuAdapter = new CommentMenuAdapter(context);
    }

    public void setUploaderUid(String uploaderUid) {
        menuAdapter.setUploaderUid(uploaderUid);
    }

    public void setMenuListener(CommentMenuCallback listener) {
        menuAdapter.addListener(listener);
    }

    @Override
    public void onUserClick(int position, Comment comment, boolean isComment) {
        if(isComment) {
            if(!(TextUtils.isEmpty(comment.getUid()))) {
                NavigationUtils.openUserInfo(context, comment.getUid(), "ugc_video_comment");
            }
        } else {
            Reply reply = (Reply)comment;
            if(!TextUtils.isEmpty(reply.getReplyToUid())) {
                NavigationUtils.openUserInfo(context, reply.getReplyToUid(), "ugc_video_comment");
            }
        }
    }

    @Override
    public void onMoreClick(int position, View view, Comment item) {
        // A logged-out user only gets the login prompt, and the cast requires context to be an
        // Activity.
        if (!LoginManager.isLoggedIn()) {
            LoginManager.showCommentLogin((Activity)context);
        } else {
            menuAdapter.show(view, position, item);
        }
    }

    @Override
    public void onItemClick(int position, Comment item) {

        if (!LoginManager.isLoggedIn()) {
            LoginManager.showCommentLogin((Activity)context);
        } else {
            // A reply target is set only when the row has an author and an id and the author is
            // not the current user, so tapping one's own comment opens no reply.
            if (!TextUtils.isEmpty(item.getUid())
                    && !TextUtils.isEmpty(item.getCid())
                    && !item.getUid().equals(LoginManager.getUid())) {

                inputView.setReplyTarget(position, item);
                CommentStats.reportStartComment("item");
            }
            // 2: "more" row, 3: "close" row
            if (item.getType() == 2) {
                // These rows are cast to Reply, so the list must hold Reply objects for types 2
                // and 3. They reach the listener even when a reply target was set just above.
                moreCloseListener.onMore(position, (Reply) item);
            } else if (item.getType() == 3) {
                moreCloseListener.onClose(position, (Reply) item);
            }
        }
    }

    public interface MoreCloseListener {
        void onMore(int position, Reply item);
        void onClose(int position, Reply item);
    }

}
