/*
 * Shows the signed-in user's private-message conversations as a paged list and lets the user open
 * one or select several for deletion. requestData fetches a page of 20 on a ThreadPoolUtil thread
 * and posts the result to mHandler. On the UI thread the handler appends that page to
 * conversations, refreshes MessageListAdapter and updates the footer that asks for the next page.
 * mRefreshState stops a second load from starting while one is running, and currentPage advances
 * after each page that arrives. Edit mode, toggled by changeMode, turns rows into checkboxes that
 * fill selectedConversation; deleteConversation sends those targets to the server, drops them from
 * the list at once, and reloads page one if the request fails.
 */
package com.obdato.mblog.info;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.PrivateMessageConversation;
import com.obdato.mblog.info.entity.PrivateMessageConversationItem;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.WebImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;

/**
 * 私信会话列表
 *
 */
public class PrivateMessageListActivity extends ListActivity implements
        View.OnClickListener {

    /** 数据加载完成后发送 */
    private static final int LOAD_DATA_COMPLETED = 120000;
    private Button mBackBtn;
    /**
     * True while rows act as checkboxes; the back and delete buttons and each row's icon are
     * swapped according to it.
     */
    private boolean isEdit = false;

    private Button mDeleteBtn;
    private Button mOptBtn;

    /**
     * Footer row added below the list; clicking it loads currentPage, and it is made unclickable
     * once every page is in.
     */
    private View footerView;
    private ProgressBar footerProogressBar;
    private TextView footerText;

    /** 数据加载状态标识 */
    private boolean mRefreshState = false;

    /**
     * Backing list of mAdapter; pages are appended in load order and it is only changed on the UI
     * thread.
     */
    private List<PrivateMessageConversationItem> conversations = null;
    /** 保存选中对象ID的MAP */
    private Map<String, PrivateMessageConversationItem> selectedConversation = null;
    private MessageListAdapter mAdapter = null;

    /** 当前加载的页数 */
    private int currentPage = 1;

    /**
     * Created as a field while the activity is built on the main thread, so handleMessage and
     * posted runnables run on the UI thread, where views and conversations may be changed.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            case LOAD_DATA_COMPLETED:
                PrivateMessageConversation result = (PrivateMessageConversation) msg.obj;
                // arg2 is 1 when the request asked to replace the list rather than append to it,
                // as set in requestData.
                boolean isClear = msg.arg2 == 1;
                footerText.setText(R.string.more);
                footerProogressBar.setVisibility(View.GONE);

                if (result == null || result.getConversationList() == null) {

                    // FIXME 请求失败的情况的提示
                } else {

                    // Pages hold 20 items, so totalPage is the total rounded up: total 45 gives
                    // npage 2, mod 5, totalPage 3; total 40 gives 2; total 0 leaves totalPage at
                    // 0.
                    int totalPage = 0;
                    int mod = result.getTotal() % 20;
                    int npage = result.getTotal() / 20;
                    if (result.getTotal() > 0) {
                        if (mod == 0) {
                            totalPage = npage;
                        } else {
                            totalPage = npage + 1;
                        }
                    }

                    // 如果是第一页刷新则清空
                    if (isClear) {
                        conversations.clear();
                    }
                    conversations.addAll(result.getConversationList());

                    mAdapter.notifyDataSetChanged();

                    // tempPage is the page just shown, and currentPage moves on to the next one to
                    // request. With totalPage 3, loading page 3 gives 3 >= 3 and the footer
                    // reports all loaded; when total is 0, page 1 >= 0 also ends paging.
                    int tempPage = currentPage++;
                    if (tempPage >= totalPage) {
                        // 如果当前的加载结果的页数等于总页数，则说明已经加载完毕
                        footerText.setText(R.string.load_all_completed);
                        footerView.setClickable(false);
                    } else {
                        footerText.setText(R.string.more);
                        footerView.setClickable(true);
                    }

                }
                break;
            default:
                break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_private_message);

        // Must run before requestData, which writes to footerText and footerProogressBar, both
        // created here.
        initComponent();

        // 初始化首页数据
        requestData(currentPage, false);

    }

    /**
     * Wires the three title buttons to onClick and builds the list. The footer is added before
     * setAdapter, so the ListView wraps mAdapter in a HeaderViewListAdapter, which onListItemClick
     * relies on.
     */
    private void initComponent() {

        mBackBtn = (Button) findViewById(R.id.backBtn);
        mBackBtn.setOnClickListener(this);

        mDeleteBtn = (Button) findViewById(R.id.deleteBtn);
        mDeleteBtn.setOnClickListener(this);

        mOptBtn = (Button) findViewById(R.id.optBtn);
        mOptBtn.setOnClickListener(this);

        // 初始化底部加载更多按钮
        generateFooterView();

        conversations = new ArrayList<PrivateMessageConversationItem>();
        mAdapter = new MessageListAdapter();
        getListView().setAdapter(mAdapter);

    }

    /**
     * 实例底部更多（加载）按钮
     */
    private void generateFooterView() {

        // The footer layout is inflated without a parent, and only its more_layout view is added;
        // that view's id is what onClick matches to request more.
        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.list_more_footer, null);
        footerView = view.findViewById(R.id.more_layout);
        footerProogressBar = (ProgressBar) view.findViewById(R.id.footer_progress);
        footerText = (TextView) view.findViewById(R.id.footer_txt);
        footerView.setOnClickListener(this);
        // 添加列表的底部更多按钮
        getListView().addFooterView(footerView);

    }

    @Override
    public void onClick(View v) {

        // One listener serves the back, delete and edit/cancel buttons and the footer, told apart
        // by view id.
        switch (v.getId()) {
        case R.id.backBtn:
            finish();
            break;
        case R.id.deleteBtn:
            // 删除
            deleteConversation();
            break;
        case R.id.optBtn:
            // 编辑或取消
            changeMode();
            break;
        // The footer asks for currentPage, which the handler has already moved past the last
        // loaded page, and appends rather than clears.
        case R.id.more_layout:
            // 请求更多
            requestData(currentPage, false);
            break;
        default:
            break;
        }

    }

    /**
     *
     * 请求数据并显示
     *
     * @param mPage
     */
    private void requestData(final int mPage, final boolean isClear) {

        // Ignored while a load runs, so repeated footer clicks or a failed delete can't start
        // overlapping requests that would append the same page twice.
        if (!mRefreshState) {
            footerText.setText(R.string.waiting_text);
            footerProogressBar.setVisibility(View.VISIBLE);

            mRefreshState = true;
            // The network call runs off the UI thread; the result comes back through mHandler as
            // LOAD_DATA_COMPLETED with isClear in arg2.
            ThreadPoolUtil.execute(new Runnable() {

                @Override
                public void run() {
                    // String resource ids are positive, so any value above 0 means a caught
                    // failure, and that value picks the toast text.
                    int errArg = 0; // 0表示数据请求成功
                    try {
                        PrivateMessageConversation converstaion = ObdatoFactory
                                .createUserInfoCenter()
                                .getPrivateMessageConverstaionList(
                                        UserInfoManager.getMimier(), mPage,
                                        20);

                        Message message = mHandler.obtainMessage(
                                LOAD_DATA_COMPLETED, converstaion);
                        message.arg2 = isClear ? 1 : 0;
                        mHandler.sendMessage(message);

                    } catch (ParseException e) {
                        e.printStackTrace();
                        errArg = R.string.request_parse_error;
                    } catch (IOException e) {
                        e.printStackTrace();
                        errArg = R.string.request_timeout_error;
                    } catch (HttpResponseException e) {
                        e.printStackTrace();
                        errArg = R.string.request_server_error;
                    } finally {
                        // On failure the footer is reset so the user can tap it to retry the same
                        // page, since currentPage was not advanced.
                        if (errArg > 0) {
                            final int msgId = errArg;
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {

                                    Toast.makeText(
                                            getApplicationContext(),
                                            msgId,
                                            Toast.LENGTH_SHORT)
                                            .show();

                                    footerText.setText(R.string.more);
                                    footerProogressBar.setVisibility(View.GONE);
                                    footerView.setClickable(true);

                                }
                            });
                        } else {
                            // 记录最后一次刷新成功的时间
                            getSharedPreferences("obdato_mblog_userinfo", 0)
                                    .edit()
                                    .putLong("lastMentionTime",
                                            System.currentTimeMillis()).commit();
                        }
                        // Cleared from the worker thread in finally on both paths so a later
                        // requestData can run; on success the LOAD_DATA_COMPLETED message may
                        // still be queued at this point.
                        mRefreshState = false;
                    }

                }
            });
        }

    }

    /**
     *
     * 变换编辑图标和取消图标
     *
     */
    private void changeMode() {

        // Entering edit mode hides back, shows delete and makes the option button read cancel;
        // leaving edit mode restores them.
        if (isEdit) {
            mBackBtn.setVisibility(View.VISIBLE);
            mDeleteBtn.setVisibility(View.GONE);
            mOptBtn.setText(R.string.edit);
        } else {
            mBackBtn.setVisibility(View.GONE);
            mDeleteBtn.setVisibility(View.VISIBLE);
            mOptBtn.setText(R.string.alert_dialog_cancel);
        }
        isEdit = !isEdit;

        // The map is created on first use and emptied on every toggle, so no selection survives a
        // mode change; notifyDataSetChanged redraws rows with checkboxes or arrows.
        if (selectedConversation == null) {
            selectedConversation = new HashMap<String, PrivateMessageConversationItem>();
        }
        selectedConversation.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     *
     * 删除选中的会话
     *
     */
    private void deleteConversation() {

        // If nothing is selected, or edit mode was never entered, there is nothing to delete.
        if (selectedConversation == null || selectedConversation.isEmpty()) {
            return;
        }

        // Each selected entry contributes its target id, so the array has exactly one slot per map
        // entry.
        final Long[] targerMimiers = new Long[selectedConversation.size()];
        int index = 0;
        for (Iterator<String> i = selectedConversation.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            PrivateMessageConversationItem item = selectedConversation.get(key);
            targerMimiers[index++] = item.getTargetMimier();
        }

        // The server request runs in the background while the list is trimmed at once below; only
        // a failure comes back, through mHandler.
        ThreadPoolUtil.execute(new Runnable() {

            @Override
            public void run() {
                int errArg = 0; // 0表示删除成功
                try {
                    ObdatoFactory.createUserInfoCenter()
                    .deletePrivateMessageConversation(
                            UserInfoManager.getMimier(), targerMimiers);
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
                if (errArg > 0) {
                    final int msgId = errArg;
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            Toast.makeText(getApplicationContext(), msgId,
                                    Toast.LENGTH_SHORT).show();

                            // 删除失败，重新加载第一页以恢复列表
                            if (!mRefreshState) {
                                // Restarting at page one with isClear lets the handler replace the
                                // trimmed list with the server's copy; this is skipped if a load
                                // is already running.
                                currentPage = 1;
                                requestData(currentPage, true);
                            }
                        }
                    });
                }
            }
        });
        // 移除UI上的数据
        for (Iterator<String> i = selectedConversation.keySet().iterator(); i.hasNext();) {
            String key = i.next();
            PrivateMessageConversationItem item = selectedConversation.get(key);
            conversations.remove(item);
            mAdapter.notifyDataSetChanged();
        }

        // changeMode also clears the map and leaves edit mode, since isEdit had to be true for
        // anything to be selected.
        selectedConversation.clear();
        changeMode();

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The footer makes the ListView wrap mAdapter, so the last position is the footer; with no
        // header, every other position maps straight to an mAdapter index.
        HeaderViewListAdapter listAdapetr = (HeaderViewListAdapter) l.getAdapter();
        // 最后一个是底部的“加载更多”按钮
        if (position < listAdapetr.getCount() - 1) {
            PrivateMessageConversationItem item = mAdapter.getMessageItem(position);
            if (item != null) {
                // In edit mode a click toggles the row. The key is the target id as a string, so
                // the map holds at most one item per target, and the icon is swapped in place
                // without a full refresh.
                if (isEdit) {
                    ImageView optView = (ImageView) v.findViewById(R.id.optItemImg);
                    String targetMimier = Util.getString(item.getTargetMimier());
                    if (selectedConversation.containsKey(targetMimier)) {
                        optView.setImageResource(R.drawable.check_btn_unchecked);
                        selectedConversation.remove(targetMimier);
                    } else {
                        optView.setImageResource(R.drawable.check_btn_checked);
                        selectedConversation.put(targetMimier, item);
                    }
                } else {
                    // Outside edit mode the clicked item is passed to PrivateMessageDetailActivity
                    // under "conversation", so the item type must be something an Intent extra can
                    // carry.
                    Intent intent = new Intent(this, PrivateMessageDetailActivity.class);
                    intent.putExtra("conversation", item);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Adapter over conversations; positions are list indexes, and how a row looks depends on
     * isEdit and selectedConversation.
     */
    class MessageListAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return conversations == null ? 0 : conversations.size();
        }

        @Override
        public Object getItem(int position) {

            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        /**
         * Typed access used by onListItemClick; returns null only when the list has not been
         * created yet.
         */
        public PrivateMessageConversationItem getMessageItem(int position) {

            return conversations == null ? null : conversations.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MessageListHolder holder = null;
            // Rows are recycled: a new row caches its child views in a MessageListHolder tag, and
            // a reused row reads them back.
            if (convertView == null) {
                convertView = LayoutInflater.from(PrivateMessageListActivity.this)
                        .inflate(R.layout.info_private_message_item, null);
                holder = new MessageListHolder();
                holder.avatar = (WebImageView) convertView.findViewById(R.id.head_portrait);
                holder.userName = (TextView) convertView.findViewById(R.id.user_name);
                holder.tagImage = (ImageView) convertView.findViewById(R.id.tagImage);
                holder.tagVoice = (ImageView) convertView.findViewById(R.id.tagVoice);
                holder.lastMessage = (TextView) convertView.findViewById(R.id.last_message);
                holder.optItemView = (ImageView) convertView.findViewById(R.id.optItemImg);

                convertView.setTag(holder);
            } else {
                holder = (MessageListHolder) convertView.getTag();
            }

            PrivateMessageConversationItem item = conversations.get(position);

            // The checked state is read from selectedConversation with the same string key
            // onListItemClick uses, so recycled rows show the right mark.
            if (isEdit) {
                String targetMimier = Util.getString(item.getTargetMimier());
                if (selectedConversation.containsKey(targetMimier)) {
                    holder.optItemView.setImageResource(R.drawable.check_btn_checked);
                } else {
                    holder.optItemView.setImageResource(R.drawable.check_btn_unchecked);
                }
            } else {
                holder.optItemView.setImageResource(R.drawable.left_arrow);
            }

            // 默认头像
            holder.avatar.setImageResource(R.drawable.default_head_small);
            // The default avatar is set first, so a recycled row never shows the previous user's
            // picture while the new one loads or when there is none.
            if (!TextUtils.isEmpty(item.getTargetHead())) {
                holder.avatar.setImageUrl(SpaceUtils.getOriginalUrl(item.getTargetHead()),
                        SpaceUtils.getCachePortraitFile(item.getTargetHead()),
                        R.drawable.default_head_small);
            }

            // The picture and voice flags are the string "1" when set; any other value, null
            // included, hides the tag.
            if ("1".equals(item.getPicture())) {
                holder.tagImage.setVisibility(View.VISIBLE);
            } else {
                holder.tagImage.setVisibility(View.GONE);
            }

            if ("1".equals(item.getVoice())) {
                holder.tagVoice.setVisibility(View.VISIBLE);
            } else {
                holder.tagVoice.setVisibility(View.GONE);
            }

            holder.lastMessage.setText(item.getContent());
            String username = item.getTargetName();
            // A count above 1 is appended to the name: name "amy" with number 3 shows "amy(3)".
            if (item.getNumber() > 1) {
                username += "(" + item.getNumber() + ")";
            }
            holder.userName.setText(username);

            return convertView;

        }

    }

    /**
     * Holds one row's child views so getView avoids repeated findViewById.
     */
    static class MessageListHolder {

        private WebImageView avatar;
        private TextView userName;
        private TextView lastMessage;
        private ImageView tagImage;
        private ImageView tagVoice;
        private ImageView optItemView;

    }

}
