/*
 * Holds the fragment a presenter reports to, plus the reply parsing shared by the ChatStory
 * presenters. isViewAttached lets callbacks skip UI work once the fragment has finished or
 * destroyUI has cleared the reference. After that, getActivity and getContext return null.
 */
package com.torbedor.iReader.ChatStory.presenter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.torbedor.iReader.ChatStory.fragment.ChatStoryFragmentBase;

import org.json.JSONObject;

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

    /**
     * After this call isViewAttached returns false, so replies still in flight do no UI work.
     */
    public void destroyUI() {
        mView = null;
    }

    /**
     * 服务器返回成功(code为0)时的body, 失败或被拒绝时为null
     */
    public static JSONObject getBody(int eventType, Object data) {
        // Only event type 5 is parsed; every other type returns null.
        if (eventType != 5) {
            return null;
        }
        try {
            JSONObject json = new JSONObject((String) data);
            // For example, {"code":0,"body":{...}} yields the body object. A missing code reads as
            // -1, code 0 without a body object yields null, and any parse or cast failure also
            // returns null.
            return json.optInt("code", -1) == 0 ? json.optJSONObject("body") : null;
        } catch (Exception e) {
            return null;
        }
    }
}
