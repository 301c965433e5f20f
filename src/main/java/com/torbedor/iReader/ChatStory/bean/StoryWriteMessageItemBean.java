/*
 * Message as stored for writing, tied to its story and chapter ids and to the following message
 * through nextMsgTid; setType lets the writer change the role kind.
 */
package com.torbedor.iReader.ChatStory.bean;

public class StoryWriteMessageItemBean extends StoryMessageItemBean {

    public long tid;
    public long storyTid;
    public long chapterTid;
    public long nextMsgTid = -1; // 下一条消息id,默认为-1
    public String originRoleName;
    public long createTime;

    public void setType(int type) {
        mType = type;
    }
}
