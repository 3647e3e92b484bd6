/*
 * Shows one radio blog post and its comments, and lets the viewer comment by text or by a
 * held-to-record voice clip, praise the post, delete their own post, follow or unfollow the
 * author, add or remove the author as a contact, or open a chat. The post arrives either as a
 * parcelled Blog in the intent, which is bound at once, or as ids that GetBlogInfoTask fetches
 * before bindViews builds the list header. bindViews then starts GetCommentsTask, and the
 * relationship value it returns decides which item set the shared settings popup shows. Each
 * network call runs in an AsyncTask subclass whose onPostExecute updates views, the popup items or
 * the local follow table, and most starters refuse to launch a second task of a kind while one is
 * still running. One RadioVoicePlayControler is shared by the header and the comment adapter, and
 * voice recording reports back through a Handler so that a finished clip is sent as a comment.
 */
package com.obdato.mblog.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.chat.ChatActivity;
import com.obdato.mblog.db.DBIdolColumns;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.AddContactResult;
import com.obdato.mblog.radio.adapter.CommentsListAdapter;
import com.obdato.mblog.radio.entry.Blog;
import com.obdato.mblog.radio.entry.BlogContent;
import com.obdato.mblog.radio.entry.Comment;
import com.obdato.mblog.radio.entry.CommentInfo;
import com.obdato.mblog.radio.entry.TransmitContent;
import com.obdato.mblog.radio.util.AudioRecorderThread;
import com.obdato.mblog.radio.util.PopupWindowBuilder;
import com.obdato.mblog.radio.util.RadioVoicePlayControler;
import com.obdato.mblog.radio.util.UserInfoSpan;
import com.obdato.mblog.utils.DateUtils;
import com.obdato.mblog.utils.LinkUtil;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.UIUtil;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.WebImageView;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.http.ParseException;

/**
 * The activity is its own click, touch and list-item listener, and each callback dispatches on the
 * view id or the list position it receives.
 */
public class RadioBlogDetailActivity extends Activity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {
    /**
     * Intent extra keys: KEY_BLOG carries a whole parcelled Blog, while the other three are read
     * only when no Blog was passed and the post must be fetched by id.
     */
    public static final String KEY_BLOG = "blogInfo";
    public static final String KEY_COMMENT = "commentId";
    public static final String KEY_BLOG_ID = "blogId";
    public static final String KEY_OBDATO = "obdato";

    private static final int COMMENT_ADAPTER_INVALID_POS = -1;
    /**
     * 转发微语语音播放的位置标识
     * 在VoicePlayControler的curPos上使用
     */
    private static final int TR_BLOG_PROGRESS_POS = -3;

    /**
     * 微语正文语音播放的位置标识
     * 在VoicePlayControler的curPos上使用
     */
    private static final int BLOG_DOWNLOAD_PROGRESS = -2;
    
    /**
     * Request code for the author's profile screen; onActivityResult reads a relationship "state"
     * back from it to refresh the menu and the title buttons.
     */
    private static final int REQUEST_VIEW_DETAIL = 16;

    /**
     * Dialog ids for showDialog and onCreateDialog; the two comment dialogs are derived from the
     * first, giving 1, 2 and 3.
     */
    private static final int DIALOG_DELETE_BLOG = 1;
    private static final int DIALOG_COMMENT = DIALOG_DELETE_BLOG + 1;
    private static final int DIALOG_COMMENT_ME = DIALOG_DELETE_BLOG + 2;
    
    /**
     * Kept after the popup is created, so that later task results can call setItems on the same
     * builder and replace the items the open menu offers.
     */
    private PopupWindowBuilder mBuilder;
    private PopupWindow mDailSettingPop;
    /**
     * Id of the post's author, taken from the Blog or from the intent extras; follow, contact,
     * chat, comment and praise requests all use it as the target user.
     */
    private long mObdato;
    private ListView mListView;
    private LinearLayout mTextCommentLayout, mVoiceCommentLayout, mRecLayout;
    private ViewStub mRecLayoutStub;
    private EditText mCommentEditText;
    private ImageButton mSwitchVoice, mSwitchText;
    private Button mSendVoice;
    private ImageView mUnplayIndicator, mTrUnplayIndicator;
    private ProgressBar mPlayProgressIndicator, mTrPlayProgressIndicator, mFooterRefreshProgress;
    private TextView mRecordTimeText, mPraise, mFooterRefreshText;
    /**
     * Created in bindViews; besides the comment rows it holds the current page number and which
     * row is marked as playing.
     */
    private CommentsListAdapter mCommentsListAdapter;

    /**
     * Stays null until the post is bound, so the actions that read the author's name or content
     * check it first.
     */
    private Blog mBlog;
    /**
     * Each task reference lets its starter check the status and skip a new request while the
     * previous one has not finished.
     */
    private GetCommentsTask mGetCommentsTask;
    private CommentBlogTask mCommentBlogTask;
    private PraiseBlogTask mPraiseTask;
    private DeleteBlogTask mDeleteBlogTask;

    /**
     * The caller's "req_id" extra, passed back unchanged in the result intents for praise and
     * delete so the caller can tell which request they answer.
     */
    private String mRequestFromType;

    /**
     * Set only after a praise succeeds; the back button and the back key both turn it into a
     * "praiseBlog" result for the caller.
     */
    private boolean mIsPraised;
    /**
     * 微语id
     */
    private String mBlogId;

    /**
     * Given to the comment adapter in bindViews, so the header voices and the comment voices are
     * all played by this one controller.
     */
    private RadioVoicePlayControler mVoicePlayer;

    private File mVoiceFile;
    private AudioRecorderThread mRecorder;
    /**
     * Created lazily in ensureRecLayout and handed to each new recorder thread; it forwards the
     * recorder's messages to handleMessage.
     */
    private Handler mRecordHandler;
    /**
     * 录音时长
     */
    int interval;

    /**
     * True from the press on the voice button until release or until the recorder reports an error
     * or a finished clip; while true, a second press starts no new recorder.
     */
    private boolean started;
    private TraceSomebodyTask mTraceSomebodyTask;
    private AddContactTask mAddContactTask;
    private DeleteContactTask mDeleteContactTask;
    private AbortTraceTask mAbortTraceTask;
    /**
     * Filled by AddContactTask when a contact is added, and put into the dial intent by
     * onDailContact.
     */
    private String mContactTelephone;

