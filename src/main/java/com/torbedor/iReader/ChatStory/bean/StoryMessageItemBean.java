/*
 * One message as displayed; StoryChatMessageAdapter uses mType directly as its view type.
 */
package com.torbedor.iReader.ChatStory.bean;

public class StoryMessageItemBean {

    public String mRoleName;
    public int mType; // 1为主角,2为其他角色,0为旁白
    private String mContent;

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }
}
