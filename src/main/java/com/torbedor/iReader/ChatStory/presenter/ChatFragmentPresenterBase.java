package com.torbedor.iReader.ChatStory.presenter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.torbedor.iReader.ChatStory.fragment.ChatStoryFragmentBase;

public class ChatFragmentPresenterBase {

    private ChatStoryFragmentBase mView;

    public ChatFragmentPresenterBase(ChatStoryFragmentBase view) {
        mView = view;
    }

    public boolean isViewAttached() {
        return mView != null && !mView.isFinish();
    }

    public ChatStoryFragmentBase getView() {
        return mView;
    }

    public FragmentActivity getActivity() {
        return mView == null ? null : mView.getActivity();
    }

    public Context getContext() {
        return getActivity();
    }

    public void destroyUI() {
        mView = null;
    }
}
