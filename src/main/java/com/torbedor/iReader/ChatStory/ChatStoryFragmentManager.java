/*
 * Keeps a stack of fragment tags for each open chat-story activity, and uses those stacks to push,
 * pop and look up fragments inside the front ChatStoryMainActivity. The outer list holds one tag
 * list per activity. addNewFragmentTagList pushes a list when an activity is created and
 * removeLastActivityTags pops it when that activity finishes, so the last list stands for the
 * newest unfinished activity. startFragment builds a fragment from a type code, gives it a fresh
 * tag and adds it to the root layout. The remove methods look fragments up by tag, drop the tag,
 * and finish the activity once its list is empty. Every fragment lookup goes through
 * APP.getCurrActivity, so these calls only work while a ChatStoryMainActivity is in front.
 */
package com.torbedor.iReader.ChatStory;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.fragment.ChapterWriteMessageFragment;
import com.torbedor.iReader.ChatStory.fragment.ChatChapterListFragment;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryChapterDetailFragment;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryDetailFragment;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryFragmentBase;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryPreViewFragment;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryReadFinishFragment;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryReadingListFragment;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryUserFragment;
import com.torbedor.iReader.ChatStory.fragment.ChatStoryWriteFinishFragment;
import com.torbedor.iReader.ChatStory.fragment.DetailCommentFragment;
import com.torbedor.iReader.ChatStory.fragment.StoryWriteInfoFragment;
import com.torbedor.iReader.ChatStory.util.ResourceUtil;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Single shared instance, reached only through getInstance, since the constructor is private.
 */
public class ChatStoryFragmentManager {

	/**
	 * Prefix for generated tags; createFragmentTag appends a running counter, giving
	 * chat_story_fragment0, chat_story_fragment1 and so on.
	 */
	public final static String FRAGMENT_TAG_HEADER = "chat_story_fragment";
	/**
	 * Type codes understood by getFragmentForType; any other value yields no fragment, and
	 * startFragment then adds nothing.
	 */
	public final static int TYPE_CHAT_DETAIL = 1;
    public final static int TYPE_CHAT_USER_HOME = 2;
    public final static int TYPE_CHAPTER_LIST = 3;
    public final static int TYPE_CHAT_WRITE_DESC = 4;
    public final static int TYPE_CHAT_WRITE_DETAIL = 5;
    public final static int TYPE_CHAT_WRITE_FINISH = 6;
    public final static int TYPE_CHAT_CHAPTER_DETAIL = 7;
    public final static int TYPE_CHAT_READ_FINISH = 8;
    public final static int TYPE_CHAT_READ_PRE = 9;
    public final static int TYPE_CHAT_READING_LIST = 10;
    public final static int TYPE_CHAT_COMMENTS = 11;
    
    /**
     * One tag list per live activity, oldest first; each inner list is that activity's fragment
     * stack with the top fragment last.
     */
    private LinkedList<List<String>> mFragmentTags;
	/**
	 * Next tag suffix, shared by every activity's list and reset only by clearFragmentTag, so tags
	 * from stacked activities do not collide.
	 */
	private int mFragmentTagEnd;
	
	/**
	 * Cached animation resource ids, resolved on first use; 0 means not yet looked up.
	 */
	private int mPushRightInAnimId = 0, mPushRightOutAnimId = 0;

	private ChatStoryFragmentManager(){
		mFragmentTags = new LinkedList<List<String>>();
		mFragmentTagEnd = 0;
	}

	/**
	 * 获取fragmentManager实例
	 *@return
	 */
	public static ChatStoryFragmentManager getInstance(){
		// Holder-class idiom: the JVM initialises FragmentManagerHolder, and so builds the
		// instance, only on the first call here, and class initialisation is thread-safe.
		return FragmentManagerHolder.mFragmentManager;
	}
	
	/**
	 * Called from ChatStoryMainActivity.onCreate so that each new activity gets its own empty
	 * fragment stack.
	 */
	public void addNewFragmentTagList(){
	    mFragmentTags.add(new ArrayList<String>());
	}
	
	/**
	 * Drops the newest activity's stack; an empty outer list is left as it is.
	 */
	public void removeLastActivityTags() {
	    if (null != mFragmentTags && mFragmentTags.size() > 0) {
	        mFragmentTags.removeLast();
	    }
	}
	
