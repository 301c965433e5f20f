/*
 * Robolectric tests that drive the chat-story activity through the signed-in user's screens: the
 * user home, chapter writing, the chapter detail, the story info form and the reading list. Each
 * test starts the activity on one screen type, clicks by visible text or taps list rows, and then
 * checks which fragment is on top and what the screen's text says. Writing and publishing are
 * checked twice, on screen and in the JSON the store server returns for the story.
 */
package com.torbedor.iReader.ChatStory.fragment;

import static com.torbedor.iReader.ChatStory.fragment.WriterTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.ViewGroup;

import com.torbedor.iReader.ChatStory.ChatStoryFragmentManager;
import com.torbedor.iReader.ChatStory.ChatStoryMainActivity;
import com.torbedor.iReader.ChatStory.ChatStoryTests;
import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.torbedor.net.StoreServer;
import com.vellelor.iReader.ChatStory.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatStoryUserFragmentTest {

    @Before
    public void setUp() throws Exception {
        // The first test expects an empty home that shows the no-published tip, so state left by
        // an earlier test would break it.
        ChatStoryTests.reset();
    }

    @Test
    public void aStoryWrittenFromTheHomeShowsInItsListOnReturnAndItsChapterPublishesIt() throws Exception {
        ChatStoryMainActivity activity = ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_USER_HOME, null);
        String tip = activity.getString(R.string.chat_story_user_no_published_tip);
        // The home opens with the user's nick, which the other test files also see as the author
        // name.
        assertTrue(ChatStoryTests.screenText().startsWith("reader\n"));
        assertTrue(ChatStoryTests.screenText().contains(tip));

        ChatStoryTests.click("Write a new story");
        assertTrue(ChatStoryTests.top() instanceof ChapterWriteMessageFragment);
        writeChapter("Storm", "Hi");
        // Going back from the chapter editor has to refresh the home list, which until now held
        // only the tip.
        ChatStoryTests.back(activity);

        assertTrue(ChatStoryTests.top() instanceof ChatStoryUserFragment);
        // A story written without a title shows under a default name, with its single chapter.
        assertTrue(ChatStoryTests.screenText().contains("Untitled story\n1 chapters"));
        assertFalse(ChatStoryTests.screenText().contains(tip));
        tapRow(R.id.chat_published_list, 0);
        assertTrue(ChatStoryTests.top() instanceof ChatStoryChapterDetailFragment);
        assertTrue(ChatStoryTests.screenText().endsWith("New chapter\nStorm\n"));

        tapRow(R.id.chat_story_chapter_list, 2); // a draft's chapter: Next, then the story info publishes both
        ChatStoryTests.click("Next");
        setText(R.id.chat_book_title, "Sea");
        setText(R.id.chat_book_desc, "Waves");
        ChatStoryTests.click("Publish");
        assertTrue(ChatStoryTests.screenText().contains("Story published\nSea"));
        // The local database holds just this one story, so entry 0 gives its server book id, and
        // the server then reports the new title and one chapter.
        JSONObject info = server("story/info?id=" + ChatDBAdapter.getInstance().queryAllStoryInfoList().get(0).bookId);
        assertEquals("Sea 1", info.getString("name") + " " + info.getInt("chapter_count"));
    }

    @Test
    public void anEditedChapterShowsItsNewNameInTheChapterDetailOnReturn() throws Exception {
        ChatStoryInfoBean story = publishedStory("Sea", "Waves");
        ChatStoryMainActivity activity = ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_CHAPTER_DETAIL, args(story, null));
        assertTrue(ChatStoryTests.screenText().contains("Sea\nWaves\nEdit\nNew chapter"));

        ChatStoryTests.click("New chapter");
        writeChapter("Storm", "Hi");
        ChatStoryTests.back(activity);
        assertTrue(ChatStoryTests.screenText().endsWith("New chapter\nStorm\n"));

        tapRow(R.id.chat_story_chapter_list, 2); // after the info and create-chapter rows
        assertTrue(ChatStoryTests.top() instanceof ChapterWriteMessageFragment);
        // The chapter's shown name follows the text of row 0, so rewriting that row renames the
        // chapter in the detail.
        row(0).requestFocus();
        row(0).setText("Calm");
        ChatStoryTests.back(activity);
        assertTrue(ChatStoryTests.top() instanceof ChatStoryChapterDetailFragment);
        assertTrue(ChatStoryTests.screenText().endsWith("New chapter\nCalm\n"));

        ChatStoryTests.click("Edit");
        assertTrue(ChatStoryTests.top() instanceof StoryWriteInfoFragment);
    }

    @Test
    public void theReadingListShowsAStoryReadBefore() throws Exception {
        ChatStoryMainActivity activity = ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_USER_HOME, null);
        ChatStoryTests.click("My reading list");
        assertTrue(ChatStoryTests.top() instanceof ChatStoryReadingListFragment);
        assertEquals(activity.getString(R.string.chat_story_user_no_reading_tip) + "\n", ChatStoryTests.screenText());
        ChatStoryTests.back(activity);

        StoreServer.handle(STORY_URL + "chapter/content?id=1&chapter_id=1", null, null); // read by the user
        ChatStoryTests.click("My reading list");
        // The list row shows the story's title, author and reader count, where before the read it
        // showed only the tip.
        assertEquals("The Lighthouse Keeper\nBy amy\n3 readers\n", ChatStoryTests.screenText());

        tapRow(R.id.chat_story_reading_list, 0);
        assertTrue(ChatStoryTests.top() instanceof ChatStoryDetailFragment);
        Bundle args = ChatStoryTests.top().getArguments();
        // The detail receives the story's fields as arguments, and they are joined into one string
        // so that a single assert checks all five.
        assertEquals("1 The Lighthouse Keeper amy 3 2", args.getString("id") + " " + args.getString("book_name") + " "
                + args.getString("author_name") + " " + args.getString("uv") + " " + args.getInt("chapter_count"));
        assertTrue(ChatStoryTests.screenText().contains("A keeper, a storm and a ship that should not be there."));
        // The chapters button is labelled with the range from 1 to the story's chapter count of 2.
        ChatStoryTests.click("1-2 chapters");
        assertTrue(ChatStoryTests.top() instanceof ChatChapterListFragment);
    }

    /** Taps a row of a list (a tap on its texts reaches the row). */
    private static void tapRow(int listId, int index) {
        ((ViewGroup) view(listId)).getChildAt(index).performClick();
        // getChildAt counts laid-out child views, not adapter positions, so the index holds only
        // while the row is on screen; idle lets the click's screen change finish before the caller
        // checks the top fragment.
        ChatStoryTests.idle();
    }
}