    /**
     * Indicator fields used here are assigned in bindViews, which also creates the adapter and the
     * click handlers that start playback.
     */
    RadioVoicePlayControler.SimpleVoicePlayListener mVoiceListener = new RadioVoicePlayControler.SimpleVoicePlayListener() {

        @Override
        public void onAllCompleted(int position) {
            // After playback ends, both header indicators return to the idle icon and the
            // adapter's playing row is cleared with -1.
            mUnplayIndicator.setVisibility(View.VISIBLE);
            mTrUnplayIndicator.setVisibility(View.VISIBLE);
            mPlayProgressIndicator.setVisibility(View.GONE);
            mTrPlayProgressIndicator.setVisibility(View.GONE);
            mCommentsListAdapter.setPlayPosition(-1);
            mCommentsListAdapter.notifyDataSetChanged();
        }

        @Override
        public void onStartSpecified(int position) {
            // position is the value passed to playString: -2 for the blog voice, -3 for the
            // forwarded voice, and otherwise a comment row index.
            switch (position) {
            case BLOG_DOWNLOAD_PROGRESS:
                mUnplayIndicator.setVisibility(View.INVISIBLE);
                mPlayProgressIndicator.setVisibility(View.VISIBLE);
                mCommentsListAdapter.setPlayPosition(-1);
                mCommentsListAdapter.notifyDataSetChanged();
                break;
            case TR_BLOG_PROGRESS_POS:
                mTrPlayProgressIndicator.setVisibility(View.VISIBLE);
                mTrUnplayIndicator.setVisibility(View.INVISIBLE);
                mCommentsListAdapter.setPlayPosition(-1);
                mCommentsListAdapter.notifyDataSetChanged();
                break;
            // A comment row is starting, so both header indicators go back to idle and the adapter
            // marks that row; with position 2, the third comment shows as playing.
            default:
                mUnplayIndicator.setVisibility(View.VISIBLE);
                mTrUnplayIndicator.setVisibility(View.VISIBLE);
                mPlayProgressIndicator.setVisibility(View.GONE);
                mTrPlayProgressIndicator.setVisibility(View.GONE);
                mCommentsListAdapter.setPlayPosition(position);
                mCommentsListAdapter.notifyDataSetChanged();
                break;
            }
        }
    };
    /**
     * Four item sets for the settings popup, one per relationship with the author; their fixed
     * sizes of 5, 4, 5 and 2 match what initePopArrays fills.
     */
    private String[] mListenedArray = new String[5];
    private String[] mUnlistenedArray = new String[4];
    private String[] mContactArray = new String[5];
    private String[] mMineArray = new String[2];

    /**
     * Items are matched by their displayed text, not by index, so the same handler serves all four
     * item sets and the resource array used before comments load.
     */
    PopupWindowBuilder.PopOnItemClickListener mPopOnItemClickListener = new PopupWindowBuilder.PopOnItemClickListener() {

        @Override
        public void onPopItemClick(PopupWindow popWindow, View v, int which) {
            TextView tv = (TextView) v;
            String txt = tv.getText().toString();
            // An item whose text equals none of these strings does nothing except close the popup.
            if (txt.equals(getString(R.string.send_message))) {
                sendMessage();
            } else if (txt.equals(getString(R.string.at_him))) {
                mentionSb();
            } else if (txt.equals(getString(R.string.comment_and_transmit))) {
                commentAndTransmit(null);
            } else if (txt.equals(getString(R.string.add_contact))) {
                onAddToContact();
            } else if (txt.equals(getString(R.string.abort_trace_ta))) {
                onAbortListen();
            } else if (txt.equals(getString(R.string.trace_ta))) {
                onListen();
            } else if (txt.equals(getString(R.string.delete_contact))) {
                onDeleteContact();
            } else if (txt.equals(getString(R.string.call_contact))) {
                onDailContact();
            } else if (txt.equals(getString(R.string.delete_blog))) {
                onDeleteBlog();
            } else if (txt.equals(getString(R.string.transmit))) {
                transmit();
            }
            // The popup closes after any item, including one that matched nothing.
            popWindow.dismiss();
        }
    };

    /**
     * Adapter index of the comment last tapped; onItemClick sets it before showing a comment
     * dialog, and the dialog's listener reads it when an item is chosen.
     */
    private int mCommentPosition;

