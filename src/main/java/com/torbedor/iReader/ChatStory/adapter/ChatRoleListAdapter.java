/*
 * Backs a RecyclerView of a story's roles whose last row is always a synthetic add-role bean, made
 * in the constructor. The insert methods place new beans just before that bean, and getBeanList
 * hands out a copy without it. Each bean's mIsAddRole flag picks the row layout, and mIsSelected
 * drives the row's selected state. Taps and long presses go to the registered listener with the
 * bound bean, so setOnRoleItemClickListener has to be called before any row can be tapped.
 */
package com.torbedor.iReader.ChatStory.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.bean.ChatRoleBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 其他角色列表, 最后一项是"添加角色"
 */
public class ChatRoleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types: TYPE_ADD for any bean flagged mIsAddRole, TYPE_ROLE otherwise.
     */
    private static final int TYPE_ROLE = 0;
    private static final int TYPE_ADD = 1;

    public interface OnRoleItemClickListener {
        void onClick(View view, ChatRoleBean bean);

        boolean onLongClick(View view, ChatRoleBean bean);
    }

    private Context mContext;
    private List<ChatRoleBean> mBeanList = new ArrayList<>();
    private ChatRoleBean mAddRoleBean;
    private OnRoleItemClickListener mListener;

    public ChatRoleListAdapter(Context context) {
        mContext = context;
        mAddRoleBean = new ChatRoleBean();
        mAddRoleBean.mIsAddRole = true;
        mBeanList.add(mAddRoleBean);
    }

    public void setOnRoleItemClickListener(OnRoleItemClickListener listener) {
        mListener = listener;
    }

    public void addBeanList(List<ChatRoleBean> beanList) {
        // Inserting at size()-1 keeps the add-role bean last: [A, add] plus [B, C] becomes [A, B,
        // C, add].
        mBeanList.addAll(mBeanList.size() - 1, beanList);
        notifyDataSetChanged();
    }

    public void addBean(ChatRoleBean bean) {
        // Same rule as addBeanList, for a single bean.
        mBeanList.add(mBeanList.size() - 1, bean);
        notifyDataSetChanged();
    }

    public void removeBean(ChatRoleBean bean) {
        // ChatRoleBean keeps Object.equals, so removal matches by identity and a copy with equal
        // fields is not removed.
        mBeanList.remove(bean);
        notifyDataSetChanged();
    }

    /**
     * 角色列表, 不含"添加角色"项
     */
    public List<ChatRoleBean> getBeanList() {
        // subList(0, size-1) drops the trailing add-role bean, and the new ArrayList lets callers
        // change the result without touching the adapter's list.
        return new ArrayList<>(mBeanList.subList(0, mBeanList.size() - 1));
    }

    public ChatRoleBean getAddRoleBean() {
        return mAddRoleBean;
    }

    public int findBeanPosition(ChatRoleBean bean) {
        // Matches by identity, as in removeBean; -1 when the bean is not in the list.
        return mBeanList.indexOf(bean);
    }

    @Override
    public int getItemCount() {
        return mBeanList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mBeanList.get(position).mIsAddRole ? TYPE_ADD : TYPE_ROLE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = viewType == TYPE_ADD ? R.layout.chat_role_add_item : R.layout.chat_role_text_item;
        View view = LayoutInflater.from(mContext).inflate(layoutId, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass just wraps the
        // inflated view.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ChatRoleBean bean = mBeanList.get(position);
        // Set on every bind so a recycled view never keeps another bean's selection.
        holder.itemView.setSelected(bean.mIsSelected);
        // The add-role layout is left as inflated; only role rows get a name.
        if (!bean.mIsAddRole) {
            ((TextView) holder.itemView.findViewById(R.id.chat_role_item_text)).setText(bean.roleName);
        }
        // The final bean is captured, so each bind replaces the handlers with ones that report the
        // bean now shown in this row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(v, bean);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return mListener.onLongClick(v, bean);
            }
        });
    }
}
