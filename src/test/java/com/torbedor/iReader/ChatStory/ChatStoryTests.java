/*
 * Shared helpers for the Robolectric tests. reset swaps fresh instances into private static fields
 * by reflection. start and back drive ChatStoryMainActivity, and idle advances the main looper.
 * click and screenText walk the top fragment's visible views depth first, keep the TextViews and
 * sort them by on-screen position, so the order follows the layout rather than the view tree.
 * Callers use reset before each test and idle after any action whose effect is posted to the
 * looper.
 */
package com.torbedor.iReader.ChatStory;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.torbedor.iReader.ChatStory.db.ChatDBHelper;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryFragmentBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.StoreServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Test helper: resets the singletons between tests, opens the plug-in as the host does, reads the screen. */
public class ChatStoryTests {

    /**
     * Builds a new manager through its private no-argument constructor and stores it in the nested
     * holder's field, so every test starts with an empty screen stack.
     */
    public static void reset() throws Exception {
        Constructor<ChatStoryFragmentManager> constructor = ChatStoryFragmentManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        setStatic(Class.forName(ChatStoryFragmentManager.class.getName() + "$FragmentManagerHolder"), "mFragmentManager",
                constructor.newInstance());
        // The current adapter is closed before the helper's static field is cleared, so the next
        // getInstance and init start from nothing.
        ChatDBAdapter.getInstance().close();
        setStatic(ChatDBHelper.class, "mDBHelper", null);
        StoreServer.reset();
        setStatic(Util.class, "mLastClickTime", 0L); // Robolectric's clock starts anew in each test
    }

    /**
     * Writes a private static field by name through reflection; a misspelled name throws
     * NoSuchFieldException and fails the test at reset.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts ChatStoryMainActivity with the extras "type" and "param", as the iReader host does. */
    public static ChatStoryMainActivity start(int type, Bundle param) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatStoryMainActivity.class);
        intent.putExtra("type", type);
        // With no param, the extra is left out entirely rather than put as null.
        if (param != null) {
            intent.putExtra("param", param);
        }
        // setup runs create, start, resume and makes the activity visible, so the first screen's
        // views exist before idle runs the posted work.
        ChatStoryMainActivity activity = Robolectric.buildActivity(ChatStoryMainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper for two seconds: requests, animations and delayed posts. */
    public static void idle() {
        // Tasks due later than two seconds ahead stay queued, which is why some tests call idle
        // twice in a row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static ChatStoryFragmentBase top() {
        return ChatStoryFragmentManager.getInstance().getTopFragment();
    }

    public static void back(ChatStoryMainActivity activity) {
        // Calls onKeyDown directly with a Back key event, so the activity's own back handling runs
        // without going through system key dispatch.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Clicks the shown view of the top screen whose text is exactly this. */
    public static void click(String text) {
        // The first match in screen order wins: among views with the same text, the upper one is
        // clicked, then the leftmost.
        for (TextView view : shownTexts(top().getView())) {
            if (text.equals(view.getText().toString())) {
                view.performClick();
                idle();
                return;
            }
        }
        // The error lists the whole screen's text, so a failed click shows what was there.
        throw new AssertionError("no view with text " + text + " in: " + screenText());
    }

    /** The texts (or hints) of the top screen's shown TextViews, top to bottom, one a line. */
    public static String screenText() {
        StringBuilder sb = new StringBuilder();
        // With no screen on the stack the text is empty; top() is checked before getView is called
        // on it.
        if (top() == null) {
            return "";
        }
        for (TextView view : shownTexts(top().getView())) {
            // An empty text falls back to the hint, so empty input fields still appear by their
            // prompt; views with neither are skipped.
            CharSequence text = view.getText().length() > 0 ? view.getText() : view.getHint();
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        return sb.toString();
    }

    private static List<TextView> shownTexts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, views);
        // Sorts by y, then by x of the on-screen location. For example, views at (10,40) and
        // (0,80) sort in that order, and two views at the same y sort by x.
        Collections.sort(views, (a, b) -> {
            int[] la = new int[2], lb = new int[2];
            a.getLocationOnScreen(la);
            b.getLocationOnScreen(lb);
            return la[1] != lb[1] ? la[1] - lb[1] : la[0] - lb[0];
        });
        return views;
    }

    private static void collect(View view, List<TextView> views) {
        // A view that is not VISIBLE hides its whole subtree, and a null root gives an empty list.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView, Buttons and EditTexts included since they extend it, is collected and not
        // descended into; any other ViewGroup is walked child by child in index order.
        if (view instanceof TextView) {
            views.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }
}
