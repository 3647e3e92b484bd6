/*
 * Shows the stored conversation threads, except group chats, sorted so unread and recent threads
 * come first, and keeps the list current. loadData reads all threads on a pool thread, drops group
 * chats, sorts them with ThreadsCompare and posts the result to the main thread, which replaces
 * the contents of mThreads. A ContentObserver registered on the threads URI calls loadData on each
 * change and is unregistered in onDestroy. Edit mode, switched through the public setEdit, turns
 * row taps into selection toggles keyed by thread id, and deleteConversation removes the selected
 * threads from both the list and the database. Outside edit mode a tap clears the unread badge and
 * opens the chat.
 */
package com.obdato.mblog.circle.chat;

import android.app.ListActivity;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.chat.entity.Threads;
import com.obdato.mblog.dao.ThreadsDao;
import com.obdato.mblog.db.ThreadsColumns;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.WebImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationActivity extends ListActivity {
    private ConversationAdapter adapter;
    private List<Threads> mThreads;
    /**
     * Kept so the same observer instance can be unregistered in onDestroy.
     */
    private ThreadContent threadContent;
    
    private boolean isEdit = false;
    /**
     * Used as a set of thread ids, converted with Util.getString; the values are always empty
     * strings.
     */
    private Map<String, String> selectedConversation;
    
    /**
     * Created during construction on the main thread, so work posted from loadData's pool thread
     * runs on the main thread and observer callbacks arrive there too.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_conversation);
        
        selectedConversation = new HashMap<String, String>();
        
        initComponent();
        loadData();
        
        threadContent = new ThreadContent(mHandler);
        // Passing true for notifyForDescendants means changes to any URI beneath the threads URI
        // also trigger a reload.
        getContentResolver().registerContentObserver(ThreadsColumns.CONTENT_URI, true, threadContent);
    }
    
    private void initComponent(){
        mThreads = new ArrayList<Threads>();
        
        adapter = new ConversationAdapter();
        getListView().setAdapter(adapter);
    }
    
    /**
     * Can run more than once at the same time, for example the first load together with observer
     * callbacks; each run posts a full replacement, so the last one posted wins.
     */
    public void loadData(){
        ThreadPoolUtil.execute(new Runnable() {
            public void run() {
                final List<Threads> stored = ThreadsDao.queryAllThreads(getApplicationContext());
                // No rows come back as null: then the list is emptied.
                final List<Threads> threads = stored == null ? new ArrayList<Threads>() : stored;
                
                // Iterates from the end so removing by index does not skip the element that slides
                // into the freed slot.
                for(int i = threads.size() -1; i >= 0; i--){
                    final Threads thread = threads.get(i);
                    if(thread.isGroupChat()){
                        // 不显示群聊圈天下
                        threads.remove(i);
                    }
                }
                
                // Sorts the worker's own list before anything touches mThreads, so the main thread
                // only copies finished data.
                Collections.sort(threads, new ThreadsCompare());
                // update ui
                mHandler.post(new Runnable() {
                    public void run() {
                        // Clearing, refilling and notifying all happen in one main-thread run, so
                        // the adapter never sees the list half-updated.
                        mThreads.clear();
                        mThreads.addAll(threads);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }
    
    /**
     * adapter
     */
    class ConversationAdapter extends BaseAdapter{
        public int getCount() {
            return mThreads == null ? 0 : mThreads.size();
        }

        public Object getItem(int position) {
            return mThreads == null ? null : mThreads.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * The holder stored in the view tag lets recycled rows skip the findViewById lookups.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ConversationHolder holder = null;
            if(convertView == null){
                holder = new ConversationHolder();
                convertView = LayoutInflater.from(ConversationActivity.this).inflate(R.layout.circle_conversation_item, null);
                holder.avatar = (WebImageView) convertView.findViewById(R.id.head_portrait);
                holder.unreadCount = (TextView)convertView.findViewById(R.id.unread_count);
                holder.conversationName = (TextView)convertView.findViewById(R.id.conversation_name);
                
                holder.groupLayout = (ViewGroup)convertView.findViewById(R.id.groupLayout);
                holder.circleOwner = (TextView)convertView.findViewById(R.id.circle_owner);
                holder.circleName = (TextView)convertView.findViewById(R.id.circle_name);
                holder.lastUpdateTime = (TextView)convertView.findViewById(R.id.update_time);
                holder.lastActiveUserName = (TextView)convertView.findViewById(R.id.last_active_user_name);
                holder.content = (TextView)convertView.findViewById(R.id.last_message);
                holder.optItemView = (ImageView)convertView.findViewById(R.id.arrow);
                convertView.setTag(holder);
            }else{
                holder = (ConversationHolder)convertView.getTag();
            }
            
            final Threads thread = mThreads.get(position);
            if(thread.getUnreadCount() > 0){
                holder.unreadCount.setVisibility(View.VISIBLE);
                holder.unreadCount.setText(thread.getUnreadCount() +"");
            }else {
                holder.unreadCount.setVisibility(View.GONE);
            }
            // set update time
            long updateTimestamp = thread.getUpdateTimestamp();
            // A timestamp of zero or less counts as unknown and hides the time label.
            if(updateTimestamp <= 0){
                holder.lastUpdateTime.setVisibility(View.GONE);
            }else{
                holder.lastUpdateTime.setVisibility(View.VISIBLE);
                holder.lastUpdateTime.setText(Util.getTimeText(updateTimestamp));
            }
                    
            // Made visible first because a recycled row may still have it hidden from a thread
            // that had no sender name.
            holder.lastActiveUserName.setVisibility(View.VISIBLE);
            // A message from the signed-in user shows the localized "me" label instead of a name.
            if(thread.getSenderMimier() == UserInfoManager.getMimier()){
               holder.lastActiveUserName.setText(getString(R.string.me)+":");
            } else {
                String senderName = thread.getSenderName();
                if(!TextUtils.isEmpty(senderName)){
                    holder.lastActiveUserName.setText(senderName +":");
                }else {
                    holder.lastActiveUserName.setVisibility(View.GONE);
                }
            }
            
            // 0 text, 1 image, 2 voice, 3 shared post
            switch (thread.getAttachmentType()) {
            // Only attachment types 0 to 3 update the content view: type 0 shows the text, types 1
            // and 2 show an icon beside empty text, and type 3 shows empty text with no icon.
            case 0:
                holder.content.setText(thread.getContent());
                holder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            case 1:
                holder.content.setText("");
                holder.content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tag_pic, 0, 0, 0);
                break;
            case 2:
                holder.content.setText("");
                holder.content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tag_voice, 0, 0, 0);
                break;
            case 3:
                holder.content.setText("");
                holder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            }
            
            // A group row shows the group icon and the circle details in place of the partner's
            // name and avatar.
            if(thread.isGroupChat()){//group chat
                holder.avatar.setImageResource(R.drawable.group_chat_icon);
                // hide conversation name
                holder.conversationName.setVisibility(View.GONE);
                // show circle group info
                holder.groupLayout.setVisibility(View.VISIBLE);
                holder.circleOwner.setText(thread.getCircleOwnerName());
                // The owner label is hidden when the signed-in user owns the circle.
                if(thread.getCircleOwnerMimier() == UserInfoManager.getMimier()){
                    holder.circleOwner.setVisibility(View.GONE);
                }else{
                    holder.circleOwner.setVisibility(View.VISIBLE);
                }
                // Circle type 2 gets the public icon; any other value gets the private icon.
                if(2 == thread.getCircleType()){
                    holder.circleOwner.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_public_circle_small, 0, 0, 0);
                }else {
                    holder.circleOwner.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_private_circle_small, 0, 0, 0);
                }
                holder.circleName.setText(thread.getCircleName());
            } else {
                final String avatarStr = thread.getPartnerAvatar();
                holder.avatar.setImageResource(R.drawable.default_head_small);
                if(!TextUtils.isEmpty(avatarStr)){
                    holder.avatar.setImageUrl(SpaceUtils.getOriginalUrl(avatarStr), SpaceUtils.getCachePortraitFile(avatarStr), R.drawable.default_head_small);
                }
                // show conversation name
                holder.conversationName.setVisibility(View.VISIBLE);
                holder.conversationName.setText(thread.getPartnerName());
                // hide circle group info
                holder.groupLayout.setVisibility(View.GONE);
            }
            
            // In edit mode the arrow is replaced by a checkbox reflecting whether this thread's id
            // is in selectedConversation.
            if(isEdit){
                String id = Util.getString(thread.getId());
                if(selectedConversation.containsKey(id)){
                    holder.optItemView.setImageResource(R.drawable.check_btn_checked);
                } else {
                    holder.optItemView.setImageResource(R.drawable.check_btn_unchecked);
                }
            }else {
                holder.optItemView.setImageResource(R.drawable.left_arrow);
            }
            
            return convertView;
        }
        
    }
    
    /**
     * Outside edit mode the unread count is zeroed only on the in-memory thread before the chat
     * opens; this method writes nothing to the database.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Threads thread = mThreads.get(position);
        if(isEdit){
            String threadId = Util.getString(thread.getId());
            if(selectedConversation.containsKey(threadId)){
                selectedConversation.remove(threadId);
            }else {
                selectedConversation.put(threadId, "");
            }
            adapter.notifyDataSetChanged();
        } else {
            // mark as read
            thread.setUnreadCount(0);
            adapter.notifyDataSetChanged();
            ChatActivity.open(this, thread);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Unregistered before super so that no more reloads are triggered after the activity is
        // destroyed.
        getContentResolver().unregisterContentObserver(threadContent);
        super.onDestroy();
    }
    
    /**
     * Switching the mode either way drops the current selection and redraws every row.
     */
    public void setEdit(boolean edit){
        isEdit = edit;
        selectedConversation.clear();
        adapter.notifyDataSetChanged();
    }
    
    public void deleteConversation(){
        // Returns early when nothing is selected or there are no threads.
        if(selectedConversation.isEmpty() || mThreads == null || mThreads.isEmpty()){
            return;
        }
        // Counts down from the size so removals do not disturb the positions still to be visited.
        // Each selected thread leaves the list and is deleted by id through ThreadsDao on the
        // calling thread, and the selection itself is kept.
        for(int i = mThreads.size(); i > 0; i--){
            Threads thread = mThreads.get(i - 1);
            String threadId = Util.getString(thread.getId());
            
            if(selectedConversation.containsKey(threadId)){
                mThreads.remove(thread);
                ThreadsDao.deleteThreads(getApplicationContext(), thread.getId());
            }
        }
        adapter.notifyDataSetChanged();
    }
    
    static class ConversationHolder{
        private WebImageView avatar;
        private TextView unreadCount;
        private TextView conversationName;
        
        private ViewGroup groupLayout;
        private TextView circleOwner;
        private TextView circleName;
        private TextView lastUpdateTime;
        private TextView lastActiveUserName;
        private TextView content;
        
        private ImageView optItemView;
    }
    
    /**
     * Built with mHandler, so onChange runs on the main thread. Any change, whether caused by this
     * app or not, triggers a full reload.
     */
    class ThreadContent extends ContentObserver{

        public ThreadContent(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadData();
        }
        
    }

    /**
     * Orders threads by unread count, then by update time, both descending.
     */
    class ThreadsCompare implements Comparator<Threads> {

        /**
         * Uses explicit comparisons instead of subtraction, so large timestamps cannot overflow.
         * For example, unread counts 3 and 1 give -1, putting the first thread earlier; with equal
         * counts, timestamps 200 and 100 give -1, so the newer thread comes first; equal on both
         * gives 0.
         */
        public int compare(final Threads object1, final Threads object2) {
            final int unreadCount1 = object1.getUnreadCount();
            final int unreadCount2 = object2.getUnreadCount();
            
            if(unreadCount1 != unreadCount2){
                return unreadCount1 > unreadCount2 ? -1 : 1;
            }
            
            final long updateTimestamp1 = object1.getUpdateTimestamp();
            final long updateTimestamp2 = object2.getUpdateTimestamp();
            
            if(updateTimestamp1 == updateTimestamp2){
                return 0;
            }
            return updateTimestamp1 > updateTimestamp2 ? -1 : 1;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When this activity is hosted inside another one (getParent is not null), the back key
        // goes to the host; on its own it uses the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(getParent() != null){
                return getParent().onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
}
