/*
 * Robolectric tests of the chapter writer, driven as a user would drive it. Roles are added,
 * picked, renamed and deleted, messages are sent and edited in rows, and Back, Preview, Next and
 * Publish are clicked by their shown text. Results are checked in three places: the database
 * through ChatDBAdapter, toasts through ShadowToast, and the JSON answers of the test server. Each
 * test resets the singletons first, and most steps idle the looper before the next one reads the
 * screen.
 */
package com.torbedor.iReader.ChatStory.fragment;

import static com.torbedor.iReader.ChatStory.fragment.WriterTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.ChatStory.ChatStoryFragmentManager;
import com.torbedor.iReader.ChatStory.ChatStoryMainActivity;
import com.torbedor.iReader.ChatStory.ChatStoryTests;
import com.torbedor.iReader.ChatStory.bean.ChatChapterBean;
import com.torbedor.iReader.ChatStory.bean.ChatRoleBean;
import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.bean.StoryWriteMessageItemBean;
import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.vellelor.iReader.ChatStory.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChapterWriteMessageFragmentTest {

    /**
     * Fresh singletons for each test, so the story list read later holds only this test's story.
     */
    @Before
    public void setUp() throws Exception {
        ChatStoryTests.reset();
    }

    @Test
    public void writesAChapterOfANewStoryAndSavesItOnBack() {
        ChatStoryMainActivity activity = ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_USER_HOME, null);
        // From the user home screen, the create layout opens the writer for a new story.
        view(R.id.chat_create_layout).performClick();
        ChatStoryTests.idle();
        addRole("Amy", true);
        addRole("Bob", false);
        addRole("Cat", false);
        role("Bob").performLongClick(); // rename with the keyboard's action
        // The new name replaces the old one in the role's edit field before Done is sent.
        setText(R.id.chat_add_role_edittext, "Bobby");
        ((EditText) view(R.id.chat_add_role_edittext)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        ChatStoryTests.idle();
        // A long click on the third role, followed by Delete, leaves two roles, as the stored role
        // list later confirms.
        role("Cat").performLongClick();
        ChatStoryTests.click("Delete");

        // Selecting the main role makes the next message its own; clicking the second role then
        // switches the speaker.
        view(R.id.chat_write_main_role_text).performClick();
        say("Hello");
        role("Bobby").performClick();
        say("Hi Amy");
        // Row 0 holds the chapter name, so row 1 is the first sent message, and editing it changes
        // that message in place.
        row(1).requestFocus();
        row(1).setText("Hello there");
        row(rowCount() - 1).requestFocus();
        row(rowCount() - 1).setText("Bye"); // not sent: Back saves it
        row(0).requestFocus();
        row(0).setText("Chapter one");
        ChatStoryTests.back(activity);

        assertTrue(ChatStoryTests.top() instanceof ChatStoryUserFragment);
        ChatStoryInfoBean story = ChatDBAdapter.getInstance().queryAllStoryInfoList().get(0);
        // The chapter is stored as its name, a colon, then each message as role:content in chain
        // order, including the last row, which was never sent.
        assertEquals("Chapter one: Amy:Hello there Bobby:Hi Amy Bobby:Bye", storedChapter(story.tid));
        StringBuilder roles = new StringBuilder();
        long chapterTid = ChatDBAdapter.getInstance().queryChapterList(story.tid).get(0).tid;
        for (ChatRoleBean role : ChatDBAdapter.getInstance().queryRoleList(story.tid, chapterTid)) {
            roles.append(role.roleName).append(role.roleType).append(" ");
        }
        // Roles read back as name plus roleType, 1 for the main role and 2 for the other; the
        // deleted role is absent.
        assertEquals("Amy1 Bobby2 ", roles.toString());
        // Back returns to the user home screen, which shows the placeholder for a story without a
        // title.
        assertTrue(ChatStoryTests.screenText().contains(activity.getString(R.string.chat_story_no_title_story)));
    }

    @Test
    public void previewShowsTheChapterOneMessageMorePerTap() {
        // Starting the writer directly, with no param, gives an empty new story.
        ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_WRITE_DETAIL, null);
        addRole("Amy", true);
        view(R.id.chat_write_main_role_text).performClick();
        say("One");
        say("Two");

        ChatStoryTests.click("Preview");
        assertTrue(ChatStoryTests.top() instanceof ChatStoryPreViewFragment);
        RecyclerView read = (RecyclerView) view(R.id.message_recycleview);
        // The preview starts with one of the two messages. A tap, sent as raw down and up events
        // 50 ms apart, adds the next one.
        assertEquals(1, read.getAdapter().getItemCount());
        long time = SystemClock.uptimeMillis();
        read.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
        read.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        ChatStoryTests.idle();
        assertEquals(2, read.getAdapter().getItemCount());
        assertTrue(ChatStoryTests.screenText().contains("Two"));
    }

    @Test
    public void publishesANewChapterThenAnUpdateOfAPublishedStory() throws Exception {
        // This story's bookId is the id used in the server queries below.
        ChatStoryInfoBean story = publishedStory("Sea", "Waves");
        ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_CHAPTER_DETAIL, args(story, null));
        // From the chapter detail screen, a new chapter is created, written and published.
        view(R.id.chat_write_create_chapter).performClick();
        ChatStoryTests.idle();
        writeChapter("Storm", "Hi");
        ChatStoryTests.click("Publish");

        assertTrue(ChatStoryTests.top() instanceof ChatStoryChapterDetailFragment);
        // After publishing, the writer returns to the chapter detail, which lists the chapter name
        // followed by its published label.
        assertTrue(ChatStoryTests.screenText().contains("Storm\n" + ChatStoryTests.top().getString(R.string.chat_chapter_has_publish)));
        assertEquals("Storm", server("chapter/list?id=" + story.bookId).getJSONArray("chapters").getJSONObject(0).getString("name"));

        ((View) view(R.id.chat_write_chapter_name).getParent()).performClick();
        // The click on the chapter name's parent row reopens the published chapter for editing.
        ChatStoryTests.idle();
        row(1).requestFocus();
        row(1).setText("Hi again");
        ChatStoryTests.click("Publish");
        assertTrue(ChatStoryTests.top() instanceof ChatStoryChapterDetailFragment);
        // Publishing the edit updates the existing chapter: the server still counts one chapter,
        // and chapter 1's first message holds the new text.
        assertEquals(1, server("story/info?id=" + story.bookId).getInt("chapter_count"));
        assertEquals("Hi again", server("chapter/content?id=" + story.bookId + "&chapter_id=1")
                .getJSONArray("messages").getJSONObject(0).getString("content"));
    }

    @Test
    public void deletingTheFirstAndAMiddleMessageKeepsTheChain() {
        ChatStoryMainActivity activity = ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_WRITE_DETAIL, null);
        writeChapter("Ch", "A");
        say("B");
        say("C");
        say("D");

        // Row 1 holds A, the first message, so deleting it moves the chapter's start to B.
        row(1).requestFocus();
        assertEquals(View.VISIBLE, view(R.id.chat_role_delete).getVisibility());
        view(R.id.chat_role_delete).performClick();
        row(2).requestFocus(); // C, between B and D
        view(R.id.chat_role_delete).performClick();
        ChatStoryTests.idle();
        ChatStoryTests.back(activity);

        ChatStoryInfoBean story = ChatDBAdapter.getInstance().queryAllStoryInfoList().get(0);
        assertEquals("Ch: Amy:B Amy:D", storedChapter(story.tid));
    }

    @Test
    public void refusesEmptyRolesUnnamedChaptersAndPublishingOutOfOrderOrRefused() throws Exception {
        ChatStoryMainActivity activity = ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_WRITE_DETAIL, null);
        // Next with no role yet shows the first-create tip.
        ChatStoryTests.click("Next");
        assertEquals(activity.getString(R.string.chat_story_first_create_tip), ShadowToast.getTextOfLatestToast());
        // An empty role name is refused with a toast, and the main role text stays empty.
        addRole("", true);
        assertEquals(activity.getString(R.string.chat_story_role_not_null), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) view(R.id.chat_write_main_role_text)).getText().toString());
        say("A");
        // With a message but no chapter name, Next shows the chapter-name tip, and the writer
        // stays on top.
        ChatStoryTests.click("Next");
        assertEquals(activity.getString(R.string.chat_story_first_chapter_name_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(ChatStoryTests.top() instanceof ChapterWriteMessageFragment);

        // the second chapter of a published story while the first is not published
        ChatStoryInfoBean story = publishedStory("Sea", "Waves");
        chapter(story, "One");
        ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_WRITE_DETAIL, args(story, chapter(story, "Two")));
        // The first activity is still used for string lookups, although later starts opened new
        // ones.
        ChatStoryTests.click("Publish");
        assertEquals(activity.getString(R.string.chat_story_pre_no_publish_tip), ShadowToast.getTextOfLatestToast());

        // a story of another user: the server refuses the chapter
        ChatStoryInfoBean other = new ChatStoryInfoBean();
        other.bookId = 1;
        // Stored locally with bookId 1 and no name, so the publish below targets that book on the
        // server.
        other.tid = ChatDBAdapter.getInstance().insertStoryInfo(other);
        ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_WRITE_DETAIL, args(other, null));
        writeChapter("Three", "C");
        ChatStoryTests.click("Publish");
        assertEquals(activity.getString(R.string.chat_story_publish_chapter_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(ChatStoryTests.top() instanceof ChapterWriteMessageFragment);
        // The refused publish leaves the local chapterId at 0, and the writer stays open.
        assertEquals(0, ChatDBAdapter.getInstance().queryChapterList(other.tid).get(0).chapterId);
    }

    /** An unpublished chapter with one message, in the database. */
    private static ChatChapterBean chapter(ChatStoryInfoBean story, String name) {
        ChatChapterBean chapter = new ChatChapterBean();
        chapter.storyTid = story.tid;
        chapter.name = name;
        chapter.tid = ChatDBAdapter.getInstance().insertChapter(chapter);
        StoryWriteMessageItemBean message = new StoryWriteMessageItemBean();
        message.storyTid = story.tid;
        message.chapterTid = chapter.tid;
        message.setContent("x");
        // The message's row id becomes the chapter's firstMessageTid, and updateChapter stores
        // that link once both rows exist.
        chapter.firstMessageTid = ChatDBAdapter.getInstance().insertMessage(message);
        ChatDBAdapter.getInstance().updateChapter(chapter);
        return chapter;
    }
}
