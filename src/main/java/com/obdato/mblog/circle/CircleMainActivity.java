/*
 * Hosts three child activities (conversations, circle list, mentions) and shows their decor views
 * as the pages of a ViewPager, with each child registered in the local activity manager under a
 * fixed key. Selecting a page calls onChangePage, which sets the header titles and which toolbar
 * buttons are visible. Header buttons reach into the child activities by looking them up by key,
 * and do nothing to a child that is not found. The circle list is refreshed in two cases: on
 * resume, from static flags set elsewhere, and after a new circle is created with a RESULT_OK
 * result.
 */
package com.obdato.mblog.circle;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.circle.chat.ConversationActivity;
import com.obdato.mblog.radio.adapter.ScrollPageAdapter;
import com.obdato.mblog.radio.util.PopupWindowBuilder;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

/**
 * 圈子首页。
 * 包含有：
 * <br>
 * 1、会话和消息。
 * <br>
 * 2、圈子列表。
 * <br>
 * 3、与我有关的评论。
 */
public class CircleMainActivity extends ActivityGroup implements View.OnClickListener {
    
    /* 新建圈子 */
    private static final int REQUEST_CODE_NEW_CIRCLE = 100;
    
    /**
     * Keys used to start the child activities and later to look them up; a lookup with a key that
     * differs from the one used at start returns no activity, and the header buttons then silently
     * affect nothing.
     */
    private static final String ID_CONVERSATION = "conversation";
    private static final String ID_CIRCLE = "circle";
    private static final String ID_COMMENT = "comment";
    
    /**
     * Values 0 to 2 are page indexes and must follow the order in which initializeViewLists adds
     * the pages; 3 and 4 are not pages but choose a sub-tab of the comment page, and onCreate maps
     * them to page 2.
     */
    public static final int ITEM_CONVERSATION = 0;
    public static final int ITEM_CIRCLE = 1;
    public static final int ITEM_COMMENT = 2;
    public static final int ITEM_COMMENT_ME = 3;
    public static final int ITEM_AT_ME = 4;
    
    /**
     * Intent extra key holding one of the ITEM_ values, read in onCreate to choose the first page
     * shown.
     */
    public static final String FLIPING_ITEM = "fliping_item";
    
    public static final int MENU_ITEM_NEW_CIRCLE = 8;
    public static final int MENU_ITEM_SEARCH_CIRCLE = 16;
    public static final int MENU_ITEM_HOT_CIRCLE = 24;
    
    /** 是否为圈子加入了成员。<br>
     * 会在{@link CircleMainActivity#onResume}中使用 */
    public static boolean ADD_MEMBER = false;
    
    private PopupWindow mDailSettingPop; 
    
    private LinearLayout commentAtMeLayout;
    
    /**
     * Supplied by ActivityGroup; it owns the child activities and their windows for the lifetime
     * of this activity.
     */
    private LocalActivityManager localActivityManager;
    // 会话
    private Button editBtn;
    // 圈子
    private ImageButton addMemberBtn;
    // 与我有关
    private Button atMeBtn, commentBtn;
    
    private Button deleteBtn;
    private Button cancleBtn;
    private ImageButton addCircleBtn;
    
    private ViewPager viewPager;
    private ArrayList<View> mListViews;
    
    private TextView mLeftTitle;
    private TextView mMiddleTitle;
    private TextView mRightTitle;
    private TextView chooseCircle;
    
    /**
     * 创建新的圈子。
     */
    PopupWindowBuilder.PopOnItemClickListener mPopOnItemClickListener = new PopupWindowBuilder.PopOnItemClickListener() {
        
        // Chooses the action by comparing the tapped item's text with string resources, so the
        // labels given to the popup must equal these strings exactly; the cast assumes every item
        // view is a TextView.
        @Override
        public void onPopItemClick(PopupWindow popWindow, View v, int which) {
            TextView tv = (TextView)v;
            String txt = tv.getText().toString();
            
            if (txt.equals(getString(R.string.new_circle))) {
                Intent intent = new Intent();
                intent.setClass(CircleMainActivity.this, AddCircleActivity.class);
                // Started for a result so that onActivityResult can reload the circle list after a
                // circle is created.
                startActivityForResult(intent, REQUEST_CODE_NEW_CIRCLE);
            }
            
            else if (txt.equals(getString(R.string.search_public_circle))) {
                Intent intent = new Intent();
                intent.setClass(CircleMainActivity.this, SearchPublicCircleActivity.class);
                startActivity(intent);
            }
            
            else if (txt.equals(getString(R.string.view_hot_circle))) {
                Intent intent = new Intent();
                intent.setClass(CircleMainActivity.this, HotCircleActivity.class);
                startActivity(intent);
            }
            
            // The popup closes after any tap, including a tap on text that matches no branch.
            popWindow.dismiss();
        }

    };
    /**
     * Current page index; it defaults to the circle list, which is the middle page.
     */
    private int pager = ITEM_CIRCLE;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be set before initComponent runs, because initializeViewLists starts the children
        // through it.
        localActivityManager = getLocalActivityManager();
        
