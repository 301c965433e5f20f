/*
 * Static steps that drive the chat story writing screen in tests through the view of the fragment
 * that ChatStoryTests.top() returns, then read back what that screen stored through ChatDBAdapter
 * and StoreServer. The editor is a RecyclerView: row finds its text fields, and say, addRole and
 * writeChapter build on row, view and setText. Steps that change the screen end with
 * ChatStoryTests.idle() before the next lookup. storedChapter, publishedStory and server reach the
 * database and the server directly, without the screen.
 */
package com.torbedor.iReader.ChatStory.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.ChatStory.ChatStoryTests;
import com.torbedor.iReader.ChatStory.bean.ChatChapterBean;
import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.bean.StoryWriteMessageItemBean;
import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;
import com.torbedor.net.StoreServer;
import com.vellelor.iReader.ChatStory.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/** Steps on the writing screens shared by the writer tests. */
class WriterTests {

    /**
     * Base that publishedStory and server prefix to paths such as "story/publish".
     */
    static final String STORY_URL = "https://api.store.example/chatstory/";

    static View view(int id) {
        // findViewById gives null for an id the current screen lacks, and callers cast and use the
        // result at once, so a step run on the wrong screen fails with a NullPointerException.
        return ChatStoryTests.top().getView().findViewById(id);
    }

    static void setText(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Row of the editor's list, scrolled into view: 0 chapter name, messages, last the input. */
    static EditText row(int position) {
        // Rows are counted as the javadoc gives them, so row 1 is the first message, or the input
        // while there are no messages.
        RecyclerView list = (RecyclerView) view(R.id.chat_write_content_list);
        list.scrollToPosition(position);
        // scrollToPosition only asks for a scroll, and findViewHolderForAdapterPosition gives null
        // for a row that is not laid out, so the wait must come before the lookup.
        ChatStoryTests.idle();
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        // Only row 0 uses the chapter name field; every other row, including the input, uses
        // chat_write_item_content.
        return (EditText) item.findViewById(position == 0 ? R.id.chat_chapter_name_text : R.id.chat_write_item_content);
    }

    static int rowCount() {
        // The count includes the name row and the input row, so with two messages it is 4 and the
        // input is row 3.
        return ((RecyclerView) view(R.id.chat_write_content_list)).getAdapter().getItemCount();
    }

    /** Types a message in the input row and sends it with the keyboard's action. */
    static void say(String text) {
        EditText input = row(rowCount() - 1);
        input.requestFocus();
        input.setText(text);
        // onEditorAction runs the field's editor action listener, as the keyboard's send key
        // would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        ChatStoryTests.idle();
    }

    /** Adds the main role (tap on the empty main role) or another role (the "+" chip). */
    static void addRole(String name, boolean main) {
        if (main) {
            view(R.id.chat_write_main_role_text).performClick();
        } else {
            RecyclerView roles = (RecyclerView) view(R.id.chat_role_list_recyclerview);
            // getChildAt only sees attached children, so the "+" chip must be on screen as the
            // last one.
            roles.getChildAt(roles.getChildCount() - 1).performClick();
        }
        setText(R.id.chat_add_role_edittext, name);
        ChatStoryTests.click("Add");
    }

    /** The chip of another role. */
    static View role(String name) {
        RecyclerView roles = (RecyclerView) view(R.id.chat_role_list_recyclerview);
        // Only attached chips are searched, the first exact text match wins, and a chip scrolled
        // away ends in the AssertionError.
        for (int i = 0; i < roles.getChildCount(); i++) {
            View chip = roles.getChildAt(i);
            if (chip instanceof TextView && name.equals(((TextView) chip).getText().toString())) {
                return chip;
            }
        }
        throw new AssertionError("no role " + name);
    }

    /** Main role, a message, the chapter name. */
    static void writeChapter(String name, String message) {
        // Assumes the story has no main role yet, since addRole with main taps the empty main
        // role.
        addRole("Amy", true);
        view(R.id.chat_write_main_role_text).performClick();
        say(message);
        // The name is set last, and each row(0) scrolls back from the input row at the bottom.
        row(0).requestFocus();
        row(0).setText(name);
    }

    /** The editor's chapter as stored: "name: role:content, role:content". */
    static String storedChapter(long storyTid) {
        // The story's first chapter; a story with no chapter throws here.
        ChatChapterBean chapter = ChatDBAdapter.getInstance().queryChapterList(storyTid).get(0);
        StringBuilder sb = new StringBuilder(chapter.name + ":");
        for (StoryWriteMessageItemBean bean : ChatDBAdapter.getInstance().queryMessageFromPosition(storyTid,
                chapter.tid, chapter.firstMessageTid)) {
            // A chapter "Day 1" where Amy said "Hi" gives "Day 1:" then " Amy:Hi", so "Day 1:
            // Amy:Hi".
            sb.append(" ").append(bean.mRoleName).append(":").append(bean.getContent());
        }
        return sb.toString();
    }

    /** A story of the signed-in user, on the server and in the database. */
    static ChatStoryInfoBean publishedStory(String name, String desc) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("desc", desc);
        ChatStoryInfoBean story = new ChatStoryInfoBean();
        // Publishes through the server without the screen; a reply missing body or book_id throws
        // a JSONException.
        story.bookId = new JSONObject(StoreServer.handle(STORY_URL + "story/publish", params, null))
                .getJSONObject("body").getInt("book_id");
        story.name = name;
        story.desc = desc;
        // The local copy's tid is the one insertStoryInfo returns, and it is what storedChapter
        // and the screens use.
        story.tid = ChatDBAdapter.getInstance().insertStoryInfo(story);
        return story;
    }

    static JSONObject server(String path) throws Exception {
        // Sends no parameters and no upload and returns only the reply's body object.
        return new JSONObject(StoreServer.handle(STORY_URL + path, null, null)).getJSONObject("body");
    }

    /**
     * Arguments for a writing screen; chapter may be null, which putSerializable accepts.
     */
    static Bundle args(ChatStoryInfoBean story, ChatChapterBean chapter) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("story_bean", story);
        bundle.putSerializable("chapter_bean", chapter);
        bundle.putBoolean("is_next_step", false);
        return bundle;
    }

    /** The album's result 157: the picture is at ActivityUploadIconEdit.mIconPath. */
    static void pickCover() throws Exception {
        File file = new File(APP.getAppContext().getFilesDir(), "edited.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        // The file is closed before its path is handed on, so the picture is complete when the
        // screen reads it.
        out.close();
        ActivityUploadIconEdit.mIconPath = file.getPath();
        // The result carries no Intent, so the picture reaches the screen only through mIconPath,
        // which is why that path is set before this call.
        ChatStoryTests.top().onActivityResult(187, 157, null);
        ChatStoryTests.idle();
    }
}
