/*
 * Serializable chapter record that fragments pass in Bundles, for example under "chapter_bean";
 * firstMessageTid defaults to -1.
 */
package com.torbedor.iReader.ChatStory.bean;

import java.io.Serializable;

public class ChatChapterBean implements Serializable {

    public long tid;
    public long storyTid;
    public int chapterId; // 服务器上的章节id,0为未发布
    public int orderId;
    public String name;
    public long firstMessageTid = -1;
    public long createTime;
}
