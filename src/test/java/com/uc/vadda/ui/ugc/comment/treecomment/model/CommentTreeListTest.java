/*
 * Checks CommentTreeList and CommentParser with no screen involved. Each test builds a flat list
 * in which a top comment (type 0) is followed by its replies. It then checks the index that
 * addItem or replaceGroup reports, and where the other groups end up. The builders set only the
 * type, the cid and, for replies, the root cid. The last test feeds parser output into the tree,
 * so the tree and the parser have to agree on type codes and root ids.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rules of the comment tree: how a server entry becomes a group, where a new comment or
 * reply lands, which replies count as pinned, and how a group is replaced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommentTreeListTest {

    private static Comment top(String cid) {
        Comment comment = new Comment();
        comment.setType(0);
        comment.setCid(cid);
        return comment;
    }

    /**
     * Builds a reply that joins its group through rootId. These tests use type 1 for an ordinary
     * reply and type 2 for the expand card.
     */
    private static Reply reply(String cid, String rootId, int type) {
        Reply reply = new Reply();
        reply.setType(type);
        reply.setCid(cid);
        reply.setRootId(rootId);
        return reply;
    }

    @Test
    public void newCommentsAndRepliesLandInTheirGroup() {
        CommentTreeList tree = new CommentTreeList();
        // The tree starts as [a, a1, b]. Adding c gives [c, a, a1, b]. Then a2 lands after a1 at
        // 3, giving [c, a, a1, a2, b], and b1 goes after b at 5.
        tree.addItems(new ArrayList<Comment>(Arrays.asList(top("a"), reply("a1", "a", 1), top("b"))));

        // A new top comment always goes first, shifting the others down.
        assertEquals(0, tree.addItem(top("c")));
        // A reply goes after the existing replies of its root, before the next top comment.
        assertEquals(3, tree.addItem(reply("a2", "a", 1)));
        assertEquals(1, tree.getGroupStart("a"));
        // A reply to the last top comment is appended.
        assertEquals(5, tree.addItem(reply("b1", "b", 1)));
        // A reply whose root is not listed is refused.
        assertEquals(-1, tree.addItem(reply("x1", "x", 1)));
    }

    @Test
    public void replyBeforeAnExpandCardIsPinnedAndCountedOnce() {
        CommentTreeList tree = new CommentTreeList();
        Reply card = reply("more", "a", 2);
        tree.addItems(new ArrayList<Comment>(Arrays.asList(top("a"), reply("a1", "a", 1), card)));

        Reply mine = reply("a2", "a", 1);
        // The new reply goes in front of the card, at 2, giving [a, a1, a2, more], and not after
        // the card.
        assertEquals(2, tree.addItem(mine));
        assertTrue(mine.isPinned());
        // The first count finds the one pinned reply and clears its flag, so the second count
        // finds none. A reply is counted only once, however often the flags are read.
        assertEquals(1, tree.countAndResetFlags(0));
        assertFalse(mine.isPinned());
        assertEquals(0, tree.countAndResetFlags(0));
    }

    @Test
    public void replacingAGroupSwapsItsTopAndReplies() {
        CommentTreeList tree = new CommentTreeList();
        tree.addItems(new ArrayList<Comment>(Arrays.asList(top("a"), reply("a1", "a", 1), top("b"))));

        List<Comment> fresh = Arrays.asList(top("a"), reply("a1", "a", 1), reply("a2", "a", 1), reply("a3", "a", 1));
        assertEquals(0, tree.replaceGroup(0, fresh));
        // b moves from 2 to 4 because the old group filled 2 rows and the new group fills 4.
        assertEquals(4, tree.getGroupStart("b"));
        assertFalse(tree.isTailEnd());
    }

    @Test
    public void serverEntryBecomesATopCommentFollowedByItsReplies() throws Exception {
        JSONObject entry = new JSONObject().put("vid", "v1").put("cid", "c1").put("body", "hi").put("tm", "100")
                .put("userinfo", new JSONObject().put("uid", "u1").put("nick", "Ann"))
                .put("replys", new JSONArray()
                        .put(new JSONObject().put("cid", "r1").put("body", "yo")
                                .put("userinfo", new JSONObject().put("uid", "u2"))
                                .put("replyto", new JSONObject().put("uid", "u1").put("nick", "Ann"))));

        List<Comment> parsed = CommentParser.parse(entry);
        assertEquals(2, parsed.size());
        assertEquals(0, parsed.get(0).getType());
        assertEquals("Ann", parsed.get(0).getNick());
        // The second item is a Reply. Its root id comes from the entry's cid, and its reply-to uid
        // comes from the nested replyto object.
        Reply reply = (Reply) parsed.get(1);
        assertEquals(1, reply.getType());
        assertEquals("c1", reply.getRootId());
        assertEquals("u1", reply.getReplyToUid());

        CommentTreeList tree = new CommentTreeList();
        tree.addItems(parsed);
        // The parsed pair fills indexes 0 and 1, so a further reply to c1 is appended at 2.
        assertEquals(2, tree.addItem(reply("r2", "c1", 1)));
        assertTrue(CommentParser.parse(null).isEmpty());
    }
}