	/**
	 * Never returns null: when no activity list exists yet, an empty one is created first so that
	 * callers can add to it.
	 */
	public List<String> getCurrActivityFragmentTag() {
	    if (mFragmentTags.size() == 0) {
	        // 列表为空时先创建一个
	        addNewFragmentTagList();
	    }
	    return mFragmentTags.getLast();
	}
	
	/**
	 * Unlike getCurrActivityFragmentTag, this returns 0 without creating a list when none exists.
	 */
	public int getCurrActivityFragmentSize() {
	    if (null == mFragmentTags || mFragmentTags.size() == 0) {
	        return 0;
	    }
	    return mFragmentTags.getLast().size();
	}
	
	/**
	 * Returns null when no activity is in front or it is of another class, which lets callers bail
	 * out.
	 */
	private ChatStoryMainActivity getCurrMainActivity() {
	    Activity currAct = APP.getCurrActivity();
        ChatStoryMainActivity mainActivity = null;
        if (null != currAct && currAct instanceof ChatStoryMainActivity) {
            mainActivity = (ChatStoryMainActivity) currAct;
        }
        return mainActivity;
	}
	
	/**
	 * Uses the push-right slide animations; the four-argument form with 0, 0 shows no transition.
	 */
	public void startFragment(int type, Bundle bundle) {
	    startFragment(type, bundle, getPushRightInAnimId(), getPushRightOutAnimId());
	}

	/**
	 * 开启一个新的Fragment
	 *@param type
	 *@param bundle
	 *@param inFrom
	 *@param outTo
	 */
	public void startFragment(int type, Bundle bundle, int inFrom, int outTo){
		// When Util.doubleClickFilter returns true the whole call is dropped, including the
		// gesture refresh below.
		if (Util.doubleClickFilter(0L)) {
			return;
		}
		ChatStoryMainActivity curActivity = getCurrMainActivity();
		// An unknown type code gives null, and then no tag is created and nothing is added.
		ChatStoryFragmentBase fragment = getFragmentForType(type, bundle);
		if(null != fragment){
			FragmentTransaction ft = curActivity.getSupportFragmentManager().beginTransaction();
			// Animations are set only when both ids are positive, so 0 for either one shows the
			// fragment without a transition.
			if (inFrom > 0 && outTo > 0) {
				ft.setCustomAnimations(inFrom, outTo);
			}
			// The tag is pushed on the current activity's stack before the commit runs, so the
			// stack already lists the new fragment while the asynchronous transaction is still
			// pending.
			fragment.setFragmentTag(createFragmentTag());
			ft.add(R.id.chat_story_root_layout, fragment, fragment.getFragmentTag());
			// commitAllowingStateLoss lets the transaction run even after the activity saved its
			// state; the change is then not kept on restore.
			ft.commitAllowingStateLoss();
		}
		
		// The swipe gesture depends on the stack size, which has just changed.
		if (APP.getCurrActivity() instanceof ChatStoryMainActivity) {
		    ((ChatStoryMainActivity)APP.getCurrActivity()).refreshGesture();
		}
		
	}
	
	/**
	 * Maps a type code to a new fragment instance and attaches a non-null bundle as its arguments;
	 * for example, type 3 returns a ChatChapterListFragment.
	 */
	public ChatStoryFragmentBase getFragmentForType(int type, Bundle bundle) {
	    ChatStoryFragmentBase result = null;
        switch (type) 
        {
            case TYPE_CHAT_DETAIL:
                result = new ChatStoryDetailFragment();
                break;
            case TYPE_CHAT_USER_HOME:
                result = new ChatStoryUserFragment();
                break;
            case TYPE_CHAPTER_LIST:
                result = new ChatChapterListFragment();
                break;
            case TYPE_CHAT_WRITE_DESC:
                result = new StoryWriteInfoFragment();
                break;
            case TYPE_CHAT_WRITE_DETAIL:
                result = new ChapterWriteMessageFragment();
                break;
            case TYPE_CHAT_WRITE_FINISH:
                result = new ChatStoryWriteFinishFragment();
                break;
            case TYPE_CHAT_CHAPTER_DETAIL:
                result = new ChatStoryChapterDetailFragment();
                break;
            case TYPE_CHAT_READ_FINISH:
                // 阅读结束
                result = new ChatStoryReadFinishFragment();
                break;
            case TYPE_CHAT_READ_PRE:
                result = new ChatStoryPreViewFragment();
                break;
            case TYPE_CHAT_READING_LIST:
                result = new ChatStoryReadingListFragment();
                break;
            case TYPE_CHAT_COMMENTS:
                result = new DetailCommentFragment();
                break;
            default:
                break;
        }
        if (null != bundle && null != result) {
            result.setArguments(bundle);
        }
        return result;
	}

