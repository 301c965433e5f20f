/*
 * Edits a chat story's title, description and cover, then publishes a new story or updates an
 * existing one on the server. The story bean arrives in the arguments, is changed in place, and is
 * saved through ChatDBAdapter whenever it changes. A publish click validates the fields and starts
 * StoryInfoPresenter. On a first publish, publishSuccess may hand the chapter from the fragment
 * below to ChapterMessagePresenter. Each path can end in uploadCover, and the flags
 * mIsChangedCover and mIsPublishingCover decide whether a cover upload runs and whether its
 * success leaves the page. Cover images come from the camera or album activities and return
 * through onActivityResult.
 */
package com.torbedor.iReader.ChatStory.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.PermissionChecker;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.ChatStoryFragmentManager;
import com.torbedor.iReader.ChatStory.bean.ChatChapterBean;
import com.torbedor.iReader.ChatStory.bean.ChatRoleBean;
import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.bean.StoryWriteMessageItemBean;
import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.torbedor.iReader.ChatStory.presenter.ChapterMessagePresenter;
import com.torbedor.iReader.ChatStory.presenter.StoryInfoPresenter;
import com.torbedor.iReader.ChatStory.ui.I.IChapterWriteMessageView;
import com.torbedor.iReader.ChatStory.ui.I.IStoryWriteInfoView;
import com.torbedor.iReader.ChatStory.util.UploadImageUtil;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.catchGift.ActivityUserCameraPermission;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.ui.extension.dialog.ZYContextMenu;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;

import java.io.File;
import java.util.List;

/**
 * 创建Story简介页面
 *
 */

public class StoryWriteInfoFragment extends ChatStoryFragmentBase implements IStoryWriteInfoView, IChapterWriteMessageView, View.OnClickListener {

    // 编辑图片
    private static final int EDIT_RE = 156;
    /**
     * Result code from the image edit screen, handled under MSG_INTENT_RESULT_ABLUM, meaning an
     * edited image is ready at ActivityUploadIconEdit.mIconPath. EDIT_RE instead asks for the
     * camera to be opened again.
     */
    private static final int EDIT_EN = 157;

    /**
     * Sent to mHandler with the progress text as obj when a cover upload starts for a story that
     * already has a bookId.
     */
    private static final int MSG_APP_SHOW_PROGRESS_DIALOG = 3;
    /**
     * Request code for a camera capture. The edit screen opened after a shot is started with
     * MSG_INTENT_RESULT_ABLUM, so camera and album picks end in the same result branch.
     */
    private static final int MSG_INTENT_RESULT_CARAME = 186;
    private static final int MSG_INTENT_RESULT_ABLUM = 187;

    // 选择启动拍照态
    private static final int UPLOAD_ICON_PHOTOGRAPH = 1;
    // 选择启动相册态
    private static final int UPLOAD_ICON_PHOTOLOCAL = 2;

    private LinearLayout mChoosePictureLayout;
    private EditText mChatBookTitle;
    private EditText mChatBookDesc;
    private ImageView mIVCover;

    /**
     * Story being edited, taken from the "story_bean" argument. It is mutated in place, persisted
     * with ChatDBAdapter, and read back by the presenters through getStoryInfoBean. initView
     * dereferences it, so it must be set before the view is built.
     */
    private ChatStoryInfoBean mStoryInfoBean;
    /**
     * Defaults to true. When true, a finished publish opens the write-finish screen. When false,
     * it pops this page and refreshes the chapter detail page below.
     */
    private boolean mIsNextPublish;

    private StoryInfoPresenter mStoryInfoPresenter;
    private ChapterMessagePresenter mChapterMessagePresenter;

    /**
     * Stays null until a first publish finds a ChapterWriteMessageFragment below this page. It is
     * exposed through getChatRoleSparseMap and cleared in onDestroy.
     */
    private LongSparseArray<ChatRoleBean> mChatRoleMap;
    private boolean mIsRequestFocus;
    /**
     * Set only after the user picks a new cover. It forces uploadCover to upload, and it makes
     * removeTopFragment ask the chapter detail page to reload its cover.
     */
    private boolean mIsChangedCover = false;
    /**
     * Stays false when the upload is started right after picking a cover, so that upload's success
     * callback keeps the user on this page.
     */
    private boolean mIsPublishingCover; // 发布时上传的封面,上传后离开本页


