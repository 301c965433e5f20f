/*
 * Role record of a story chapter; the last two fields are UI state that ChatRoleListAdapter reads
 * for layout choice and selection.
 */
package com.torbedor.iReader.ChatStory.bean;

public class ChatRoleBean {

    public long tid;
    public long storyTid;
    public long chapterTid;
    public String roleName;
    public int roleType; // 1为主角
    public long createTime;

    public boolean mIsAddRole; // 添加角色的按钮
    public boolean mIsSelected;
}