	public void removeTopFragment(){
		removeTopFragment(true);
	}

	/**
	 * With anim false both ids are 0, which also makes the last pop use finishNoAnim instead of
	 * finish.
	 */
	public void removeTopFragment(boolean anim) {
	    if (anim) {
            removeTopFragment(getPushRightInAnimId(), getPushRightOutAnimId(), null);
        } else {
            removeTopFragment(0, 0, null);
        }
	}
	
	/**
	 * 移除最顶部的fragment
	 */
	public void removeTopFragment(boolean anim, Bundle result) {
        if (anim) {
            removeTopFragment(getPushRightInAnimId(), getPushRightOutAnimId(), result);
        } else {
            removeTopFragment(0, 0, result);
        }
    }
	
	/**
	 * Pops the current activity's top fragment. If it was the last one, the activity finishes,
	 * animated when outTo is non-zero. Otherwise the fragment now on top gets result through
	 * setResult, and result may be null.
	 */
	public void removeTopFragment(int inTo, int outTo, Bundle result) {
	    if (getCurrActivityFragmentTag().size() <= 0) {
            return;
        }
        ChatStoryMainActivity curAct = getCurrMainActivity();
        if (null == curAct) {
            return;
        }
        FragmentManager fm = curAct.getSupportFragmentManager();

        FragmentTransaction fts = fm.beginTransaction();
        fts.setCustomAnimations(inTo, outTo);

        Fragment f = fm.findFragmentByTag(getCurrActivityFragmentTag().get(getCurrActivityFragmentTag().size() - 1));
        // When no fragment is found for the top tag, nothing is removed and the tag stays on the
        // stack.
        if (f != null) {
            fts.remove(f).commitAllowingStateLoss();
            // The tag is dropped right after the remove is committed, which keeps the stack in
            // step with the fragment manager.
            getCurrActivityFragmentTag().remove(getCurrActivityFragmentTag().size() - 1);
            if (getCurrActivityFragmentTag().size() == 0) {// fragment全部退出
                // 关闭该栈对应的activity
                if (outTo != 0) {
                    curAct.finish();
                } else {
                    curAct.finishNoAnim();
                }
            } else {// 栈中还有fragment
                f = fm.findFragmentByTag(getCurrActivityFragmentTag().get(getCurrActivityFragmentTag().size() - 1));
                if (f instanceof ChatStoryFragmentBase) {
                    ChatStoryFragmentBase fragment = (ChatStoryFragmentBase) f;
                    fragment.setResult(result);
                }
            }
        }
	}
	
	/**
	 * 一次性移除多个fragment
	 * @param fromTopIndex 从顶部数起开始移除的位置
	 * @param count 移除的个数
	 */
	public void removeFragments(int fromTopIndex, int count, int inTo, int outTo){
	    if (getCurrActivityFragmentTag().size() <= 0) {
	        return;
	    }
	    ChatStoryMainActivity curAct = getCurrMainActivity();
	    if (curAct == null) {
	        return;
	    }
	    
	    FragmentManager fm = curAct.getSupportFragmentManager();
	    for (int i = 0; i < count; ++i) {
	        int index = getCurrActivityFragmentTag().size() - 1 - fromTopIndex;
	        
	        Fragment f = fm.findFragmentByTag(getCurrActivityFragmentTag().get(index));
	        // A tag whose fragment cannot be found stays in the list, but the pass still counts
	        // toward count.
	        if (f != null) {
                FragmentTransaction fts = fm.beginTransaction();
                fts.setCustomAnimations(inTo, outTo);
                fts.remove(f).commitAllowingStateLoss();
                getCurrActivityFragmentTag().remove(index);
                if (getCurrActivityFragmentTag().size() == 0) {// fragment全部退出
                    // 关闭该栈对应的activity
                    if (outTo != 0) {
                        curAct.finish();
                    } else {
                        curAct.finishNoAnim();
                    }
                    // The activity is finishing, so the loop stops here and no screen report is
                    // sent.
                    return;
                } 
            }
	    }
	    
	    // The new top fragment's screen tag is reported again via BEvent.gaSendScreen; unlike
	    // removeTopFragment, no result is handed to it.
	    if (getCurrActivityFragmentTag().size() > 0) {
	        Fragment f = fm.findFragmentByTag(getCurrActivityFragmentTag().get(getCurrActivityFragmentTag().size() - 1));
	        if (f instanceof ChatStoryFragmentBase) { // 重新统计
                ChatStoryFragmentBase beginCurrFragment = (ChatStoryFragmentBase) f;
                BEvent.gaSendScreen(beginCurrFragment.getScreenTag());
                
            }
	    }
	    
	}
	
