/*
 * Robolectric tests of the story reader. The detail screen opens on a cover built from the bundle
 * a list page passes, or from the server when only an id is given. A click on the cover switches
 * to reading, where each tap reveals one more message. Further tests cover auto play, likes,
 * comments, sharing, the chapter list, paid chapters, resumed history, the next-chapter bar, error
 * retry and a preview read from the database. The server is called directly through
 * StoreServer.handle to check or seed its state.
 */
package com.torbedor.iReader.ChatStory.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.ChatStory.ChatStoryFragmentManager;
import com.torbedor.iReader.ChatStory.ChatStoryMainActivity;
import com.torbedor.iReader.ChatStory.ChatStoryTests;
import com.torbedor.iReader.ChatStory.bean.StoryWriteMessageItemBean;
import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.torbedor.iReader.ChatStory.ui.ChatDetailCoverGroup;
import com.torbedor.iReader.ChatStory.ui.NumIconView;
import com.torbedor.net.StoreServer;
import com.vellelor.iReader.ChatStory.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatStoryDetailFragmentTest {

    private static final String NAME = "The Lighthouse Keeper";
    private static final String DESC = "A keeper, a storm and a ship that should not be there.";
    /**
     * Base address of the test server; chapter reads and the seeding posts below are built on it.
     */
    private static final String API = "https://api.store.example/chatstory/";

    /**
     * The activity from the latest open; each open replaces it.
     */
    private ChatStoryMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        ChatStoryTests.reset();
        // init prepares the database for tests that write history before any screen starts.
        ChatDBAdapter.getInstance().init();
    }

    /** the story's info as a list page passes it */
    private static Bundle info(String id) {
        Bundle param = new Bundle();
        param.putString("id", id);
        param.putString("book_name", NAME);
        param.putString("des", DESC);
        param.putString("author_name", "amy");
        param.putInt("chapter_count", 2);
        param.putInt("num_like", 1);
        param.putInt("num_comment", 2);
        // uv is passed as a string, and the cover shows it as the reader count.
        param.putString("uv", "2");
        return param;
    }

    private void open(Bundle param) {
        mActivity = ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_DETAIL, param);
    }

    private View view(int id) {
        // Looks the id up in the current top screen, so after a screen change it finds the new
        // screen's views.
        return ChatStoryTests.top().getView().findViewById(id);
    }

    private ChatDetailCoverGroup cover() {
        return (ChatDetailCoverGroup) view(R.id.chat_read_root);
    }

    private void openAndRead() {
        open(info("1"));
        // A click on the cover leaves cover mode and loads the chapter for reading.
        cover().performClick();
        ChatStoryTests.idle();
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        // Every touch goes to the fixed point x 100, y 300 inside the message list, with its down
        // time and event time both set to now.
        view(R.id.message_recycleview).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, 300, 0));
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        ChatStoryTests.idle();
    }

    private void longPress() {
        touch(MotionEvent.ACTION_DOWN);
        // Holding 600 ms between down and up outlasts the platform's long-press timeout, so the
        // gesture counts as a long press rather than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        touch(MotionEvent.ACTION_UP);
    }

    private RecyclerView messages() {
        return (RecyclerView) view(R.id.message_recycleview);
    }

    private int shown() {
        return messages().getAdapter().getItemCount();
    }

    private View item(int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this fails on an item that is not shown.
        return messages().findViewHolderForAdapterPosition(position).itemView;
    }

    private int num(int id) {
        return ((NumIconView) view(id)).getNum();
    }

    private static JSONObject chapter(int chapter) throws Exception {
        // Reads the chapter straight from the test server and unwraps its body object, so counters
        // can be checked without the UI.
        return new JSONObject(StoreServer.handle(API + "chapter/content?id=1&chapter_id=" + chapter, null, null))
                .getJSONObject("body");
    }

    private static void assertShows(String... texts) {
        String screen = ChatStoryTests.screenText();
        for (String text : texts) {
            // The failure message includes the full screen text.
            assertTrue(text + " not in: " + screen, screen.contains(text));
        }
    }

    @Test
    public void openingAStoryShowsItsCoverWithTheInfoGivenOrAskedOfTheServer() {
        open(info("1"));
        // The cover shows the bundle's values: two chapters read as 1-2, and uv as 2 readers.
        assertShows(NAME, "1-2 chapters", "By amy", DESC, "2 readers");
        assertTrue(cover().isInCover());

        Bundle onlyId = new Bundle();
        onlyId.putString("id", "1");
        // With only an id, the rest of the cover comes from the server, and the fly animation is
        // turned off.
        onlyId.putBoolean("hasFlyAnimation", false);
        open(onlyId);
        // Without the fly animation, the screen's root is visible right after start.
        assertEquals(View.VISIBLE, ChatStoryTests.top().getView().getVisibility());
        assertShows(NAME, "1-2 chapters", "By amy", DESC, "3 readers"); // the reader counts now

        onlyId.putString("id", "9");
        // The server does not know id 9, so the load fails with a toast and the activity finishes.
        open(onlyId);
        assertEquals("Could not load the story", ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void readingShowsOneMoreMessagePerTapAndBackGoesToTheCoverThenCloses() {
        openAndRead();
        assertFalse(cover().isInCover());
        // Reading starts with one message shown, together with the chapter title.
        assertEquals(1, shown());
        assertShows("The Storm", "The wind howled around the old lighthouse.");

        tap();
        tap();
        assertEquals(3, shown());
        // The reading progress is carried by the progress view's horizontal scale.
        assertEquals(0.25f, view(R.id.read_progress).getScaleX(), 0.001f);
        // narration apart, the main role on the right, other roles with their names on the left
        assertEquals(Gravity.CENTER, ((TextView) item(0).findViewById(R.id.tv_content)).getGravity());
        // The main role's item has no name view, while the other role's item shows the role's
        // name.
        assertNull(item(1).findViewById(R.id.tv_name));
        assertEquals("Mara", ((TextView) item(2).findViewById(R.id.tv_name)).getText().toString());
        int[] main = new int[2], other = new int[2];
        item(1).findViewById(R.id.tv_content).getLocationOnScreen(main);
        item(2).findViewById(R.id.tv_content).getLocationOnScreen(other);
        // The main role's text sits further right on screen than the other role's.
        assertTrue(main[0] > other[0]);

        ChatStoryTests.back(mActivity);
        // The first Back returns from reading to the cover; the second closes the activity.
        assertTrue(cover().isInCover());
        assertFalse(mActivity.isFinishing());
        ChatStoryTests.back(mActivity);
        assertTrue(mActivity.isFinishing());
        // Three messages were shown in chapter 1, so the saved history is chapter 1, position 2,
        // the index of the last one shown.
        assertArrayEquals(new int[] {1, 2}, ChatDBAdapter.getInstance().queryReadHistoryPosition("1"));
    }

    @Test
    public void autoPlayShowsMessagesOneAfterAnotherUntilATouchOrPause() {
        openAndRead();
        // A long press starts auto play: one more message appears and the pause button shows.
        longPress();
        assertEquals(2, shown());
        assertEquals(View.VISIBLE, view(R.id.btn_story_pause).getVisibility());

        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        // A plain touch stops auto play: even after two idles the count stays at two, and the
        // pause button is hidden.
        ChatStoryTests.idle();
        ChatStoryTests.idle();
        assertEquals(2, shown());
        assertEquals(View.INVISIBLE, view(R.id.btn_story_pause).getVisibility());

        longPress();
        assertEquals(3, shown());
        // Pause stops auto play in the same way and shows the play button, whose click resumes it
        // and shows a fourth message.
        view(R.id.btn_story_pause).performClick();
        ChatStoryTests.idle();
        ChatStoryTests.idle();
        assertEquals(3, shown());
        assertEquals(View.VISIBLE, view(R.id.btn_story_play).getVisibility());

        view(R.id.btn_story_play).performClick();
        ChatStoryTests.idle();
        assertEquals(4, shown());
    }

    @Test
    public void aLikeIsCountedOnceOnBothCountersAndOnTheServer() throws Exception {
        Bundle param = info("1");
        // The bundle says 0 likes, yet both counters read 1, so the server's chapter value
        // replaces the bundle's.
        param.putInt("num_like", 0);
        open(param);
        // the chapter brings the server's count
        assertEquals(1, num(R.id.btn_cover_like));
        assertEquals(1, num(R.id.read_like));

        view(R.id.btn_cover_like).performClick();
        ChatStoryTests.idle();
        // Liking on the cover and again in the reading view counts once: both counters and the
        // server's vote_count go from 1 to 2, and is_vote is set.
        view(R.id.read_like).performClick();
        ChatStoryTests.idle();
        assertEquals(2, num(R.id.btn_cover_like));
        assertEquals(2, num(R.id.read_like));
        assertEquals(2, chapter(1).getInt("vote_count"));
        assertTrue(chapter(1).getBoolean("is_vote"));

        // opened again: the user's vote comes back with the chapter, a like adds nothing
        open(param);
        view(R.id.btn_cover_like).performClick();
        ChatStoryTests.idle();
        assertEquals(2, num(R.id.btn_cover_like));
        assertEquals(2, chapter(1).getInt("vote_count"));
    }

    @Test
    public void commentsOpenWithTheTopicAndAnAddedCommentIsCounted() {
        open(info("1"));
        view(R.id.btn_cover_comment).performClick();
        ChatStoryTests.idle();
        assertTrue(ChatStoryTests.top() instanceof DetailCommentFragment);
        // The comment screen receives the story id as topicId and a fixed channel name.
        assertEquals("1", ChatStoryTests.top().getArguments().getString("topicId"));
        assertEquals("chatstory", ChatStoryTests.top().getArguments().getString("channel"));

        Bundle result = new Bundle();
        result.putInt("type", ChatStoryDetailFragment.RESULT_COMMENT);
        // Closing the comment screen with a RESULT_COMMENT result raises both comment counters
        // from 2 to 3.
        ChatStoryFragmentManager.getInstance().removeTopFragment(false, result);
        ChatStoryTests.idle();
        assertEquals(3, num(R.id.btn_cover_comment));
        assertEquals(3, num(R.id.read_comment));
    }

    @Test
    public void shareSendsTheStoryNameDescriptionAndLink() {
        open(info("1"));
        // Share starts a chooser wrapping a SEND intent whose text holds the name, the description
        // and the story's share link.
        view(R.id.btn_cover_share).performClick();

        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(NAME) && text.contains(DESC)
                && text.contains("https://api.store.example/chatstory/story/share?id=1"));
    }

    @Test
    public void chapterListReturnsThePickedChapterAndBackReturnsNothing() {
        open(info("1"));
        view(R.id.chat_detail_chapter_text).performClick();
        ChatStoryTests.idle();
        assertTrue(ChatStoryTests.top() instanceof ChatChapterListFragment);
        assertShows("1. The Storm", "2. The Ship");
        // Back from the chapter list returns to the cover without reading any chapter.
        ChatStoryTests.back(mActivity);
        assertTrue(cover().isInCover());

        view(R.id.chat_detail_chapter_text).performClick();
        ChatStoryTests.idle();
        // Picking chapter 2 returns to the detail in reading mode, showing that chapter's first
        // message.
        ChatStoryTests.click("2. The Ship");
        assertTrue(ChatStoryTests.top() instanceof ChatStoryDetailFragment);
        assertFalse(cover().isInCover());
        assertEquals(1, shown());
        assertShows("The Ship", "No ship has passed here in twenty years.");
    }

    @Test
    public void readFinishShowsTheStoryAndCloses() {
        Bundle param = new Bundle();
        // The finish screen takes its own keys: ID, textname, textdes and coverUrl.
        param.putString("ID", "1");
        param.putString("textname", NAME);
        param.putString("textdes", DESC);
        param.putString("coverUrl", "");
        mActivity = ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_READ_FINISH, param);
        assertShows("The story is finished", NAME, DESC);

        view(R.id.iv_close).performClick();
        // When the finish screen is the only screen, closing it finishes the activity.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void aChapterThatNeedsPayShowsTheUpdateViewOpeningTheMarket() {
        // With pay required on the test server, the chapter read first shows no messages, and the
        // update view appears instead.
        StoreServer.setNeedPay(1, 1, true);
        openAndRead();
        assertEquals(0, shown());
        view(R.id.chat_story_update).performClick();

        Intent market = shadowOf(mActivity).getNextStartedActivity();
        // The update view opens a market details intent for this app's own package, with the
        // intent's package set.
        assertEquals("market://details?id=" + mActivity.getPackageName(), market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
    }

    @Test
    public void readingResumesAtTheSavedPositionAndSavesOnlyARealChapter() {
        // History at chapter 2, position 1 resumes in chapter 2 with two messages shown, indexes 0
        // and 1.
        ChatDBAdapter.getInstance().insertReadHistoryPosition("1", 2, 1);
        openAndRead();
        assertEquals(2, shown());
        assertShows("The Ship", "The lights came closer, then vanished.");

        // a position past the chapter's end shows the whole chapter
        ChatDBAdapter.getInstance().insertReadHistoryPosition("1", 1, 9);
        // Position 9 lies past the chapter's four messages, so all four show.
        openAndRead();
        assertEquals(4, shown());

        // closing before a chapter was loaded keeps the history
        ChatDBAdapter.getInstance().insertReadHistoryPosition("2", 2, 1);
        // Story 2 is not on the server, so no chapter loads before Back.
        open(info("2"));
        ChatStoryTests.back(mActivity);
        assertTrue(mActivity.isFinishing());
        assertArrayEquals(new int[] {2, 1}, ChatDBAdapter.getInstance().queryReadHistoryPosition("2"));
    }

    @Test
    public void theNextChapterBarLoadsTheNextChapterAndPastTheLastTheStoryIsFinished() {
        openAndRead();
        tap();
        tap();
        tap();
        assertEquals(4, shown());
        // A tap after the fourth message fills the progress to 1, and the next-chapter bar then
        // loads chapter 2.
        tap();
        assertEquals(1f, view(R.id.read_progress).getScaleX(), 0.001f);
        view(R.id.tv_read_finish).performClick();
        ChatStoryTests.idle();
        assertEquals(1, shown());
        assertShows("The Ship", "No ship has passed here in twenty years.");

        tap();
        tap();
        tap();
        // Past the last chapter, the same bar opens the finish screen instead of loading another
        // chapter.
        view(R.id.tv_read_finish).performClick();
        ChatStoryTests.idle();
        assertTrue(ChatStoryTests.top() instanceof ChatStoryReadFinishFragment);
        assertShows("The story is finished", NAME, DESC);

        // Here the finish screen sits above the detail, so closing it pops back to the detail
        // rather than finishing the activity.
        view(R.id.iv_close).performClick();
        ChatStoryTests.idle();
        assertTrue(ChatStoryTests.top() instanceof ChatStoryDetailFragment);
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void theErrorViewRetriesTheLoad() throws Exception {
        open(info("2")); // story 2 is not on the server yet
        cover().performClick();
        ChatStoryTests.idle();
        View error = view(R.id.net_error_tv);
        // The load after the cover click fails, and the error view is shown.
        assertEquals(View.VISIBLE, error.getVisibility());

        Map<String, String> post = new HashMap<>();
        post.put("name", "Second");
        post.put("desc", "d");
        // Seeds the server with a published story, then a chapter for book 2 with no roles and one
        // narration message.
        StoreServer.handle(API + "story/publish", post, null);
        post.put("book_id", "2");
        post.put("name", "Dawn");
        post.put("roles", "[]");
        post.put("messages", "[{\"role_name\":\"\",\"role_type\":0,\"content\":\"Morning came.\"}]");
        StoreServer.handle(API + "chapter/publish", post, null);
        // A click on the error view retries; the chapter that now exists loads, and the error view
        // is gone.
        error.performClick();
        ChatStoryTests.idle();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, shown());
        assertShows("Dawn", "Morning came.");
    }

    @Test
    public void previewShowsTheChapterFromTheDatabaseOneMessagePerTap() {
        // The chain is built backwards so that each insert already knows its next tid; the last
        // message ends with -1.
        long third = message("", 0, "Night fell.", -1);
        long second = message("Mara", 2, "Who is there?", third);
        Bundle param = new Bundle();
        param.putLong("storyTid", 5);
        param.putLong("chapterTid", 6);
        param.putLong("firstMsgTid", message("Elias", 1, "Hello?", second));
        // The preview reads from the database by story, chapter and first message tid, with no
        // server call.
        mActivity = ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_READ_PRE, param);
        assertEquals(1, shown());
        assertShows("Hello?");

        tap();
        assertShows("Mara", "Who is there?");
        // Two more taps show the third message; the tap past the end leaves the count at 3.
        tap();
        tap();
        assertEquals(3, shown());
        assertShows("Night fell.");
    }

    private static long message(String role, int type, String content, long next) {
        StoryWriteMessageItemBean bean = new StoryWriteMessageItemBean();
        // The fixed storyTid 5 and chapterTid 6 match the preview bundle.
        bean.storyTid = 5;
        bean.chapterTid = 6;
        bean.mRoleName = role;
        bean.mType = type;
        bean.setContent(content);
        bean.nextMsgTid = next;
        return ChatDBAdapter.getInstance().insertMessage(bean);
    }
}
