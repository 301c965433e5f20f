/*
 * Shows one chat-style story in a fragment: first a cover page, whose image flies in from the
 * geometry given in the arguments, then the story's messages, revealed one at a time by taps or by
 * the mPlayHandler auto-play timer. Story details come from the arguments, or, when there is no
 * fly animation, from a presenter request whose callback fills the arguments and reruns the cover
 * animation. The presenter hands each chapter to setMessages, which keeps the whole list in mBeans
 * while the adapter holds only the revealed prefix. readFinish shows the next-chapter prompt at
 * the end of that list. Like and comment counts are kept on both the cover views and the
 * reading-bar views.
 */
package com.torbedor.iReader.ChatStory.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.ChatStory.R;
import com.torbedor.iReader.ChatStory.ChatStoryFragmentManager;
import com.torbedor.iReader.ChatStory.GAID;
import com.torbedor.iReader.ChatStory.adapter.StoryChatMessageAdapter;
import com.torbedor.iReader.ChatStory.bean.ChatStoryInfoBean;
import com.torbedor.iReader.ChatStory.bean.StoryMessageBean;
import com.torbedor.iReader.ChatStory.bean.StoryMessageExtBean;
import com.torbedor.iReader.ChatStory.bean.StoryMessageItemBean;
import com.torbedor.iReader.ChatStory.presenter.ChatReadPresenter;
import com.torbedor.iReader.ChatStory.ui.ChatDetailCoverGroup;
import com.torbedor.iReader.ChatStory.ui.ChatFlyCoverView;
import com.torbedor.iReader.ChatStory.ui.I.IChatStoryReadView;
import com.torbedor.iReader.ChatStory.ui.ItemSpace;
import com.torbedor.iReader.ChatStory.ui.NumIconView;
import com.torbedor.iReader.ChatStory.ui.ReadProgressView;
import com.torbedor.iReader.ChatStory.ui.ReadRecycleView;
import com.torbedor.iReader.ChatStory.util.DeviceUtil;
import com.torbedor.iReader.ChatStory.util.ShareUtils;
import com.torbedor.iReader.ChatStory.util.StringFilterUtil;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.ChatStoryConstant;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYTitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every button routed through onClick and as the view that
 * ChatReadPresenter calls back into. The presenter is created in onCreateView, so it exists before
 * initView and onViewCreated use it.
 */
public class ChatStoryDetailFragment extends BaseLoadingView implements View.OnClickListener, IChatStoryReadView {

    /**
     * Argument keys for the cover's start position and size, read in onCreateView and passed to
     * the fly animation as its first set of geometry.
     */
    public static String ARGUMENTS_COVER_FROM_LEFT = "mCoverFromLeft";

    public static String ARGUMENTS_COVER_FROM_TOP = "mCoverFromTop";

    public static String ARGUMENTS_COVER_FROM_WIDTH = "mCoverFromWidth";

    public static String ARGUMENTS_COVER_FROM_HEIGHT = "mCoverFromHeight";

    public static String ARGUMENT_COVER_SCALE_LEFT = "mCoverFromLeftScale";

    public static String ARGUMENT_COVER_SCALE_WIDTH = "mCoverFromWidthScale";

    public static String ARGUMENT_COVER_SCALE_HEIGHT = "mCoverFromHeightScale";

    public static String ARGUMENT_COVER_SCALE_TOP = "mCoverFromTopScale";

    /**
     * Handler created in initView. It posts scrolls and view updates to run after the current call
     * returns, on the thread that created it.
     */
    private Handler mHandler;

    private ChatFlyCoverView mFlyCoverView;

    private String mSmallCoverUrl;

    private String mNormalCoverUrl;

    private Bitmap mFromCover;

    /**
     * These defaults apply only when the fragment has no arguments. With arguments, a missing key
     * reads as 0, because Bundle.getInt returns 0 for absent keys.
     */
    private int mFromLeft = 100;

    private int mFromTop = 300;

    private float mFromWidth;

    private float mFromHeight;

    private String mID;

    private ChatReadPresenter mPresenter;

    /**
     * Second set of geometry for the fly animation, passed to startFlyAnim after the start
     * geometry. Its top value is shifted by IMenu.MENU_HEAD_HEI, like mFromTop.
     */
    private int mScaleLeft = 0;

    private int mScaleTop = 0;

    private float mScaleWidth = 0;

    private float mScaleHeight = 0;

    private ZYTitleBar mZYTitleBar;

    private NumIconView mReadLikeView;

    private NumIconView mReadCommentView;

    private View mReadShareView;

    private TextView mStoryName;

    private FrameLayout mReadContainerLayout;

    private ChatDetailCoverGroup mChatDetailCoverGroup;

    private View mPlayView;

    private View mPauseView;

    private ReadRecycleView mReadView;

    private static final int CONTENT_ANIM_DURATION = 100;

    private ReadProgressView mProgress;

    private TextView mTVDes;

    private TextView mTVAuthor;

    private TextView mTVUV;

    private TextView mChapterCount;

    private StoryChatMessageAdapter mAdapter;

    private String mStoryNameText;

    private String mStoryDesText;

    /**
     * Chapter currently shown. It stays -1 until setMessages or setResult sets it, and
     * readNextChapter requests mChapterID + 1.
     */
    private int mChapterID = -1;

    /**
     * Whole message list of the current chapter. The adapter shows only items 0 through its
     * current position, so current position + 1 is the next item to reveal.
     */
    private List<StoryMessageItemBean> mBeans = new ArrayList<>();

    private LinearLayout mChatDetailContentLayout;

    private View mBottomOptionView;

    private NumIconView mLikeView;

    private NumIconView mCommentView;

    private NumIconView mShareView;

    /**
     * Item-spacing decoration, reset in resetReadState whenever a new chapter is loaded.
     */
    private ItemSpace mItemSpace = new ItemSpace();

    private int mChapterCountValue = 0;

