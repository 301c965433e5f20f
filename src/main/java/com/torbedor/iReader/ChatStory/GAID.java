/*
 * Builds the statistics suffix for a source page: null or empty gives an empty string, and "home"
 * gives "_home".
 */
package com.torbedor.iReader.ChatStory;

import android.text.TextUtils;

public final class GAID {

    /**
     * 来源页的统计后缀
     */
    public static String getFromPageTag(String fromPage) {
        return TextUtils.isEmpty(fromPage) ? "" : "_" + fromPage;
    }
}
