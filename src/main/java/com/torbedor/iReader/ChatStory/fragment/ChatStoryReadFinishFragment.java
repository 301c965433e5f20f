/*
 * Shows the story name, description and cover when a story has been read to its end, using the
 * "textname", "textdes" and "coverUrl" arguments. The close button pops the fragment. The cover
 * loads asynchronously and only for a non-empty URL, and a failed load leaves the layout's default
 * image.
 */
package com.torbedor.iReader.ChatStory.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;

/**
 * 故事读完(类型8): 名称、简介和封面
 */
public class ChatStoryReadFinishFragment extends ChatStoryFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getGuestureView(inflater.inflate(R.layout.fragment_chat_story_read_finish_layout, container, false));
        Bundle arguments = getArguments();
        ((TextView) findViewById(R.id.chat_detail_bookname_text)).setText(arguments.getString("textname"));
        ((TextView) findViewById(R.id.chat_detail_desc_text)).setText(arguments.getString("textdes"));
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeTopFragment();
            }
        });
        String coverUrl = arguments.getString("coverUrl");
        if (!TextUtils.isEmpty(coverUrl)) {
            final ImageView cover = (ImageView) findViewById(R.id.read_finish_relate_iv);
            // The second argument is a local cache path that FileDownloadConfig derives from the
            // URL.
            VolleyLoader.getInstance().get(coverUrl, FileDownloadConfig.getDownloadFullIconPathHashCode(coverUrl), new ImageListener() {
                @Override
                public void onResponse(ImageContainer container, boolean isImmediate) {
                    // Responses without a bitmap are ignored, so the image is set only once a
                    // bitmap has loaded.
                    if (container.getBitmap() != null) {
                        cover.setImageBitmap(container.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
        }
        return view;
    }
}