    /**
     * Lower bound, in milliseconds, on the delay between two auto-play steps.
     */
    private static final int TIME_MIN = 1500;

    private ObjectAnimator mTitleAnimation;

    private ObjectAnimator mBottomAnimation;

    /**
     * Set when the cover fade or fly animation ends. loadNormalCover swaps in the downloaded cover
     * only after this point; before it, the animation-end handler does the swap from the cache.
     */
    private boolean mIsCoverAnimationEnd = false;

    /**
     * When false, onCreateView hides the root and requests the details, and closing passes true to
     * removeTopFragment.
     */
    private boolean mHasFlyAnimation = true;

    /**
     * Once true, like() does nothing. A story is therefore liked at most once per fragment, and a
     * server vote flag never adds to the counts twice.
     */
    private boolean mIsVote = false;

    private String mPrePageInfo;

    private static final int SCROLL_TIME = 100;

    /**
     * True when a chapter change began while auto-play was running. setMessages then restarts
     * auto-play, and startAutoPlay skips the vibration. A touch down, the pause button or the
     * chapter list clears it.
     */
    private boolean mIsAutoReadNextChapter;

    private View mGotoTop;

    private String mFromPage;

    /**
     * True when the cached small cover was used because no normal cover was cached. The end of the
     * cover animation then tries the normal cover again.
     */
    private boolean mIsUsedSmallCoverAnimation;

    /**
     * Both views are inflated from ViewStubs the first time they are needed and reused after that.
     */
    private View mNeedUpdateView;

    private View mNextChapterView;

    public static final String CHAPTER_ID = "chapter_id";

    public static final int RESULT_LIST = 0;  // 列表发过来的结果

    public static final int RESULT_COMMENT = 1;  // 评论发过来的结果

