/*
 * Edits one chapter of a chat-style story: it loads the chapter's messages and roles from
 * ChatDBAdapter into two RecyclerViews and lets the user add, rename or delete a main role and
 * other roles through a slide-in editor. It also opens a preview, or either moves on to the
 * description step or publishes the chapter. Story and chapter rows are created in the database
 * only when getStoryInfoBean or getChapterBean is called while they are missing, for example on
 * the first confirmed role. Role edits run through a mode field (default, add, delete, modify)
 * plus the targeted bean, and addOrDeleteRole resolves them. Publishing goes through
 * ChapterMessagePresenter, which reports back via showChapterSuccess or showChapterFailure;
 * removeTopFragment then refreshes the chapter detail screen underneath when something changed.
 */
package com.torbedor.iReader.ChatStory.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.ChatStoryFragmentManager;
import com.torbedor.iReader.ChatStory.adapter.ChatRoleItemDecor;
import com.torbedor.iReader.ChatStory.adapter.ChatRoleListAdapter;
import com.torbedor.iReader.ChatStory.adapter.ChatWriteMessageAdapter;
import com.torbedor.iReader.ChatStory.bean.ChatChapterBean;
import com.torbedor.iReader.ChatStory.bean.ChatRoleBean;
import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.bean.StoryWriteMessageItemBean;
import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.torbedor.iReader.ChatStory.presenter.ChapterMessagePresenter;
import com.torbedor.iReader.ChatStory.ui.ChatAddRoleLayout;
import com.torbedor.iReader.ChatStory.ui.ChatAddRoleRootLayout;
import com.torbedor.iReader.ChatStory.ui.ChatRoleRecyclerView;
import com.torbedor.iReader.ChatStory.ui.I.IChapterWriteMessageView;
import com.torbedor.iReader.ChatStory.ui.SmoothLinearLayoutManager;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.nativeBookStore.ui.view.BottomLineLinearLayout;

import java.util.List;

/**
 * Serves as the presenter's view callback and as the single click listener, so onClick tells its
 * buttons apart by comparing view references and ids.
 */
public class ChapterWriteMessageFragment extends ChatStoryFragmentBase implements IChapterWriteMessageView, View.OnClickListener {
	
	public static final String KEY_STORY_BEAN = "story_bean";
	public static final String KEY_CHAPTER_BEAN = "chapter_bean";
	/**
	 * When false, the title button shows the publish text and a tap publishes the chapter instead
	 * of opening the description step; it defaults to true when the argument is absent.
	 */
	public static final String KEY_IS_NEXT_STEP = "is_next_step"; // 下一步，或者是更新
	public static final String KEY_IS_REQUEST_FOCUS = "is_request_focus";
	public static final String KEY_IS_FROM_FINISH = "is_from_finish";
	
	/**
	 * Delete mode is entered by a long press; for the main role it acts as a rename, since
	 * addOrDeleteRole never removes the main role.
	 */
	private static final int ROLE_EDITING_DEFAULT = 0; // 默认状态
	private static final int ROLE_EDITING_ADD = 1; // 添加角色状态
	private static final int ROLE_EDITING_DELETE = 2; // 删除角色状态
	/**
	 * Reached only from delete mode when the keyboard action is pressed, turning that press into a
	 * rename of the targeted role.
	 */
	private static final int ROLE_EDITING_MODIFY = 3; // 修改角色状态
	
	private ChatStoryInfoBean mStoryInfoBean; // 故事信息
	private ChatChapterBean mChapterBean;
	
	private RecyclerView mChatRecyclerView;
	private TextView mMainRoleText;
	private ChatAddRoleLayout mChatAddRoleLayout; // 添加角色的布局
	private TextView mAddRoleAction; // 添加角色
	private View mHideAddRoleLayout;
	private EditText mChatAddRoleEditText; // 添加角色的输入框
	private View mDeleteRoleLayout;
	private ChatRoleRecyclerView mRoleRecyclerView;
	private View mRoleListLeftIcon;
	private View mRoleListRightIcon;
	private ChatRoleListAdapter mChatRoleListAdapter; // 角色列表的Adapter
	private ChatWriteMessageAdapter mAdapter;
	private SmoothLinearLayoutManager mRoleListLayoutManager;
	
