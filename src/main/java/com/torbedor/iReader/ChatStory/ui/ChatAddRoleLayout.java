/*
 * Input bar for adding or editing roles. It takes the place of the role bar that sits inside
 * ChatAddRoleRootLayout. Showing it makes the role bar INVISIBLE and opens the soft keyboard on
 * the edit text. Hiding it closes the keyboard and shows the role bar again. Both setters must be
 * called before either show or hide, since both use the root layout and the edit text.
 */
package com.torbedor.iReader.ChatStory.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vellelor.iReader.ChatStory.R;

/**
 * 添加/修改/删除角色的输入栏, 显示时盖住角色栏
 */
public class ChatAddRoleLayout extends LinearLayout {

    private ChatAddRoleRootLayout mRootLayout;
    private EditText mEditText;

    public ChatAddRoleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChatAddRootLayout(ChatAddRoleRootLayout rootLayout) {
        mRootLayout = rootLayout;
    }

    public void setChatAddRoleEditText(EditText editText) {
        mEditText = editText;
    }

    public void startAnimateShow() {
        setVisibility(VISIBLE);
        // INVISIBLE rather than GONE keeps the role bar's space in the layout while the input bar
        // is shown.
        mRootLayout.findViewById(R.id.chat_write_role_layout).setVisibility(INVISIBLE);
        mEditText.requestFocus();
        getInputMethodManager().showSoftInput(mEditText, 0);
    }

    public void startAnimateHide() {
        // Hiding is skipped when the bar is not visible, so repeated calls do not touch the
        // keyboard again.
        if (getVisibility() != VISIBLE) {
            return;
        }
        // The keyboard is closed with the edit text's window token before the bar is hidden.
        getInputMethodManager().hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        setVisibility(GONE);
        mRootLayout.findViewById(R.id.chat_write_role_layout).setVisibility(VISIBLE);
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
