/*
 * Adds a loading view and an error view to the read container of subclasses. Each view is inflated
 * and added on first use and afterwards only shown or hidden, and showing one hides the other. A
 * tap on the error view calls onRetryClick. The root view must already hold
 * chat_read_container_layout when either view is first shown.
 */
package com.torbedor.iReader.ChatStory.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReader.ChatStory.R;

/**
 * 阅读区的加载视图和错误视图,点击错误视图重试
 */
public abstract class BaseLoadingView extends ChatStoryFragmentBase {

    private View mLoadingView;
    private View mErrorView;

    public void showLoadingView() {
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }
        if (mLoadingView == null) {
            // Inflated once, with the container as layout parent so its layout params apply, then
            // added by hand.
            mLoadingView = addToReadContainer(R.layout.loading_anim_layout);
        }
        mLoadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    public void showErrorView() {
        hideLoadingView();
        if (mErrorView == null) {
            mErrorView = addToReadContainer(R.layout.chat_story_error);
            // The listener is attached when the view is made, so it is set only once.
            mErrorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRetryClick();
                }
            });
        }
        mErrorView.setVisibility(View.VISIBLE);
    }

    private View addToReadContainer(int layoutId) {
        // findViewById searches mRootView, so getGuestureView must already have run.
        ViewGroup container = (ViewGroup) findViewById(R.id.chat_read_container_layout);
        View view = LayoutInflater.from(container.getContext()).inflate(layoutId, container, false);
        container.addView(view);
        return view;
    }

    public abstract void onRetryClick();
}