	private ChapterMessagePresenter mWriteDetailPresenter;
	
	/**
	 * Decides whether the next confirmed add builds the main role (roleType 1) or another role
	 * (roleType 2); it must be set before changeAddEditMode, which picks the hint from it.
	 */
	private boolean mIsAddMainRole = false; // 是否正在添加主要角色
	private int mRoleEditingMode = ROLE_EDITING_DEFAULT; // 默认状态
	
	/**
	 * Target of delete or modify mode, set by changeDeleteEditMode and left in place after the
	 * edit finishes.
	 */
	private ChatRoleBean mIsDeletingChatBean = null;
	/**
	 * At most one non-main role carries mIsSelected true at a time; this is null while the main
	 * role text is the selected one.
	 */
	private ChatRoleBean mOtherRoleSelectedBean; // 其他角色(非主角)处于选中状态
	private ChatRoleBean mMainRoleBean; // 主要角色
	
	private boolean mIsNextStep = true;
	/**
	 * Set by createStoryAndChapterInDb and read in removeTopFragment to decide whether the screen
	 * below must reload its chapters.
	 */
	private boolean mIsInsertChapter = false; // 是否是新增章节
	private boolean mIsCreateStory = false; // 是否新建了故事

	@Override
	public void initScreenTag() {
		mScreenTag = "ChapterWriteMessageFragment";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments both beans stay null, so the lists start empty and the story and
		// chapter are created on first need.
		Bundle arguments = getArguments();
		if (arguments != null) {
			mStoryInfoBean = (ChatStoryInfoBean) arguments.getSerializable(KEY_STORY_BEAN);
			mChapterBean = (ChatChapterBean) arguments.getSerializable(KEY_CHAPTER_BEAN);
			mIsNextStep = arguments.getBoolean(KEY_IS_NEXT_STEP, true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setGuestureEnable(false);
		// The presenter is created before initView so the click handlers can reach it.
		mWriteDetailPresenter = new ChapterMessagePresenter(this);
		View view = inflater.inflate(R.layout.fragment_chat_story_write_detail_layout, null);
		getGuestureView(view);
		initView();
		// mRootView is declared outside this class; getGuestureView receives the freshly inflated
		// layout just before it is returned.
		return mRootView;
	}
	
	/**
	 * Order matters: the role adapter must exist before initListener attaches its item listener,
	 * and both adapters before the data is loaded into them.
	 */
	protected void initView() {
		BottomLineLinearLayout publicTitle = (BottomLineLinearLayout) findViewById(R.id.chat_public_title);
		publicTitle.setLineColor(Color.parseColor("#dddddd"));
		publicTitle.setLineHeight(1);
		
		TextView rightText = (TextView) findViewById(R.id.chat_write_detail_next_step);
		if (!mIsNextStep) {
			rightText.setText(R.string.chat_story_publish_text);
		}
		
		mChatRecyclerView = (RecyclerView) findViewById(R.id.chat_write_content_list);
		mRoleListLeftIcon = findViewById(R.id.chat_role_list_arrow_left);
		mRoleListRightIcon = findViewById(R.id.chat_role_list_arrow_right);
		
		mMainRoleText = (TextView) findViewById(R.id.chat_write_main_role_text);
		mAddRoleAction = (TextView) findViewById(R.id.chat_add_role_action);
		mChatAddRoleLayout = (ChatAddRoleLayout) findViewById(R.id.chat_add_role_layout);
		mHideAddRoleLayout = findViewById(R.id.chat_hide_add_role_icon);
		mChatAddRoleEditText = (EditText) findViewById(R.id.chat_add_role_edittext);
		mDeleteRoleLayout = findViewById(R.id.chat_role_delete);
		mRoleRecyclerView = (ChatRoleRecyclerView) findViewById(R.id.chat_role_list_recyclerview);
		
		ChatAddRoleRootLayout chatAddRoleRootLayout = (ChatAddRoleRootLayout) findViewById(R.id.chat_add_role_root_layout);
		mChatAddRoleLayout.setChatAddRootLayout(chatAddRoleRootLayout);
		
		// Horizontal role strip with slowed scrolling, so each arrow tap visibly moves by one
		// item.
		mRoleListLayoutManager = new SmoothLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		mRoleListLayoutManager.setSpeedSlow();
		mRoleRecyclerView.setLayoutManager(mRoleListLayoutManager);
		mRoleRecyclerView.addItemDecoration(new ChatRoleItemDecor());
		mChatRoleListAdapter = new ChatRoleListAdapter(getContext());
		mRoleRecyclerView.setAdapter(mChatRoleListAdapter);
		
		mChatRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		
		mChatAddRoleLayout.setChatAddRoleEditText(mChatAddRoleEditText);
		
		initListener();
		initChatMessageData();
		initChatRoleData();
	}
	
	private void initListener() {
		findViewById(R.id.back_icon).setOnClickListener(this);
		findViewById(R.id.chat_write_detail_next_step).setOnClickListener(this);
		findViewById(R.id.chat_write_detail_preview).setOnClickListener(this);
		mHideAddRoleLayout.setOnClickListener(this);
		mMainRoleText.setOnClickListener(this);
		mAddRoleAction.setOnClickListener(this);
		mDeleteRoleLayout.setOnClickListener(this);
		mRoleListLeftIcon.setOnClickListener(this);
		mRoleListRightIcon.setOnClickListener(this);
		
		mChatRoleListAdapter.setOnRoleItemClickListener(new ChatRoleListAdapter.OnRoleItemClickListener() {
			@Override
			public void onClick(View view, ChatRoleBean bean) {
				// The adapter's "add" item: if no main role exists yet, the first add creates the
				// main role instead of an ordinary role.
				if (bean.mIsAddRole) {
					mIsAddMainRole = mMainRoleBean == null;
					changeAddEditMode();
					showAddRoleEditLayout();
					BEvent.gaEvent("ChatStory", "create", "personal_create_addrole", null);
				} else {
					refreshEditingMsgRole(bean);
					hideAddRoleEditLayout();
				}
				// Runs for the add item too, so it becomes the selected item while the editor is
				// open.
				changeOtherRoleSelected(bean);
			}
			
			@Override
			public boolean onLongClick(View view, ChatRoleBean bean) {
				// Returning false leaves a long press on the add item unconsumed.
				if (bean.mIsAddRole) {
					return false;
				}
				changeDeleteEditMode(bean);
				showAddRoleEditLayout();
				return true;
			}
		});
		
		mMainRoleText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mMainRoleBean == null) {
					return false;
				}
				changeDeleteEditMode(mMainRoleBean);
				showAddRoleEditLayout();
				return true;
			}
		});
		
		mChatAddRoleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard action renames the targeted role, whereas tapping mAddRoleAction in
				// delete mode deletes it (or renames the main role).
				if (mRoleEditingMode == ROLE_EDITING_DELETE) {
					mRoleEditingMode = ROLE_EDITING_MODIFY;
				}
				addOrDeleteRole();
				return true;
			}
		});
	}
	
	private void initChatMessageData() {
		List<StoryWriteMessageItemBean> messageList = null;
		
		// Messages are read only when both story and chapter exist, starting from the chapter's
		// first message tid.
		if (mStoryInfoBean != null && mChapterBean != null) {
			messageList = ChatDBAdapter.getInstance().queryMessageFromPosition(
					mStoryInfoBean.tid, mChapterBean.tid, mChapterBean.firstMessageTid);
		}
		
		if (messageList != null && messageList.size() > 0) {
			mAdapter = new ChatWriteMessageAdapter(this, messageList);
		} else {
			mAdapter = new ChatWriteMessageAdapter(this, null);
		}
		mAdapter.setChatRecyclerView(mChatRecyclerView);
		mChatRecyclerView.setAdapter(mAdapter);
		// Scrolls to the last item so the newest message shows on open.
		mChatRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1); // 滚动到底部
	}
	
	private void initChatRoleData() {
		if (mStoryInfoBean != null && mChapterBean != null) {
			List<ChatRoleBean> roleBeanList = ChatDBAdapter.getInstance().queryRoleList(mStoryInfoBean.tid,  mChapterBean.tid);
			if (roleBeanList != null && roleBeanList.size() > 0) {
				ChatRoleBean chatRoleBean = roleBeanList.get(0);
				// Only the first element is checked: a roleType of 1 there becomes the main role
				// and is removed, so the strip adapter holds other roles only.
				if (chatRoleBean.roleType == 1) {
					mMainRoleBean = roleBeanList.remove(0);
					setMainRoleTextName(mMainRoleBean.roleName);
				}
			}
			
			if (roleBeanList != null && roleBeanList.size() > 0) {
				mChatRoleListAdapter.addBeanList(roleBeanList);
			}
		}
		
		refreshRoleListArrow();
	}
	
	@Override
	public LongSparseArray<ChatRoleBean> getChatRoleSparseMap() {
		// Keyed by role tid, main role first; a later list entry with the same tid overwrites an
		// earlier one.
		LongSparseArray<ChatRoleBean> roleBeanMap = new LongSparseArray<>(); 
		if (mMainRoleBean != null) {
			roleBeanMap.put(mMainRoleBean.tid, mMainRoleBean);
		}
		
		List<ChatRoleBean> chatRoleBeanList = mChatRoleListAdapter.getBeanList();
		if (chatRoleBeanList != null) {
			for (ChatRoleBean chatRoleBean : chatRoleBeanList) {
				roleBeanMap.put(chatRoleBean.tid, chatRoleBean);
			}
		}
		return roleBeanMap;
	}
	
	/**
	 * A missing story makes createStoryAndChapterInDb insert both the story and, if absent, the
	 * chapter.
	 */
	public ChatStoryInfoBean getStoryInfoBean() {
		if (mStoryInfoBean == null) {
			createStoryAndChapterInDb();
		}
		return mStoryInfoBean;
	}
	
	/*
	 * 获取章节的信息，如果为空，则创建
	 */
	public ChatChapterBean getChapterBean() {
		if (mChapterBean == null)	{
			createStoryAndChapterInDb();
		}
		return mChapterBean;
	}
	
	/*
	 * 得到mChapterBean,有可能是空
	 */
	public ChatChapterBean getChapterBeanNoCreate() {
		return mChapterBean;
	}
	
	/**
	 * Synchronized so two callers cannot each insert a story or chapter; the chapter takes the
	 * story tid and the next order id from the database before it is inserted, and both new tids
	 * are stored back into the beans.
	 */
	private synchronized void createStoryAndChapterInDb() {
		if (mStoryInfoBean == null) {
			mStoryInfoBean = new ChatStoryInfoBean();
			mStoryInfoBean.tid = ChatDBAdapter.getInstance().insertStoryInfo(mStoryInfoBean);
			
			mIsCreateStory = true;
		}
		
		if (mChapterBean == null) {
			mChapterBean = new ChatChapterBean();
			mChapterBean.storyTid = mStoryInfoBean.tid;
			
			mChapterBean.orderId = ChatDBAdapter.getInstance().queryNextOrderId(mStoryInfoBean.tid);
			mChapterBean.tid = ChatDBAdapter.getInstance().insertChapter(mChapterBean);
			
			mIsInsertChapter = true;
		}
	}
	
	/**
	 * 角色超过3个时显示左右箭头
	 */
	private void refreshRoleListArrow() {
		// Example: four items show both arrows, three or fewer hide them.
		if (mChatRoleListAdapter == null 
				|| mChatRoleListAdapter.getItemCount() <= 3) {
			mRoleListLeftIcon.setVisibility(View.GONE);
			mRoleListRightIcon.setVisibility(View.GONE);
		}  else {
			mRoleListLeftIcon.setVisibility(View.VISIBLE);
			mRoleListRightIcon.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * For the main role the action reads "modify" rather than "delete", matching addOrDeleteRole,
	 * which renames it; the current name is prefilled with the cursor at its end.
	 */
	public void changeDeleteEditMode(ChatRoleBean bean) {
		mRoleEditingMode = ROLE_EDITING_DELETE;
		if (mMainRoleBean == bean) {
			mAddRoleAction.setText(R.string.chat_story_modify_role);
		} else {
			mAddRoleAction.setText(R.string.chat_story_delete_msg);
		}
		mIsDeletingChatBean = bean;
		
		mChatAddRoleEditText.setText(bean.roleName);
		if (!TextUtils.isEmpty(bean.roleName)) {
			mChatAddRoleEditText.setSelection(bean.roleName.length());
		}
	}
	
	public void changeAddEditMode() {
		if (mRoleEditingMode != ROLE_EDITING_ADD) {
			mRoleEditingMode = ROLE_EDITING_ADD;
			mAddRoleAction.setText(R.string.chat_story_add_role);
		}
		
		// The input is always cleared, even when the mode was already add, so a previous name
		// never lingers.
		mChatAddRoleEditText.setText("");
		if (mIsAddMainRole) {
			mChatAddRoleEditText.setHint(R.string.chat_story_main_role_hint);
		} else {
			mChatAddRoleEditText.setHint(R.string.chat_story_other_role_hint);
		}
	}

	/**
	 * Only acts while a message is being edited: type 1 marks a main-role message and 2 any other,
	 * the same values used for roleType, and the name is copied into the message.
	 */
	private void refreshEditingMsgRole(ChatRoleBean chatRoleBean) {
		if (mAdapter.getEditingBean() != null) {
			
			if (chatRoleBean == mMainRoleBean) {
				mAdapter.getEditingBean().setType(1);
			} else {
				mAdapter.getEditingBean().setType(2);
			}
			mAdapter.getEditingBean().mRoleName = chatRoleBean.roleName;
			
			mAdapter.notifyFocusItem();
			
			// 界面更新后再滚动
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isFinish()) {
						return;
					}
					if (mChatRecyclerView != null && mAdapter != null) {
						if (mAdapter.getFocusItemPosition() >= 0 && mAdapter.getFocusItemPosition() < mAdapter.getItemCount()) {
							mChatRecyclerView.smoothScrollToPosition(mAdapter.getFocusItemPosition());
						}
					}
				}
			}, 150);
			
		}
	}
	
	private void editingRoleRequestFocus() {
		// findViewByPosition returns null when the last message is not laid out, in which case no
		// focus is requested.
		View itemView = mChatRecyclerView.getLayoutManager().findViewByPosition(mAdapter.getItemCount() - 1);
		if (itemView != null) {
			EditText editingRoleContent = (EditText) itemView.findViewById(R.id.chat_write_item_content);
			editingRoleContent.requestFocus();
		}
	}
	
	/**
	 * Selection is exclusive: choosing the main role clears any selected other role, and
	 * changeOtherRoleSelected does the reverse.
	 */
	private void changeMainRoleSelected() {
		mMainRoleText.setSelected(true);
		if (mOtherRoleSelectedBean != null) {
			mOtherRoleSelectedBean.mIsSelected = false;
			mChatRoleListAdapter.notifyDataSetChanged();
			mOtherRoleSelectedBean = null;
		}
	}
	
	private void changeOtherRoleSelected(ChatRoleBean otherSelectedRoleBean) {
		if (mOtherRoleSelectedBean != null) {
			mOtherRoleSelectedBean.mIsSelected = false;
		}
		mMainRoleText.setSelected(false);
		
		otherSelectedRoleBean.mIsSelected = true;
		mOtherRoleSelectedBean = otherSelectedRoleBean;
		mChatRoleListAdapter.notifyDataSetChanged();
	}
	
	private void setMainRoleTextName(String name) {
		// An empty name hides the text but keeps its space; a name makes it visible again, and it
		// is always left unselected.
		if (TextUtils.isEmpty(name)) {
			if (mMainRoleText.getVisibility() == View.VISIBLE) {
				mMainRoleText.setVisibility(View.INVISIBLE); // 后面不空白
			}
		} else {
			if (mMainRoleText.getVisibility() == View.INVISIBLE) {
				mMainRoleText.setVisibility(View.VISIBLE);
			}
		}
		mMainRoleText.setSelected(false);
		mMainRoleText.setText(name);
	}
	
	private void showAddRoleEditLayout() {
		mChatAddRoleLayout.startAnimateShow();
		// Opening the role editor hides the delete-message button so the two do not show together.
		setDeleteMessageVisible(false);
	}
	
	private void hideAddRoleEditLayout() {
		mChatAddRoleLayout.startAnimateHide();
	}
	
	/**
	 * 添加或删除角色
	 */
	private void addOrDeleteRole() {
		// Trimmed, so a name of only spaces counts as empty in every mode.
		String roleName = mChatAddRoleEditText.getText().toString().trim();
		if (mRoleEditingMode == ROLE_EDITING_DELETE) {
			if (mIsDeletingChatBean != null) {
				// An empty name on the main role returns early, leaving the editor open with the
				// text intact.
				if (mIsDeletingChatBean == mMainRoleBean) {
					if (TextUtils.isEmpty(roleName)) {
						APP.showToast(R.string.chat_story_role_not_null);
						return;
					}
					mMainRoleBean.roleName = roleName;
					setMainRoleTextName(mMainRoleBean.roleName);
					addOrUpdateRoleInDb(mMainRoleBean);
				} else {
					// Another role is removed from the strip, the arrows are recomputed, and the
					// database row is deleted.
					mChatRoleListAdapter.removeBean(mIsDeletingChatBean);
					refreshRoleListArrow();
					
					ChatDBAdapter.getInstance().deleteRole(mIsDeletingChatBean);
				}
				BEvent.gaEvent("ChatStory", "create", "personal_create_deleterole", null);
			}
		} else if (mRoleEditingMode == ROLE_EDITING_ADD) {
			if (TextUtils.isEmpty(roleName)) {
				// Unlike the main-role rename, an empty add still falls through to the code that
				// clears the input and closes the editor.
				APP.showToast(R.string.chat_story_role_not_null);
			} else {
				if (mIsAddMainRole) {
					mIsAddMainRole = false;
					mMainRoleBean = new ChatRoleBean();
					mMainRoleBean.roleType = 1;
					mMainRoleBean.roleName = roleName;
					// Calling the getters here may insert the story and chapter rows, so a role
					// always gets real parent tids.
					mMainRoleBean.storyTid = getStoryInfoBean().tid;
					mMainRoleBean.chapterTid = getChapterBean().tid;
					
					setMainRoleTextName(roleName);
					addOrUpdateRoleInDb(mMainRoleBean);
				} else {
					ChatRoleBean chatRoleBean = new ChatRoleBean();
					chatRoleBean.roleType = 2;
					chatRoleBean.roleName = roleName;
					chatRoleBean.storyTid = getStoryInfoBean().tid;
					chatRoleBean.chapterTid = getChapterBean().tid;
					
					mChatRoleListAdapter.addBean(chatRoleBean);
					refreshRoleListArrow();
					
					// Deselects the add item that was selected when the editor opened and redraws
					// the last adapter position.
					mChatRoleListAdapter.getAddRoleBean().mIsSelected = false;
					mChatRoleListAdapter.notifyItemChanged(mChatRoleListAdapter.getItemCount() - 1);
					
					addOrUpdateRoleInDb(chatRoleBean);
				}
				BEvent.gaEvent("ChatStory", "create", "personal_create_addroleconfirm", null);
			}
		} else if (mRoleEditingMode == ROLE_EDITING_MODIFY) {
			if (TextUtils.isEmpty(roleName)) {
				APP.showToast(R.string.chat_story_role_not_null);
			} else {
				mIsDeletingChatBean.roleName = roleName;
				if (mIsDeletingChatBean == mMainRoleBean) {
					setMainRoleTextName(mMainRoleBean.roleName);
				} else {
					// If the bean is not found (position below zero) the whole strip is redrawn
					// instead.
					int position = mChatRoleListAdapter.findBeanPosition(mIsDeletingChatBean);
					if (position >= 0) {
						mChatRoleListAdapter.notifyItemChanged(position);
					} else {
						mChatRoleListAdapter.notifyDataSetChanged();
					}
				}
				addOrUpdateRoleInDb(mIsDeletingChatBean);
			}
		}
		// The hide is posted to the next handler turn, after the current editor action finishes;
		// focus then returns to the last message's text field.
		mChatAddRoleEditText.setText("");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				hideAddRoleEditLayout();
			}
		});
		
		editingRoleRequestFocus();
	}
	
	@Override
	public void onClick(View v) {
		if (mHideAddRoleLayout == v) {
			hideAddRoleEditLayout();
			
			editingRoleRequestFocus();
		} else if (mMainRoleText == v) {
			// With no main role yet, tapping its text opens the editor in add-main-role mode;
			// otherwise it assigns the main role to the message being edited.
			if (mMainRoleBean == null) {
				mIsAddMainRole = true;
				changeAddEditMode();
				showAddRoleEditLayout();
			} else {
				refreshEditingMsgRole(mMainRoleBean);
			}
			changeMainRoleSelected();
		} else if (mAddRoleAction == v) {
			addOrDeleteRole();
		} else if (mDeleteRoleLayout == v) {
			mAdapter.removeEditingBean();
			BEvent.gaEvent("ChatStory", "create", "personal_create_deletedetail", null);
		} else if (mRoleListLeftIcon == v) {
			int firstVisiblePosition = mRoleListLayoutManager.findFirstVisibleItemPosition();
			// Moves one item left; at position 0 it re-scrolls to 0, and when nothing is visible
			// (-1) it does nothing.
			if (firstVisiblePosition > 0) {
				mRoleRecyclerView.smoothScrollToPosition(firstVisiblePosition - 1);
			} else if (firstVisiblePosition == 0) {
				mRoleRecyclerView.smoothScrollToPosition(firstVisiblePosition);
			}
		} else if (mRoleListRightIcon == v) {
			int lastVisiblePosition = mRoleListLayoutManager.findLastVisibleItemPosition();
			// Example: with 6 items and item 3 last visible, it scrolls to 4; when the last item
			// is already visible it re-scrolls to it.
			if (lastVisiblePosition < mChatRoleListAdapter.getItemCount() - 1) {
				mRoleRecyclerView.smoothScrollToPosition(lastVisiblePosition + 1);
			} else if (lastVisiblePosition == mChatRoleListAdapter.getItemCount() - 1) {
				mRoleRecyclerView.smoothScrollToPosition(lastVisiblePosition);
			}
		} else if (v.getId() == R.id.back_icon) {
			if (mAdapter != null) {
				// Saves the message being edited before leaving, just as the hardware back key
				// does in onKeyDown.
				mAdapter.saveFocusItemData();
			}
			removeTopFragment();
		} else if (v.getId() == R.id.chat_write_detail_next_step) {
			// Saved first so isMsgEmpty also counts the text still in the focused item; story,
			// chapter, at least one message and a chapter name are all required.
			mAdapter.saveFocusItemData();
			if (mStoryInfoBean == null || mChapterBean == null || mAdapter.isMsgEmpty()) {
				APP.showToast(R.string.chat_story_first_create_tip); // 先创建故事
				return;
			} 
			
			if (TextUtils.isEmpty(mChapterBean.name)) {
				APP.showToast(R.string.chat_story_first_chapter_name_tip);
				return;
			}
			
			hideSoftKeyboard();
			if (mIsNextStep) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("story_bean", mStoryInfoBean);
				bundle.putBoolean("is_next_step", true);
				ChatStoryFragmentManager.getInstance().startFragment(ChatStoryFragmentManager.TYPE_CHAT_WRITE_DESC, bundle);
			} else {
				// Returns -1 when no chapter lacks a server id; example: an unpublished chapter
				// with tid 5 blocks publishing the chapter with tid 7.
				long noChapterIdTid = ChatDBAdapter.getInstance().queryFirstChapterInNoChapterId(mChapterBean.storyTid);
				if (noChapterIdTid != -1 && noChapterIdTid < mChapterBean.tid) {
					APP.showToast(R.string.chat_story_pre_no_publish_tip); // 请先将之前的章节发布后再发布此章节
					return;
				}
				
				APP.showProgressDialog(APP.getString(R.string.chat_story_publishing_chapter));
				// A positive chapterId means the chapter is already on the server, so it is
				// updated rather than created.
				if (mChapterBean.chapterId > 0) {
					mWriteDetailPresenter.updateChapterInServer(mStoryInfoBean, mChapterBean, getMessageBeans());
				} else {
					mWriteDetailPresenter.createChapterInServer(mStoryInfoBean, mChapterBean, getMessageBeans());
				}
			}
			BEvent.gaEvent("ChatStory", "create", "personal_create_finish", null);
		} else if (v.getId() == R.id.chat_write_detail_preview) {
			// Unlike the next step, preview checks the beans before saving, so it never triggers
			// their creation.
			if (mStoryInfoBean == null || mChapterBean == null) {
				APP.showToast(R.string.chat_story_preview_tip);
				return;
			} 
			
			mAdapter.saveFocusItemData();
			if (mAdapter.isMsgEmpty()) {
				APP.showToast(R.string.chat_story_preview_tip);
				return;
			}
			
			Bundle bundle = new Bundle();
			bundle.putLong("storyTid", mStoryInfoBean.tid);
			bundle.putLong("chapterTid", mChapterBean.tid);
			bundle.putLong("firstMsgTid", mChapterBean.firstMessageTid);
			hideSoftKeyboard();
			ChatStoryFragmentManager.getInstance().startFragment(ChatStoryFragmentManager.TYPE_CHAT_READ_PRE, bundle);
			
			BEvent.gaEvent("ChatStory", "create", "personal_create_preview", null);
		} 
	}

	@Override
	public void showChapterFailure() {
		// Skipped when the fragment has already finished, since the dialog and toast belong to a
		// closed screen.
		if (isFinish()) {
			return;
		}
		
		APP.hideProgressDialog();
		APP.showToast(R.string.chat_story_publish_chapter_fail);
	}

	@Override
	public void showChapterSuccess() {
		// Posted through the application handler; the finish check runs when the post executes,
		// and success closes this screen.
		IreaderApplication.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (isFinish()) {
					return;
				}
				
				APP.hideProgressDialog();
				APP.showToast(R.string.chat_story_publish_chapter_succ);
				
				removeTopFragment();
			}
		});
	}
	
	public List<StoryWriteMessageItemBean> getMessageBeans() {
		return mAdapter.getBeans();
	}
	
	private void addOrUpdateRoleInDb(ChatRoleBean chatRoleBean) {
		// A positive tid means the row already exists, so it is updated and the message list
		// redrawn to show the new name; otherwise the inserted tid is stored back so later edits
		// update that row.
		if (chatRoleBean.tid > 0) {
			ChatDBAdapter.getInstance().updateChatRole(chatRoleBean);
			mAdapter.notifyDataSetChanged();
		} else {
			long roleTid = ChatDBAdapter.getInstance().insertChatRole(chatRoleBean);
			chatRoleBean.tid = roleTid;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mAdapter.saveFocusItemData(); // 返回时保存正在编辑的内容
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void removeTopFragment() {
		// After super removes this fragment, the top fragment is the one beneath it; its refresh
		// is posted and skipped if it has finished by then.
		super.removeTopFragment();
		
		if (mAdapter.isUpdateChapter() || mIsInsertChapter) {
			final ChatStoryFragmentBase topFragment = ChatStoryFragmentManager.getInstance().getTopFragment();
			if (topFragment instanceof ChatStoryChapterDetailFragment) {
				IreaderApplication.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						if (!topFragment.isFinish()) {
							((ChatStoryChapterDetailFragment) topFragment).refreshChapterData();
						}
					}
				});
			}
		}
		
		// A story created here also means the user's story list is refreshed.
		if (mIsCreateStory) {
			refreshUserStoryData();
		}
	}
	
	public void setDeleteMessageVisible(boolean isVisible) {
		// Visibility changes only when it differs from the requested state; hiding uses GONE.
		if (isVisible && mDeleteRoleLayout.getVisibility() != View.VISIBLE) {
			mDeleteRoleLayout.setVisibility(View.VISIBLE);
		} else if (!isVisible && mDeleteRoleLayout.getVisibility() == View.VISIBLE) {
			mDeleteRoleLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The presenter is told to drop this view and then released.
		mWriteDetailPresenter.destroyUI();
		mWriteDetailPresenter = null;
	}
}
