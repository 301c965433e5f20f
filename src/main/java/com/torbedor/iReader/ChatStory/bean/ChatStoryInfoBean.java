/*
 * Serializable story record passed between fragments under "story_bean", holding a local cover
 * path alongside the remote cover URLs.
 */
package com.torbedor.iReader.ChatStory.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class ChatStoryInfoBean implements Serializable {

    public long tid;
    public int bookId; // 服务器上的id,0为未发布
    public String name;
    public String desc;
    public String creator;
    public String author;
    public String normalCoverUrl;
    public String smallCoverUrl;
    public int readUv;
    public int chapterCount;
    public int isFromOnline;
    public String coverPath; // 本地封面图片
    public long createTime;

    public boolean isCoverUrlValid() {
        // Checks the normal cover URL only: it is true for any non-empty value starting with
        // "http", which covers https too, while a local file path gives false.
        return !TextUtils.isEmpty(normalCoverUrl) && normalCoverUrl.startsWith("http");
    }
}
