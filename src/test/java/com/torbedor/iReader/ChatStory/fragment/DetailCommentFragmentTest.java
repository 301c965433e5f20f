/*
 * Robolectric tests of the comment screen for one story topic, and of how the story detail's
 * comment counter follows it. The helpers read the whole screen as text lines: assertOrder checks
 * that lines appear in a given order, row and has find a laid-out list row by an exact TextView
 * text, and post sends requests to the store server as the signed-in user, either to seed comments
 * before the screen opens or to read back what the screen changed. Topic 1 starts with Bob's and
 * Amy's comments, with Amy marked as the author, and the expectations build on that.
 */
package com.torbedor.iReader.ChatStory.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.ChatStory.ChatStoryMainActivity;
import com.torbedor.iReader.ChatStory.ChatStoryTests;
import com.torbedor.iReader.ChatStory.ui.NumIconView;
import com.torbedor.net.StoreServer;
import com.vellelor.iReader.ChatStory.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * The tall screen lets the list lay out enough rows at once for row(), which sees only laid-out
 * children, and lets the screen text reach the lower comments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class DetailCommentFragmentTest {

    private static final String API = "https://api.store.example/";
    /**
     * Expected texts of the two comments that topic 1 holds before any test adds more.
     */
    private static final String BOB = "Loved the ending of chapter two!";
    private static final String AMY = "Thanks for reading! More chapters soon.";

    /**
     * Set by open and read by send, which looks up the comment window's views in this activity.
     */
    private ChatStoryMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        ChatStoryTests.reset();
    }

    /** as the reader's comment buttons open it */
    private void open(String topicId) {
        Bundle param = new Bundle();
        param.putString("topicId", topicId);
        param.putString("channel", "chatstory");
        mActivity = ChatStoryTests.start(11, param);
    }

    /** the signed-in user's request to the store server */
    private static JSONObject post(String path, String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        // Arguments come in key and value pairs, so an odd count throws on the missing value; with
        // no arguments an empty map is sent, as when the query sits in the path.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return new JSONObject(StoreServer.handle(API + path, params, null));
    }

    private static String text() {
        return ChatStoryTests.screenText();
    }

    /** the text's lines in this order */
    private static void assertOrder(String... lines) {
        // The text gets a leading newline so that the first line matches the same newline-wrapped
        // pattern as every other line, since each screen line already ends with a newline.
        String text = "\n" + text();
        int at = 0;
        for (String line : lines) {
            // Matching the line with a newline on both sides compares whole lines, so Amy does not
            // match inside "Amy(Author): Thank you, Bob!".
            int next = text.indexOf("\n" + line + "\n", at);
            assertTrue(line + " after " + at + " in:\n" + text, next >= at);
            // Resuming just past the newline that opened the match means an equal later line must
            // be found further on, while this match's closing newline can still open the next
            // line; for text \nA\nB\n and lines A then B, A is found at 0, the search resumes at
            // 1, and \nB\n is found at 2.
            at = next + 1;
        }
    }

    private static ListView list() {
        return (ListView) ChatStoryTests.top().findViewById(R.id.book_detail_comment_list);
    }

    /** the first shown row holding this text */
    private static View row(String text) {
        // Only laid-out children are scanned, from top to bottom, so for a text shown in both the
        // popular and the latest sections the upper row is returned.
        for (int i = 0; i < list().getChildCount(); i++) {
            if (has(list().getChildAt(i), text)) {
                return list().getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in:\n" + text());
    }

    private static boolean has(View view, String text) {
        if (view instanceof TextView) {
            // A TextView, EditText included, matches only when its whole text equals the one
            // sought.
            return text.equals(((TextView) view).getText().toString());
        }
        // The instanceof test sits in the loop condition, so a view that is neither a TextView nor
        // a ViewGroup yields false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (has(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private void click(View view) {
        view.performClick();
        ChatStoryTests.idle();
    }

    /** types into the open comment window and sends */
    private void send(String text) {
        ((EditText) mActivity.findViewById(R.id.comment_edittext)).setText(text);
        click(mActivity.findViewById(R.id.comment_add));
    }

    private static int count(String line) {
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of whole-line matches; \nA\nB\nA\n split on \nA\n gives three pieces, so A counts
        // 2.
        return ("\n" + text()).split("\n" + line + "\n", -1).length - 1;
    }

    @Test
    public void opensHotThenAllCommentsNewestFirstWithCountAndAuthorTag() {
        open("1");
        // Popular shows Bob's comment with 3 likes, its time, its text, a reply count of 1 and
        // Amy's inline reply, then Amy's comment with its Author tag; Latest lists the same two
        // comments newest first, Amy before Bob.
        assertOrder("Comments (2)", "Popular comments", "Bob", "3", "2018-06-01 12:00", BOB, "1",
                "Amy(Author): Thank you, Bob!", "Amy", "Author", AMY,
                "Latest comments", "Amy", "Author", AMY, "Bob", BOB);
        // Only Amy's two comment rows carry the standalone Author line, while her inline reply has
        // the tag inside one line, which count does not match.
        assertEquals(2, count("Author"));
    }

    @Test
    public void noNetworkOrAFailedLoadShowsTheErrorViewWithRetryAndNoCommentAnEmptyNote() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the first load shows the error view instead of comments; the
        // saved network is put back before the retry tap.
        shadowOf(cm).setActiveNetworkInfo(null);
        open("1");
        assertOrder("Comments", "Failed to load. Tap to retry.");
        assertFalse(text().contains(BOB));
        shadowOf(cm).setActiveNetworkInfo(network);
        click(ChatStoryTests.top().findViewById(R.id.net_error_container));
        assertTrue(text().contains(BOB));

        // A story that was just published has its own book id and no comments, so opening that
        // topic shows the zero count and the empty note.
        open(String.valueOf(post("chatstory/story/publish", "name", "Empty").getJSONObject("body").getInt("book_id")));
        assertOrder("Comments (0)", "No comments yet. Be the first!");
        ChatStoryTests.click("Author only");
        assertOrder("Comments (0)", "The author hasn't commented yet.");

        open("3"); // no story 3 yet: the server fails the first load, the order tabs still load
        assertOrder("Comments", "Failed to load. Tap to retry.");
        post("chatstory/story/publish", "name", "Late");
        post("store/comment/add", "topic_id", "3", "content", "First!");
        ChatStoryTests.click("Popular");
        assertOrder("Comments (1)", "First!");
    }

    @Test
    public void scrollingLoadsTheNextPageUntilTheLast() throws Exception {
        // Eleven added comments plus the two seeded ones make 13 for topic 1, more than the first
        // page holds, so the list ends in a loading footer.
        for (int i = 1; i <= 11; i++) {
            post("store/comment/add", "topic_id", "1", "content", "Note " + i);
        }
        open("1");
        View footer = list().getAdapter().getView(list().getCount() - 1, null, list());
        assertEquals(View.VISIBLE, footer.findViewById(R.id.loading_progress).getVisibility());

        scrollToEnd();
        scrollToEnd();
        // Once the last page is in, the oldest comments, the seeded Amy and Bob, close the list
        // above the no-more footer.
        assertOrder("Note 2", "Note 1", "Amy", AMY, "Bob", BOB, "No more comments");
        // the last page: scrolling again loads nothing
        int rows = list().getCount();
        list().setSelection(0);
        scrollToEnd();
        assertEquals(rows, list().getCount());
    }

    private static void scrollToEnd() {
        // Selecting the last position scrolls the list to its end, which is how these tests ask
        // the screen for the next page; idle lets that load finish.
        list().setSelection(list().getCount() - 1);
        ChatStoryTests.idle();
    }

    @Test
    public void ordersByTimeByHotAndByTheAuthorOnly() throws Exception {
        post("store/comment/add", "topic_id", "1", "content", "Newest");
        open("1");
        ChatStoryTests.click("Popular");
        assertFalse(text().contains("Latest comments"));
        // Ordered by popularity, Bob's liked comment leads and the newly added comment comes last.
        assertOrder("Comments (3)", BOB, AMY, "Newest");

        ChatStoryTests.click("Author only");
        assertOrder("Comments (1)", AMY);
        assertFalse(text().contains(BOB) || text().contains("Newest"));

        ChatStoryTests.click("Latest");
        assertOrder("Popular comments", "Latest comments", "Newest", AMY, BOB);
    }

    @Test
    public void aWrittenCommentComesFirstInAllComments() {
        open("1");
        ChatStoryTests.click("Write a comment…");
        send("  ");
        assertEquals("Comment can't be empty", ShadowToast.getTextOfLatestToast());
        send("Great story");
        assertNull(mActivity.findViewById(R.id.comment_edittext));
        assertOrder("Comments (3)", "Latest comments", "reader", "Great story", "Amy", AMY);
    }

    @Test
    public void repliesGoUnderTheirCommentTwoInlineThenMore() {
        open("1");
        click(row(BOB));
        assertEquals("Reply to Bob", ((TextView) mActivity.findViewById(R.id.comment_reply_title)).getText().toString());
        send("Me too");
        assertOrder(BOB, "2", "reader: Me too", "Amy(Author): Thank you, Bob!");

        // a reply to a reply shows both nicks
        click(row("Amy(Author): Thank you, Bob!").findViewById(R.id.reply_comment_view_layout));
        assertEquals("Reply to Amy", ((TextView) mActivity.findViewById(R.id.comment_reply_title)).getText().toString());
        send("Hi Amy");
        // With three replies, only the two newest stay inline and the rest sit behind Show more
        // replies; a reply to a reply names both nicks.
        assertOrder(BOB, "3", "reader replied to Amy: Hi Amy", "reader: Me too", "Show more replies", "Amy");
    }

    @Test
    public void moreRepliesLoadTheNextPageAndCollapse() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // comment_id and root_comment_id of 1 place each reply under Bob's comment, as the
            // expectations below show.
            post("store/comment/add", "topic_id", "1", "content", "Reply " + i, "comment_id", "1", "root_comment_id", "1");
        }
        open("1");
        assertOrder(BOB, "4", "reader: Reply 3", "reader: Reply 2", "Show more replies", "Amy");
        ChatStoryTests.click("Show more replies");
        assertOrder(BOB, "reader: Reply 3", "reader: Reply 2", "reader: Reply 1",
                "Amy(Author): Thank you, Bob!", "No more replies", "Collapse", "Amy");
        ChatStoryTests.click("Collapse");
        assertOrder(BOB, "reader: Reply 3", "reader: Reply 2", "Show more replies", "Amy");
        assertFalse(text().contains("reader: Reply 1"));
    }

    @Test
    public void aCommentIsLikedOnce() throws Exception {
        open("1");
        View bob = row(BOB);
        click(bob.findViewById(R.id.comment_agreeview));
        click(bob.findViewById(R.id.comment_agreeview));
        assertEquals("4", ((TextView) bob.findViewById(R.id.comment_zan)).getText().toString());
        // Amy's newer comment sits at index 0 of the newest-first list, so index 1 holds Bob's,
        // whose stored likes are checked as well.
        JSONObject hot = post("store/comment/list/withhot?topic_id=1&page=1&size=10")
                .getJSONObject("body").getJSONObject("all_comments").getJSONArray("data").getJSONObject(1);
        assertEquals(4, hot.getInt("agree"));
    }

    @Test
    public void onlyOnesOwnCommentOrReplyIsDeletedAfterTheConfirm() throws Exception {
        post("store/comment/add", "topic_id", "1", "content", "Mine");
        // The reply goes under comment 2, which the last check reads as the first remaining
        // comment, Amy's.
        post("store/comment/add", "topic_id", "1", "content", "My reply", "comment_id", "2", "root_comment_id", "2");
        open("1");
        assertEquals(View.GONE, row(BOB).findViewById(R.id.comment_delete).getVisibility());
        assertEquals(View.GONE, row("Amy(Author): Thank you, Bob!").findViewById(R.id.comment_reply_delete).getVisibility());

        click(row("Mine").findViewById(R.id.comment_delete));
        confirm();
        assertEquals("Comment deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(text().contains("Mine"));
        assertTrue(text().contains("Comments (2)"));

        click(row("reader: My reply").findViewById(R.id.comment_reply_delete));
        confirm();
        assertFalse(text().contains("My reply"));
        JSONObject all = post("store/comment/list/withhot?topic_id=1&page=1&size=10")
                .getJSONObject("body").getJSONObject("all_comments");
        assertEquals(2, all.getJSONObject("page").getInt("record_count"));
        assertEquals(0, all.getJSONArray("data").getJSONObject(0).getInt("reply_all"));
    }

    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this comment?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatStoryTests.idle();
    }

    @Test
    public void theReaderCountsANewCommentOnlyAndBackClosesTheWindowFirst() {
        // Arguments for story 1's detail screen, whose comment counter starts at num_comment 2.
        Bundle info = new Bundle();
        info.putString("id", "1");
        info.putString("book_name", "The Lighthouse Keeper");
        info.putString("des", "A keeper, a storm and a ship that should not be there.");
        info.putString("author_name", "amy");
        info.putInt("chapter_count", 2);
        info.putInt("num_like", 1);
        info.putInt("num_comment", 2);
        info.putString("uv", "2");
        mActivity = ChatStoryTests.start(1, info);
        NumIconView counter = (NumIconView) ChatStoryTests.top().getView().findViewById(R.id.btn_cover_comment);

        click(counter);
        ChatStoryTests.back(mActivity);
        assertEquals(2, counter.getNum());

        click(counter);
        ChatStoryTests.click("Write a comment…");
        send("First!");
        // The window is opened again so that back can be seen to close it before leaving the
        // comment screen.
        ChatStoryTests.click("Write a comment…");
        ChatStoryTests.back(mActivity);
        assertNull(mActivity.findViewById(R.id.comment_edittext));
        assertTrue(ChatStoryTests.top() instanceof DetailCommentFragment);
        ChatStoryTests.back(mActivity);
        assertTrue(ChatStoryTests.top() instanceof ChatStoryDetailFragment);
        assertEquals(3, counter.getNum());
    }
}
