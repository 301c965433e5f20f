/*
 * Hosts a stack of chat-story fragments inside one activity and ties the activity's lifecycle to
 * ChatStoryFragmentManager. onCreate pushes a new tag list, and init then starts the first
 * fragment of the type named in the intent, so the manager's current list belongs to this
 * activity. finish and finishNoAnim pop that list again. Key presses go first to the top fragment.
 * Swipe-to-close is enabled only while a single fragment is showing. The chat database is opened
 * in init and closed in onDestroy, unless the intent asks to keep it open.
 */
package com.torbedor.iReader.ChatStory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.db.ChatDBAdapter;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryFragmentBase;
import com.torbedor.iReader.ChatStory.fragment.StoryWriteInfoFragment;
import com.torbedor.iReader.ChatStory.util.ResourceUtil;
import com.torbedor.iReader.ChatStory.util.SystemBarUtil;
import com.torbedor.iReader.ChatStory.util.UploadImageUtil;
import com.torbedor.iReader.app.ui.FragmentActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.tools.Util;

public class ChatStoryMainActivity extends FragmentActivityBase {

    /**
     * Cleared for the detail type, after which refreshGesture never turns the swipe gesture on.
     */
    private boolean mIsActivityGestureEnable = true;
    /**
     * Read from the "type" extra, defaulting to TYPE_CHAT_DETAIL; it also decides full screen, the
     * status bar and the finish animation.
     */
    private int mType;
    private final static int MSG_APP_SHOW_PROGRESS_DIALOG = 3;
    /**
     * Read from the "notCloseDb" extra; when true, onDestroy leaves the shared chat database open.
     */
    private boolean mIsNotCloseDb = false;
    
    /**
     * Request code that onActivityResult checks before handing a result to StoryWriteInfoFragment.
     */
    private final static int MSG_INTENT_RESULT_CARAME = 0x00BA;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on while this activity's window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setInitBaseStatusBar(false);
        super.onCreate(savedInstanceState);
        // The tag list must exist before init calls startFragment, because createFragmentTag adds
        // the first tag to the newest list.
        ChatStoryFragmentManager.getInstance().addNewFragmentTagList();

        Intent intent = getIntent();
        mType = intent.getIntExtra("type", ChatStoryFragmentManager.TYPE_CHAT_DETAIL);
        mIsNotCloseDb = intent.getBooleanExtra("notCloseDb", false);
        // Only the user home type gets the black status-bar strip.
        if(mType == ChatStoryFragmentManager.TYPE_CHAT_USER_HOME) {
            initBaseStatusBar(this);
        }
        setContentView(R.layout.chat_story_container);
        init();
    }

    private void init() {
        Bundle param = getIntent().getBundleExtra("param");
        // Detail opens full screen, with swipe-to-close turned off for the whole life of this
        // activity.
        if(mType == ChatStoryFragmentManager.TYPE_CHAT_DETAIL) {
            setFullScreen(true);
            setGuestureEnable(false);
            mIsActivityGestureEnable = false;
        }
        
        // The first fragment is added with 0, 0, so it appears without a slide.
        ChatStoryFragmentManager.getInstance().startFragment(mType, param, 0, 0);
        // 设置滑动效果
        refreshGesture();
        
        ChatDBAdapter.getInstance().init();
        UploadImageUtil.initStoryDir();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while a progress-dialog message is pending cancels the dialog and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && mHandler.hasMessages(MSG_APP_SHOW_PROGRESS_DIALOG)) { // 取消进度框
            mHandler.removeMessages(MSG_APP_SHOW_PROGRESS_DIALOG);
            cancelProgressDialog();
        } else if (mType == ChatStoryFragmentManager.TYPE_CHAT_USER_HOME
                && ChatStoryFragmentManager.getInstance().getCurrActivityFragmentSize() == 1) { // 用户主页为根节点
            // On the user home root with one fragment, the key skips the fragment and goes
            // straight to the base class.
            return super.onKeyDown(keyCode, event);
        } else if (!ChatStoryFragmentManager.getInstance().onFragmentKeyDown(keyCode, event)) {
            // The base class handles the key only when the top fragment did not consume it.
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * The gesture is on only for a one-fragment stack in an activity that allows it and is not
     * nested in another ChatStoryMainActivity; once a second fragment is pushed, the size is 2 and
     * it turns off.
     */
    public void refreshGesture() {
        if(getParent()!=null && getParent() instanceof ChatStoryMainActivity){
            // 嵌套在同类activity中时禁用手势
            setGuestureEnable(false);
        } else if(ChatStoryFragmentManager.getInstance().getCurrActivityFragmentSize() == 1 && mIsActivityGestureEnable){
            setGuestureEnable(true);
        } else {
            setGuestureEnable(false);
        }
    }
    
    /**
     * Pops without animation, so closing the last fragment goes through finishNoAnim.
     */
    public void removeTopFragment() {
        ChatStoryFragmentManager.getInstance().removeTopFragment(false);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!mIsNotCloseDb) {
            ChatDBAdapter.getInstance().close();
        }
    }
    
    /**
     * 是否全屏
     *
     * @param isFullScreen
     */
    public void setFullScreen(boolean isFullScreen) {
        // The two flags are swapped as a pair, so the opposite one never stays set.
        if (isFullScreen) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//去除状态栏
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(this);
        }
    }

    /**
     * From KitKat on, this makes the status bar translucent, or transparent from Lollipop on, and
     * lays a black view of height IMenu.MENU_HEAD_HEI over the decor view to colour that strip.
     */
    private static void initBaseStatusBar(Activity act) {
        if (act != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = act.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //设置状态栏颜色
            int color = Color.BLACK;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //取消设置透明状态栏,使 ContentView 内容不再覆盖状态栏
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            }
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            //新建一个和状态栏等高的view用来着色
            View statusView = new View(act);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    IMenu.MENU_HEAD_HEI);
            statusView.setBackgroundColor(color);
            decorView.addView(statusView, lp);
        }
    }
    
    @Override
    public void finish() {
        super.finish();
        if(mType == ChatStoryFragmentManager.TYPE_CHAT_USER_HOME) {
            Util.overridePendingTransition(this, ResourceUtil.getResourceId("push_right_in", "anim"), ResourceUtil.getResourceId("push_right_out", "anim"));
        }
        // Both finish paths pop this activity's tag list; without this, the manager's current list
        // would still be the closed activity's.
        ChatStoryFragmentManager.getInstance().removeLastActivityTags();
    }
    
    @Override
    public void finishNoAnim() {
        super.finishNoAnim();
        ChatStoryFragmentManager.getInstance().removeLastActivityTags();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera results go to the top fragment only when it is a StoryWriteInfoFragment; every
        // other case falls through to the base class.
        if (MSG_INTENT_RESULT_CARAME == requestCode) {
            ChatStoryFragmentBase fragment = ChatStoryFragmentManager.getInstance().getTopFragment();
            if (fragment instanceof StoryWriteInfoFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
                return;
            }
        } 
        super.onActivityResult(requestCode, resultCode, data);
    }
    
}
