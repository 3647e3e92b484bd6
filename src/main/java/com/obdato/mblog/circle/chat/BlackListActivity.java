/*
 * Shows the current user's blocked users and lets them unblock a chosen subset. On creation a
 * background task fetches the blocked users, hands them to UserInfoManager and appends them to the
 * list the inner adapter draws. The edit button toggles isEdit, which switches each row between a
 * navigation arrow and a checkbox and turns the back button into a recover button. Row taps in
 * edit mode add or remove the row's mimier string in selectedUsers, and recover sends those ids to
 * unblockUser in a second task, which then prunes the list and leaves edit mode. Each task is
 * cancelled if its progress dialog is dismissed while the task is running.
 */
package com.obdato.mblog.circle.chat;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.chat.entity.SimpleUserInfo;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.radio.RadioUserMainActivity;
import com.obdato.mblog.utils.SpaceUtils;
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
 * 显示黑名单
 */
public class BlackListActivity extends ListActivity implements View.OnClickListener{
    private Button backBtn;
    private Button editBtn;
    /**
     * Decides the row decoration in getView, what a row tap does and what the back button does;
     * only the edit button's click flips it.
     */
    private boolean isEdit = false;
    
    private BlackListAdapter adapter;
    private List<SimpleUserInfo> list;
    
    private LoadBlackListTask loadBlackListTask;
    private ProgressDialog progressDialog;
    
    private RecoveryBlackListTask recoveryBlackListTask;
    private ProgressDialog recoveryBlackListDialog;
    
