/*
 * Input panel for writing a comment or a reply. The layout is inflated into this frame, and every
 * result goes out through SendCommentListener. Tapping the top container saves the current text as
 * a draft and dismisses the panel. The send button trims the text, shows a toast for empty input,
 * otherwise clears the saved draft and sends. setEditContent refills a draft and puts the cursor
 * at its end.
 */
package com.torbedor.iReader.ChatStory.ui;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.app.APP;

/**
 * 写评论/回复的输入窗口, 由 WindowControl 显示和关闭
 */
public class BookDetailCommentOnWindow extends FrameLayout {

    public interface SendCommentListener {
        void sendComment(String commentContent, int vote);

        void dismiss();

        void save(String preEditContent);
    }

    private EditText mEditText;
    private TextView mTitleView;
    /**
     * Both click handlers call this listener without a null check, so it must be set before the
     * panel can be tapped.
     */
    private SendCommentListener mListener;

    public BookDetailCommentOnWindow(Context context) {
        super(context);
        inflate(context, R.layout.book_detail_comment_on_layout, this);
        mEditText = (EditText) findViewById(R.id.comment_edittext);
        mTitleView = (TextView) findViewById(R.id.comment_reply_title);
        findViewById(R.id.comment_on_top_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The draft is saved untrimmed and before dismiss, so the text survives closing
                // the panel.
                mListener.save(mEditText.getText().toString());
                mListener.dismiss();
            }
        });
        findViewById(R.id.comment_add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text of only spaces, such as "   ", trims to "", which gets the toast; nothing
                // is saved or sent.
                String text = mEditText.getText().toString().trim();
                if (text.length() == 0) {
                    APP.showToast(R.string.book_comment_send_empty);
                    return;
                }
                mListener.save(""); // 发送后不再预填
                // The vote is always 0 from this panel.
                mListener.sendComment(text, 0);
            }
        });
        // Focus goes to the input when the panel is built.
        mEditText.requestFocus();
    }

    /**
     * 2: 回复, 显示标题; 3: 频道评论; 都没有评分
     */
    public void setCommentType(int type) {
        // Only type 2 shows the title; any other value hides it.
        mTitleView.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
    }

    public void setCommentTitle(String title) {
        mTitleView.setText(title);
    }

    public void setSendCommentListener(SendCommentListener listener) {
        mListener = listener;
    }

    public void setEditContent(String text) {
        mEditText.setText(text);
        // The cursor goes after the last character; with 12 characters the selection is 12.
        mEditText.setSelection(mEditText.length());
    }
}