    /**
     * Auto-play loop. Each message reveals the next item through the touch listener's onClick,
     * then schedules the next message after a delay taken from that item's filtered text: 180 ms
     * per character, capped at 4000 and floored at TIME_MIN. For example, 5 characters give 900,
     * raised to 1500; 10 give 1800; 30 give 5400, cut to 4000.
     */
    private Handler mPlayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Index of the next unrevealed item. Reaching mBeans.size() means the chapter is done,
            // and the loop stops without rescheduling.
            int position = mAdapter.getCurrentPosition() + 1;
            if (position >= mBeans.size()) {// 读完
                readFinish();
            } else {
                mReadTouchListener.onClick();
                int time = 0;
                // Any failure while reading the current item's text leaves time at 0, so the delay
                // falls back to TIME_MIN.
                try {
                    String content = StringFilterUtil.filterString(mAdapter.getCurrentBean().getContent());
                    time = content.length() * 60 * 3;
                    time = Math.min(time, 4000);
                } catch (Exception e) {
                }

                // startAutoPlay sends what 1, which reveals one item at once. Forcing time to 0
                // here makes the following step wait exactly TIME_MIN, whatever the text length.
                if (msg.what == 1) {
                    time = 0;
                }
                mPlayHandler.sendEmptyMessageDelayed(0, time > TIME_MIN ? time : TIME_MIN);
            }
        }
    };

    /**
     * Reading gestures from ReadRecycleView: a tap reveals the next message, a vertical move shows
     * or hides the menus, a long press toggles auto-play, and any touch down stops auto-play.
     */
    private ReadRecycleView.TouchListener mReadTouchListener = new ReadRecycleView.TouchListener() {

        @Override
        public void onClick() {
            if (mBeans != null) {
                // Next index to reveal. Progress is set before the add, so it reports the fraction
                // already read; for example, current position 3 of 10 items gives 0.3.
                int readPosition = mAdapter.getCurrentPosition() + 1;

                if (isReadFinish()) {
                    readFinish();
                    mReadView.scrollToPosition(mAdapter.getCurrentPosition());
                } else {
                    mProgress.setProgress((float) mAdapter.getCurrentPosition() / mBeans.size());
                    mAdapter.addBean(mBeans.get(readPosition));
                    // The scroll is posted so that it runs after the adapter has taken the new
                    // item.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mReadView.scrollToPosition(mAdapter.getCurrentPosition());
                        }
                    });

                    BEvent.gaEvent("ChatStory", "details", "cover_details_read", null);
                    BEvent.gaEvent("ChatStory", "clickreading", "bid_" + mID + "_cid_" + mChapterID, null);
                }
            }

        }

        @Override
        public void onMove(boolean isUp) {
            // A new show or hide is ignored while the title fade is still running, so a move
            // during a fade does not restart it.
            if (mTitleAnimation == null || !mTitleAnimation.isRunning()) {
                showMenu(isUp);
            }
        }

        @Override
        public void onLongClick() {
            if (mReadView.isAutoPlay()) {
                startAutoPlay(false);
            } else {
                // At the end of a chapter the finish prompt is shown first. startAutoPlay(true)
                // then finds nothing left to read and keeps auto-play off.
                if (isReadFinish()) {
                    readFinish();
                }
                startAutoPlay(true);
                BEvent.gaEvent("ChatStory", "details", "cover_details_autoread", null);
                BEvent.gaEvent("ChatStory", "clickautoreading", "bid_" + mID + "_cid_" + mChapterID, null);
            }
        }

        @Override
        public void onDown() {
            // Clearing the flag first means a touch ends a chapter-to-chapter auto-play chain. The
            // play button is hidden again because startAutoPlay(false) may have just shown it.
            mIsAutoReadNextChapter = false;
            startAutoPlay(false);
            mPlayView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * True when the adapter's current position is at or past the last index of mBeans. This
     * includes the case where mBeans is empty.
     */
    private boolean isReadFinish() {
        int readPosition = mAdapter.getCurrentPosition() + 1;
        return readPosition >= mBeans.size();
    }

    /**
     * Fills the progress bar and shows the next-chapter prompt, inflating it from its ViewStub on
     * first use. It fades in from 0.3 to 1 over 300 ms only when it is not already shown, so
     * repeated calls do not restart the fade.
     */
    private void readFinish() {
        mProgress.setProgress(1);
        if (mNextChapterView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.story_read_finish_layout);
            mNextChapterView = viewStub.inflate();
            mNextChapterView.findViewById(R.id.tv_read_finish).setOnClickListener(this);
        }

        if (!mNextChapterView.isShown()) {
            mNextChapterView.setVisibility(View.VISIBLE);
            AlphaAnimation appearAnimation = new AlphaAnimation(0.3f, 1.0f);
            appearAnimation.setDuration(300);
            mNextChapterView.startAnimation(appearAnimation);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cover geometry, the id, cover URLs and page tags all come from the arguments.
        // hasFlyAnimation defaults to true when absent.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mFromLeft = arguments.getInt(ARGUMENTS_COVER_FROM_LEFT);
            mFromTop = arguments.getInt(ARGUMENTS_COVER_FROM_TOP);
            mFromWidth = arguments.getFloat(ARGUMENTS_COVER_FROM_WIDTH);
            mFromHeight = arguments.getFloat(ARGUMENTS_COVER_FROM_HEIGHT);
            mScaleLeft = arguments.getInt(ARGUMENT_COVER_SCALE_LEFT);
            mScaleTop = arguments.getInt(ARGUMENT_COVER_SCALE_TOP);
            mScaleWidth = arguments.getFloat(ARGUMENT_COVER_SCALE_WIDTH);
            mScaleHeight = arguments.getFloat(ARGUMENT_COVER_SCALE_HEIGHT);
            mID = arguments.getString("id");
            mSmallCoverUrl = arguments.getString("cover_small");
            mNormalCoverUrl = arguments.getString("cover_normal");
            mHasFlyAnimation = arguments.getBoolean("hasFlyAnimation", true);
            mFromPage = arguments.getString("fromPage");
            mPrePageInfo = arguments.getString("PrePageInfo");
        }

        // The presenter is created before initView and before any request, so its callbacks have a
        // target.
        setGuestureEnable(false);
        mPresenter = new ChatReadPresenter(this);
        mPresenter.setPrePageInfo(mPrePageInfo);
        mRootView = inflater.inflate(R.layout.fragment_chat_story_detail_layout, null);
        initView();

        /** 加载数据动画执行后会显示信息 */
        if (!mHasFlyAnimation) {
            // The root stays hidden until showStoryDetailView makes it visible after the details
            // arrive. The progress dialog covers the wait.
            mRootView.setVisibility(View.INVISIBLE);
            APP.showProgressDialog(APP.getString(R.string.chat_story_loading_story_info));
            mPresenter.requestStoryInfo(mID);
        }

        return mRootView;
    }

    @Override
    public void initScreenTag() {
        // Initial screen tag. The cover/story change listener replaces it with the cover or
        // content tag as the view switches.
        mScreenTag = "ChatStoryDetailCoverFragment";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mZYTitleBar.setTitleTextColor(getResources().getColor(R.color.public_black));
        mZYTitleBar.getTitleView().setTextSize(16);
        // A restored fragment reads the same keys from the saved state, which onSaveInstanceState
        // fills from the arguments.
        Bundle bundle;
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getArguments();
        }
        if (bundle != null) {
            mID = bundle.getString("id");
            // The first message request uses chapter -1, the same value mChapterID starts with.
            mPresenter.requestMessageList(mID, -1);
            mStoryNameText = bundle.getString("book_name");
            mStoryDesText = bundle.getString("des");
            String authorName = bundle.getString("author_name");
            mChapterCountValue = bundle.getInt("chapter_count");
            // One chapter or fewer hides the chapter range. For example, 12 chapters show "1-12"
            // followed by the chapter string.
            if (mChapterCountValue <= 1) {
                mChapterCount.setVisibility(View.INVISIBLE);
            } else {
                mChapterCount.setText("1-" + mChapterCountValue + getContext().getResources().getString(R.string.story_chapter));
            }
            // Missing counts read as 0.
            int likeNum = bundle.getInt("num_like");
            int commentNum = bundle.getInt("num_comment");
            // like() sets mIsVote itself and does nothing once it is already set
            if (bundle.getBoolean("is_vote")) {
                like(false, false);
            }

            // Counts are set after like(false, false), which only changes icons, so the server's
            // like count is not raised by one.
            mLikeView.setNum(likeNum);
            mReadLikeView.setNum(likeNum);
            mReadLikeView.setType(1);
            mCommentView.setNum(commentNum);
            mReadCommentView.setNum(commentNum);
            mReadCommentView.setType(1);
            String readUv = bundle.getString("uv");

            showStoryDetailInfo(mStoryNameText, mStoryDesText, authorName, mChapterCountValue, readUv);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies every argument into the saved state so that onViewCreated can rebuild from it
        // after recreation.
        super.onSaveInstanceState(outState);

        outState.putAll(getArguments());
    }

    /**
     * 初始化页面
     */
    protected void initView() {
        // Looks up every view from mRootView, so it must run after the layout is inflated in
        // onCreateView. It also starts the cover animation at its end.
        mFlyCoverView = (ChatFlyCoverView) findViewById(R.id.chat_detail_cover);
        mReadContainerLayout = (FrameLayout) findViewById(R.id.chat_read_container_layout);
        mChatDetailContentLayout = (LinearLayout) findViewById(R.id.chat_detail_content_layout);
        mZYTitleBar = (ZYTitleBar) findViewById(R.id.chat_story_title);
        // On notch screens the title bar grows by IMenu.MENU_HEAD_HEI and pads its content down by
        // the same amount. This keeps a 57 dp content area under the added top padding.
        if (DeviceUtil.isNotchScreen()) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(getContext(), 57) + IMenu.MENU_HEAD_HEI);
            mZYTitleBar.setPadding(0, IMenu.MENU_HEAD_HEI, 0, 0);
            mZYTitleBar.setLayoutParams(layoutParams);
        }
        mChatDetailCoverGroup = (ChatDetailCoverGroup) findViewById(R.id.chat_read_root);
        /** 给封面容器传递id和来源页 */
        mChatDetailCoverGroup.mID = mID;
        mChatDetailCoverGroup.mFromPage = mFromPage;
        mPauseView = findViewById(R.id.btn_story_pause);
        mPlayView = findViewById(R.id.btn_story_play);
        mReadView = (ReadRecycleView) findViewById(R.id.message_recycleview);
        mReadView.addItemDecoration(mItemSpace);
        mTVDes = (TextView) findViewById(R.id.chat_detail_desc_text);
        mTVAuthor = (TextView) findViewById(R.id.chat_detail_author_text);
        mTVUV = (TextView) findViewById(R.id.chat_uv_read_text);
        mChapterCount = (TextView) findViewById(R.id.chat_detail_chapter_text);
        mChapterCount.setOnClickListener(this);
        mStoryName = (TextView) findViewById(R.id.chat_detail_bookname_text);
        // 最大宽度为屏幕的3/4，防止标题太长
        mStoryName.setMaxWidth(DeviceInfor.DisplayWidth() * 3 / 4);

        mGotoTop = findViewById(R.id.read_to_top);

        // The adapter starts empty; setMessages fills it for each chapter.
        mAdapter = new StoryChatMessageAdapter(getActivity());
        mReadView.setAdapter(mAdapter);
        mReadView.setHasFixedSize(true);
        mHandler = new Handler();

        ImageView backView = mZYTitleBar.getLeftIconView();
        Drawable backDrawable = getResources().getDrawable(R.mipmap.chat_story_back);
        backView.setImageDrawable(backDrawable);

        mPauseView.setOnClickListener(this);
        mPlayView.setOnClickListener(this);
        mGotoTop.setOnClickListener(this);
        mReadView.setReadTouchListener(mReadTouchListener);
        // The back icon returns from the story view to the cover view rather than closing the
        // fragment.
        mZYTitleBar.getLeftIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChatDetailCoverGroup.toCoverView();
                BEvent.gaEvent("ChatStory", "details", "cover_details_back", null);
            }
        });
        // Each switch between cover view and story view resends the screen tag. quit stops
        // auto-play before closing.
        mChatDetailCoverGroup.setOnCoverStoryViewChangeListener(new ChatDetailCoverGroup.OnCoverStoryViewChangeListener() {
            @Override
            public void onChange(boolean isCoverView) {
                if (isCoverView) {
                    mScreenTag = "ChatStoryDetailCoverFragment";
                } else {
                    mScreenTag = "ChatStoryDetailContentFragment";
                }

                BEvent.gaSendScreen(mScreenTag);
            }

            @Override
            public void quit() {
                if (mReadView.isAutoPlay()) {
                    startAutoPlay(false);
                }

                closeChatStory();
            }
        });

        // Tapping the cover opens the story view, except while the fly animation is still running.
        mChatDetailCoverGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mFlyCoverView.isRunning()) {
                    mChatDetailCoverGroup.toStoryView(true);
                }
            }
        });

        mBottomOptionView = findViewById(R.id.read_bottom_option);
        mReadCommentView = (NumIconView) findViewById(R.id.read_comment);
        mReadLikeView = (NumIconView) findViewById(R.id.read_like);
        mReadShareView = findViewById(R.id.read_share);

        mBottomOptionView.setOnClickListener(this);
        mReadCommentView.setOnClickListener(this);
        mReadLikeView.setOnClickListener(this);
        mReadShareView.setOnClickListener(this);

        mReadCommentView.setTextColor(R.color.num_read_color);
        mReadLikeView.setTextColor(R.color.num_read_color);

        mProgress = (ReadProgressView) findViewById(R.id.read_progress);

        mLikeView = (NumIconView) findViewById(R.id.btn_cover_like);
        mCommentView = (NumIconView) findViewById(R.id.btn_cover_comment);
        mLikeView.setOnClickListener(this);
        mCommentView.setOnClickListener(this);

        mShareView = (NumIconView) findViewById(R.id.btn_cover_share);
        mShareView.setOnClickListener(this);
        // The share button shows only its icon, with no count.
        mShareView.hideNum();

        // Runs now with the cover URLs from the arguments. showStoryDetailView runs it again once
        // fetched details provide the URLs.
        initFlyCoverAnimation();

        // After each scroll-state change, the go-to-top button appears only when the first visible
        // item index is above 4 and auto-play is off. Any exception, such as having no child at
        // index 0, is printed and leaves the button unchanged.
        mReadView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                try {
                    int firstVisiblePosition = mReadView.getLayoutManager().getPosition(recyclerView.getChildAt(0));
                    if (firstVisiblePosition > 4 && !mReadView.isAutoPlay()) {
                        mGotoTop.setVisibility(View.VISIBLE);
                    } else {
                        mGotoTop.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示基本信息
     */
    private void showStoryDetailInfo(String name, String desc, String authorName, int chapterCount, String readUv) {
        mTVDes.setText(desc);
        // Text narrower than the screen width minus 16 dp on each side raises the view's bottom
        // margin by 15 dp. Empty or longer text keeps the layout's margin.
        if (!TextUtils.isEmpty(desc) && mTVDes.getPaint().measureText(desc) < DeviceInfor.DisplayWidth() - Util.dipToPixel(mTVDes.getContext(), 16) * 2) {
            LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) mTVDes.getLayoutParams();
            ll.bottomMargin -= Util.dipToPixel(mTVDes.getContext(), 15);
            mTVDes.setLayoutParams(ll);
        }
        mStoryName.setText(name);
        mTVAuthor.setText(getContext().getResources().getString(R.string.story_author) + authorName);
        // Visibility follows the mChapterCountValue field, while the text uses the chapterCount
        // parameter.
        if (mChapterCountValue <= 1) {
            mChapterCount.setVisibility(View.INVISIBLE);
        } else {
            mChapterCount.setVisibility(View.VISIBLE);
            mChapterCount.setText("1-" + chapterCount + getContext().getResources().getString(R.string.story_chapter));
        }
        mChapterCount.setText("1-" + chapterCount + getContext().getResources().getString(R.string.story_chapter));
        // The readers count shows only for a positive integer. Zero or a negative value hides it;
        // null or non-numeric text also hides it, through the caught NumberFormatException.
        try {
            Integer readUvValue = Integer.valueOf(readUv);
            if (readUvValue > 0) {
                mTVUV.setVisibility(View.VISIBLE);
                mTVUV.setText(String.format(getContext().getResources().getString(R.string.story_uv), readUvValue));
            } else {
                mTVUV.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            mTVUV.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
    }

    /**
     * 初始化飞起动画
     */
    private void initFlyCoverAnimation() {
        // Cleared so that a cover download arriving during this run waits for the new animation to
        // end.
        mIsCoverAnimationEnd = false;
        // Prefers the normal cover from the image cache. Without it, the cached small cover is
        // used, and a normal-cover download starts when the URL begins with "http".
        String filePath = FileDownloadConfig.getDownloadFullIconPathHashCode(mNormalCoverUrl);
        Bitmap normalCoverBitmap = VolleyLoader.getInstance().getCachedBitmap(filePath, ChatStoryConstant.NORMAL_IMAGE_WIDTH, ChatStoryConstant.NORMAL_IMAGE_HEIGHT);
        if (normalCoverBitmap == null) {
            filePath = FileDownloadConfig.getDownloadFullIconPathHashCode(mSmallCoverUrl);
            mFromCover = VolleyLoader.getInstance().getCachedBitmap(filePath, ChatStoryConstant.IMAGE_WIDTH, ChatStoryConstant.IMAGE_HEIGHT);
            mIsUsedSmallCoverAnimation = true;
            if (!TextUtils.isEmpty(mNormalCoverUrl) && mNormalCoverUrl.startsWith("http")) {
                loadNormalCover();
            }
        } else {
            mFromCover = normalCoverBitmap;
            mIsUsedSmallCoverAnimation = false;
        }

        // Shared end handler for both the fly animation and the fade. It marks the cover done,
        // then, on the handler, shows the content, swaps in the normal cover if it reached the
        // cache during the animation, and fades the content in.
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIsCoverAnimationEnd = true;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mReadContainerLayout.setVisibility(View.VISIBLE);
                        mChatDetailContentLayout.setVisibility(View.VISIBLE);
                        if (mIsUsedSmallCoverAnimation) {
                            String filePath = FileDownloadConfig.getDownloadFullIconPathHashCode(mNormalCoverUrl);
                            Bitmap normalCoverBitmap = VolleyLoader.getInstance().getCachedBitmap(filePath);

                            if (normalCoverBitmap != null && !normalCoverBitmap.isRecycled()) {
                                mFlyCoverView.changeBitmapCover(normalCoverBitmap);
                            }
                        }
                        startContentShowAnimation();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        // The fly animation runs only when there is a bitmap and a fly animation was requested.
        // Otherwise the default or cached cover is shown directly and faded from 0.5 to 1 over 500
        // ms, so the same listener still ends this step.
        if (mFromCover != null && mHasFlyAnimation) {
            mFlyCoverView.startFlyAnim(mFromCover, mFromLeft, mFromTop - IMenu.MENU_HEAD_HEI, mFromWidth, mFromHeight,
                    mScaleLeft, mScaleTop - IMenu.MENU_HEAD_HEI, mScaleWidth, mScaleHeight, listener);
        } else {
            if (mFromCover == null) {
                mFromCover = VolleyLoader.getInstance().get(getActivity(), R.mipmap.default_cover);
                mFlyCoverView.setBitmapNoAnimation(mFromCover);
            } else {
                mFlyCoverView.changeBitmapCover(mFromCover);
            }
            AlphaAnimation animation = new AlphaAnimation(0.5f, 1);
            animation.setDuration(500);
            animation.setAnimationListener(listener);
            mFlyCoverView.startAnimation(animation);
        }
    }

    /**
     * 加载高清封面
     */
    private void loadNormalCover() {
        // Downloads only when the normal cover is not in the cache yet.
        String filePath = FileDownloadConfig.getDownloadFullIconPathHashCode(mNormalCoverUrl);
        Bitmap normalCoverBitmap = VolleyLoader.getInstance().getCachedBitmap(filePath, ChatStoryConstant.NORMAL_IMAGE_WIDTH, ChatStoryConstant.NORMAL_IMAGE_HEIGHT);
        if (normalCoverBitmap == null) {
            VolleyLoader.getInstance().get(mNormalCoverUrl, filePath, new ImageListener() {
                @Override
                public void onResponse(ImageContainer imageContainer, boolean isImmediate) {
                    // The result is applied only while the fragment is alive and after the cover
                    // animation has ended. Earlier results are left to the animation-end handler,
                    // which reads the cache. Errors are ignored, and the small cover stays.
                    if (!isFinish() && mFlyCoverView != null && mIsCoverAnimationEnd && imageContainer.getBitmap() != null && !imageContainer.getBitmap().isRecycled()) {
                        mFlyCoverView.changeBitmapCover(imageContainer.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {

                }
            }, ChatStoryConstant.NORMAL_IMAGE_WIDTH, ChatStoryConstant.NORMAL_IMAGE_HEIGHT);
        }
    }

    /**
     * 内容显示动画
     */
    private void startContentShowAnimation() {
        // Fades the content layout from transparent to opaque over CONTENT_ANIM_DURATION ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mChatDetailContentLayout, "alpha", 0.0f, 1.0f);
        objectAnimator.setInterpolator(new AccelerateInterpolator());
        objectAnimator.setDuration(CONTENT_ANIM_DURATION);
        objectAnimator.start();
    }

    /**
     * 内容隐藏动画
     */
    private void startContentHideAnimation() {
        // Reverse of the show fade, used when closing from the cover page.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mChatDetailContentLayout, "alpha", 1.0f, 0.0f);
        objectAnimator.setInterpolator(new AccelerateInterpolator());
        objectAnimator.setDuration(CONTENT_ANIM_DURATION);
        objectAnimator.start();
    }

    /**
     * 重置阅读状态
     */
    private void resetReadState() {
        // Clears everything from the previous chapter before new messages are added. It hides the
        // finish prompt, resets spacing, hides the title bar, empties the adapter, and turns
        // auto-play off with both buttons hidden.
        if (mNextChapterView != null) {
            mNextChapterView.setVisibility(View.INVISIBLE);
        }
        mItemSpace.reset();
        mZYTitleBar.setAlpha(0);
        mAdapter.clearAll();
        mReadView.setAutoPlay(false);
        mPlayView.setVisibility(View.INVISIBLE);
        mPauseView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. While auto-play runs, the first press only stops it; otherwise
        // closeChatStory handles the press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // 如果正在自动播放先停止播放
            if (mReadView.isAutoPlay()) {
                startAutoPlay(false);
                return true;
            }
            closeChatStory();
            return true;
        } else {
            return false;
        }
    }

    private void closeChatStory() {
        // The close is ignored during a double-click window or while the cover group or the fly
        // view is animating, so only one close runs at a time.
        if (Util.doubleClickFilter(0) || mChatDetailCoverGroup.isAnimation() || mFlyCoverView.isRunning()) {
            return;
        }

        // From the cover page the fragment closes; from the story view it first returns to the
        // cover.
        if (mChatDetailCoverGroup.isInCover()) {
            startContentHideAnimation();
            // With a fly animation, the cover flies back before the fragment is removed. If
            // startBackAnim reports that it did not start, removal happens at once instead.
            if (mFlyCoverView.hasAnimation()) {
                mReadContainerLayout.setVisibility(View.GONE);
                mChatDetailContentLayout.setVisibility(View.GONE);
                boolean isStartAnimation = mFlyCoverView.startBackAnim(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // When this is the activity's only fragment, the activity result carries
                        // the story id and whether the last chapter was open. For example, chapter
                        // 5 of 5 gives true.
                        if (ChatStoryFragmentManager.getInstance().getCurrActivityFragmentSize() == 1) {
                            Intent intent = new Intent();
                            intent.putExtra("storyId", mID);
                            intent.putExtra("readLast", mChapterID == mChapterCountValue);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                        }

                        ChatStoryFragmentManager.getInstance().removeTopFragment(!mHasFlyAnimation, null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                if (!isStartAnimation) {
                    ChatStoryFragmentManager.getInstance().removeTopFragment(!mHasFlyAnimation);
                }
                BEvent.gaEvent("ChatStory", "details", "cover_details_back", null);
            } else {
                ChatStoryFragmentManager.getInstance().removeTopFragment(!mHasFlyAnimation);

                if (mNeedUpdateView != null && mNeedUpdateView.getVisibility() == View.VISIBLE) {
                    BEvent.gaEvent("ChatStory", "lvup", "cover_lvup_back", null);
                } else {
                    BEvent.gaEvent("ChatStory", "cover_back" + GAID.getFromPageTag(mFromPage), "cover_" + mID, null);
                }
            }
            // The read position is saved on every close from the cover page, whichever removal
            // path ran.
            mPresenter.saveReadPosition(mID, mChapterID, mAdapter.getCurrentPosition());
        } else if (!mChatDetailCoverGroup.isInCover()) {
            mChatDetailCoverGroup.toCoverView();
        }
    }

    @Override
    public void onRetryClick() {
        // Retries the chapter that was last set, or -1 if no chapter has loaded yet.
        mPresenter.requestMessageList(mID, mChapterID);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_read_finish:

                readNextChapter();

                break;
            case R.id.btn_story_pause:
                mIsAutoReadNextChapter = false;
                startAutoPlay(false);
                BEvent.gaEvent("ChatStory", "details", "cover_details_autoreadstop", null);
                break;
            case R.id.btn_story_play:
                startAutoPlay(true);
                BEvent.gaEvent("ChatStory", "details", "cover_details_autoreadstart", null);

                break;
            case R.id.read_comment:
            // Auto-play is stopped before the comments open. Both comment buttons share this path
            // and differ only in the event sent.
            case R.id.btn_cover_comment: {
                startAutoPlay(false);
                Bundle bundle = new Bundle();
                bundle.putString("topicId", mID);
                bundle.putString("channel", "chatstory");
                ChatStoryFragmentManager.getInstance().startFragment(ChatStoryFragmentManager.TYPE_CHAT_COMMENTS, bundle);
                if (v.getId() == R.id.btn_cover_comment) {
                    BEvent.gaEvent("ChatStory", "cover_comment", mID, null);
                } else {
                    BEvent.gaEvent("ChatStory", "detail_comment", mID, null);
                }
                break;
            }
            case R.id.read_like:
            case R.id.btn_cover_like:
                if (v.getId() == R.id.btn_cover_like) {
                    BEvent.gaEvent("ChatStory", "cover_like", mID, null);
                } else {
                    BEvent.gaEvent("ChatStory", "detail_like", mID, null);
                }

                // Posts the like and raises both counts by one. A second press does nothing,
                // because like() checks mIsVote.
                like(true, true);

                break;
            case R.id.read_share:
            case R.id.btn_cover_share:
                ShareUtils.toShare(mID, mStoryNameText, mStoryDesText, mSmallCoverUrl, "read");
                BEvent.gaEvent("ChatStory", "details", "cover_details_share", null);
                if (v.getId() == R.id.btn_cover_share) {
                    BEvent.gaEvent("ChatStory", "cover_share", mID, null);
                } else {
                    BEvent.gaEvent("ChatStory", "detail_share", mID, null);
                }
                break;

            case R.id.read_to_top:
                BEvent.gaEvent("ChatStory", "top", "top_click", null);
                // Scrolls smoothly to the first message and makes the title bar fully visible
                // again.
                mReadView.smoothScrollToPosition(0);
                mZYTitleBar.setAlpha(1);
                break;
            case R.id.chat_detail_chapter_text: {
                // Clears the chapter-to-chapter flag so that a chapter chosen from the list does
                // not start auto-play.
                mIsAutoReadNextChapter = false;
                Bundle bundle = new Bundle();
                bundle.putString("tid", mID);
                ChatStoryFragmentManager.getInstance().startFragment(ChatStoryFragmentManager.TYPE_CHAPTER_LIST, bundle);

                BEvent.gaEvent("ChatStory", "cover_content" + GAID.getFromPageTag(mFromPage), "cover_" + mID, null);

                break;
            }
            case R.id.chat_story_update:
                openGpAppDetail();
                BEvent.gaEvent("ChatStory", "lvup", "cover_lvup_upnow", null);
                break;
        }
    }

    /**
     * 加载详情失败处理
     */
    @Override
    public void showStoryDetailFailure() {
        APP.showToast(R.string.chat_story_loading_story_info_fail);
        // A failed detail load shows the toast and then closes this fragment.
        removeTopFragment();
    }

    /**
     * 加载详情成功处理
     *
     * @param bean
     */
    @Override
    public void showStoryDetailView(final ChatStoryInfoBean bean) {
        // Runs on the application's handler. The isFinish check skips it when the fragment has
        // already finished.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinish()) {
                    APP.hideProgressDialog();
                    // The fetched details are written into the arguments under the keys
                    // onViewCreated reads, so onSaveInstanceState saves them for recreation.
                    Bundle bundle = getArguments();
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    bundle.putString("id", mID);
                    bundle.putString("book_name", bean.name);
                    bundle.putString("des", bean.desc);
                    bundle.putString("author_name", bean.author);
                    bundle.putInt("chapter_count", bean.chapterCount);
                    bundle.putString("uv", String.valueOf(bean.readUv));
                    bundle.putString("cover_small", bean.smallCoverUrl);
                    bundle.putString("cover_normal", bean.normalCoverUrl);
                    mStoryNameText = bean.name;
                    mStoryDesText = bean.desc;
                    mChapterCountValue = bean.chapterCount;
                    mSmallCoverUrl = bean.smallCoverUrl;
                    mNormalCoverUrl = bean.normalCoverUrl;
                    showStoryDetailInfo(mStoryNameText, mStoryDesText, bean.author, bean.chapterCount, String.valueOf(bean.readUv));
                    // The cover animation runs again now that the cover URLs are known.
                    initFlyCoverAnimation();
                    mRootView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 设置消息内容
     *
     * @param bean
     */
    @Override
    public void setMessages(final StoryMessageBean bean) {
        // Chapter data is applied on mHandler and dropped if the fragment has finished in the
        // meantime.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinish()) {
                    // 更新评论数和喜欢数
                    setCommentNum(bean.getCommentCount());
                    // A server vote flag only switches the like icons; the counts come from the
                    // next lines.
                    if (bean.isVote()) {
                        like(false, false);
                    }
                    mLikeView.setNum(bean.getVoteCount());
                    mReadLikeView.setNum(bean.getVoteCount());

                    StoryMessageExtBean extBean = bean.getExtBean();
                    // There are three outcomes. A chapter needing payment shows the update prompt
                    // from its stub. A finished story seen from the story view opens the
                    // read-finish page. Anything else loads the chapter.
                    if (extBean.isNeedPay()) {
                        if (mNeedUpdateView == null) {
                            ViewStub viewStub = (ViewStub) findViewById(R.id.store_need_update);
                            mNeedUpdateView = viewStub.inflate();
                            mNeedUpdateView.findViewById(R.id.chat_story_update).setOnClickListener(ChatStoryDetailFragment.this);
                        }
                        mNeedUpdateView.setVisibility(View.VISIBLE);
                    } else if (extBean.isFinished() && !mChatDetailCoverGroup.isInCover()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("ID", mID);
                        bundle.putString("textdes", mStoryDesText);
                        bundle.putString("textname", mStoryNameText);
                        bundle.putString("coverUrl", mSmallCoverUrl);
                        ChatStoryFragmentManager.getInstance().startFragment(ChatStoryFragmentManager.TYPE_CHAT_READ_FINISH, bundle);
                    } else {
                        // 记录id，恢复的时候用
                        mChapterID = Integer.valueOf(bean.getChapterID());
                        mZYTitleBar.setTitleText(bean.getChapterName());
                        // The start position resumes a saved read inside this chapter.
                        final int position = bean.getStartPosition();
                        mReadView.setVisibility(View.VISIBLE);
                        mBeans = bean.getBeans();
                        if (mBeans != null && !mBeans.isEmpty()) {
                            resetReadState();
                            // A start position inside the list reveals items 0 through that
                            // position; for example, position 3 of 10 adds 4 items. Position 0, or
                            // one past the end, reveals only the first item.
                            if (position != 0 && bean.getStartPosition() <= mBeans.size() - 1) {
                                mAdapter.addBeans(mBeans.subList(0, position + 1));
                            } else {
                                mAdapter.addBean(mBeans.get(0));
                            }
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mReadView.scrollToPosition(position);
                                }
                            });
                            // Progress is the revealed index divided by the list size; for
                            // example, 3 of 10 gives 0.3.
                            mProgress.setProgress((float) mAdapter.getCurrentPosition() / mBeans.size(),false);
                        }

                        // Continues auto-play into this chapter when readNextChapter began while
                        // auto-play was running.
                        if (mIsAutoReadNextChapter) {
                            startAutoPlay(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Keeps the reading-bar and cover comment counts equal.
     */
    private void setCommentNum(int commentNum) {
        mReadCommentView.setNum(commentNum);
        mCommentView.setNum(commentNum);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued auto-play steps so that none runs after destruction, then calls the
        // presenter's destroyUI.
        mPlayHandler.removeCallbacksAndMessages(null);
        mPresenter.destroyUI();
    }

    /**
     * isHide true fades the title bar and the bottom bar to transparent over 300 ms; false fades
     * them back in and hides the finish prompt. Running animators are cancelled first, so the new
     * ones start from the current alpha.
     */
    private void showMenu(boolean isHide) {
        if (mTitleAnimation != null) {
            mTitleAnimation.cancel();
        }
        if (mBottomAnimation != null) {
            mBottomAnimation.cancel();
        }
        if (isHide) {
            mTitleAnimation = ObjectAnimator.ofFloat(mZYTitleBar, "alpha", mZYTitleBar.getAlpha(), 0.0f).setDuration(300);
            mBottomAnimation = ObjectAnimator.ofFloat(mBottomOptionView, "alpha", mZYTitleBar.getAlpha(), 0.0f).setDuration(300);
        } else {
            mTitleAnimation = ObjectAnimator.ofFloat(mZYTitleBar, "alpha", mZYTitleBar.getAlpha(), 1.0f).setDuration(300);
            mBottomAnimation = ObjectAnimator.ofFloat(mBottomOptionView, "alpha", mZYTitleBar.getAlpha(), 1.0f).setDuration(300);

            if (mNextChapterView != null) {
                mNextChapterView.setVisibility(View.INVISIBLE);
            }
        }

        mTitleAnimation.start();
        mBottomAnimation.start();
    }

    private void startAutoPlay(boolean isStart) {
        // Clears any queued step first so that only one auto-play chain exists. Starting at the
        // end of a chapter turns auto-play off and shows the finish prompt instead.
        mPlayHandler.removeCallbacksAndMessages(null);
        if (isReadFinish() && isStart) {
            mPauseView.setVisibility(View.INVISIBLE);
            mPlayView.setVisibility(View.INVISIBLE);
            mReadView.setAutoPlay(false);
            readFinish();
        } else {
            if (isStart) {
                // Starting hides the menus and vibrates for 50 ms, unless auto-play is continuing
                // into a new chapter. It then shows the pause button and sends what 1, which
                // reveals the next item immediately.
                showMenu(true);
                Activity activity = getActivity();
                if (activity != null && !mIsAutoReadNextChapter) {
                    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(50);
                }

                mProgress.setVisibility(View.VISIBLE);
                mPauseView.setVisibility(View.VISIBLE);
                mPlayView.setVisibility(View.INVISIBLE);
                mPlayHandler.sendEmptyMessage(1);
                mReadView.setAutoPlay(true);

            } else {
                // Stopping shows the play button only when the pause button was showing, so a stop
                // while already stopped leaves both buttons hidden.
                if (mPauseView.isShown()) {
                    mPlayView.setVisibility(View.VISIBLE);
                }
                mPauseView.setVisibility(View.INVISIBLE);
                mReadView.setAutoPlay(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only once at least the second item has been revealed.
        if (mAdapter.getCurrentPosition() >= 1) {
            mPresenter.saveReadPosition(mID, mChapterID, mAdapter.getCurrentPosition());
        }
    }

    @Override
    public void hideLoadingView() {
        // An empty chapter hides the loading view at once; a null or non-empty list waits 200 ms.
        if (mBeans != null && mBeans.isEmpty()) {
            super.hideLoadingView();
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    /** 延时隐藏加载视图 */
                    ChatStoryDetailFragment.super.hideLoadingView();
                }
            }, 200);
        }
    }

    /**
     * 返回传递过来的值
     *
     * @param result
     */
    @Override
    public void setResult(Bundle result) {
        super.setResult(result);
        if (result != null) {
            // A missing type reads as 0, which is RESULT_LIST: auto-play stops, the chosen chapter
            // is requested and the story view opens. Any other type means a comment was sent, and
            // both comment counts rise by one.
            if (result.getInt("type", 0) == RESULT_LIST) {
                startAutoPlay(false);
                mPlayHandler.removeCallbacksAndMessages(null);
                mChapterID = result.getInt(CHAPTER_ID);
                mPresenter.requestMessageList(mID, mChapterID);
                mChatDetailCoverGroup.toStoryView(false);
            } else {
                // 评论发送过来的
                mReadCommentView.setNum(mReadCommentView.getNum() + 1);
                mCommentView.setNum(mCommentView.getNum() + 1);
            }
        }
    }

    private void readNextChapter() {
        // Remembers whether auto-play was on, so that setMessages can resume it in the next
        // chapter.
        mIsAutoReadNextChapter = mReadView.isAutoPlay();
        startAutoPlay(false);
        mPresenter.requestMessageList(mID, mChapterID + 1);

        BEvent.gaEvent("ChatStory", "details", "cover_details_next", null);
    }

    /**
     * 打开googleplay应用
     */
    public static void openGpAppDetail() {
        // Opens the store page for this app's own package name through the market scheme, limited
        // to the com.android.vending package.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String appName = APP.getPackageName();
        String url = "market://details?id=" + appName;
        intent.setData(Uri.parse(url));
        intent.setPackage("com.android.vending");
        APP.startActivity(intent);
    }

    /**
     * Marks the story as liked, once only. It swaps both like icons, optionally posts the like
     * through the presenter, and optionally raises both counts by one. Server-reported votes call
     * it with (false, false), so only the icons change.
     */
    private void like(boolean request, boolean add) {
        if (mIsVote) {
            return;
        }
        mIsVote = true;
        mReadLikeView.setImageResource(R.mipmap.icon_chat_story_read_like_yes_bottom);
        mLikeView.setImageResource(R.mipmap.icon_chat_story_like_detail_yes);
        if (request) {
            mPresenter.postLike(mID);
        }
        if (add) {
            mReadLikeView.setNum(mReadLikeView.getNum() + 1);
            mLikeView.setNum(mLikeView.getNum() + 1);
        }
    }
}
