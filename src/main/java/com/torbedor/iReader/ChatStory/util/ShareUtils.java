/*
 * Opens the system share chooser with plain text made from a story's name, description and share
 * link.
 */
package com.torbedor.iReader.ChatStory.util;

import android.content.Intent;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.app.APP;

public final class ShareUtils {

    /**
     * 分享故事: 名称、简介和链接
     */
    public static void toShare(String storyId, String name, String desc, String coverUrl, String from) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        // The text has three lines: the name, the description, then the share URL with storyId as
        // the id parameter.
        intent.putExtra(Intent.EXTRA_TEXT, name + "\n" + desc + "\nhttps://api.store.example/chatstory/story/share?id=" + storyId);
        // Wrapping the intent in a chooser shows the app picker every time instead of a remembered
        // default.
        APP.startActivity(Intent.createChooser(intent, APP.getString(R.string.story_share)));
    }
}
