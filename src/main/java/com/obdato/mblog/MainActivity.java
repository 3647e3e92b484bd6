package com.obdato.mblog;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.obdato.mblog.circle.CircleMainActivity;
import com.obdato.mblog.circle.chat.entity.SimpleUserInfo;
import com.obdato.mblog.circle.entity.Circle;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.dao.ThreadsDao;
import com.obdato.mblog.db.util.RadioCacheHelper;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.AchievementActivity;
import com.obdato.mblog.info.PersonalInfoActivity;
import com.obdato.mblog.more.AboutActivity;
import com.obdato.mblog.more.SystemActivity;
import com.obdato.mblog.radio.RadioBlogDetailActivity;
import com.obdato.mblog.radio.RadioMainActivity;
import com.obdato.mblog.radio.RadioSpeechActivity;
import com.obdato.mblog.radio.entry.Blog;
import com.obdato.mblog.radio.entry.BlogContent;
import com.obdato.mblog.radio.entry.RadioBlogInfo;
import com.obdato.mblog.service.PullClientService;
import com.obdato.mblog.service.SynchronizeContactService;
import com.obdato.mblog.square.SquareMainActivity;
import com.obdato.mblog.update.AutoUpdate;
import com.obdato.mblog.utils.HttpDownloader;
import com.obdato.mblog.utils.ImageManager;
import com.obdato.mblog.utils.JabberUtil;
import com.obdato.mblog.utils.LogUtil;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.UIUtil;
import com.obdato.mblog.utils.UserTask;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.AutoViewFlipper;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;

/**
 * This screen hosts the main tabs as embedded activities inside bodyView. It also binds the
 * contact sync service, starts the pull service and begins the background syncs.
 */
public class MainActivity extends ActivityGroup implements OnClickListener {
    public static final String LAUCH_TAG = "lauch_tag";
    public static final String FLAG_FINISH = "finish";
    public static final String KEY_CURRENT_ITEM = "current_item";
    public static final int DIALOG_RECOMMEND = 1;
    public static final int DIALOG_EXIT = 2;
    public static final int LISTEN = 0;
    public static final int CIRCLE = 1;
    public static final int SPEECH = 2;
    public static final int SQUARE = 3;
    public static final int MORE = 4;
    public static final int INFO = 5;// 没有入口
    protected static final long UPDATE_POSITION_SPEED = 60000L;
    private static MainActivity instance;

    private FrameLayout bodyView;
    private LinearLayout naviView;

    /**
     * navi menu items
     */
    private View[] naviItems;
    private View oldView;

    private int currentItem = 0;
    private int circleItem = 0;
    private LocalActivityManager mLocalActivityManager;

    /**
     * slide animation variable start
     */
    private static final int FLING_MIN_DISTANCE = 100;
    private static final int FLING_MIN_VELOCITY = 200;

    private static final String SAVED_BLOGS = "saved_blog";

    private ArrayList<Blog> mRcommendBlogs;
    private SparseArray<Drawable> mRecommendBitmaps;
    private DailyRecommendTask mDailyRecommendTask;
    private TextView mNewBlogTips;// 新微博提示UI
    private TextView mMoreNewsTips;
    /**
     * 判断应用是否正在退出
     */
    protected static boolean isClose = false;
    private SynchronizeContactService synchronizeContactService;