    /**
     * showDialog reuses a dialog once created, so the clicked row is read from mCommentPosition at
     * click time rather than being fixed when the dialog is built.
     */
    DialogInterface.OnClickListener mCommentItemClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            int adapterPos = mCommentPosition;
            long obdato = mCommentsListAdapter.getObdato(adapterPos);
            // which follows the item order in onCreateDialog; a reply to a commenter named Ann
            // opens the compose screen prefilled with the reply string followed by "@Ann:".
            if (which == 0) { // 回复
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.reply)).append("@").append(mCommentsListAdapter.getName(adapterPos))
                        .append(":");
                commentAndTransmit(sb.toString());
            } else if (which == 1) { // 查看资料
                String name = mCommentsListAdapter.getName(adapterPos);
                Intent intent = new Intent(RadioBlogDetailActivity.this, RadioUserMainActivity.class);
                intent.putExtra("user_info_obdato", obdato);
                intent.putExtra("user_info_name", name);
                startActivity(intent);
            } else if (which == 2) { // 发私信
                Comment comment = (Comment) mCommentsListAdapter.getItem(adapterPos);
                if (comment != null) {
                    ChatActivity.open(RadioBlogDetailActivity.this, comment.getMimier(), comment.getName(), comment
                            .getHead());
                }
            }
        }
    };

    /**
     * Views are set up before the intent is read, because bindViews, reached either directly or
     * through GetBlogInfoTask, expects the list and the player to exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_blog_detail);
        MobclickAgent.onError(this);
        setupViews();

        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        // Read even when there are no other extras, so the result intents can always echo it.
        mRequestFromType = intent.getStringExtra("req_id");
        if (extra != null) {
            Blog blog = extra.getParcelable(KEY_BLOG);
            // Without a parcelled Blog, the post is fetched by id; the author id defaults to 0
            // when the extra is absent, as it is when a forwarded post opens this screen.
            if (blog == null) {
                String commentId = extra.getString(KEY_COMMENT);
                mBlogId = extra.getString(KEY_BLOG_ID);
                long obdato = extra.getLong(KEY_OBDATO, 0);
                mObdato = obdato;
                // Passed as strings in the order author id, blog id, comment id; GetBlogInfoTask
                // parses the first back to a long and binds the post when the call succeeds.
                new GetBlogInfoTask().execute(new String[] { Util.getString(obdato), mBlogId, commentId });
            } else {
                // With a parcelled Blog nothing is fetched: ids are copied from it and the header
                // and comments are set up at once.
                mBlog = blog;
                mObdato = blog.getMimier();
                mBlogId = blog.getBlogId();
                bindViews(blog);
            }
        }
    }

    /**
     * Looks up the fixed parts of the layout and wires the comment input; the post header itself
     * is built later by bindViews.
     */
    private void setupViews() {
        mListView = (ListView) findViewById(R.id.blog_detail_list);
        mTextCommentLayout = (LinearLayout) findViewById(R.id.text_comment_layout);
        mVoiceCommentLayout = (LinearLayout) findViewById(R.id.voice_comment_layout);
        mCommentEditText = (EditText) findViewById(R.id.comment_text_content);
        mSwitchVoice = (ImageButton) findViewById(R.id.switch_voice_comment);
        mSwitchText = (ImageButton) findViewById(R.id.switch_text_comment);
        // The two switch buttons toggle between the text input row and the voice button row, in
        // onClick.
        mSwitchVoice.setOnClickListener(this);
        mSwitchText.setOnClickListener(this);
        Button send = (Button) findViewById(R.id.send_comment_btn);
        send.setOnClickListener(this);

        mSendVoice = (Button) findViewById(R.id.voice_comment_btn);
        // A touch listener rather than a click listener, because recording lasts from the press
        // until the finger is released.
        mSendVoice.setOnTouchListener(this);
        mListView.setOnItemClickListener(this);
        mRecLayoutStub = (ViewStub) findViewById(R.id.record_stub);

        // Created before any post is bound, because bindViews passes this player to the comment
        // adapter.
        mVoicePlayer = new RadioVoicePlayControler();
        mVoicePlayer.setPlayListener(mVoiceListener);

        // This runs before the intent is read, so mObdato is still 0 when
        // initializeSettingPopWindow compares it. The menu is replaced later, from the
        // relationship GetCommentsTask returns.
        initePopArrays();
        initializeSettingPopWindow();
    }

    /**
     * The four sets share their first entries: message, mention and comment-and-forward appear in
     * the first three, and the author's own set reuses only comment-and-forward.
     */
    private void initePopArrays() {
        mListenedArray[0] = getString(R.string.send_message);
        mListenedArray[1] = getString(R.string.at_him);
        mListenedArray[2] = getString(R.string.comment_and_transmit);
        mListenedArray[3] = getString(R.string.add_contact);
        mListenedArray[4] = getString(R.string.abort_trace_ta);

        mUnlistenedArray[0] = mListenedArray[0];
        mUnlistenedArray[1] = mListenedArray[1];
        mUnlistenedArray[2] = mListenedArray[2];
        // The non-follower set ends with forward instead of the add-contact and unfollow actions.
        mUnlistenedArray[3] = getString(R.string.transmit);
        
        mContactArray[0] = mListenedArray[0];
        mContactArray[1] = mListenedArray[1];
        mContactArray[2] = mListenedArray[2];
        // Contacts get delete and call actions in place of add contact and unfollow.
        mContactArray[3] = getString(R.string.delete_contact);
        mContactArray[4] = getString(R.string.call_contact);
        
        // On the viewer's own post only commenting with forward and deleting are offered.
        mMineArray[0] = mListenedArray[2];
        mMineArray[1] = getString(R.string.delete_blog);
    }

    /**
     * Builds the post header from the Blog and attaches it to the list, then starts the first
     * comment load; the author row lives in the activity layout, the rest in an inflated header.
     */
    private void bindViews(Blog blog) {
        BlogContent content = blog.getContent();

        // Inflated with no parent, so it can be added as a list header below; its children are
        // found through blogContent, not through findViewById on the activity.
        ViewGroup blogContent = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.radio_blog_detail_head, null);
        mPlayProgressIndicator = (ProgressBar) blogContent.findViewById(R.id.voice_progress);
        mTrPlayProgressIndicator = (ProgressBar) blogContent.findViewById(R.id.forward_progress);
        mUnplayIndicator = (ImageView) blogContent.findViewById(R.id.voice_indicator);
        mTrUnplayIndicator = (ImageView) blogContent.findViewById(R.id.forward_indicator);

        // 个人信息
        RelativeLayout infoLayout = (RelativeLayout) findViewById(R.id.info_layout);
        infoLayout.setOnClickListener(this);

        WebImageView portraint = (WebImageView) findViewById(R.id.avatar);
        String head = blog.getHead();
        // Without a head image string the avatar keeps whatever the layout gives it; with one, the
        // image is loaded from the derived URL with a small default head as fallback.
        if (!TextUtils.isEmpty(head)) {
            String headStr = SpaceUtils.getOriginalUrl(head);
            portraint.setImageUrl(headStr, SpaceUtils.getCachePortraitFile(head), R.drawable.default_head_small);
        }

        TextView userName = (TextView) findViewById(R.id.user_name);
        userName.setText(blog.getName());

        TextView shareTo = (TextView) findViewById(R.id.share_to_circle);
        String circle = blog.getCircleName();
        int type = blog.getCircleType();
        // No circle name means the post went to all circles; a circle type of 1 also gets the
        // private-circle icon next to that label.
        if (TextUtils.isEmpty(circle)) {
            shareTo.setText(R.string.all_circle);
            if (1 == type) {
                shareTo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_private_circle_small, 0, 0, 0);
            }
        } else {
            shareTo.setText(blog.getCircleName());
        }
        TextView blogTime = (TextView) blogContent.findViewById(R.id.blog_create_time);
        // Creation time is shown as month-day and hour:minute, for example "03-07 14:05".
        blogTime.setText(DateUtils.format(blog.getCreateTime(), "MM-dd HH:mm"));

        TextView blogLocation = (TextView) blogContent.findViewById(R.id.blog_place);
        // The place label is hidden when the post has no address name.
        if (TextUtils.isEmpty(blog.getAddressName())) {
            blogLocation.setVisibility(View.GONE);
        } else {
            blogLocation.setVisibility(View.VISIBLE);
            blogLocation.setText(blog.getAddressName());
        }

        // The praise count is always shown; an already praised post gets the praised style and no
        // click listener, so only unpraised posts can be praised here.
        mPraise = (TextView) blogContent.findViewById(R.id.praise);
        mPraise.setText(Util.getString(blog.getSupportNum()));
        if (blog.isSupport()) {
            mPraise.setBackgroundResource(R.drawable.praised_bg);
            mPraise.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tag_praised, 0, 0, 0);
            mPraise.setTextColor(Color.WHITE);
        } else {
            mPraise.setOnClickListener(this);
        }
        // 正文
        final String blogVoice = content.getVoice();
        RelativeLayout blogVoiceLayout = (RelativeLayout) blogContent.findViewById(R.id.blog_voice_layout);
        // The voice row appears only when the post has a voice string, showing its tab name, voice
        // text and formatted length.
        if (!TextUtils.isEmpty(blogVoice)) {
            TextView tag = (TextView) blogVoiceLayout.findViewById(R.id.blog_voice_tag);
            tag.setText(SpaceUtils.getTabNameById(blog.getTabId()));

            TextView voiceText = (TextView) blogVoiceLayout.findViewById(R.id.blog_voice_text);
            voiceText.setText(content.getVoiceStr());
            TextView voiceLength = (TextView) blogVoiceLayout.findViewById(R.id.blog_voice_length);
            voiceLength.setText(SpaceUtils.getFormatedVoiceTime(content.getVoiceLength()));

            blogVoiceLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps are ignored while the player is downloading; otherwise any other item
                    // at curPos is stopped first, then this voice is paused, resumed or started.
                    if (!mVoicePlayer.isDownload()) {
                        if (mVoicePlayer.curPos != BLOG_DOWNLOAD_PROGRESS) {
                            mVoicePlayer.stopPlay();
                        }
                        if (mVoicePlayer.isPlay()) {
                            mVoicePlayer.pause();
                        } else if (mVoicePlayer.isPause()) {
                            mVoicePlayer.continuePlay();
                        } else {
                            // Started with position -2, so the listener shows the progress bar on
                            // the blog voice row and clears any comment row highlight.
                            mVoicePlayer.playString(blogVoice, BLOG_DOWNLOAD_PROGRESS);
                        }
                    }
                }
            });
        } else {
            blogVoiceLayout.setVisibility(View.GONE);
        }
        final String blogPicturestr = content.getPicture();

        WebImageView blogPicture = (WebImageView) blogContent.findViewById(R.id.blog_picture2);
        // The picture is shown only when present; the URL is built from the picture string with
        // the arguments shown and is also the key for its cache file.
        if (!TextUtils.isEmpty(blogPicturestr)) {
            blogPicture.setVisibility(View.VISIBLE);
            String url = SpaceUtils.getImageUrl(blogPicturestr, true, "sl2");
            blogPicture.setImageUrl(url, SpaceUtils.getCacheImageFile(url), R.drawable.default_pic_230_failure);
            blogPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full picture string, not the display URL, is passed on to the image
                    // viewer.
                    Intent intent = new Intent(RadioBlogDetailActivity.this, MultiImageViewActivity.class);
                    intent.putExtra("image_extra", blogPicturestr);
                    startActivity(intent);
                }
            });
        } else {
            blogPicture.setVisibility(View.GONE);
        }

        TextView blogText = (TextView) blogContent.findViewById(R.id.blog_content_text);
        // Empty text hides the text view; link detection below still runs on it.
        if (TextUtils.isEmpty(content.getText())) {
            blogText.setVisibility(View.GONE);
        } else {
            blogText.setText(content.getText());
        }
        // Mentions become links to a user page: the transform drops the first character of the
        // match, so "@Ann" links to "Ann".
        LinkUtil.addLinks(blogText, Util.getAtPattern(), new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return match.group(0).substring(1);
            }
        }, RadioUserMainActivity.class);
        // Share tags become links to a post list: '#' is replaced by spaces and the result
        // trimmed, so "#music#" links to "music".
        LinkUtil.addLinks(blogText, Util.getSharePattern(), new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return match.group(0).replace('#', ' ').trim();
            }
        }, WeiYuBlogListActivity.class);
        // 转发
        TransmitContent transmit = content.getTransmit();
        // The forwarded block is shown only when the post forwards another; tapping it opens that
        // post by id in a new instance of this activity.
        RelativeLayout forwardLayout = (RelativeLayout) blogContent.findViewById(R.id.forward_layout);
        if (transmit != null) {
            forwardLayout.setVisibility(View.VISIBLE);
            forwardLayout.setOnClickListener(this);
            RelativeLayout forwardVoiceLayout = (RelativeLayout) blogContent.findViewById(R.id.blog_forward_voice_layout);
            final String forwardVoice = transmit.getVoice();
            if (!TextUtils.isEmpty(forwardVoice)) {
                TextView tag = (TextView) forwardVoiceLayout.findViewById(R.id.forward_voice_tag);
                tag.setText(SpaceUtils.getTabNameById(transmit.getTabId()));
                TextView voiceText = (TextView) forwardVoiceLayout.findViewById(R.id.forward_voice_text);
                voiceText.setText(transmit.getVoiceStr());
                TextView voiceLength = (TextView) forwardVoiceLayout.findViewById(R.id.forward_voice_length);
                voiceLength.setText(SpaceUtils.getFormatedVoiceTime(transmit.getVoiceLength()));
                forwardVoiceLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Same toggle as the blog voice, but under position -3, so the listener
                        // drives the forwarded row's progress bar and idle icon.
                        if (!mVoicePlayer.isDownload()) {
                            if (mVoicePlayer.curPos != TR_BLOG_PROGRESS_POS) {
                                mVoicePlayer.stopPlay();
                            }
                            if (mVoicePlayer.isPlay()) {
                                mVoicePlayer.pause();
                            } else if (mVoicePlayer.isPause()) {
                                mVoicePlayer.continuePlay();
                            } else {
                                mVoicePlayer.playString(forwardVoice, TR_BLOG_PROGRESS_POS);
                            }
                        }
                    }
                });
            } else {
                forwardVoiceLayout.setVisibility(View.GONE);
            }
            final String forwardPicturestr = transmit.getPicture();
            WebImageView forwardPicture = (WebImageView) blogContent.findViewById(R.id.forward_picture2);
            // Same handling as the main picture: shown only when present, loaded from the derived
            // URL, opened full size on tap.
            if (!TextUtils.isEmpty(forwardPicturestr)) {
                String furl = SpaceUtils.getImageUrl(forwardPicturestr, true, "sl2");
                forwardPicture.setVisibility(View.VISIBLE);
                forwardPicture.setImageUrl(furl, SpaceUtils.getCacheImageFile(furl),
                        R.drawable.default_pic_230_failure);
                forwardPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(RadioBlogDetailActivity.this, MultiImageViewActivity.class);
                        intent.putExtra("image_extra", forwardPicturestr);
                        startActivity(intent);
                    }
                });
            } else {
                forwardPicture.setVisibility(View.GONE);
            }
            TextView forwardText = (TextView) blogContent.findViewById(R.id.forward_content_text);
            String trName = transmit.getName();
            // A missing forwarded name becomes "", so the span below still has a valid range.
            if (TextUtils.isEmpty(trName)) {
                trName = "";
            }
            StringBuffer sb = new StringBuffer(trName);
            sb.append(":").append(transmit.getText());
            SpannableString ss = new SpannableString(sb);
            // The span covers the name plus the colon: for "Ann" the text is "Ann:…" and the span
            // runs from 0 to 4; with no name it covers only ":".
            ss.setSpan(new UserInfoSpan(trName), 0, trName.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            forwardText.setText(ss);
            LinkUtil.addLinks(forwardText, Util.getAtPattern(), new Linkify.TransformFilter() {
                @Override
                public String transformUrl(Matcher match, String url) {
                    return match.group(0).substring(1);
                }
            }, RadioUserMainActivity.class);
            LinkUtil.addLinks(forwardText, Util.getSharePattern(), new Linkify.TransformFilter() {
                @Override
                public String transformUrl(Matcher match, String url) {
                    return match.group(0).replace('#', ' ').trim();
                }
            }, WeiYuBlogListActivity.class);
        } else {
            forwardLayout.setVisibility(View.GONE);
        }
        // Plain text header labelling the comment section; it becomes the second list header,
        // after the post itself.
        TextView tv = new TextView(this);
        tv.setText(R.string.comment);
        tv.setTextColor(getResources().getColor(R.color.default_text_color));
        tv.setTextSize(16);
        tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.FILL_PARENT));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(5, 2, 0, 2);
        RadioVoicePlayControler player = mVoicePlayer;
        mCommentsListAdapter = new CommentsListAdapter(this, player);
        // Both headers and the footer are added before setAdapter, which older ListView versions
        // require; onItemClick relies on this order when it maps positions to comment rows.
        mListView.addHeaderView(blogContent);
        mListView.addHeaderView(tv);
        setupListFooter();

        mListView.setAdapter(mCommentsListAdapter);
        // The first comment page loads as soon as the adapter is attached; its result also picks
        // the popup items for the viewer's relationship to the author.
        new GetCommentsTask().execute(mBlogId);
    }

    /**
     * The footer shows loading state and doubles as the "load more" control, since onItemClick
     * treats a tap on the position after the last comment as a request for the next page.
     */
    private void setupListFooter() {
        View footerView = getLayoutInflater().inflate(R.layout.list_refresh_header, null);
        mFooterRefreshText = (TextView) footerView.findViewById(R.id.refresh_text);
        mFooterRefreshProgress = (ProgressBar) footerView.findViewById(R.id.refresh_progress);
        mListView.addFooterView(footerView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Opens the forwarded post with only its blog id, so the new screen takes the fetch path
        // in onCreate; nothing happens when the forwarded post has no id.
        case R.id.forward_layout: { // 一条转发被点击，则打开这条微语
            TransmitContent tc = mBlog.getContent().getTransmit();
            String id = tc.getBlogId();
            if (id != null) {
                Intent in = new Intent(this, RadioBlogDetailActivity.class);
                in.putExtra(KEY_BLOG_ID, id);
                startActivity(in);
            }
            break;
        }
        // CLEAR_TOP keeps a single profile screen on the back stack; the profile may report a
        // changed relationship through onActivityResult.
        case R.id.info_layout:
            if (mBlog != null) {
                Intent i = new Intent();
                i.setClass(this, RadioUserMainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("user_info_obdato", mObdato);
                i.putExtra("user_info_name", mBlog.getName());
                startActivityForResult(i, REQUEST_VIEW_DETAIL);
            }
            break;
        // Hiding the keyboard matters because the text field is no longer visible once the voice
        // row replaces it.
        case R.id.switch_voice_comment:
            mTextCommentLayout.setVisibility(View.GONE);
            mVoiceCommentLayout.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
            break;
        // Focus is requested before showSoftInput, since the keyboard is only shown for a focused
        // view.
        case R.id.switch_text_comment:
            mTextCommentLayout.setVisibility(View.VISIBLE);
            mVoiceCommentLayout.setVisibility(View.GONE);
            mCommentEditText.requestFocus();
            InputMethodManager immr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            immr.showSoftInput(mCommentEditText, 0);
            break;
        case R.id.send_comment_btn:
            String content = mCommentEditText.getEditableText().toString();
            // Empty text is rejected with a tip; a text comment is sent with no voice file.
            if (!TextUtils.isEmpty(content)) {
                sendComment(content, null);
            } else {
                Toast.makeText(getApplicationContext(), R.string.empty_comment_tips, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.praise:
            // A new praise starts only when there is no task yet or the last one has finished;
            // otherwise the tap is ignored.
            if ((mPraiseTask != null && mPraiseTask.getStatus() == AsyncTask.Status.RUNNING)
                    || (mPraiseTask != null && mPraiseTask.getStatus() != AsyncTask.Status.FINISHED)) {
            } else {
                String obdato = String.valueOf(UserInfoManager.getMimier());
                // Arguments are the viewer's id, the author's id and the blog id, all as strings;
                // PraiseBlogTask parses the two ids back to longs.
                mPraiseTask = (PraiseBlogTask) new PraiseBlogTask().execute(obdato, String.valueOf(mObdato),
                        String.valueOf(mBlogId));
            }
            break;

        default:
            break;
        }
    }
    
    /**
     * Only results from the profile screen opened by the author row are handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode && requestCode == REQUEST_VIEW_DETAIL) {
            if (data != null) {
                // A missing "state" gives -1 and changes nothing; states 1 to 4 mirror the
                // relationship values from GetCommentsTask, with 1 showing the follow button
                // instead of forward.
                switch (data.getIntExtra("state", -1)) {
                case 1:
                    mBuilder.setItems(mUnlistenedArray, mPopOnItemClickListener);
                    findViewById(R.id.unlisten).setVisibility(View.VISIBLE);
                    findViewById(R.id.transmit_blog).setVisibility(View.GONE);
                    break;
                case 2:
                    mBuilder.setItems(mListenedArray, mPopOnItemClickListener);
                    findViewById(R.id.unlisten).setVisibility(View.GONE);
                    findViewById(R.id.transmit_blog).setVisibility(View.VISIBLE);
                    break;
                case 3:
                    mBuilder.setItems(mContactArray, mPopOnItemClickListener);
                    findViewById(R.id.unlisten).setVisibility(View.GONE);
                    findViewById(R.id.transmit_blog).setVisibility(View.VISIBLE);
                    break;
                case 4:
                    mBuilder.setItems(mMineArray, mPopOnItemClickListener);
                    findViewById(R.id.unlisten).setVisibility(View.GONE);
                    findViewById(R.id.transmit_blog).setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the popup if the builder is gone before the framework restores saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (mBuilder == null) {
            initializeSettingPopWindow();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * At most one comment upload runs at a time; a send while one is still running is dropped
     * without notice.
     */
    private void sendComment(String content, File voiceFile) {
        if (mCommentBlogTask == null || mCommentBlogTask.getStatus() == AsyncTask.Status.FINISHED) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            // A voice comment can carry no text, so null content is sent as an empty string.
            String s = content == null ? "" : content;
            mCommentBlogTask = (CommentBlogTask) new CommentBlogTask(voiceFile).execute(s);
        }
    }

    /**
     * Records only for the voice button; every touch it gets is consumed by returning true.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
        case R.id.voice_comment_btn:
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // started keeps a second press from creating a second recorder while the first is
                // still active.
                if (!started) {
                    // ensureRecLayout must come first: it creates mRecordHandler, which the new
                    // recorder is then given.
                    ensureRecLayout();
                    mRecorder = new AudioRecorderThread();
                    mRecorder.setHandler(mRecordHandler);
                    started = true;
                    mSendVoice.setText(R.string.loosen_send_comment);
                    mSendVoice.setBackgroundResource(R.drawable.ic_button_bg_pressed);
                    mRecorder.start();
                    // Any playing voice is stopped so it does not run during recording.
                    mVoicePlayer.stopPlay();
                }
                return true;
            }
            // Release, cancel or a touch outside ends the recording. The result then arrives as message
            // 9997 or 9998.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                if (mRecorder.isRecord()) {
                    mRecorder.stopRecording();
                    started = false;
                    mRecLayout.setVisibility(View.GONE);
                    mSendVoice.setText(R.string.press_to_record_a_voice_comment);
                    mSendVoice.setBackgroundResource(R.drawable.ic_button_bg_normal);
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // Only a recorder that is still recording is stopped here; the result then arrives
                // through the handler, and the button is reset at once.
                if (mRecorder.isRecord()) {
                    mRecorder.stopRecording();
                    started = false;
                    mRecLayout.setVisibility(View.GONE);
                    mSendVoice.setText(R.string.press_to_record_a_voice_comment);
                    mSendVoice.setBackgroundResource(R.drawable.ic_button_bg_normal);
                }
                return true;
            }
            // Other actions on the voice button, such as moves, leave the inner switch and fall
            // through to the outer default, which also returns true.
            default:
                break;
            }
            default:
                return true;
        }
    }
    
    /**
     * Public so the layout can route clicks on the title bar views here; the cases handle back,
     * the settings popup, forward and follow.
     */
    public void bindViewClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            // A successful praise is reported to the caller before finishing, so it can update its
            // own count.
            if (mIsPraised) {
                Intent i = new Intent();
                i.putExtra("result", "praiseBlog");
                i.putExtra("req_id", mRequestFromType);
                setResult(RESULT_OK, i);
            }
            finish();
            break;
        case R.id.settings:
            // The popup is shown below the settings view only when it is not already open.
            if(!mDailSettingPop.isShowing()) {
                mDailSettingPop.showAsDropDown(v);
            }
            break;
        case R.id.transmit_blog:
            transmit();
            break;
        case R.id.unlisten:
            onListen();
            break;
        default:
            break;
        }
    }
    
    /**
     * Builds the popup once with a first item set; task and profile results later replace the
     * items through mBuilder.
     */
    private void initializeSettingPopWindow() {
        mBuilder = new PopupWindowBuilder(this);
        String[] initStr;
        // The viewer's own post gets the own-post set; any other gets the item set from the
        // resource array until comments report the relationship.
        if (mObdato == UserInfoManager.getMimier()) {
            initStr = mMineArray;
        } else {
            initStr = getResources().getStringArray(R.array.user_operation);
        }
        mDailSettingPop = mBuilder.setItems(initStr, mPopOnItemClickListener)
                .create();
    }

    /**
     * Prepares the recording overlay and the message handler before each recording.
     */
    private void ensureRecLayout() {
        // A ViewStub can be inflated only once, so its layout is kept in mRecLayout and reused
        // afterwards.
        if (mRecLayout == null) {
            mRecLayout = (LinearLayout) mRecLayoutStub.inflate();
            mRecordTimeText = (TextView) mRecLayout.findViewById(R.id.rec_time);
        }
        mRecLayout.setVisibility(View.VISIBLE);
        if (mRecordHandler == null) {
            // Created on the UI thread during the touch event, so recorder messages are handled on
            // that thread and may touch views.
            mRecordHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    RadioBlogDetailActivity.this.handleMessage(msg);
                }
            };
        }
    }

    /**
     * Handles progress, too-short, failed-to-start and finished messages from the recorder thread.
     */
    protected void handleMessage(Message msg) {
        switch (msg.what) {
        case AudioRecorderThread.REFRESH_AUDIO_TIME: { // 录音进度
            // arg2 carries the elapsed recording time; it is kept in interval, which
            // CommentBlogTask sends with the clip.
            interval = msg.arg2;
            String st = SpaceUtils.getFormatedRecordTime(interval);
            mRecordTimeText.setText(getString(R.string.rec_time, st));
            break;
        }
        // A too-short clip only clears started and shows a tip; nothing is sent.
        case AudioRecorderThread.AUDIO_DURATION_ERROR: // 录音时间过短
            started = false;
            Toast.makeText(this, R.string.rec_time_shot, Toast.LENGTH_SHORT).show();
            break;
        // When the recorder cannot start, the overlay and button are reset here, since no release
        // will stop a recording.
        case AudioRecorderThread.AUDIO_RECORDER_NOT_STARTED: // 录音出错
            started = false;
            mRecLayout.setVisibility(View.GONE);
            mSendVoice.setText(R.string.press_to_record_a_voice_comment);
            mSendVoice.setBackgroundResource(R.drawable.ic_button_bg_normal);
            Toast.makeText(this, R.string.rec_io_error, Toast.LENGTH_SHORT).show();
            break;
        // A finished clip is sent at once, together with whatever text is in the comment field.
        case AudioRecorderThread.AUDIO_RECORD_FINISHED: { // 录音完成，发送语音评论
            started = false;
            mRecLayout.setVisibility(View.GONE);
            File audioFile = mRecorder.getAudioFile();
            mSendVoice.setText(R.string.press_to_record_a_voice_comment);
            mSendVoice.setBackgroundResource(R.drawable.ic_button_bg_normal);
            Toast.makeText(this, R.string.sending_comment, Toast.LENGTH_SHORT).show();
            sendComment(mCommentEditText.getText().toString(), audioFile);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Builds the delete confirmation and the two comment menus; showDialog caches each dialog
     * after its first creation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (DIALOG_DELETE_BLOG == id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_alert_titile);
            builder.setMessage(R.string.sure_delete).setPositiveButton(R.string.dialog_yes,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The blog id is read when the user confirms, not when the dialog is
                            // built.
                            mDeleteBlogTask = (DeleteBlogTask) new DeleteBlogTask().execute(mBlogId);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.dialog_no, null);
            dialog = builder.create();
        } else if (DIALOG_COMMENT == id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.comment);
            // Item order must match the which values in mCommentItemClickListener: 0 reply, 1
            // profile, 2 message.
            String[] items = { getString(R.string.reply_comment), getString(R.string.profile_overview),
                    getString(R.string.send_message) };
            builder.setItems(items, mCommentItemClickListener);
            dialog = builder.create();
        } else if (DIALOG_COMMENT_ME == id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.comment);
            // The viewer's own comment gets only reply and profile.
            String[] items = { getString(R.string.reply_comment), getString(R.string.profile_overview) };
            builder.setItems(items, mCommentItemClickListener);
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * 转发微语
     */
    private void transmit() {
        if (mBlog != null) {
            Bundle data = new Bundle();
            // Only a post that itself forwards another gets prefilled text, which quotes this
            // post's author and text after a " ||" separator.
            if (mBlog.getContent().getTransmit() != null) {
                StringBuilder sb = new StringBuilder();
                String name = mBlog.getName();
                String text = mBlog.getContent().getText();

                // For author "Ann" and text "hi" this builds " ||@Ann:hi"; the blue span from 3 to
                // 4 + 3 = 7 covers exactly "@Ann".
                sb.append(" ||").append("@").append(name).append(":").append(text);
                SpannableString ss1 = new SpannableString(sb);
                ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.title_blue)), 3,
                        4 + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                data.putCharSequence("text", ss1);
            }
            data.putString("blogId", mBlogId);
            RadioSpeechActivity.open(this, 102, data);
        }
    }

    /**
     * 评论转发微语
     * 
     * @param reply
     */
    private void commentAndTransmit(String reply) {
        if (mBlog != null) {
            Bundle data = new Bundle();
            if (!TextUtils.isEmpty(reply)) {
                data.putString("reply", reply);
            }
            data.putString("blogId", mBlogId);
            data.putString("obdato", String.valueOf(mObdato));
            data.putInt("speech_type", 110);
            Intent intent = new Intent(this, RadioSpeechActivity.class);
            intent.putExtras(data);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mIsPraised) {
                Intent i = new Intent();
                i.putExtra("result", "praiseBlog");
                i.putExtra("req_id", mRequestFromType);
                setResult(RESULT_OK, i);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fetches the post when onCreate had only ids; a failure leaves the screen unbound and shows a
     * loading error.
     */
    private class GetBlogInfoTask extends AsyncTask<String, Void, Blog> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Blog doInBackground(String... params) {
            Blog blog = null;
            int length = params.length;
            String commentId;
            // The author id travels as a string and is parsed back, with 0 when parsing gives
            // nothing usable.
            long obdato = Util.getLong(params[0], 0);
            String bsId = params[1];
            // The comment id is taken from the last parameter only when at least three were
            // passed; onCreate always passes three, but that value can itself be null.
            if (length >= 3) {
                commentId = params[length - 1];
            } else {
                commentId = "";
            }
            try {
                blog = ObdatoFactory.createBlogCenter().getBlogInfo(obdato, bsId, commentId);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpResponseException e) {
                e.printStackTrace();
            }
            return blog;
        }

        @Override
        protected void onPostExecute(Blog result) {
            if (result == null) {
                Toast.makeText(getApplicationContext(), R.string.loading_error, Toast.LENGTH_SHORT).show();
            } else {
                // The author id from the fetched post replaces the one from the intent before
                // binding, since the intent value may have been 0.
                mBlog = result;
                mObdato = result.getMimier();
                bindViews(mBlog);
            }
        }

    }

    /**
     * Loads one page of comments, shows loading state in the footer, and updates the popup items
     * from the returned relationship.
     */
    private class GetCommentsTask extends AsyncTask<String, Void, CommentInfo> {

        @Override
        protected void onPreExecute() {
            mFooterRefreshText.setVisibility(View.VISIBLE);
            mFooterRefreshText.setText(R.string.getting_comments);
            mFooterRefreshProgress.setVisibility(View.VISIBLE);
            mFooterRefreshProgress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected CommentInfo doInBackground(String... params) {
            String bsId = params[0];
            // The page comes from the adapter, not from params; only params[0], the blog id, is
            // read, and pages hold 5 comments.
            int page = mCommentsListAdapter.getPage();
            int pageSize = 5;
            CommentInfo info = null;
            try {
                info = ObdatoFactory.createBlogCenter().getBlogComments(UserInfoManager.getMimier(), mObdato, bsId,
                        page, pageSize);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpResponseException e) {
                e.printStackTrace();
            }
            return info;
        }

        @Override
        protected void onPostExecute(CommentInfo result) {
            if (result != null) {
                // The adapter takes the whole result; setPage(1) before a reload in
                // CommentBlogTask makes this load restart from the first page.
                mCommentsListAdapter.setData(result);
                int relation = result.getRelationship();
                // Only relationship 1 also changes the title buttons, showing follow instead of
                // forward; values 2 to 4 change only the popup items, and other values change
                // nothing.
                if (relation == 1) {
                    mBuilder.setItems(mUnlistenedArray, mPopOnItemClickListener);
                    findViewById(R.id.transmit_blog).setVisibility(View.GONE);
                    findViewById(R.id.unlisten).setVisibility(View.VISIBLE);
                } else if (relation == 2) {
                    mBuilder.setItems(mListenedArray, mPopOnItemClickListener);
                } else if (relation == 4) {
                    mBuilder.setItems(mMineArray, mPopOnItemClickListener);
                } else if (relation == 3) {
                    mBuilder.setItems(mContactArray, mPopOnItemClickListener);
                }
                // hasData means more pages remain; otherwise the footer says either that there are
                // no comments or that all are loaded.
                if (mCommentsListAdapter.hasData()) {
                    mFooterRefreshText.setText(R.string.load_more);
                } else {
                    if (mCommentsListAdapter.getCount() == 0) {
                        mFooterRefreshText.setText(R.string.no_comment);
                    } else {
                        mFooterRefreshText.setText(R.string.load_compeleted);
                    }
                }
            } else {
                mFooterRefreshText.setText(R.string.loading_error);
            }
            // The footer spinner is hidden whether the load succeeded or failed.
            mFooterRefreshProgress.setVisibility(View.GONE);
        }

    }

    /**
     * Sends a praise for this post and, on success, turns the praise label into its praised,
     * non-clickable form.
     */
    private class PraiseBlogTask extends AsyncTask<String, Void, Map<String, String>> {

        @Override
        protected Map<String, String> doInBackground(String... params) {
            long obdato = Util.getLong(params[0], 0);
            long bsObdato = Util.getLong(params[1], 0);
            Map<String, String> result = null;

            try {
                result = ObdatoFactory.createBlogCenter().praiseBlog(obdato, bsObdato, params[2]);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpResponseException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            if (result != null) {
                // A value of 0 in "result" means the post was already praised; any other value is
                // shown as the new praise count.
                int praiseNum = Util.getInteger(result.get("result"), -1);
                if (praiseNum == 0) {
                    Toast.makeText(getApplicationContext(), R.string.blog_praised, Toast.LENGTH_SHORT).show();
                } else {
                    mPraise.setText(String.valueOf(praiseNum));
                    mPraise.setBackgroundResource(R.drawable.praised_bg);
                    mPraise.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tag_praised, 0, 0, 0);
                    mPraise.setTextColor(Color.WHITE);
                    // Removing the listener keeps a second praise from being sent from this
                    // screen.
                    mPraise.setOnClickListener(null);
                    mIsPraised = true;
                    UserInfoManager.executeATask(7);
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes the viewer's post behind a progress dialog; on success the caller gets RESULT_OK
     * with "delBlog" and the screen closes.
     */
    private class DeleteBlogTask extends AsyncTask<String, Void, Map<String, String>> {

        @Override
        protected void onPreExecute() {
            UIUtil.showProgressDialog(RadioBlogDetailActivity.this, R.string.deleting);
            super.onPreExecute();
        }

        @Override
        protected Map<String, String> doInBackground(String... params) {
            Map<String, String> result = null;
            try {
                result = ObdatoFactory.createBlogCenter().deleteBlog(UserInfoManager.getMimier(), params[0]);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpResponseException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            UIUtil.dismissProgressDialog();
            // Any "result" other than "0" counts as success, including a missing value, as long as
            // a map came back.
            if (result != null && !"0".equals(result.get("result"))) {
                Toast.makeText(getApplicationContext(), R.string.delete_blog_success, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("req_id", mRequestFromType);
                intent.putExtra("result", "delBlog");
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), R.string.delelte_blog_failure, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uploads a text and optional voice comment; mVoice is null for text-only comments.
     */
    private class CommentBlogTask extends AsyncTask<String, Void, Map<String, String>> {
        File mVoice;

        public CommentBlogTask(File voiceFile) {
            mVoice = voiceFile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Map<String, String> doInBackground(String... params) {
            Map<String, String> results = null;
            try {
                long obdato = UserInfoManager.getMimier();
                long bshohool = mObdato;
                String blogId = mBlogId;
                // Sends blog id, viewer id, author id, text, voice file and interval, the last
                // recording time reported by the recorder.
                results = ObdatoFactory.createBlogCenter().commentBlog(blogId, obdato, bshohool, params[0], mVoice,
                        interval);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpResponseException e) {
                e.printStackTrace();
            }
            return results;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            if (result != null) {
                int _result = Util.getInteger(result.get("result"), 0);
                // Only a "result" of 1 counts as success; a missing or unparsable value falls to
                // the failure toast.
                if (_result == 1) {
                    // The comments are reloaded from page 1 so the new one appears, unless a load
                    // is already running.
                    if (mGetCommentsTask == null || mGetCommentsTask.getStatus() == AsyncTask.Status.FINISHED) {
                        mCommentsListAdapter.setPage(1);
                        mGetCommentsTask = (GetCommentsTask) new GetCommentsTask().execute(new String[] { mBlogId });
                    }
                    mCommentEditText.setText("");
                    Toast.makeText(getApplicationContext(), R.string.blog_comment_success, Toast.LENGTH_SHORT).show();
                    UserInfoManager.executeATask(3);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.blog_comment_failure, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.blog_comment_failure, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Maps a list position to a comment row, or to the footer for loading the next page.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) parent.getAdapter();
        CommentsListAdapter commentAdapter = (CommentsListAdapter) headerAdapter.getWrappedAdapter();

        // Headers come first, so the footer sits right after the last comment: with 2 headers and
        // 5 comments, positions 2 to 6 are comments and 7 is the footer.
        int lastPosition = commentAdapter.getCount() + headerAdapter.getHeadersCount();
        if (position >= headerAdapter.getHeadersCount()) {
            if (position == lastPosition) {
                // The next page loads only if more remain and no load is running; the page and
                // size in params are not read by GetCommentsTask.
                if (commentAdapter.hasData()) {
                    if (mGetCommentsTask == null || mGetCommentsTask.getStatus() == AsyncTask.Status.FINISHED) {
                        mGetCommentsTask = (GetCommentsTask) new GetCommentsTask().execute(new String[] { mBlogId,
                                String.valueOf(commentAdapter.getPage()), "5" });
                    }
                }
            } else {
                // Subtracting the header count gives the adapter index, so position 4 becomes
                // comment 2.
                int adapterPos = position - headerAdapter.getHeadersCount();
                mCommentPosition = adapterPos;
                // The viewer's own comment gets the shorter menu without the private message
                // entry.
                if (commentAdapter.getObdato(adapterPos) == UserInfoManager.getMimier()) {
                    showDialog(DIALOG_COMMENT_ME);
                } else {
                    showDialog(DIALOG_COMMENT);
                }

            }
        }
    }

    /**
     * Opens a chat with the post's author using the author id and the name and head from the bound
     * post.
     */
    private void sendMessage() {
        if (mBlog != null) {
            Blog blog = mBlog;
            ChatActivity.open(this, mObdato, blog.getName(), blog.getHead());
        }
    }

    private void mentionSb() {
        if (mBlog != null) {
            Bundle data1 = new Bundle();
            SpannableString ss = new SpannableString("@" + mBlog.getName() + " ");
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.title_blue)), 0, ss.length() - 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            data1.putCharSequence("text", ss);
            RadioSpeechActivity.open(this, 104, data1);
        }
    }

    /**
     * Follows the author; params are the viewer's id and then the author's id, as passed by
     * onListen.
     */
    private class TraceSomebodyTask extends AsyncTask<Long, Void, Result> {

        @Override
        protected Result doInBackground(Long... params) {
            Result result = null;
            try {
                result = ObdatoFactory.createUserInfoCenter().listenUser(params[0], params[1]);
            } catch (HttpResponseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (result == null) {
                Toast.makeText(getApplicationContext(), R.string.listen_failed, Toast.LENGTH_SHORT).show();
            } else {
                // Only "1" counts as success; the popup then offers the follower items and the
                // title bar shows forward instead of follow.
                if ("1".equals(result.getResult())) {
                    Toast.makeText(getApplicationContext(), R.string.listen_success, Toast.LENGTH_SHORT).show();
                    mBuilder.setItems(mListenedArray, mPopOnItemClickListener);
                    findViewById(R.id.unlisten).setVisibility(View.GONE);
                    findViewById(R.id.transmit_blog).setVisibility(View.VISIBLE);

                    UserInfoManager.executeATask(8);

                    // The followed user is also stored locally by id, name and portrait;
                    // AbortTraceTask deletes the same row by id.
                    if (mBlog != null) {
                        ContentValues cv = new ContentValues();
                        cv.put("userId", mObdato);
                        cv.put("name", mBlog.getName());
                        cv.put("portrait", mBlog.getHead());
                        getContentResolver().insert(DBIdolColumns.IDOL_CONTENT_URI, cv);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.listen_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Adds the author as a contact; errArg holds a string resource for the kind of exception
     * caught, and stays 0 when the call returns normally.
     */
    private class AddContactTask extends AsyncTask<Long, Void, AddContactResult> {
        int errArg;

        @Override
        protected AddContactResult doInBackground(Long... params) {
            Long myObdato = params[0];
            Long targetObdato = params[1];
            AddContactResult result = null;
            try {
                result = ObdatoFactory.createUserInfoCenter().addContact(myObdato, targetObdato);
            } catch (ParseException e) {
                e.printStackTrace();
                errArg = R.string.request_parse_error;
            } catch (IOException e) {
                e.printStackTrace();
                errArg = R.string.request_timeout_error;
            } catch (HttpResponseException e) {
                e.printStackTrace();
                errArg = R.string.request_server_error;
            }
            return result;
        }

        @Override
        protected void onPostExecute(AddContactResult result) {
            // A caught exception takes precedence; otherwise the returned result chooses its own
            // message.
            if (errArg != 0) {
                Toast.makeText(getApplicationContext(), errArg, Toast.LENGTH_SHORT).show();
            }else if (result != null) {
                int resultStr = result.getErrorString(Util.getInteger(result.getMimier(), -3));
                Toast.makeText(getApplicationContext(), resultStr, Toast.LENGTH_SHORT).show();
                // A positive value switches the popup to the contact items and keeps the returned
                // phone number for dialing.
                if (result.getMimier() > 0) {
                    mBuilder.setItems(mContactArray, mPopOnItemClickListener);
                    mContactTelephone = result.getTelephone();
                }
            }
        }
    }
    
    /**
     * Removes the author from contacts; on success the popup falls back to the non-follower items.
     */
    private class DeleteContactTask extends AsyncTask<Long, Void, Result> {

        @Override
        protected Result doInBackground(Long... params) {
            Long myObdato = params[0];
            Long targetObdato = params[1];
            Result result = null;
            try {
                result = ObdatoFactory.createUserInfoCenter().deleteContact(myObdato, targetObdato);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpResponseException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (result != null) {
                if ("1".equals(result.getResult())) {
                    Toast.makeText(getApplicationContext(), R.string.delete_contact_success, Toast.LENGTH_SHORT).show();
                    mBuilder.setItems(mUnlistenedArray, mPopOnItemClickListener);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.delete_contact_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.delete_contact_failed, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }
    
    /**
     * Unfollows the author; params are the viewer's id and the author's id.
     */
    private class AbortTraceTask extends AsyncTask<Long, Void, Result> {

        @Override
        protected Result doInBackground(Long... params) {
            Result result = null;
            try {
                result = ObdatoFactory.createUserInfoCenter().cancleListenUser(params[0], params[1]);
            } catch (HttpResponseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (result == null) {
                Toast.makeText(getApplicationContext(), R.string.cancle_listen_failed, Toast.LENGTH_SHORT).show();
            } else {
                if ("1".equals(result.getResult())) {
                    Toast.makeText(getApplicationContext(), R.string.cancle_listen_success, Toast.LENGTH_SHORT).show();
                    mBuilder.setItems(mUnlistenedArray, mPopOnItemClickListener);

                    // The local follow record is removed by user id, matching the id stored
                    // in TraceSomebodyTask.
                    getContentResolver().delete(DBIdolColumns.IDOL_CONTENT_URI, "userId=?",
                            new String[] { String.valueOf(mObdato) });
                } else {
                    Toast.makeText(getApplicationContext(), R.string.cancle_listen_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    /**
     * Each of these starters launches its task only when none exists yet or the previous one has
     * finished, so repeated taps send one request at a time.
     */
    private void onAbortListen() {
        if (mAbortTraceTask == null || mAbortTraceTask.getStatus() == AsyncTask.Status.FINISHED) {
            mAbortTraceTask = (AbortTraceTask) new AbortTraceTask().execute(UserInfoManager.getMimier(), mObdato);
        }
    }

    private void onListen() {
        if (mTraceSomebodyTask == null || mTraceSomebodyTask.getStatus() == AsyncTask.Status.FINISHED) {
            mTraceSomebodyTask = (TraceSomebodyTask) new TraceSomebodyTask().execute(UserInfoManager.getMimier(),
                    mObdato);
        }
    }
    
    private void onAddToContact() {
        if (mAddContactTask == null || mAddContactTask.getStatus() == AsyncTask.Status.FINISHED) {
            mAddContactTask = (AddContactTask) new AddContactTask().execute(UserInfoManager.getMimier(),
                    mObdato);
        }
    }
    
    private void onDeleteContact() {
        if (mDeleteContactTask == null || mDeleteContactTask.getStatus() == AsyncTask.Status.FINISHED) {
            mDeleteContactTask = (DeleteContactTask) new DeleteContactTask().execute(UserInfoManager.getMimier(),
                    mObdato);
        }
    }

    /**
     * The delete confirmation is shown only when no delete is still running; the task itself
     * starts from the dialog's positive button.
     */
    private void onDeleteBlog() {
        if (mDeleteBlogTask == null || mDeleteBlogTask.getStatus() == AsyncTask.Status.FINISHED) {
            showDialog(DIALOG_DELETE_BLOG);
        }
    }
    
    /**
     * Opens the dialer with the stored number as a tel: URI, or the dialer with no number when
     * none has been stored.
     */
    private void onDailContact() {
        Intent callIntent = new Intent();
        callIntent.setAction(Intent.ACTION_DIAL);
        if (!TextUtils.isEmpty(mContactTelephone)) {
            callIntent.setData(Uri.parse("tel:" + mContactTelephone));
        }
        startActivity(callIntent);
    }
    
    /**
     * Playback is stopped whenever the screen leaves the foreground.
     */
    @Override
    protected void onStop() {
        mVoicePlayer.stopPlay();
        super.onStop();
    }
}