    /**
     * Used as a set: keys are mimier values as strings and the values are always empty strings.
     * Leaving edit mode through the edit button does not clear it; only a successful unblock does.
     */
    private Map<String, String> selectedUsers = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_chat_blacklist);
        initComponent();
        loadBlackList();
    }
    
    private void initComponent(){
        backBtn = (Button)findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        editBtn = (Button)findViewById(R.id.edit);
        editBtn.setOnClickListener(this);
        
        // Created before the adapter is attached; the load task appends to this same instance
        // rather than replacing it.
        list = new ArrayList<SimpleUserInfo>();
        adapter = new BlackListAdapter();
        getListView().setAdapter(adapter);
        
        selectedUsers = new HashMap<String, String>();
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // Dismissing the loading dialog, for example with the back key, cancels a load that is
        // still running, so AsyncTask skips onPostExecute and the list stays as it was.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if(loadBlackListTask != null && AsyncTask.Status.RUNNING == loadBlackListTask.getStatus()){
                    loadBlackListTask.cancel(true);
                }
            }
        });
        
        recoveryBlackListDialog = new ProgressDialog(this);
        recoveryBlackListDialog.setMessage(getString(R.string.recovering_from_blacklist));
        recoveryBlackListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if(recoveryBlackListTask != null && AsyncTask.Status.RUNNING == recoveryBlackListTask.getStatus()){
                    recoveryBlackListTask.cancel(true);
                }
            }
        });   
    }

    /**
     * In edit mode the back button starts the unblock of the selected users and keeps the screen
     * open; otherwise it closes the activity.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.backBtn:
            if(isEdit){
                recoveryBlackList();
            }else{
                finish();
            }
            break;
        case R.id.edit:
            // Leaving edit mode restores the back look and labels; entering it turns the back
            // button into recover and the edit button into cancel.
            if(isEdit){
                backBtn.setBackgroundResource(R.drawable.back_title);
                backBtn.setText(R.string.back);
                editBtn.setText(R.string.edit);
            }else{
                backBtn.setBackgroundResource(R.drawable.ic_button_bg);
                backBtn.setText(R.string.recover);
                editBtn.setText(R.string.alert_dialog_cancel);
            }
            isEdit = !isEdit;
            // Redraws every visible row so each one swaps between the arrow and the checkbox.
            adapter.notifyDataSetChanged();
            break;
            
        default:
            break;
        }
    }
    
    
    private void loadBlackList(){
        // step 1. show progress dialog
        // step 2. loading data 
        loadBlackListTask = new LoadBlackListTask();
        // A new task is built on each call because an AsyncTask instance can execute only once;
        // the field keeps it reachable for the dismiss listener.
        loadBlackListTask.execute(new Void[]{});
    }
    
    /********* adapter ***********/
    class BlackListAdapter  extends BaseAdapter{

        public int getCount() {
            return list == null ? 0 : list.size();
        }

        public Object getItem(int position) {
            return list == null ? null : list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows keep their holder in the view tag, so findViewById runs only once for each
         * inflated row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            BlackListHolder userHolder = null;
            if(convertView == null){
                userHolder = new BlackListHolder();
                convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.circle_member_select_item, null);
                userHolder.avatar = (WebImageView)convertView.findViewById(R.id.avatar);
                userHolder.nickname = (TextView)convertView.findViewById(R.id.username);
                convertView.setTag(userHolder);
            }else{
                userHolder = (BlackListHolder)convertView.getTag();
            }
            
            SimpleUserInfo item = list.get(position);
            // Resets to the default head first so a recycled row does not keep showing the
            // previous user's picture.
            userHolder.avatar.setImageResource(R.drawable.default_head_small);
            userHolder.nickname.setText(item.getName());
            if(isEdit){
                // The check state comes from whether selectedUsers holds this row's mimier as a
                // string.
                if(selectedUsers.containsKey(Util.getString(item.getMimier()))){
                    userHolder.nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.init_check_selected, 0);
                }else {
                    userHolder.nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.init_check_not_selected, 0);
                }
            }else {
                userHolder.nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.left_arrow, 0);
            }
            String avatarUrl = item.getAvatar();
            if(!TextUtils.isEmpty(avatarUrl)){
                // SpaceUtils supplies both the remote address and the local portrait cache file,
                // with the default head as placeholder.
                userHolder.avatar.setImageUrl(SpaceUtils.getOriginalUrl(avatarUrl), SpaceUtils.getCachePortraitFile(avatarUrl), R.drawable.default_head_small);
            }else {
                userHolder.avatar.setImageResource(R.drawable.default_head_small);
            }
            return convertView;
        }
        
    }
    
    static class BlackListHolder{
        private WebImageView avatar;
        private TextView nickname;
    }
    
    class LoadBlackListTask extends AsyncTask<Void, Void, List<SimpleUserInfo>>{
        /**
         * Zero means success. A failure stores a nonzero string resource id, but onPostExecute
         * only tests it for being positive and always shows the generic loading error.
         */
        int errMsg = 0;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected List<SimpleUserInfo> doInBackground(Void... params) {
            List<SimpleUserInfo> users = null;
            try {
                // Runs off the UI thread. If getBlockedUsers throws, users stays null and
                // addBlockUser is skipped.
                users = ObdatoFactory.createUserInfoCenter().getBlockedUsers(UserInfoManager.getMimier());
                UserInfoManager.addBlockUser(users);
                
            } catch (ParseException e) {
                errMsg = R.string.request_parse_error;
                e.printStackTrace();
            } catch (IOException e) {
                errMsg = R.string.request_timeout_error;
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                errMsg = R.string.unkown_error;
            }
            return users;
        }

        @Override
        protected void onPostExecute(List<SimpleUserInfo> result) {
            super.onPostExecute(result);
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            if(errMsg > 0){
                Toast.makeText(getApplicationContext(), R.string.loading_error, Toast.LENGTH_SHORT).show();
            } else {
                // After a successful load, a null or empty result leaves the list untouched.
                // Results are appended, and loadBlackList is called only from onCreate.
                if(result != null && !result.isEmpty()){
                    list.addAll(result);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    class RecoveryBlackListTask extends AsyncTask<Void, Void, Void>{
        int errMsg = 0;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            recoveryBlackListDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Builds an array sized to the selection, filled in the HashMap's iteration order.
                // For example, keys "12" and "34" give a two-element array holding their long
                // values in whatever order the map yields them.
                Long[] targetMimiers = new Long[selectedUsers.size()];
                int i = 0;
                Iterator<String> it = selectedUsers.keySet().iterator();
                while(it.hasNext()){
                    String mimier = it.next();
                    targetMimiers[i] = Util.getLong(mimier, 0L);
                    i++;
                }
                Result result = ObdatoFactory.createUserInfoCenter().unblockUser(UserInfoManager.getMimier(), targetMimiers);
                // Only a result of "1" updates the local block list; any other result is a failure.
                if(result != null && "1".equals(result.getResult())){
                    UserInfoManager.deleteBlockUser(targetMimiers);
                } else {
                    errMsg = R.string.recover_blacklist_failed;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errMsg = R.string.unkown_error;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(recoveryBlackListDialog.isShowing()){
                recoveryBlackListDialog.dismiss();
            }
            if(errMsg > 0){
                // On failure the selection and edit mode are kept, so the user can press recover
                // again.
                Toast.makeText(getApplicationContext(), R.string.recover_blacklist_failed, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.recover_blacklist_success, Toast.LENGTH_SHORT).show();
                // Walks backward so removing an entry does not shift positions that are still to
                // be visited.
                for(int i = list.size() - 1; i >= 0; i--){
                    SimpleUserInfo item = list.get(i);
                    if(selectedUsers.containsKey("" + item.getMimier())){
                        list.remove(item);
                    }
                }
                // Clears the selection before performClick; since isEdit is still true, the
                // simulated tap switches back to normal mode and restores the button labels.
                selectedUsers.clear();
                editBtn.performClick();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * In edit mode a tap toggles the row's key in selectedUsers and redraws it; otherwise it opens
     * the user's page and passes the mimier and name as extras.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        SimpleUserInfo item = list.get(position);
        if(isEdit){
            String mimier = item.getMimier() + "";
            if(selectedUsers.containsKey(mimier)){
                selectedUsers.remove(mimier);
                adapter.notifyDataSetChanged();
            } else {
                selectedUsers.put(mimier, "");
                adapter.notifyDataSetChanged();
            }
        } else {
            Intent intent = new Intent(this, RadioUserMainActivity.class);
            intent.putExtra("user_info_obdato", item.getMimier());
            intent.putExtra("user_info_name", item.getName());
            startActivity(intent);
        }
    }
    
    private void recoveryBlackList(){
        // With nothing selected no request is sent, no dialog is shown and the screen stays in
        // edit mode.
        if(selectedUsers == null || selectedUsers.isEmpty()){
            return;
        }
        
        recoveryBlackListTask = new RecoveryBlackListTask();
        recoveryBlackListTask.execute(new Void[]{});
    }

}
