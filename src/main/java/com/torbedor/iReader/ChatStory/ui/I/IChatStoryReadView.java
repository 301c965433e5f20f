/*
 * Callbacks ChatReadPresenter reports to: story details or failure from requestStoryInfo, and the
 * loading, messages and error states from requestMessageList.
 */
package com.torbedor.iReader.ChatStory.ui.I;

import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.bean.StoryMessageBean;

public interface IChatStoryReadView {

    /** 主线程调用 */
    void showStoryDetailFailure();

    void showStoryDetailView(ChatStoryInfoBean bean);

    void setMessages(StoryMessageBean bean);

    void showLoadingView();

    void hideLoadingView();

    void showErrorView();
}
