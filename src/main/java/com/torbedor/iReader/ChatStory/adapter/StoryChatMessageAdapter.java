/*
 * Shows a growing list of chat messages: beans are appended one at a time or in bulk, and each
 * bean's mType becomes its view type, which picks a main-character, narration or other-role
 * layout. One holder class serves all three layouts and fills the name only where the layout has a
 * name view. The last appended index is exposed as the current position, which callers use to step
 * through messages one at a time.
 */
package com.torbedor.iReader.ChatStory.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.bean.StoryMessageItemBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读消息: 主角在右,其他角色带名字在左,旁白居中
 */
public class StoryChatMessageAdapter extends RecyclerView.Adapter<StoryChatMessageAdapter.MessageHolder> {

    private LayoutInflater mInflater;
    private List<StoryMessageItemBean> mBeans = new ArrayList<>();

    public StoryChatMessageAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void addBean(StoryMessageItemBean bean) {
        mBeans.add(bean);
        // Only the new last row is announced, so existing rows are not rebound.
        notifyItemInserted(mBeans.size() - 1);
    }

    public void addBeans(List<? extends StoryMessageItemBean> beans) {
        mBeans.addAll(beans);
        notifyDataSetChanged();
    }

    public void clearAll() {
        mBeans.clear();
        notifyDataSetChanged();
    }

    /** 最后显示的消息位置,没有时为-1 */
    public int getCurrentPosition() {
        // With three messages this is 2; an empty list gives -1, so getCurrentBean must not be
        // called before a message is added.
        return mBeans.size() - 1;
    }

    public StoryMessageItemBean getCurrentBean() {
        return mBeans.get(getCurrentPosition());
    }

    @Override
    public int getItemCount() {
        return mBeans.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mBeans.get(position).mType;
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = R.layout.chat_story_read_costar_item;
        // 1 maps to the main-character layout, 0 to narration, and any other value, such as 2, to
        // the other-role layout.
        if (viewType == 1) {
            layout = R.layout.chat_story_read_major_item;
        } else if (viewType == 0) {
            layout = R.layout.chat_story_read_aside_item;
        }
        return new MessageHolder(mInflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        StoryMessageItemBean bean = mBeans.get(position);
        holder.mContent.setText(bean.getContent());
        // findViewById gives null for a layout with no tv_name, so such rows skip the name.
        if (holder.mName != null) {
            holder.mName.setText(bean.mRoleName);
        }
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        TextView mContent;
        TextView mName;

        MessageHolder(View itemView) {
            super(itemView);
            mContent = (TextView) itemView.findViewById(R.id.tv_content);
            mName = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