        setContentView(R.layout.circle_main);
        
        // Must exist before initComponent, which fills it with page views and hands it to the
        // adapter.
        mListViews = new ArrayList<View>();
        
        // 初始化可点击元素
        initComponent();
        
        // Example: an extra of 3 (ITEM_COMMENT_ME) runs commentBtn's click handler, which
        // highlights that button and asks the mentions child to show comments; pager then becomes
        // 2. An extra of 5 or more becomes 2 with no click.
        pager = this.getIntent().getIntExtra(FLIPING_ITEM, ITEM_CIRCLE);
        if(pager > ITEM_COMMENT){
            if(ITEM_COMMENT_ME == pager){
                commentBtn.performClick();
            }else if(ITEM_AT_ME == pager){
                atMeBtn.performClick();
            }
            pager = ITEM_COMMENT;
        }
        /* 默认选择圈子 */
        viewPager.setCurrentItem(pager);
        // Called directly so the header matches the first page without depending on whether
        // setCurrentItem notifies the page listener.
        onChangePage(pager);
        
        // Registers this activity with the analytics library's error reporting.
        MobclickAgent.onError(this);
    }
    
    @Override
    protected void onResume() {
        if (CircleListActivity.CIRCLE_NAME_IS_CHANGE) {
            // A circle was renamed elsewhere: the new name is written into the child's list entry
            // at the stored position. The flags are reset only when the child is found, so
            // otherwise the rename is retried on the next resume.
            CircleListActivity circleActivity = (CircleListActivity) localActivityManager.getActivity(ID_CIRCLE);
            if (circleActivity != null) {
                // Assumes the stored position is still a valid index into the child's list.
                circleActivity.list.get(CircleListActivity.clickListPosition).setName(CircleListActivity.CIRCLE_NAME_CHANGE);
                circleActivity.adapter.notifyDataSetChanged();
                CircleListActivity.clickListPosition = 0;
                CircleListActivity.CIRCLE_NAME_IS_CHANGE = false;
                CircleListActivity.CIRCLE_NAME_CHANGE = "";
            }
        }
        
        /* 成员发生改变，重新加载圈子信息 */
        if (ADD_MEMBER) {
            CircleListActivity circleActivity = (CircleListActivity) localActivityManager.getActivity(ID_CIRCLE);
            if (circleActivity != null) {
                /* 将此值还原 */
                ADD_MEMBER = false;
                // Membership changed, so the circle list starts again from page 1.
                circleActivity.mCurrentPage = 1;
                circleActivity.loadData(circleActivity.mCurrentPage, 1);
            }
        }
        super.onResume();
    }

    private void initComponent() {
        // 圈子，添加成员
        addMemberBtn = (ImageButton) findViewById(R.id.add_member);
        addMemberBtn.setOnClickListener(this);
        // 会话
        editBtn = (Button) findViewById(R.id.edit);
        editBtn.setOnClickListener(this);
        // 与我有关
        commentAtMeLayout = (LinearLayout) findViewById(R.id.comment_title);
        atMeBtn = (Button) findViewById(R.id.atMeBtn);
        atMeBtn.setOnClickListener(this);
        commentBtn = (Button) findViewById(R.id.commentBtn);
        commentBtn.setOnClickListener(this);
        
        addCircleBtn = (ImageButton) findViewById(R.id.add_circle);
        addCircleBtn.setOnClickListener(this);
        // Registers the add-circle button for a context menu; its click listener is set above.
        registerForContextMenu(addCircleBtn);
        cancleBtn = (Button) findViewById(R.id.cancle);
        cancleBtn.setOnClickListener(this);
        deleteBtn = (Button) findViewById(R.id.delete);
        deleteBtn.setOnClickListener(this);
        
        // 三标题中文本
        chooseCircle = (TextView) findViewById(R.id.choose_circle);
        mLeftTitle = (TextView) findViewById(R.id.left_title);
        mMiddleTitle = (TextView)findViewById(R.id.middle_title);
        mRightTitle = (TextView)findViewById(R.id.right_title);
        
        // The pages appear in the order of mListViews, and each swipe that selects a page triggers
        // onChangePage with that page's index.
        viewPager = (ViewPager) findViewById(R.id.scroll_content);
        initializeViewLists();
        viewPager.setAdapter(new ScrollPageAdapter(mListViews));
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset,
                        positionOffsetPixels);

            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                onChangePage(position);
            }
        });
        
        initializeSettingPopWindow();
    }
    
    /**
     * 初始化添加新的圈子的弹出窗口。
     */
    private void initializeSettingPopWindow() {
        // Builds the popup with two labels; these must match the strings that
        // mPopOnItemClickListener compares against.
        PopupWindowBuilder mBuilder = new PopupWindowBuilder(CircleMainActivity.this);

        String[] initStr = new String[] { getResources().getString(R.string.new_circle),
                getResources().getString(R.string.view_hot_circle) };
        mDailSettingPop = mBuilder.setItems(initStr, mPopOnItemClickListener).create();
    }
    
    /**
     * 初始化并关联快速切换界面的不同页。
     */
    private void initializeViewLists() {
        
        /* 会话和信息 */
        Intent intent = new Intent(this, ConversationActivity.class);
        // Starting the child returns its window, whose decor view becomes a page. Each child
        // starts as soon as this activity is created, and the order of the adds fixes the page
        // indexes to ITEM_CONVERSATION, ITEM_CIRCLE and ITEM_COMMENT.
        View v = localActivityManager.startActivity(ID_CONVERSATION, intent).getDecorView();
        mListViews.add(v);

        /* 圈子列表 */
        Intent intent1 = new Intent(this, CircleListActivity.class);
        v = localActivityManager.startActivity(ID_CIRCLE, intent1).getDecorView();
        mListViews.add(v);

        /* 评论 */
        Intent intent2 = new Intent(this, MentionsActivity.class);
        v = localActivityManager.startActivity(ID_COMMENT, intent2).getDecorView();
        mListViews.add(v);
    }
    
    /**
     * Each case sets the visibility of the header widgets so that no control from the previous
     * page is left showing. The side titles name the neighbouring pages, with arrow drawables on
     * the sides that have a neighbour. Edit mode is turned off only when the conversation page is
     * entered; leaving it only hides the delete and cancel buttons.
     */
    private void onChangePage(int position){
        switch (position) {
        /* 会话 */
        case ITEM_CONVERSATION:
            editBtn.setVisibility(View.VISIBLE);
            commentAtMeLayout.setVisibility(View.GONE);
            
            addCircleBtn.setVisibility(View.GONE);
            addMemberBtn.setVisibility(View.GONE);
            deleteBtn.setVisibility(View.GONE);
            cancleBtn.setVisibility(View.GONE);
            setConversationEditable(false);
            // The first page has no page to its left, so the left title loses its arrow and its
            // text.
            mLeftTitle.setCompoundDrawables(null, null, null, null);
            mLeftTitle.setText("");
            mMiddleTitle.setText(R.string.conversation_and_messages);
            mRightTitle.setText(R.string.all_circle);
            mRightTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.side_tag_right, 0);
            
            chooseCircle.setVisibility(View.GONE);
            
            break;
            
        /* 圈子 */
        case ITEM_CIRCLE:
            chooseCircle.setVisibility(View.VISIBLE);
            editBtn.setVisibility(View.GONE);
            commentAtMeLayout.setVisibility(View.GONE);

            addCircleBtn.setVisibility(View.VISIBLE);
            addMemberBtn.setVisibility(View.VISIBLE);
            deleteBtn.setVisibility(View.GONE);
            cancleBtn.setVisibility(View.GONE);
            mLeftTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.side_tag_left, 0, 0, 0);
            mLeftTitle.setText(R.string.conversation_and_messages);
            mMiddleTitle.setText(R.string.all_circle);
            mRightTitle.setText(R.string.at_me_and_comment);
            mRightTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.side_tag_right, 0);
            
            break;
            
        /* 评论和@我 */
        case ITEM_COMMENT:
            editBtn.setVisibility(View.GONE);
            chooseCircle.setVisibility(View.GONE);
            commentAtMeLayout.setVisibility(View.VISIBLE);
            
            addCircleBtn.setVisibility(View.GONE);
            addMemberBtn.setVisibility(View.GONE);
            deleteBtn.setVisibility(View.GONE);
            cancleBtn.setVisibility(View.GONE);
            mLeftTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.side_tag_left, 0, 0, 0);
            mLeftTitle.setText(R.string.all_circle);
            
            mMiddleTitle.setText(R.string.at_me_and_comment);
            
            // The last page has no page to its right, so the right title loses its text and its
            // arrow.
            mRightTitle.setText("");
            mRightTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            break;
        default:
            break;
        }
        
        
    }

    /**
     * Handles the header buttons, chosen by view id; ids not listed here are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 会话，编辑按钮
        case R.id.edit:
            // Enters edit mode: the edit button is swapped for cancel and delete, and the
            // conversation child is told to allow deletion.
            editBtn.setVisibility(View.GONE);
            cancleBtn.setVisibility(View.VISIBLE);
            deleteBtn.setVisibility(View.VISIBLE);
            
            setConversationEditable(true);
            break;
        // 圈子
        case R.id.add_member:
            //跳转到添加新成员的界面
            Intent add_meber_intent = new Intent(this,AddMemberActivity.class);
            startActivity(add_meber_intent);
            
            break;
        // 会话--取消
        case R.id.cancle:
            editBtn.setVisibility(View.VISIBLE);
            cancleBtn.setVisibility(View.GONE);
            deleteBtn.setVisibility(View.GONE);
            
            setConversationEditable(false);
            break;
        // 与我有关
        case R.id.atMeBtn:
            // The two buttons act as a two-part switch: the pressed background moves to the tapped
            // one. If the mentions child is missing, only the backgrounds change.
            atMeBtn.setBackgroundResource(R.drawable.button_left_pressed);
            commentBtn.setBackgroundResource(R.drawable.button_right);
            MentionsActivity activity = (MentionsActivity) localActivityManager.getActivity(ID_COMMENT);
            if (activity != null) {
                activity.showAtMessage();
            }
            break;
        case R.id.commentBtn:
            atMeBtn.setBackgroundResource(R.drawable.button_left);
            commentBtn.setBackgroundResource(R.drawable.button_right_pressed);
            MentionsActivity commentActivity = (MentionsActivity) localActivityManager.getActivity(ID_COMMENT);
            if (commentActivity != null) {
                commentActivity.showCommentMessage();
            }
            
            break;
        // 会话--删除
        case R.id.delete:
            // deleteConversation also turns edit mode off in the child, so only the header buttons
            // need restoring here.
            deleteConversation();
            editBtn.setVisibility(View.VISIBLE);
            cancleBtn.setVisibility(View.GONE);
            deleteBtn.setVisibility(View.GONE);
            break;
        // 圈子--添加
        case R.id.add_circle:
            Intent intent = new Intent();
            intent.setClass(this, AddCircleActivity.class);
            // Does the same as the popup's new-circle item, so both paths lead to the reload in
            // onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_NEW_CIRCLE);
            break;
            

        default:
            break;
        }
    }
    
    /**
     * 会话中设置删除功能的是否可编辑。
     * @param isEdit 是否可编辑
     */
    private void setConversationEditable(boolean isEdit) {
        // The lookup returns null when no child is registered under the key, and then nothing
        // happens.
        ConversationActivity activity = (ConversationActivity) localActivityManager.getActivity(ID_CONVERSATION);
        if (activity != null) {
            activity.setEdit(isEdit);
        }
    }
    
    /**
     * 删除会话信息。
     */
    private void deleteConversation() {
        ConversationActivity activity = (ConversationActivity) localActivityManager.getActivity(ID_CONVERSATION);
        if (activity != null) {
            activity.deleteConversation();
            activity.setEdit(false);
        }
    }

    
    /**
     * Only results with RESULT_OK are acted on. After a circle is created, the circle list child
     * reloads from page 1; any other request code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
            //新建圈子 
            case REQUEST_CODE_NEW_CIRCLE:
                CircleListActivity circleActivity = (CircleListActivity) localActivityManager.getActivity(ID_CIRCLE);
                if (circleActivity != null) {
                    circleActivity.mCurrentPage = 1;
                    circleActivity.loadData(circleActivity.mCurrentPage, 1);
                }
                break;

            default:
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * When this activity is embedded in a parent, the back key is handed to that parent and its
     * answer is returned. Otherwise it finishes and still falls through to the default handling;
     * all other keys go straight to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getParent() != null) {
                return getParent().onKeyDown(keyCode, event);
            }
            else{
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

}
