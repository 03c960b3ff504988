/*
 * Posts a comment through CommentRemoteRepository to the stub server, then loads the video's top
 * comments back, both through callbacks. Each callback fills a list that StandIns.await polls, so
 * the test goes on only after an answer arrives. The posted comment is matched in the list by body
 * and cid, which ties the listed entry to the one the server confirmed.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.comment.ListCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.CommentSendCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A comment posted on a video is kept by the server and comes back in the video's list.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentServerTest {

    @Test
    public void postedCommentComesBackInTheList() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-meera");
            UgcVideo video = new UgcVideo();
            video.setId("2002");
            video.setUploaderUid("1002");
            CommentRemoteRepository repo = new CommentRemoteRepository();
            repo.init(video, "1002");

            final List<Comment> sent = new ArrayList<>();
            final List<Exception> failed = new ArrayList<>();
            // The input view hands the text over Base64-encoded, as the server expects it.
            String body = android.util.Base64.encodeToString("Tasty!".getBytes("UTF-8"), android.util.Base64.NO_WRAP);
            repo.postComment(body, null, new CommentSendCallback<Comment>() {
                public void onSent(int position, Comment result) {
                    sent.add(result);
                }

                public void onSentPending(int position, Comment result) {
                }

                public void onFailure(int position, Exception e) {
                    failed.add(e);
                }
            });
            StandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    // Ends on either outcome, so a failed post is reported below instead of
                    // waiting for a success that never comes.
                    return !sent.isEmpty() || !failed.isEmpty();
                }
            });
            // failed.toString() is the assertion message, so the server's error shows if the post
            // failed.
            assertTrue(failed.toString(), failed.isEmpty());
            // The confirmed comment must carry a cid from the server and status 2.
            assertFalse(sent.get(0).getCid().isEmpty());
            assertEquals(2, sent.get(0).getStatus());

            final List<List<Comment>> pages = new ArrayList<>();
            repo.loadTopComments(new ListCallback<Comment>() {
                public void onSuccess(List<Comment> list) {
                    pages.add(list);
                }

                public void onError(Exception e) {
                    throw new AssertionError(e);
                }
            });
            StandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    return !pages.isEmpty();
                }
            });
            boolean found = false;
            for (Comment comment : pages.get(0)) {
                // The body was sent Base64-encoded but must come back as plain "Tasty!"; the cid
                // check ties the row to the comment just sent.
                found |= "Tasty!".equals(comment.getBody()) && comment.getCid().equals(sent.get(0).getCid());
            }
            assertTrue(found);
        }
    }
}