	/**
	 * 分发物理按键点击事件
	 * @param keyCode
	 * @param event
	 * @return
	 */
	public boolean onFragmentKeyDown(int keyCode, KeyEvent event){
		// Key events reach only the top fragment; false means none handled it, so the activity
		// falls back to its own handling.
		ChatStoryFragmentBase fragment = getTopFragment();
		if(null == fragment){
			return false;
		}
		
		return fragment.onKeyDown(keyCode, event);
	}
	
	public String createFragmentTag(){
		// Post-increment uses the current counter and then advances it; a counter of 4 gives
		// chat_story_fragment4 and leaves 5.
		String tag = FRAGMENT_TAG_HEADER+mFragmentTagEnd++;
		getCurrActivityFragmentTag().add(tag);
		return tag;
	}
	
	/**
	 * Resets the counter but empties only the current activity's stack, not the stacks of
	 * activities behind it.
	 */
	public void clearFragmentTag(){
		mFragmentTagEnd = 0;
		getCurrActivityFragmentTag().clear();
	}

	private static class FragmentManagerHolder{
		
		public static ChatStoryFragmentManager mFragmentManager = new ChatStoryFragmentManager();
	}
	
	public ChatStoryFragmentBase getTopFragment(){
		return getFragmentFromTop(0);
	}

	/**
	 * 倒数第几个Fragment
	 *
	 * @param fromTopIndex
	 * @return
	 */
	public ChatStoryFragmentBase getFragmentFromTop(int fromTopIndex){
		// Returns null when the stack is empty, when no chat activity is in front, or when
		// fromTopIndex reaches past the bottom; 0 means the top.
		if (getCurrActivityFragmentTag().size() <= 0) {
			return null;
		}
		if (getCurrActivityFragmentTag().size() > 0) {
			ChatStoryMainActivity curAct = getCurrMainActivity();
			if (null == curAct) {
				return null;
			}
			FragmentManager fm = curAct.getSupportFragmentManager();
			int index = getCurrActivityFragmentTag().size() - 1 - fromTopIndex;
			if (index >= 0) {
				Fragment f = fm.findFragmentByTag(getCurrActivityFragmentTag().get(index));
				// The cast holds for fragments added by startFragment; a tag whose commit has not
				// run yet gives null.
				return (ChatStoryFragmentBase) f;
			}
		}
		return null;
	}

	/**
	 * 获取顶部的tag
	 * @return
	 */
	public String getTopFragmentTag(){
		// Reads the stacks directly, so unlike getCurrActivityFragmentTag it never creates an
		// empty list.
		if(mFragmentTags.size() > 0 && mFragmentTags.getLast().size() > 0){
			return mFragmentTags.getLast().get(mFragmentTags.getLast().size()-1);
		}
		return null;
	}
	
	/**
	 * Resolved by name through ResourceUtil on the first call and cached; if the lookup gives 0,
	 * it is retried on the next call.
	 */
	private int getPushRightInAnimId() {
        if (mPushRightInAnimId == 0) {
            mPushRightInAnimId = ResourceUtil.getResourceId("push_right_in", "anim");
        }
        return mPushRightInAnimId;
    }
    
    private int getPushRightOutAnimId() {
        if (mPushRightOutAnimId == 0) {
            mPushRightOutAnimId = ResourceUtil.getResourceId("push_right_out", "anim");
        }
        return mPushRightOutAnimId;
    }
}
