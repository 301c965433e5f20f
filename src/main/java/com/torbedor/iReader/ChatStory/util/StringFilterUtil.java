/*
 * Removes tag-like text, whitespace and control characters. A null input becomes an empty string.
 */
package com.torbedor.iReader.ChatStory.util;

public final class StringFilterUtil {

    /**
     * 去掉空白、换行、标签和控制字符
     */
    public static String filterString(String s) {
        return s == null ? "" : s.replaceAll("<[^>]*>|\\s|\\p{Cntrl}", "");
    }
}
