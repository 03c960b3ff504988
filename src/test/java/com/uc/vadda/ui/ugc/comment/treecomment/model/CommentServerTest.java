/*
 * Exercises CommentRemoteRepository against the environment StandIns sets up, logged in as a test
 * user. Each test builds a repository for a video id and uploader id, makes one asynchronous call,
 * and waits with StandIns.await until a callback fills a list or array. topComments does the same
 * for the first page of top comments, so tests can read back what the server now holds.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.comment.ListCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.CommentSendCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.StringResultCallback;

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
            CommentRemoteRepository repo = repository("2002", "1002");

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
            // Waits for either outcome, so a failed post also ends the wait.
            StandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    return !sent.isEmpty() || !failed.isEmpty();
                }
            });
            // The failure list is the assertion message, so a failed post shows its exception.
            assertTrue(failed.toString(), failed.isEmpty());
            assertFalse(sent.get(0).getCid().isEmpty());
            // The server must assign a cid, and the returned status must be 2.
            assertEquals(2, sent.get(0).getStatus());

            boolean found = false;
            for (Comment comment : topComments(repo)) {
                // Matching on both text and cid ties the listed comment to this post; the post was
                // sent as Base64 but must list as plain "Tasty!".
                found |= "Tasty!".equals(comment.getBody()) && comment.getCid().equals(sent.get(0).getCid());
            }
            assertTrue(found);
        }
    }

    @Test
    public void resendPostsTheCommentText() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-meera");
            CommentRemoteRepository repo = repository("2001", "1001");
            // a post that failed keeps the text as typed; a resend lands it on the server unchanged
            Comment failed = new Comment();
            failed.setBody("Great moves");
            // An error is stored as a "failed: …" string, so the wait ends either way and no
            // listed cid matches it.
            final String[] cid = new String[1];
            repo.resendComment(failed, new StringResultCallback() {
                public void onResult(String result) {
                    cid[0] = result;
                }

                public void onError(Exception e) {
                    cid[0] = "failed: " + e;
                }
            });
            StandIns.await(() -> cid[0] != null);
            String body = null;
            for (Comment comment : topComments(repo)) {
                // Keeps the text of the comment whose cid the resend returned; it stays null if
                // none matched, failing the assertion.
                body = cid[0].equals(comment.getCid()) ? comment.getBody() : body;
            }
            assertEquals("Great moves", body);
        }
    }

    @Test
    public void commentsFromANotifiedCommentStartWithIt() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-meera");
            CommentRemoteRepository repo = repository("2001", "1001");
            // a comment notice opens the list at its comment, which the page must hold to scroll to it
            String cid = topComments(repo).get(0).getCid();
            final List<List<Comment>> pages = new ArrayList<>();
            repo.loadCommentsFrom(cid, new ListCallback<Comment>() {
                public void onSuccess(List<Comment> list) {
                    pages.add(list);
                }

                public void onError(Exception e) {
                    throw new AssertionError(e);
                }
            });
            StandIns.await(() -> !pages.isEmpty());
            // The page loaded from that id must start with the same comment.
            assertEquals(cid, pages.get(0).get(0).getCid());
        }
    }

    private static CommentRemoteRepository repository(String vid, String uploaderUid) {
        UgcVideo video = new UgcVideo();
        video.setId(vid);
        video.setUploaderUid(uploaderUid);
        CommentRemoteRepository repo = new CommentRemoteRepository();
        // init ties the repository to this video before any call is made on it.
        repo.init(video, uploaderUid);
        return repo;
    }

    /** The video's first page of top comments, as the server now lists them. */
    private static List<Comment> topComments(CommentRemoteRepository repo) throws Exception {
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
        // Only the first page delivered is returned.
        return pages.get(0);
    }
}
