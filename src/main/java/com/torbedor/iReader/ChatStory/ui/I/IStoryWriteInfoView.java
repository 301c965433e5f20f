/*
 * Contract for a story publish or update screen: it supplies the info bean and receives publish
 * and cover-upload results as callbacks.
 */
package com.torbedor.iReader.ChatStory.ui.I;

import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;

/**
 * 发布/更新故事信息的界面
 */
public interface IStoryWriteInfoView {

    ChatStoryInfoBean getStoryInfoBean();

    void publishSuccess(boolean isUpdate);

    void publishFailure(boolean isUpdate);

    void showUploadCoverSuccess(String normalCoverUrl, String smallCoverUrl);

    void showUploadCoverFailure();
}
