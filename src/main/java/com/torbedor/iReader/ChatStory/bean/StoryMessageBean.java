/*
 * One chapter as the reader receives it: its messages, the comment and vote counts, the position
 * to restore to and an ext bean with the pay and finished flags.
 */
package com.torbedor.iReader.ChatStory.bean;

import java.util.List;

/**
 * 一章的消息和状态
 */
public class StoryMessageBean {
    public String mChapterID; // 章节序号(从1开始)
    public String mChapterName;
    public int mCommentCount;
    public int mVoteCount;
    public boolean mIsVote;
    public int mStartPosition; // 恢复时最后显示的消息位置
    /**
     * Created eagerly so getExtBean does not return null unless a caller replaces the public
     * field.
     */
    public StoryMessageExtBean mExtBean = new StoryMessageExtBean();
    /**
     * Left null until a caller fills it.
     */
    public List<StoryMessageItemBean> mBeans;

    public String getChapterID() {
        return mChapterID;
    }

    public String getChapterName() {
        return mChapterName;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public int getVoteCount() {
        return mVoteCount;
    }

    public boolean isVote() {
        return mIsVote;
    }

    public int getStartPosition() {
        return mStartPosition;
    }

    public StoryMessageExtBean getExtBean() {
        return mExtBean;
    }

    public List<StoryMessageItemBean> getBeans() {
        return mBeans;
    }
}
