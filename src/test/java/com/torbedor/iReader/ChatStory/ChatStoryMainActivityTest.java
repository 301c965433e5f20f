/*
 * Robolectric tests of ChatStoryMainActivity, checked through ChatStoryFragmentManager. The
 * intent's type picks the first screen, and its param bundle becomes that screen's arguments.
 * Screens are pushed with startFragment and popped with Back or removal, and the activity finishes
 * once the stack is empty. Each test drives the activity through ChatStoryTests.start, idle and
 * back. Between steps it reads the manager and database singletons directly.
 */
package com.torbedor.iReader.ChatStory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.torbedor.iReader.ChatStory.fragment.ChatChapterListFragment;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryReadingListFragment;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryUserFragment;
import com.torbedor.iReader.ChatStory.util.UploadImageUtil;
import com.vellelor.iReader.ChatStory.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChatStoryMainActivityTest {

    /**
     * Resets the manager, database and server singletons so that no screen or open database
     * carries over from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        ChatStoryTests.reset();
    }

    @Test
    public void startOpensTheScreenOfTheTypeWithItsParam() {
        Bundle param = new Bundle();
        // This bundle travels as the intent's param extra, and the first screen must receive it
        // unchanged as its arguments.
        param.putString("tid", "1");
        ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAPTER_LIST, param);

        assertTrue(ChatStoryTests.top() instanceof ChatChapterListFragment);
        assertEquals("1", ChatStoryTests.top().getArguments().getString("tid"));
        // Starting the activity also creates the database file and the cover image folder, and the
        // last two asserts check for them on Robolectric's file system.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("chatstory.db").exists());
        assertTrue(new File(UploadImageUtil.getStoryCoverPath()).isDirectory());
    }

    @Test
    public void screensArePushedAndPoppedUntilTheActivityFinishes() {
        ChatStoryMainActivity activity = ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_USER_HOME, null);
        // getInstance returns the manager the activity uses, so its stack size reflects the
        // activity's own screens.
        ChatStoryFragmentManager manager = ChatStoryFragmentManager.getInstance();
        assertTrue(ChatStoryTests.top() instanceof ChatStoryUserFragment);

        manager.startFragment(ChatStoryFragmentManager.TYPE_CHAT_READING_LIST, null);
        // The stack is read only after the looper has run the queued transaction work.
        ChatStoryTests.idle();
        assertEquals(2, manager.getCurrActivityFragmentSize());
        assertTrue(ChatStoryTests.top() instanceof ChatStoryReadingListFragment);

        // Back with two screens on the stack pops only the top one, so the activity stays open
        // with the user home screen below.
        ChatStoryTests.back(activity);
        assertEquals(1, manager.getCurrActivityFragmentSize());
        assertTrue(ChatStoryTests.top() instanceof ChatStoryUserFragment);
        assertFalse(activity.isFinishing());

        manager.startFragment(ChatStoryFragmentManager.TYPE_CHAT_READING_LIST, null);
        ChatStoryTests.idle();
        // With two screens on the stack, this removeFragments call leaves the activity finishing,
        // just as popping the last screen does.
        manager.removeFragments(0, 2, 0, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void poppingTheLastScreenFinishesWithThePushAnimation() {
        ChatStoryMainActivity activity = ChatStoryTests.start(ChatStoryFragmentManager.TYPE_CHAT_USER_HOME, null);

        // Removing the only screen drops the stack to zero, and the activity finishes with
        // push_right_in set as its pending enter animation.
        ChatStoryFragmentManager.getInstance().removeTopFragment();

        assertTrue(activity.isFinishing());
        assertEquals(R.anim.push_right_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(0, ChatStoryFragmentManager.getInstance().getCurrActivityFragmentSize());
    }

    @Test
    public void theDatabaseClosesWithTheActivityUnlessTheHostAsksToKeepIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatStoryMainActivity.class);
        intent.putExtra("type", ChatStoryFragmentManager.TYPE_CHAT_USER_HOME);
        // With notCloseDb true, destroying the activity leaves the shared adapter in place, so
        // getInstance still returns the very same object.
        intent.putExtra("notCloseDb", true);
        ChatDBAdapter db = ChatDBAdapter.getInstance();
        Robolectric.buildActivity(ChatStoryMainActivity.class, intent).setup().destroy();
        assertSame(db, ChatDBAdapter.getInstance());

        // With the extra removed, the same lifecycle runs again, and this time the adapter
        // instance must change.
        intent.removeExtra("notCloseDb");
        Robolectric.buildActivity(ChatStoryMainActivity.class, intent).setup().destroy();
        assertNotSame(db, ChatDBAdapter.getInstance()); // close() drops the adapter
    }
}