    @Override
    public void initScreenTag() {
        mScreenTag = "StoryWriteInfoFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Argument defaults: "is_next_step" is true and "is_request_focus" is false when absent.
        if (bundle != null) {
            mStoryInfoBean = (ChatStoryInfoBean) bundle.getSerializable("story_bean");
            mIsNextPublish = bundle.getBoolean("is_next_step", true);
            mIsRequestFocus = bundle.getBoolean("is_request_focus", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setGuestureEnable(false);

        // Both presenters receive this fragment as their view. The progress dialogs shown here are
        // hidden in the matching success and failure callbacks below.
        mStoryInfoPresenter = new StoryInfoPresenter(this);
        mChapterMessagePresenter = new ChapterMessagePresenter(this);

        View rootView = inflater.inflate(R.layout.fragment_chat_story_write_layout, null);
        getGuestureView(rootView);

        initView();
        return mRootView;
    }

    protected void initView() {
        mChoosePictureLayout = (LinearLayout) findViewById(R.id.chat_choose_picture_layout);
        mChatBookTitle = (EditText) findViewById(R.id.chat_book_title);
        mChatBookDesc = (EditText) findViewById(R.id.chat_book_desc);
        mIVCover = (ImageView) findViewById(R.id.iv_cover);

        mChatBookTitle.setText(mStoryInfoBean.name);
        mChatBookDesc.setText(mStoryInfoBean.desc);
        // Puts the cursor after the existing title so typing appends to it.
        if (!TextUtils.isEmpty(mStoryInfoBean.name)) {
            mChatBookTitle.setSelection(mStoryInfoBean.name.length());
        }

        mChoosePictureLayout.setOnClickListener(this);
        findViewById(R.id.chat_published_btn).setOnClickListener(this);
        findViewById(R.id.back_icon).setOnClickListener(this);

        // 延迟400毫秒，等待fragment进入场景之后再去请求软键盘
        if (mIsRequestFocus) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UiUtil.requestVirtualKeyboard(getActivity(), mChatBookTitle);
                }
            }, 400L);
        }

        // 显示封面
        if (!TextUtils.isEmpty(mStoryInfoBean.coverPath) && FILE.isExist(mStoryInfoBean.coverPath)) {
            mIVCover.setImageBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), mStoryInfoBean.coverPath));
        } else if (mStoryInfoBean.isCoverUrlValid()) {
            // 下载封面
            final String coverPath = UploadImageUtil.getStoryCoverPath() + System.currentTimeMillis();
            VolleyLoader.getInstance().get(mStoryInfoBean.normalCoverUrl, coverPath, new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // Recycled bitmaps are skipped so the view never draws a released bitmap.
                    if (response.getBitmap() != null && !response.getBitmap().isRecycled()) {
                        mIVCover.setImageBitmap(response.getBitmap());
                        mStoryInfoBean.coverPath = coverPath;
                        ChatDBAdapter.getInstance().updateStoryInfo(mStoryInfoBean);
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
        } else {
            mIVCover.setImageResource(R.drawable.default_upload_cover);
        }
    }

    @Override
    public void onClick(View v) {
        // A tap on the cover area opens a menu with camera and album options. Each choice
        // dismisses the menu before starting its activity.
        if (mChoosePictureLayout == v) {
            final Activity activity = getActivity();

            final ZYContextMenu dialog = new ZYContextMenu(getActivity());
            dialog.build(IMenu.initIconButton(), 19, new ListenerSlideText() {
                @Override
                public void onSlideClick(View v) {
                    dialog.dismiss();

                    Aliquot item = (Aliquot) v.getTag();
                    switch (item.mAliquotId) {
                        case UPLOAD_ICON_PHOTOGRAPH: {
                            // With camera permission, the camera opens for a result. Without it,
                            // the permission activity is started with the camera photo path using
                            // startActivity, so no result comes back to this fragment.
                            if (PermissionChecker.checkSelfPermission(APP.getCurrActivity(),
                                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                Intent intent = UploadImageUtil.getPhotoIntent(activity);
                                StoryWriteInfoFragment.this.startActivityForResult(intent, MSG_INTENT_RESULT_CARAME);
                            } else {
                                Intent intent = new Intent(activity, ActivityUserCameraPermission.class);
                                intent.putExtra("photoPath", UploadImageUtil.mCameraPhotoPath);
                                startActivity(intent);
                            }
                        }
                        break;

                        case UPLOAD_ICON_PHOTOLOCAL: {
                            // The album picker runs with isUpload false, and its result arrives
                            // under MSG_INTENT_RESULT_ABLUM.
                            Intent intent = new Intent(activity, ActivityUploadIcon.class);
                            intent.putExtra("isUpload", false);
                            StoryWriteInfoFragment.this.startActivityForResult(intent, MSG_INTENT_RESULT_ABLUM);
                        }
                        break;
                        default:
                            break;
                    }

                }
            });
            dialog.show();
            BEvent.gaEvent("ChatStory", "edit", "personal_edit_addpic", null);
        } else if (v.getId() == R.id.back_icon) {
            removeTopFragment();
        } else if (v.getId() == R.id.chat_published_btn) {
            // Checks run in this order: empty title, duplicate name, then empty description. The
            // name lookup runs only when the title differs from the stored name. For example,
            // keeping the name "A" unchanged is never reported as a duplicate of itself.
            boolean isContentChanged = false;

            String title = mChatBookTitle.getText().toString().trim();
            String desc = mChatBookDesc.getText().toString().trim();
            if (TextUtils.isEmpty(title)) {
                APP.showToast(R.string.chat_story_no_title_publish_tip);
            } else if (!title.equals(mStoryInfoBean.name) && ChatDBAdapter.getInstance().queryStoryExistByName(title)) {
                APP.showToast(R.string.chat_story_create_exist_name_tip);
            } else if (TextUtils.isEmpty(desc)) {
                APP.showToast(R.string.chat_story_no_desc_publish_tip);
            } else {
                if (!title.equals(mStoryInfoBean.name)) {
                    mStoryInfoBean.name = title;
                    isContentChanged = true;
                }

                if (!desc.equals(mStoryInfoBean.desc)) {
                    mStoryInfoBean.desc = desc;
                    isContentChanged = true;
                }

                // The database is written only when the title or description actually changed.
                if (isContentChanged) {
                    ChatDBAdapter.getInstance().updateStoryInfo(mStoryInfoBean);
                }

                hideSoftKeyboard();
                // A bookId of zero or less means the story is not on the server yet, so it is
                // published. Otherwise the existing server copy is updated.
                if (mStoryInfoBean.bookId <= 0) {
                    APP.showProgressDialog(APP.getString(R.string.chat_story_publishing_story));
                    mStoryInfoPresenter.publishStoryToServer();
                } else {
                    APP.showProgressDialog(APP.getString(R.string.chat_story_updating_story));
                    mStoryInfoPresenter.updateStoryInServer();
                }

                BEvent.gaEvent("ChatStory", "edit", "personal_edit_finish", null);
            }
        }
    }

    @Override
    public ChatStoryInfoBean getStoryInfoBean() {
        return mStoryInfoBean;
    }

    @Override
    public LongSparseArray<ChatRoleBean> getChatRoleSparseMap() {
        return mChatRoleMap;
    }

    @Override
    public void publishSuccess(boolean isUpdate) {
        APP.hideProgressDialog();
        if (isUpdate) {
            if (uploadCover()) {
                return;
            }
            APP.showToast(R.string.chat_story_update_succ);
        } else {
            ChatStoryFragmentBase topFragment = ChatStoryFragmentManager.getInstance().getFragmentFromTop(1);
            if (topFragment instanceof ChapterWriteMessageFragment) {
                APP.showProgressDialog(APP.getString(R.string.chat_story_publishing_content));

                ChatChapterBean chatChapterBean = ((ChapterWriteMessageFragment) topFragment).getChapterBean();
                List<StoryWriteMessageItemBean> messageBeanList = ((ChapterWriteMessageFragment) topFragment).getMessageBeans();

                // The role map is stored before the chapter request, so getChatRoleSparseMap
                // already returns it while that request is in progress.
                mChatRoleMap = ((ChapterWriteMessageFragment) topFragment).getChatRoleSparseMap();
                mChapterMessagePresenter.createChapterInServer(mStoryInfoBean, chatChapterBean, messageBeanList);

                return;
            }
            if (uploadCover()) {
                return;
            }
            APP.showToast(R.string.chat_story_publish_succ);
        }

        // Leaving the page is deferred to a later pass of the application handler instead of
        // running inside this callback.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                handlePublishedResult();
            }
        });
    }

    @Override
    public void publishFailure(boolean isUpdate) {
        APP.hideProgressDialog();
        // A failed update still tries the cover upload, and its failure toast appears only when no
        // upload was started. A failed first publish just shows a toast and stays on the page.
        if (isUpdate) {
            if (!uploadCover()) {
                APP.showToast(R.string.chat_story_update_fail);
            }
        } else {
            APP.showToast(R.string.chat_story_publish_fail);
        }
    }

    @Override
    public void showChapterSuccess() {
        // The work is posted to the application handler and dropped if the fragment has already
        // finished.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isFinish()) {
                    return;
                }
                APP.hideProgressDialog();
                if (!uploadCover()) {
                    APP.showToast(R.string.chat_story_publish_content_succ);
                    handlePublishedResult();
                }
            }
        });
    }

    @Override
    public void showChapterFailure() {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isFinish()) {
                    return;
                }
                APP.hideProgressDialog();
                // Even when chapter creation fails, the cover is still uploaded or the page is
                // left, so that failure never keeps the user here.
                if (!uploadCover()) {
                    APP.showToast(R.string.chat_story_publish_content_fail);
                    handlePublishedResult();
                }
            }
        });
    }

    /**
     * Returns false, and uploads nothing, when the cover was not changed and either the server URL
     * is valid or there is no local path. For example, an unchanged cover with a valid URL returns
     * false. An unchanged local cover with no valid URL uploads. A changed cover always uploads. A
     * true result means the success callback will finish the publish flow.
     */
    private boolean uploadCover() {
        if ((mStoryInfoBean.isCoverUrlValid() || TextUtils.isEmpty(mStoryInfoBean.coverPath)) && !mIsChangedCover) {
            return false;
        }

        mIsPublishingCover = true;

        APP.showProgressDialog(APP.getString(R.string.chat_story_uploading_cover));
        mStoryInfoPresenter.uploadStoryCover(mStoryInfoBean.bookId, mStoryInfoBean.coverPath);
        return true;
    }

    private void handlePublishedResult() {
        // Either opens the write-finish screen with the updated bean, or pops this page. When
        // popping, a ChatStoryChapterDetailFragment revealed underneath gets refreshStoryInfo on a
        // later mHandler pass, skipped if that fragment has finished by then.
        if (mIsNextPublish) {
            hideSoftKeyboard();
            Bundle bundle = new Bundle();
            bundle.putSerializable("story_bean", mStoryInfoBean);
            ChatStoryFragmentManager.getInstance().startFragment(ChatStoryFragmentManager.TYPE_CHAT_WRITE_FINISH, bundle);
        } else {
            removeTopFragment();

            final ChatStoryFragmentBase topFragment = ChatStoryFragmentManager.getInstance().getTopFragment();
            if (topFragment instanceof ChatStoryChapterDetailFragment) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (topFragment.isFinish()) {
                            return;
                        }
                        ((ChatStoryChapterDetailFragment) topFragment).refreshStoryInfo();
                    }
                });
            }
        }
    }

    @Override
    public void showUploadCoverSuccess(final String normalCoverUrl, final String smallCoverUrl) {
        // Both URLs are stored and saved before any navigation. Only uploads started by
        // uploadCover leave the page; an upload started right after picking a cover stays here.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isFinish()) {
                    return;
                }
                APP.hideProgressDialog();
                APP.showToast(R.string.chat_story_upload_cover_succ);

                mStoryInfoBean.smallCoverUrl = smallCoverUrl;
                mStoryInfoBean.normalCoverUrl = normalCoverUrl;
                ChatDBAdapter.getInstance().updateStoryInfo(mStoryInfoBean);

                if (mIsPublishingCover) {
                    handlePublishedResult();
                }
            }
        });
    }

    @Override
    public void showUploadCoverFailure() {
        if (isFinish()) {
            return;
        }
        APP.hideProgressDialog();
        APP.showToast(R.string.chat_story_upload_cover_fail);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While either presenter is publishing, the back key is consumed and does nothing.
        // Otherwise the current title and description are saved without the publish checks, so
        // empty values are kept, and the base class handles the key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            if (mStoryInfoPresenter.isPublishing() || mChapterMessagePresenter.isPublishing()) {
                return true;
            }

            String title = mChatBookTitle.getText().toString().trim();
            String desc = mChatBookDesc.getText().toString().trim();

            boolean isContentChanged = false;
            if (!title.equals(mStoryInfoBean.name)) {
                mStoryInfoBean.name = title;
                isContentChanged = true;
            }

            if (!desc.equals(mStoryInfoBean.desc)) {
                mStoryInfoBean.desc = desc;
                isContentChanged = true;
            }

            if (isContentChanged) {
                ChatDBAdapter.getInstance().updateStoryInfo(mStoryInfoBean);
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Activity activity = getActivity();
        // Results that arrive after the fragment has detached are ignored.
        if (activity == null) {
            return;
        }

        switch (requestCode) {
            case MSG_INTENT_RESULT_CARAME: {
                if (resultCode == Activity.RESULT_OK) {
                    // A successful shot is sent to the edit screen as a file Uri under the album
                    // request code, so the edited image returns through the
                    // MSG_INTENT_RESULT_ABLUM branch.
                    Intent intent = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
                    intent.putExtra("isUpload", false);
                    intent.putExtra("isChatStory", true);
                    Uri fileUri = Uri.fromFile(new File(UploadImageUtil.mCameraPhotoPath));
                    intent.putExtra("Album", fileUri);
                    startActivityForResult(intent, MSG_INTENT_RESULT_ABLUM);
                }
            }
            break;
            case MSG_INTENT_RESULT_ABLUM: {
                switch (resultCode) {
                    case EDIT_RE: {
                        // The edit screen asked for a retake, so the camera is opened again with
                        // the camera request code.
                        Intent intent = UploadImageUtil.getPhotoIntent(activity);
                        startActivityForResult(intent, MSG_INTENT_RESULT_CARAME);
                    }
                    break;
                    case EDIT_EN: {
                        // The edited image is decoded. On success it is shown, moved to a new
                        // timestamped cover path, saved, and marked as changed. Stories that
                        // already have a bookId upload right away. Unpublished stories upload
                        // later through uploadCover during publish.
                        Bitmap bitmap = BitmapFactory.decodeFile(ActivityUploadIconEdit.mIconPath);
                        if (bitmap != null) {
                            mIVCover.setImageBitmap(bitmap);

                            mStoryInfoBean.coverPath = UploadImageUtil.getStoryCoverPath() + System.currentTimeMillis();
                            FILE.rename(ActivityUploadIconEdit.mIconPath, mStoryInfoBean.coverPath);
                            ChatDBAdapter.getInstance().updateStoryInfo(mStoryInfoBean);
                            mIsChangedCover = true;

                            if (mStoryInfoBean.bookId > 0) {
                                if (mHandler != null) {
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = MSG_APP_SHOW_PROGRESS_DIALOG;
                                    msg.obj = APP.getString(R.string.chat_story_uploading_cover);
                                    mHandler.sendMessage(msg);
                                }
                                // Cleared so showUploadCoverSuccess updates the bean but does not
                                // leave the page for this upload.
                                mIsPublishingCover = false;
                                mStoryInfoPresenter.uploadStoryCover(mStoryInfoBean.bookId, mStoryInfoBean.coverPath);
                            }
                        } else {
                            APP.showToast(R.string.chat_story_select_cover_fail);
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
            break;
        }
    }

    @Override
    public void removeTopFragment() {
        // After popping, if the cover changed and the revealed page is
        // ChatStoryChapterDetailFragment, that page reloads its cover so it shows the new image.
        super.removeTopFragment();
        if (mIsChangedCover) {
            ChatStoryFragmentBase topFragment = ChatStoryFragmentManager.getInstance().getTopFragment();
            if (topFragment instanceof ChatStoryChapterDetailFragment) {
                ((ChatStoryChapterDetailFragment) topFragment).reloadStoryCover();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases both presenters' references to this view and drops the borrowed role map.
        super.onDestroy();
        mStoryInfoPresenter.destroyUI();
        mChapterMessagePresenter.destroyUI();
        mChatRoleMap = null;
    }
}
