/*
 * Base for the chat story fragments, which are popped through ChatStoryFragmentManager. Subclasses
 * pass their inflated root to getGuestureView so findViewById and hideSoftKeyboard can use it.
 * They set mScreenTag in initScreenTag, which onCreate calls before onResume reports the screen.
 * They can also override setResult to receive a result when an upper page closes.
 */
package com.torbedor.iReader.ChatStory.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torbedor.iReader.ChatStory.ChatStoryFragmentManager;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.window.WindowControl;

public abstract class ChatStoryFragmentBase extends Fragment {

    private static final int MSG_APP_SHOW_PROGRESS_DIALOG = 3;

    public WindowControl mControl;
    protected View mRootView;
    protected String mScreenTag;
    private String mFragmentTag;
    private boolean mIsGuestureEnable = true;

    /**
     * Bound to the main looper, so a message posted from any thread shows the progress dialog on
     * the UI thread; msg.obj must be the dialog's String text.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_APP_SHOW_PROGRESS_DIALOG) {
                APP.showProgressDialog((String) msg.obj);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initScreenTag();
    }

    @Override
    public void onResume() {
        super.onResume();
        BEvent.gaSendScreen(mScreenTag);
    }

    /**
     * Empty hook; subclasses set mScreenTag here, before onResume reads it.
     */
    public void initScreenTag() {
    }

    public void setFragmentTag(String tag) {
        mFragmentTag = tag;
    }

    public String getFragmentTag() {
        return mFragmentTag;
    }

    public String getScreenTag() {
        return mScreenTag;
    }

    /**
     * 上层页面关闭时传回的结果,可能为空
     */
    public void setResult(Bundle result) {
    }

    /**
     * Back pops this fragment and reports the key as handled; any other key returns false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            removeTopFragment();
            return true;
        }
        return false;
    }

    public void removeTopFragment() {
        ChatStoryFragmentManager.getInstance().removeTopFragment();
    }

    public boolean isFinish() {
        // True once the activity is gone or finishing, or this fragment is being removed or
        // detached, so async callbacks can skip UI work.
        return getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached();
    }

    public View findViewById(int id) {
        // Returns null until getGuestureView has stored the root view.
        return mRootView == null ? null : mRootView.findViewById(id);
    }

    protected View getGuestureView(View content) {
        mRootView = content;
        return mRootView;
    }

    public void setGuestureEnable(boolean enable) {
        mIsGuestureEnable = enable;
    }

    public void hideSoftKeyboard() {
        if (mRootView == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) mRootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mRootView.getWindowToken(), 0);
    }

    /**
     * 刷新栈中用户主页的故事列表
     */
    public void refreshUserStoryData() {
        ChatStoryFragmentManager manager = ChatStoryFragmentManager.getInstance();
        // Walks indices 0 up to the stack size via getFragmentFromTop and refreshes every
        // ChatStoryUserFragment it finds, not just the first.
        for (int i = 0; i < manager.getCurrActivityFragmentSize(); i++) {
            ChatStoryFragmentBase fragment = manager.getFragmentFromTop(i);
            if (fragment instanceof ChatStoryUserFragment) {
                ((ChatStoryUserFragment) fragment).refreshStoryList();
            }
        }
    }
}
