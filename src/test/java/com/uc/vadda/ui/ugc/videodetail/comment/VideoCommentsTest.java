/*
 * Finds comment rows by their text in the detail page's RecyclerView. Reply and delete are then
 * driven through the page's own input bar and long-press popup, logged in as someone other than
 * the commenter. row() is the shared lookup: it scrolls a matching comment's adapter position into
 * view, then searches the laid-out children, retrying until the row exists. Server effects are
 * checked through the adapter's items, whose status and ids change once the server answers.
 */
package com.uc.vadda.ui.ugc.videodetail.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.videodetail.interaction.VideoActionsTest;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Comment;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Reply;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailActivity;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * On the detail page, a tap on someone's comment starts a reply, the post lands on the
 * server under that comment, and the reply's own menu deletes it there.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCommentsTest {

    /** The row showing this text, scrolled into view. */
    private static View row(final VideoDetailRecyclerView list, final String text) throws Exception {
        // An array holder lets the lambda pass the match back out.
        final View[] found = new View[1];
        StandIns.await(() -> {
            List<?> items = list.getAdapter().getItems();
            for (int i = 0; i < items.size(); i++) {
                if (text.equals(((Comment) items.get(i)).getBody())) {
                    // Adapter item i sits at list position 2 + i, so the first comment is at
                    // position 2. Without the scroll, a comment that is off screen has no child
                    // view to find.
                    list.scrollToPosition(2 + i);
                }
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                // Appending '|' and then searching for '|text|' matches only a whole text field,
                // so "Wow!" is not found inside a longer comment.
                if ((StandIns.texts(list.getChildAt(i)) + "|").contains("|" + text + "|")) {
                    found[0] = list.getChildAt(i);
                }
            }
            // If several children show the same text, the last one found wins.
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void replyAndDeleteOwnReply() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-meera");
            ActivityController<VideoDetailActivity> controller = VideoActionsTest.open(() -> NavigationUtils.openVideoDetailById("2001", "push"));
            VideoDetailActivity page = controller.get();
            try {
                final VideoDetailRecyclerView list = (VideoDetailRecyclerView) page.findViewById(R.id.video_detail_recyclerview_id);
                // The list takes no post while it loads more: at its end a spinner shows until the next page is in.
                StandIns.await(() -> {
                    // Each pass scrolls to the last item to trigger loading more. The wait ends
                    // once the loading view exists and is hidden, meaning paging has finished.
                    list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                    View loading = list.findViewById(R.id.loading_view);
                    return loading != null && !loading.isShown();
                });
                // Tapping another user's comment turns the input into a reply to that comment's
                // author, which the hint shows.
                row(list, "Wow!").performClick();
                TextView input = (TextView) page.findViewById(R.id.comment_edit);
                assertEquals("Reply to Ravi", input.getHint().toString());
                input.setText("Thanks Ravi");
                page.findViewById(R.id.comment_post).performClick();
                final Reply[] sent = new Reply[1];
                StandIns.await(() -> {
                    for (Object c : list.getAdapter().getItems()) {
                        // Only an item that is a Reply, has this body and has status 2 is taken;
                        // the last such item wins.
                        if (c instanceof Reply && "Thanks Ravi".equals(((Reply) c).getBody()) && ((Reply) c).getStatus() == 2) {
                            sent[0] = (Reply) c;
                        }
                    }
                    return sent[0] != null;
                });
                // The server confirmed it with its own id, under Ravi's comment.
                assertFalse(sent[0].getCid().isEmpty());
                // The reply is tied to uid 1002, the author of the tapped comment.
                assertEquals("1002", sent[0].getReplyToUid());

                // A long press on one's own reply offers Delete first; the row goes once the server agrees.
                row(list, "Thanks Ravi").performLongClick();
                // The long-press menu is a PopupWindow, not a dialog, so it is read from the
                // application's shadow.
                PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                ListView options = (ListView) menu.getContentView().findViewById(R.id.listview);
                assertEquals("Delete", options.getAdapter().getItem(0));
                options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
                // Every item is cast to Comment here. The wait passes only once no item still
                // carries the reply's body.
                StandIns.await(() -> {
                    for (Object c : list.getAdapter().getItems()) {
                        if ("Thanks Ravi".equals(((Comment) c).getBody())) {
                            return false;
                        }
                    }
                    return true;
                });
            } finally {
                controller.pause().stop().destroy();
            }
        }
    }
}
