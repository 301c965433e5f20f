/*
 * Two flags that decide whether a chapter can be read, exposed through getters.
 */
package com.torbedor.iReader.ChatStory.bean;

/**
 * 章节状态
 */
public class StoryMessageExtBean {
    public boolean mNeedPay; // 需要新版本才能阅读
    public boolean mFinished; // 没有这一章,故事已读完

    public boolean isNeedPay() {
        return mNeedPay;
    }

    public boolean isFinished() {
        return mFinished;
    }
}
