/*
 * Callbacks that ChapterMessagePresenter uses: it reads the role map when building a chapter post
 * and reports the result through the success or failure method.
 */
package com.torbedor.iReader.ChatStory.ui.I;

import android.support.v4.util.LongSparseArray;

import com.torbedor.iReader.ChatStory.bean.ChatRoleBean;

/**
 * 发布章节的界面
 */
public interface IChapterWriteMessageView {

    LongSparseArray<ChatRoleBean> getChatRoleSparseMap();

    void showChapterSuccess();

    void showChapterFailure();
}
