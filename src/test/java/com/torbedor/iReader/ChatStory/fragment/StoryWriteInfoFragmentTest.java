/*
 * Robolectric tests of the story info form, where a story gets its title, description and cover
 * and is then published, or updated if it was published already. writeNewStory reaches the form
 * the way a user does, from the home through one written chapter and Next, and leaves the fields
 * filled but unpublished for the test to change. Results are checked on screen, in the story info
 * the store server returns, and in the local ChatDBAdapter rows, whose book ids and cover URLs
 * must match the server's.
 */
package com.torbedor.iReader.ChatStory.fragment;

import static com.torbedor.iReader.ChatStory.fragment.WriterTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbedor.iReader.ChatStory.ChatStoryFragmentManager;
import com.torbedor.iReader.ChatStory.ChatStoryMainActivity;
import com.torbedor.iReader.ChatStory.ChatStoryTests;
import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;
import com.vellelor.iReader.ChatStory.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoryWriteInfoFragmentTest {

    @Before
    public void setUp() throws Exception {
        ChatStoryTests.reset();
    }

    /** From the user home: a chapter, Next, title and description. */
    private static ChatStoryMainActivity writeNewStory() {
        ChatStoryMainActivity activity = ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_USER_HOME, null);
        // The create row is tapped as a view rather than by text, and idle lets the chapter editor
        // open before writing starts.
        view(R.id.chat_create_layout).performClick();
        ChatStoryTests.idle();
        writeChapter("Storm", "Hi");
        ChatStoryTests.click("Next");
        setText(R.id.chat_book_title, "Sea");
        setText(R.id.chat_book_desc, "Waves");
        return activity;
    }

    @Test
    public void publishesTheStoryItsChapterAndCover() throws Exception {
        ChatStoryMainActivity activity = writeNewStory();
        assertTrue(ChatStoryTests.top() instanceof StoryWriteInfoFragment);
        // The camera permission is granted first, so tapping the camera item starts an activity
        // that the test can read.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        view(R.id.chat_choose_picture_layout).performClick();
        ChatStoryTests.idle();
        // The picker is the latest dialog, and the first child of its content holds the items,
        // with the camera first and the album second.
        ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick(); // the camera, item 1
        Uri photo = shadowOf(activity).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme()); // the camera app may not be handed a file: URI
        view(R.id.chat_choose_picture_layout).performClick();
        ChatStoryTests.idle();
        content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick(); // the album, item 2
        assertEquals(ActivityUploadIcon.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        pickCover();
        ChatStoryTests.click("Publish");

        assertTrue(ChatStoryTests.top() instanceof ChatStoryWriteFinishFragment);
        // The database holds only this story, so entry 0 is this story.
        ChatStoryInfoBean story = ChatDBAdapter.getInstance().queryAllStoryInfoList().get(0);
        JSONObject info = server("story/info?id=" + story.bookId);
        // The server stores the title, the description, the user's nick as author, and the one
        // chapter.
        assertEquals("Sea Waves reader 1", info.getString("name") + " " + info.getString("desc") + " "
                + info.getString("author") + " " + info.getInt("chapter_count"));
        assertEquals(info.getString("cover_normal"), story.normalCoverUrl);
        // A chapter id above 0 shows that the chapter was given its server id when the story was
        // published.
        assertTrue(ChatDBAdapter.getInstance().queryChapterList(story.tid).get(0).chapterId > 0);
    }

    @Test
    public void finishSharesTheStoryAndBackLeavesAllWritingScreens() {
        ChatStoryMainActivity activity = writeNewStory();
        ChatStoryTests.click("Publish");
        assertTrue(ChatStoryTests.screenText().contains("Story published\nSea"));
        int bookId = ChatDBAdapter.getInstance().queryAllStoryInfoList().get(0).bookId;

        ChatStoryTests.click("Share the story");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the story's share link for its book id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("share?id=" + bookId));

        ChatStoryTests.back(activity);
        // One back from the finish screen pops every writing screen, leaving only the user home in
        // the fragment stack.
        assertEquals(1, ChatStoryFragmentManager.getInstance().getCurrActivityFragmentSize());
        assertTrue(ChatStoryTests.top() instanceof ChatStoryUserFragment);
        assertTrue(ChatStoryTests.screenText().contains("Sea"));
    }

    @Test
    public void editsAPublishedStoryThenItsCover() throws Exception {
        ChatStoryInfoBean story = publishedStory("Sea", "Waves");
        ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_CHAPTER_DETAIL, args(story, null));
        // The edit control on the detail opens the same info form for the published story.
        view(R.id.chat_story_book_desc_edit).performClick();
        ChatStoryTests.idle();
        setText(R.id.chat_book_desc, "Big waves"); // same title: its own name is no clash
        ChatStoryTests.click("Publish");

        // Publishing an edit returns to the chapter detail rather than to the finish screen.
        assertTrue(ChatStoryTests.top() instanceof ChatStoryChapterDetailFragment);
        assertTrue(ChatStoryTests.screenText().contains("Sea\nBig waves"));
        assertEquals("Big waves", server("story/info?id=" + story.bookId).getString("desc"));

        // Kept so the test can check later that a new cover replaces this drawable.
        Drawable cover = ((ImageView) view(R.id.tool_image)).getDrawable();
        view(R.id.chat_story_book_desc_edit).performClick();
        ChatStoryTests.idle();
        setText(R.id.chat_book_desc, "Bigger waves");
        pickCover(); // uploaded at once; the edit goes on
        assertTrue(ChatStoryTests.top() instanceof StoryWriteInfoFragment);
        assertTrue(ChatStoryTests.screenText().contains("Bigger waves"));
        // The server already has a cover before Publish, because the cover upload does not wait
        // for it.
        assertTrue(server("story/info?id=" + story.bookId).getString("cover_normal").length() > 0);
        ChatStoryTests.click("Publish");
        assertTrue(ChatStoryTests.top() instanceof ChatStoryChapterDetailFragment);
        assertTrue(ChatStoryTests.screenText().contains("Sea\nBigger waves"));
        assertNotSame(cover, ((ImageView) view(R.id.tool_image)).getDrawable());
        String coverUrl = server("story/info?id=" + story.bookId).getString("cover_normal");
        // The local row takes the server's new cover URL.
        assertEquals(coverUrl, ChatDBAdapter.getInstance().queryStoryInfo(story.tid).normalCoverUrl);
    }

    @Test
    public void refusesMissingOrTakenTitlesEmptyDescriptionsAndWhatTheServerRefuses() throws Exception {
        // Sea is now taken by an earlier story, for the name check below.
        publishedStory("Sea", "Waves");
        ChatStoryMainActivity activity = writeNewStory();
        setText(R.id.chat_book_title, "");
        ChatStoryTests.click("Publish");
        // Each refusal is a toast and the form stays open with its fields, so the next check
        // changes only one field.
        assertEquals(activity.getString(R.string.chat_story_no_title_publish_tip), ShadowToast.getTextOfLatestToast());
        setText(R.id.chat_book_title, "Sea");
        ChatStoryTests.click("Publish");
        assertEquals(activity.getString(R.string.chat_story_create_exist_name_tip), ShadowToast.getTextOfLatestToast());
        setText(R.id.chat_book_title, "Lake");
        setText(R.id.chat_book_desc, "");
        ChatStoryTests.click("Publish");
        assertEquals(activity.getString(R.string.chat_story_no_desc_publish_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(ChatStoryTests.top() instanceof StoryWriteInfoFragment);

        // another user's story: the server refuses the update
        ChatStoryInfoBean other = new ChatStoryInfoBean();
        // Book id 1 is the seeded story by another author; this local row lets the form open on it
        // although the user does not own it.
        other.bookId = 1;
        other.name = "The Lighthouse Keeper";
        other.tid = ChatDBAdapter.getInstance().insertStoryInfo(other);
        ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_WRITE_DESC, args(other, null));
        setText(R.id.chat_book_desc, "Mine now");
        ChatStoryTests.click("Publish");
        // The server's refusal becomes the update-fail toast, the form stays open, and the
        // server's name is unchanged.
        assertEquals(activity.getString(R.string.chat_story_update_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(ChatStoryTests.top() instanceof StoryWriteInfoFragment);
        assertEquals("The Lighthouse Keeper", server("story/info?id=1").getString("name"));
    }
}