    int counter = 0;
    protected String TAG = "MainActivity";
    private Boolean isExit = false;
    private Boolean hasTask = false;
    Timer tExit = new Timer();
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            isExit = false;
            hasTask = true;
        }
    };

    public static MainActivity getInstance() {
        return instance;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        sychBlockUsers();
        mLocalActivityManager = getLocalActivityManager();
        // Without extras the group opens on the listen tab, and the circle screen opens on page 1.
        currentItem = this.getIntent().getIntExtra(KEY_CURRENT_ITEM, 0);
        circleItem = this.getIntent().getIntExtra("fliping_item", 1);

        initComponent();
        Intent intent = new Intent();
        intent.setClass(this, SynchronizeContactService.class);
        bindService(intent, sychContactConnection, Context.BIND_AUTO_CREATE);
        // The last start's time, read before this start writes its own below: what came since is news.
        long lastLoginTime = getSharedPreferences("obdato_mblog_setting", MODE_PRIVATE).getLong("LastLoginTime", 0);
        startService(new Intent(this, PullClientService.class).putExtra("LastLoginTime", lastLoginTime));
        MobclickAgent.onError(this);// 捕捉程序中的错误
        ThreadPoolUtil.execute(new Runnable() {
            @Override
            public void run() {
                ObdatoFactory.createXmppCenter().login();
            }
        });
        sychChatRoom();
        // This is assigned only after initComponent has started the first tab, so that tab's
        // onCreate on first launch sees the earlier value of getInstance().
        instance = this;
        new DailyRecommendTask().execute();
        AutoUpdate autoUpdate = new AutoUpdate(MainActivity.this);
        autoUpdate.checkUpdate(false);
        new GetNewBlogNumTask().execute(UserInfoManager.getMimier(), SettingManager.getLastBlogTime());
        new GetMoreNewsNum().execute(UserInfoManager.getMimier(), lastLoginTime);
        if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())) {
            Toast.makeText(getApplicationContext(), R.string.unmount_tip, Toast.LENGTH_SHORT).show();
        }
        RadioCacheHelper.initeUserMentions(MainActivity.this);
        getSharedPreferences("obdato_mblog_setting", MODE_PRIVATE).edit().putLong("LastLoginTime", System.currentTimeMillis()).commit();
        // 友盟在线客服
        UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);
    }

    void sychBlockUsers() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                int mRetryCount = 0;

                // The request is tried at most 10 times, sleeping 5 s after each failure, so it
                // gives up after about 50 s of waiting.
                while (true) {
                    try {
                        List<SimpleUserInfo> users = getBlockUsers(UserInfoManager.getMimier());
                        UserInfoManager.addBlockUser(users);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        mRetryCount++;
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        if (mRetryCount >= 10) {
                            break;
                        }
                    }
                }
                return null;
            }
        }.execute();
    }

    private List<SimpleUserInfo> getBlockUsers(long mimier) throws ClientProtocolException, IOException {
        return ObdatoFactory.createUserInfoCenter().getBlockedUsers(mimier);
    }

    @Override
    protected void onDestroy() {
        // This matches the bindService call in onCreate.
        unbindService(sychContactConnection);
        onCancelRecommend();
        super.onDestroy();
    }

    private void initComponent() {
        bodyView = (FrameLayout) findViewById(R.id.layout_body);
        naviView = (LinearLayout) findViewById(R.id.layout_navi);
        // The array is sized from the layout, and slots 0 to 4 are filled from the constants. The
        // layout therefore needs exactly five children, or a null slot reaches addView. Re-adding
        // the items puts them in constant order, whatever the order in the XML.
        int childCount = naviView.getChildCount();
        naviItems = new View[childCount];
        addView2Array(LISTEN, findViewById(R.id.item_listen), naviItems);
        addView2Array(CIRCLE, findViewById(R.id.item_circle), naviItems);
        addView2Array(SPEECH, findViewById(R.id.item_speech), naviItems);
        addView2Array(SQUARE, findViewById(R.id.item_square), naviItems);
        addView2Array(MORE, findViewById(R.id.item_more), naviItems);
        naviView.removeAllViews();
        for (int i = 0; i < naviItems.length; i++) {
            naviView.addView(naviItems[i], i);
            naviItems[i].setOnClickListener(this);
        }
        mNewBlogTips = (TextView) findViewById(R.id.radio_news_num);
        mMoreNewsTips = (TextView) findViewById(R.id.radio_new_more_num);

        // currentItem must be 0 to 4, because INFO (5) has no navigation item. Index SPEECH opens
        // the speech screen and leaves the body unchanged.
        naviItems[currentItem].performClick();
    }

    /**
     * A negative index is ignored.
     */
    private void addView2Array(int index, View view, View[] dest) {
        if (index >= 0)
            dest[index] = view;
    }

    /**
     * 检测进入主页时是不是第一次进入
     * 
     * @return
     */
    public int isFirstEnter() {
        // This defaults to 1 when the launch intent has no flag.
        return getIntent().getIntExtra("isFirstEnter", 1);
    }

    public void onClick(View v) {
        // 微话直接打开发言页面，不切换导航项
        if (R.id.item_speech == v.getId()) {
            Intent intent1 = new Intent(MainActivity.this, RadioSpeechActivity.class);
            intent1.putExtra("speech_type", 101);
            startActivity(intent1);
        } else {
            changeViewBackground(v);
            Intent intent;
            switch (v.getId()) {
            // 听
            case R.id.item_listen:
                showView(RadioMainActivity.class, new Intent(MainActivity.this, RadioMainActivity.class), false);
                break;
            // 圈
            case R.id.item_circle:
                intent = new Intent(MainActivity.this, CircleMainActivity.class);
                intent.putExtra("fliping_item", circleItem);
                // The requested circle page is used only by the first circle click after launch or
                // a new intent. Later clicks open page 1.
                circleItem = 1;
                showView(CircleMainActivity.class, intent, true);
                break;
            // 话
            case R.id.item_speech:
                Intent intent1 = new Intent(MainActivity.this, RadioSpeechActivity.class);
                intent1.putExtra("speech_type", 101);
                startActivity(intent1);
                break;
            // 数
            case R.id.item_square:
                showView(SquareMainActivity.class, new Intent(MainActivity.this, SquareMainActivity.class), true);
                break;
            // 息
            case R.id.item_more:
                showView(PersonalInfoActivity.class, new Intent(MainActivity.this, PersonalInfoActivity.class), true);
                mMoreNewsTips.setVisibility(View.GONE);
                break;
            default:
                break;
            }
            oldView = v;
        }
    }

    /**
     * 改变被点击view时的背景色和text颜色
     * 
     * @param view
     */
    private void changeViewBackground(View view) {
        if (null != oldView) {
            oldView.setBackgroundResource(R.drawable.navi_item);
            oldView.setClickable(true);
            TextView oldTextView = (TextView) oldView;
            oldTextView.setTextColor(getResources().getColor(R.color.gray1));
            switch (oldView.getId()) {
            case R.id.item_listen:
                oldTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.navi_item_listen, 0, 0);
                break;
            case R.id.item_speech:
                // The speech item swaps its background, while the other items swap their top
                // compound drawable.
                oldTextView.setBackgroundResource(R.drawable.navi_item_speech);
                break;
            case R.id.item_circle:
                oldTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.navi_item_circle, 0, 0);
                break;
            case R.id.item_square:
                oldTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.navi_item_square, 0, 0);
                break;
            case R.id.item_more:
                oldTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.navi_item_info, 0, 0);
                break;
            default:
                break;
            }
        }
        view.setBackgroundResource(R.drawable.navi_item_background_selected);
        // The selected item is made non-clickable so tapping the active tab does nothing. The
        // previous item is made clickable again above. Every navigation item must be a TextView
        // for these casts.
        view.setClickable(false);
        TextView newTextView = (TextView) view;
        newTextView.setTextColor(getResources().getColor(R.color.white));
        switch (view.getId()) {
        case R.id.item_listen:
            newTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.navi_item_listen_pressed, 0, 0);
            break;
        case R.id.item_speech:
            newTextView.setBackgroundResource(R.drawable.navi_item_speech_pressed);
            break;
        case R.id.item_circle:
            newTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.navi_item_circle_pressed, 0, 0);
            break;
        case R.id.item_square:
            newTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.navi_item_square_pressed, 0, 0);
            break;
        case R.id.item_more:
            newTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.navi_item_info_pressed, 0, 0);
            break;
        default:
            break;
        }

    }

    public void showView(Class<?> cls, Intent intent, boolean isClearTop) {
        if (isClearTop) {
            // FLAG_ACTIVITY_CLEAR_TOP这个属性可以清掉这个之上的activity
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // The simple class name is the embedded-activity id, so each tab class has at most one
        // record in the manager.
        Window subActivity = mLocalActivityManager.startActivity(cls.getSimpleName(), intent);
        View view = subActivity.getDecorView();
        bodyView.removeAllViews();
        bodyView.addView(view);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按下BACK
        boolean ret;
        // Back always asks for confirmation and never falls through to the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(DIALOG_EXIT);
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(MainActivity.this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // 当通知的时候更新UI
        setIntent(intent);
        int flag = intent.getIntExtra(FLAG_FINISH, 0);
        if (flag > 0) {// 退出程序
            finish();
        } else {// 进入首页
            currentItem = intent.getIntExtra(KEY_CURRENT_ITEM, 0);
            circleItem = intent.getIntExtra("fliping_item", 1);
            initComponent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(MainActivity.this);
    }

    void setCurrentItem(int item) {
        currentItem = item;
    }

    public void hideNewTips() {
        // GONE frees the tip's space, while refreshRadioList uses INVISIBLE and keeps it.
        mNewBlogTips.setVisibility(View.GONE);
    }

    public void refreshRadioList() {
        mNewBlogTips.setVisibility(View.INVISIBLE);
        // performClick runs the listener even though the selected item was set non-clickable, so
        // the tab is loaded again.
        naviItems[currentItem].performClick();// 重新点击当前导航项以刷新
    }

    /**
     * 与我相关的消息数量
     */
    private String mMention;
    private String mComment;
    private String mPrivateMsg;

    /**
     * Null or "0" gives an empty string, so no badge number is shown.
     */
    public String getMentionText() {
        return (mMention == null || "0".equals(mMention)) ? "" : mMention;
    }

    public String getCommentText() {
        return (mComment == null || "0".equals(mComment)) ? "" : mComment;
    }

    public String getPrivateString() {
        return (mPrivateMsg == null || "0".equals(mPrivateMsg)) ? "" : mPrivateMsg;
    }

    public void showDailyDialog() {
        if (mRcommendBlogs != null && mRcommendBlogs.size() > 0)
            showDialog(DIALOG_RECOMMEND);
        else {
            Toast.makeText(MainActivity.this, R.string.loading, Toast.LENGTH_SHORT).show();
            onShowRecommend();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built only once per id, so the slides match the recommend list as it
        // was when this dialog was first shown. The callers open it only when the list is
        // non-empty, and getChildAt(0) below depends on that.
        if (DIALOG_RECOMMEND == id) {
            Dialog dialogRecommend;

            // 创建daily_recommends_overlay布局界面的dialog
            dialogRecommend = UIUtil.createCustomDialog(this, R.layout.daily_recommends_overlay);
            // 设置新的viewFlipper中的子view列表，并在当前viewFlipper中更新
            final AutoViewFlipper flipper = (AutoViewFlipper) dialogRecommend.findViewById(R.id.daily_view_flipper);
            final LinearLayout pageLayout = (LinearLayout) dialogRecommend.findViewById(R.id.pagenation_layout);
            final TextView text = (TextView) dialogRecommend.findViewById(R.id.text_info);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            int size = mRcommendBlogs.size();
            for (int i = 0; i < size; i++) {
                ImageView image = new ImageView(this);
                ImageView pageText = new ImageView(this);
                pageText.setImageResource(R.drawable.pagination_normal);
                pageText.setScaleType(ScaleType.CENTER);
                image.setLayoutParams(lp);
                image.setScaleType(ScaleType.FIT_XY);
                image.setImageResource(R.drawable.default_pic_230);
                flipper.addView(image);
                pageLayout.addView(pageText);
            }
            ((ImageView) pageLayout.getChildAt(0)).setImageResource(R.drawable.pagination_selected);
            // 关闭dialog
            final Dialog dialog = dialogRecommend;
            Button closeBtn = (Button) dialogRecommend.findViewById(R.id.dialog_close);
            closeBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            flipper.setLongClickable(true);
            final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                // 用户轻触触摸屏，由1个MotionEvent ACTION_UP触发
                public boolean onSingleTapUp(MotionEvent e) {// 点击
                    int pos = flipper.getDisplayedChild();
                    Blog blog = mRcommendBlogs.get(pos);
                    // 查看微博详情
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, RadioBlogDetailActivity.class);
                    intent.putExtra("blogInfo", blog);
                    startActivity(intent);
                    return true;
                }

                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // 手势离开触摸屏且满足指定的速度，由1个MotionEvent ACTION_DOWN, 多个ACTION_MOVE, 1个ACTION_UP触发
                    if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                        flipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_out));
                        flipper.showNext();
                    } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                        flipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_right_out));
                        flipper.showPrevious();
                        // The left-slide animations are restored after stepping back, so later
                        // automatic flips still slide left.
                        flipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_left_out));
                    }
                    return false;
                }
            });
            flipper.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            flipper.setListener(new AutoViewFlipper.OnShowNextListener() {
                @Override
                public void onShowNext(final int index) {
                    int count = pageLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        ((ImageView) pageLayout.getChildAt(i)).setImageResource(R.drawable.pagination_normal);
                    }
                    ((ImageView) pageLayout.getChildAt(index)).setImageResource(R.drawable.pagination_selected);
                    final ImageView image = (ImageView) flipper.getCurrentView();
                    // The slide index, the pagination dot, the bitmap cache key and the position
                    // in mRcommendBlogs all match, because each blog added exactly one image and
                    // one dot, in list order.
                    Drawable drawable = mRecommendBitmaps.get(index);
                    BlogContent content = mRcommendBlogs.get(index).getContent();
                    String intro = content.getText();
                    text.setText(intro);
                    if (drawable != null) {
                        image.setImageDrawable(drawable);
                    } else {
                        String picUrl = content.getPicture();
                        new UserTask<String, Void, Drawable>() {
                            protected Drawable doInBackground(String... params) {
                                String url = params[0];
                                String imageUrl = SpaceUtils.getImageUrl(url, true, "sl2");
                                File cachedImage = SpaceUtils.getCacheImageFile(imageUrl);
                                return new HttpDownloader().downloadDrawable(imageUrl, cachedImage);
                            }

                            protected void onPostExecute(Drawable result) {
                                // A failed download leaves the placeholder image and caches
                                // nothing, so the download is tried again the next time this slide
                                // is shown.
                                if (result != null) {
                                    mRecommendBitmaps.put(index, result);
                                    image.setImageDrawable(result);
                                }
                            }
                        }.execute(picUrl);
                    }
                }
            });
            // Starting on the last child means the single showNext below lands on the first slide.
            // The first pagination dot has already been marked selected above.
            flipper.setDisplayedChild(flipper.getChildCount() - 1);
            flipper.showNext();
            flipper.startFlipping();
            return dialogRecommend;
        } else if (DIALOG_EXIT == id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_alert_titile).setMessage(R.string.dialog_exit_message);

            builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setNegativeButton(R.string.alert_dialog_cancel, null);
            return builder.create();
        }
        return super.onCreateDialog(id);
    }

    private void onShowRecommend() {
        // A new task starts only when none is tracked or the tracked one has finished. A pending
        // or running task is left alone.
        if (mDailyRecommendTask == null || mDailyRecommendTask.getStatus() == AsyncTask.Status.FINISHED) {
            mDailyRecommendTask = (DailyRecommendTask) new DailyRecommendTask().execute();
        }
    }

    private void onCancelRecommend() {
        // Only a running task is cancelled and cleared. A pending one is kept.
        if (mDailyRecommendTask != null && mDailyRecommendTask.getStatus() == AsyncTask.Status.RUNNING) {
            mDailyRecommendTask.cancel(true);
            mDailyRecommendTask = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The list may still be null if recommendations never loaded.
        outState.putParcelableArrayList(SAVED_BLOGS, mRcommendBlogs);
        super.onSaveInstanceState(outState);
    }

    /**
     * Drawables are not saved, so an empty cache is created here and the images are downloaded
     * again when slides show.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mRcommendBlogs = savedInstanceState.getParcelableArrayList(SAVED_BLOGS);
        if (mRecommendBitmaps == null)
            mRecommendBitmaps = new SparseArray<Drawable>();
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onLowMemory() {
        super.onLowMemory();
        // 清除图片缓存
        ImageManager.getInstance().clearDrawableCache();
        System.gc();
        Log.e(TAG, "onLowMemory");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean res = true;
        switch (item.getItemId()) {
        case R.id.menu_item_settings:
            Intent is = new Intent(this, SystemActivity.class);
            startActivity(is);
            break;
        case R.id.menu_item_jifen:
            Intent ij = new Intent(this, AchievementActivity.class);
            startActivity(ij);
            break;
        case R.id.menu_item_feedback:
            UMFeedbackService.openUmengFeedbackSDK(this);
            break;
        case R.id.menu_item_about:
            Intent ia = new Intent(this, AboutActivity.class);
            startActivity(ia);
            break;
        case R.id.menu_item_update:
            AutoUpdate autoUpdate = new AutoUpdate(MainActivity.this);
            autoUpdate.checkUpdate(true);
            break;
        case R.id.menu_item_exit:
            finish();
            break;
        default:
            // Returning false lets the framework handle items not listed here.
            res = false;
        }
        return res;
    }

    /**
     * 同步群聊房间并重新加入聊天室
     */
    void sychChatRoom() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Page 1 with Integer.MAX_VALUE as the size fetches every room in one request.
                    Circle circle = ObdatoFactory.createCircleCenter().sychGroupChatRoom(UserInfoManager.getMimier(), 1, Integer.MAX_VALUE);
                    if (circle != null) {
                        List<CircleItem> circleItems = circle.getCircles();
                        if (circleItems != null && !circleItems.isEmpty()) {
                            CircleItem item;
                            for (int i = 0; i < circleItems.size(); i++) {
                                item = circleItems.get(i);
                                String group_jid = JabberUtil.toRoomConferenceId(item.getRoomId());
                                ThreadsDao.getOrCreateThreads(getApplicationContext(), group_jid, item.getName(), item.getCreater(), item.getMimier(), item.getRoomPassword(),
                                        Util.getInteger(item.getType(), 1), 0);
                            }
                            // 更新聊天室成功，重新加入聊天室
                            ObdatoFactory.createXmppCenter().reJoinRooms();
                        }
                    }
                    // The sync time is recorded even when no rooms came back, but not when the
                    // request throws.
                    SettingManager.setSychChatRoomTime(System.currentTimeMillis());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    private ServiceConnection sychContactConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            synchronizeContactService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Contact sync starts as soon as the binding is made.
            synchronizeContactService = ((SynchronizeContactService.SychContactBinder) service).getService();
            synchronizeContactService.startSynchronizeContact();
        }
    };

    private class DailyRecommendTask extends AsyncTask<Void, Void, RadioBlogInfo> {
        @Override
        protected RadioBlogInfo doInBackground(Void... params) {
            RadioBlogInfo results = null;

            try {
                // This requests page 1 with 15 entries.
                results = ObdatoFactory.createBlogCenter().getDailyRecommendBlogs(UserInfoManager.getMimier(), 1, 15);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        protected void onPostExecute(RadioBlogInfo result) {
            // A failed fetch returns null and leaves the earlier list and bitmap cache as they
            // were. A successful fetch replaces both.
            if (result != null) {
                mRcommendBlogs = new ArrayList<Blog>();
                mRecommendBitmaps = new SparseArray<Drawable>();
                List<Blog> blogs = result.getBlogList();
                for (Blog blog : blogs) {
                    BlogContent content = blog.getContent();
                    String pictureUrl = content.getPicture();
                    // Only blogs with a picture URL longer than one character are kept, up to 5.
                    // For example, if 7 of the 15 fetched blogs have pictures, the first 5 are
                    // used.
                    if (pictureUrl != null && pictureUrl.length() > 1) {
                        mRcommendBlogs.add(blog);
                    }
                    if (mRcommendBlogs.size() >= 5)
                        break;
                }
                if (mRcommendBlogs.size() > 0) {
                    showDialog(DIALOG_RECOMMEND);
                }
            }
        }
    }

    /**
     * 获取通知
     */
    class GetMoreNewsNum extends AsyncTask<Long, Void, Map<String, Object>> {
        @Override
        protected Map<String, Object> doInBackground(Long... params) {
            long obdato = params[0];
            long fromTime = params[1];
            Map<String, Object> result = null;
            try {
                result = ObdatoFactory.createUserInfoCenter().getMoreNewsNum(obdato, fromTime);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpResponseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            if (result != null) {
                String res = Util.getString(result.get("result"));
                // The result is taken as one wrapping character on each side around
                // comma-separated counts. For example "[3,5,2]" becomes mention "3", comment "5"
                // and private "2", for a total of 10. The comment count is everything between the
                // first and last comma, so the text needs at least two commas or the substring
                // call throws.
                res = res.substring(1, res.length() - 1);
                int end = res.lastIndexOf(",");
                int start = res.indexOf(",");
                mMention = res.substring(0, start);
                mComment = res.substring(start + 1, end);
                mPrivateMsg = res.substring(end + 1, res.length());

                int total = Util.getInteger(mMention, 0) + Util.getInteger(mComment, 0) + Util.getInteger(mPrivateMsg, 0);
                if (total > 0) {
                    mMoreNewsTips.setVisibility(View.VISIBLE);
                    mMoreNewsTips.setText(Util.getString(Integer.valueOf(total)));
                }
            }
        }
    }

    private class GetNewBlogNumTask extends AsyncTask<Long, Void, Map<String, String>> {
        @Override
        protected Map<String, String> doInBackground(Long... params) {
            long obdato = params[0];
            long fromTime = params[1];
            Map<String, String> map = null;
            // A last blog time of 0 skips the request. The null result then hides the tip.
            if (fromTime != 0) {
                try {
                    map = ObdatoFactory.createBlogCenter().GetNewListenNum(obdato, fromTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (HttpResponseException e) {
                    e.printStackTrace();
                }
            }
            return map;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            // A missing count or "0" hides the tip. Any other value is shown as the text.
            if (result != null && !"0".equals(result.get("result"))) {
                mNewBlogTips.setText(result.get("result"));
                mNewBlogTips.setVisibility(View.VISIBLE);
                LogUtil.debug(result.toString());
            } else {
                mNewBlogTips.setVisibility(View.GONE);
            }
            super.onPostExecute(result);
        }
    }
}
