/*
 * Robolectric tests of ChatDBAdapter against a database file created for each test. They insert,
 * update, query and delete stories, chapters, messages, roles and reading history. Each insert's
 * returned row id is stored on the bean as its tid, which later calls use as the key. Messages
 * link through nextMsgTid, so the chains are built out of insert order and read from a first
 * message. setUp resets the singletons and calls init, and the builders story and message write
 * through the shared mDB.
 */
package com.torbedor.iReader.ChatStory.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.ChatStory.ChatStoryTests;
import com.torbedor.iReader.ChatStory.bean.ChatChapterBean;
import com.torbedor.iReader.ChatStory.bean.ChatRoleBean;
import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.bean.StoryWriteMessageItemBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatDBAdapterTest {

    /**
     * Taken from getInstance after reset, so it is the same adapter any code under test would use.
     */
    private ChatDBAdapter mDB;

    @Before
    public void setUp() throws Exception {
        ChatStoryTests.reset();
        mDB = ChatDBAdapter.getInstance();
        // init runs before the first insert, and every test relies on it having prepared the
        // database.
        mDB.init();
    }

    private ChatStoryInfoBean story(String name, String creator, int bookId) {
        ChatStoryInfoBean bean = new ChatStoryInfoBean();
        bean.name = name;
        bean.creator = creator;
        bean.bookId = bookId;
        // The row id returned by the insert becomes the bean's tid, the key for later queries and
        // updates.
        bean.tid = mDB.insertStoryInfo(bean);
        return bean;
    }

    private StoryWriteMessageItemBean message(ChatChapterBean chapter, String content) {
        StoryWriteMessageItemBean bean = new StoryWriteMessageItemBean();
        bean.storyTid = chapter.storyTid;
        bean.chapterTid = chapter.tid;
        bean.setContent(content);
        bean.tid = mDB.insertMessage(bean);
        return bean;
    }

    @Test
    public void storiesAreFoundAndListedForTheSignedInUser() {
        // Of these three stories, the listing returns two: the draft with no creator first, then
        // the one created by "reader". The story by another creator is left out.
        ChatStoryInfoBean mine = story("Mine", "reader", 7);
        story("Draft", null, 0);
        story("Theirs", "amy", 8);
        mine.desc = "changed";
        // The update is keyed by tid and writes the changed description, which the listing then
        // returns.
        mDB.updateStoryInfo(mine);

        List<ChatStoryInfoBean> list = mDB.queryAllStoryInfoList();
        assertEquals(2, list.size());
        assertEquals("Draft", list.get(0).name);
        assertEquals("changed", list.get(1).desc);
        assertEquals("Mine", mDB.queryStoryInfo(mine.tid).name);
        mDB.close();
        assertEquals(mine.tid, mDB.queryStoryInfoByBookId(7).tid); // opens the closed database again
        // The existence checks still find the story that was left out of the list, so they do not
        // filter by creator.
        assertTrue(mDB.queryStoryExistByName("Theirs"));
        assertFalse(mDB.queryStoryExistByName("None"));
        assertTrue(mDB.queryStoryExistByBookId(8));
        assertFalse(mDB.queryStoryExistByBookId(9));
    }

    @Test
    public void chaptersAreOrderedAndDeletedWithTheirMessages() {
        ChatStoryInfoBean story = story("S", null, 0);
        ChatChapterBean first = new ChatChapterBean();
        first.storyTid = story.tid;
        // queryNextOrderId gives 1 for a story with no chapters, and one more after each insert:
        // 1, then 2.
        first.orderId = mDB.queryNextOrderId(story.tid);
        first.tid = mDB.insertChapter(first);
        ChatChapterBean second = new ChatChapterBean();
        second.storyTid = story.tid;
        second.orderId = mDB.queryNextOrderId(story.tid);
        second.tid = mDB.insertChapter(second);
        assertEquals(1, first.orderId);
        assertEquals(2, second.orderId);
        // The first chapter whose chapterId is unset is returned. Setting the first chapter's
        // chapterId to 1 makes the same query return the second chapter.
        assertEquals(first.tid, mDB.queryFirstChapterInNoChapterId(story.tid));
        first.chapterId = 1;
        mDB.updateChapter(first);
        assertEquals(second.tid, mDB.queryFirstChapterInNoChapterId(story.tid));

        StoryWriteMessageItemBean msg = message(second, "hello");
        // Storing the message as the chapter's first message links the two before the delete, so
        // the test can check that the message goes with its chapter.
        second.firstMessageTid = msg.tid;
        mDB.updateChapter(second);
        assertTrue(mDB.deleteChapter(second.tid));
        assertEquals(1, mDB.queryChapterList(story.tid).size());
        // Reading from the deleted message's tid returns nothing: the message row went with its
        // chapter.
        assertEquals(0, mDB.queryMessageFromPosition(story.tid, second.tid, msg.tid).size());
    }

    @Test
    public void messagesAreReadAlongTheirChain() {
        ChatStoryInfoBean story = story("S", null, 0);
        ChatChapterBean chapter = new ChatChapterBean();
        chapter.storyTid = story.tid;
        chapter.tid = mDB.insertChapter(chapter);
        StoryWriteMessageItemBean a = message(chapter, "a");
        StoryWriteMessageItemBean b = message(chapter, "b");
        StoryWriteMessageItemBean c = message(chapter, "c");
        // The chain runs a, c, b, unlike the insert order a, b, c, so a correct read follows
        // nextMsgTid rather than row order and returns a, c, b.
        a.nextMsgTid = c.tid;
        c.nextMsgTid = b.tid;
        mDB.updateMessage(a);
        mDB.updateMessage(c);

        List<StoryWriteMessageItemBean> list = mDB.queryMessageFromPosition(story.tid, chapter.tid, a.tid);
        assertEquals(3, list.size());
        assertEquals("c", list.get(1).getContent());
        // The last message, b, was never linked onward and comes back with nextMsgTid -1, where
        // the chain read stops.
        assertEquals(-1, list.get(2).nextMsgTid);
        // After b is deleted, c is relinked to -1, so the chain ends at c and reads two messages.
        assertTrue(mDB.deleteMessage(b.tid));
        c.nextMsgTid = -1;
        mDB.updateMessage(c);
        assertEquals(2, mDB.queryMessageFromPosition(story.tid, chapter.tid, a.tid).size());
    }

    @Test
    public void rolesListTheMainRoleFirst() {
        ChatRoleBean other = new ChatRoleBean();
        other.storyTid = 1;
        other.chapterTid = 2;
        other.roleType = 2;
        other.roleName = "Ben";
        // The roleType 2 role is inserted first, yet the list puts the roleType 1 role ahead of
        // it.
        other.tid = mDB.insertChatRole(other);
        ChatRoleBean main = new ChatRoleBean();
        main.storyTid = 1;
        main.chapterTid = 2;
        main.roleType = 1;
        main.roleName = "Ann";
        main.tid = mDB.insertChatRole(main);
        main.roleName = "Anna";
        // The rename is written through updateChatRole, and the list shows it as its first entry.
        mDB.updateChatRole(main);

        List<ChatRoleBean> roles = mDB.queryRoleList(1, 2);
        assertEquals("Anna", roles.get(0).roleName);
        assertEquals("Ben", roles.get(1).roleName);
        // deleteRole takes the bean rather than a tid and reports success with true.
        assertTrue(mDB.deleteRole(other));
        assertEquals(1, mDB.queryRoleList(1, 2).size());
    }

    @Test
    public void readHistoryStartsAtTheFirstChapterAndKeepsTheLastPosition() {
        // With no history stored for story "1", the position is chapter 1, message 0.
        assertArrayEquals(new int[] {1, 0}, mDB.queryReadHistoryPosition("1"));
        mDB.insertReadHistoryPosition("1", 2, 3);
        assertArrayEquals(new int[] {2, 3}, mDB.queryReadHistoryPosition("1"));
        // A chapter of 0 is read back as chapter 1, while message 4 is kept, giving {1, 4}.
        mDB.insertReadHistoryPosition("1", 0, 4);
        assertArrayEquals(new int[] {1, 4}, mDB.queryReadHistoryPosition("1"));
    }
}
