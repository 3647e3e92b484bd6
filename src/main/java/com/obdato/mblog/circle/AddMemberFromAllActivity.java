/*
 * Shows a paged list of users for a circle and sends the ones the user ticks. loadData starts
 * addMemberFromAllAsynctask to fetch 20 users per page. disposeResult then appends them, advances
 * mCurrentPage and updates the footer, which doubles as the "more" button. The ticks live in the
 * adapter and are read through selectedUsers. AddMemberAsynctask sends them as invitations for a
 * public circle, or for a private circle as a direct add followed by chat-room invitations.
 * isRefresh keeps a second page load from starting while one is marked as running.
 */
package com.obdato.mblog.circle;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.adapter.AddMemberFromAllAdapter;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.info.entity.UserList;
import com.obdato.mblog.logic.XMPPCenter;
import com.obdato.mblog.utils.JabberUtil;
import com.obdato.mblog.utils.UIUtil;
import com.obdato.mblog.utils.Util;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class AddMemberFromAllActivity extends ListActivity implements View.OnClickListener{
	private List<UserItem> list;
	AddMemberFromAllAdapter maddMemberFromAllAdapter;
	private CircleItem circle;
	private boolean fromPublic=false;
	/**
	 * Taken once from the adapter and read when sending. Keys are parsed as user mimiers and
	 * values as contact ids.
	 */
	private Map<String, String> selectedUsers;
	private View footerView;
	private ProgressBar footerProogressBar;
	private TextView footerText;
	/**
	 * Intent keys. A FROM_PUBLIC_OR_PRIVATE value of "2" means a public circle.
	 */
	public static String FROM_PUBLIC_OR_PRIVATE="from_public_or_private";
	public static String CIRCLE="circle_id";
	/**
	 * The next page to request, starting at 1, and advanced only after a successful load.
	 */
	private int mCurrentPage=1;
	private boolean isRefresh=false;	//控制不允许重复访问
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_add_member_from_all);
		initComponent();
		// Set after initComponent has already started the first load. The page load never reads
		// it; only the send task does.
		fromPublic=getIntent().getStringExtra(FROM_PUBLIC_OR_PRIVATE).equals("2");
		MobclickAgent.onError(this);
	}
	
	private void initComponent() {
		Button backButton=(Button) findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);
		Button completeButton=(Button) findViewById(R.id.complete);
		completeButton.setOnClickListener(this);
		// The circle id from this extra is sent with every request, so the circle must be present
		// in the Intent.
		circle=getIntent().getParcelableExtra(CIRCLE);
		list=new ArrayList<UserItem>();
		maddMemberFromAllAdapter=new AddMemberFromAllAdapter(this, list);
		selectedUsers=maddMemberFromAllAdapter.getSelectedUsers();
		generateFooterView();
		this.getListView().setAdapter(maddMemberFromAllAdapter);
		
		loadData(mCurrentPage,0);
	}
	
	private void generateFooterView() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view=inflater.inflate(R.layout.list_more_footer, null);
		footerView=view.findViewById(R.id.more_layout);
		footerProogressBar=(ProgressBar) view.findViewById(R.id.footer_progress);
		footerText=(TextView) view.findViewById(R.id.footer_txt);
		
		
		footerView.setOnClickListener(this);
		// The footer is added before setAdapter, which older ListView versions require.
		this.getListView().addFooterView(footerView);
	}

	/**
	 * clear > 0 asks for the list to be replaced; every call here passes 0, so pages are appended.
	 * Calls made while isRefresh is true are dropped.
	 */
	private void loadData(int mCurrentPage, int clear) {
		if(!isRefresh){
			new addMemberFromAllAsynctask().execute(mCurrentPage, clear);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.complete:
			addMember();
			break;
		case R.id.more_layout:
			loadData(mCurrentPage,0);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A position equal to the adapter count is the footer row. Those clicks are left to the
		// footer's own listener.
		if(position<maddMemberFromAllAdapter.getCount()){
			maddMemberFromAllAdapter.removeOrAddSelectedUser(position);
			super.onListItemClick(l, v, position, id);
		}
	}
	
	private void addMember() {
		// Nothing is sent when no user is ticked.
		if(selectedUsers!=null&&!selectedUsers.isEmpty()){
			new AddMemberAsynctask().execute(selectedUsers);
		}
	}
	
	
	/**
	 * Acts only on a non-null result with no error. Example: a total of 45 gives t = 5 and p = 2,
	 * so totalPage is 3. A total of 40 gives 2, and a total of 0 gives 0, which marks the first
	 * page as the last.
	 */
	private void disposeResult(UserList result,int errArg,boolean isClear){
		if(result!=null&&errArg==0){
			if(result.getFriendInfos()!=null){
				//总条数除以每页条数的余数
				int t=result.getFriendTotal()%20;
				//整页数
				int p=result.getFriendTotal()/20;
				int totalPage=0;
				//判断如果总数大于0则进行页面设置
				if(result.getFriendTotal()>0){
					//判断余数 是否为零。加1页面为其余信息添加的页面
					totalPage=t==0?p:(p+1);
				}
				if(isClear){
					list.clear();
				}
				list.addAll(result.getFriendInfos());
				maddMemberFromAllAdapter.notifyDataSetChanged();
				// The check uses the page just loaded. After page 3 of 3, the footer shows "all
				// loaded" and stops taking clicks.
				int tempPage=mCurrentPage;
				mCurrentPage++;
				if(tempPage>=totalPage){
					footerText.setText(R.string.load_all_completed);
					footerView.setClickable(false);	//如果已经是末页则不允许进行点击
				}else{
					footerText.setText(R.string.more);
				}
			}else{
				Toast.makeText(this, "have no", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Sends the ticked users. In the reply, "1" means success, "0" failure and "2" that a member
	 * is not in the circle; any other value shows an unknown-error toast. A request error takes
	 * priority over any result.
	 */
	class AddMemberAsynctask extends AsyncTask<Map<String, String>, Void, Result>{
		int errMsg=0;
		@Override
		protected void onPostExecute(Result result) {
			if(errMsg>0){
				Toast.makeText(AddMemberFromAllActivity.this, errMsg, Toast.LENGTH_SHORT).show();
			}else if(result!=null){
				String res= result.getResult();
				if("1".equals(res)){	//成功
					if(!fromPublic){	// 只有在私有圈子的时候 才去更新成员列表
						// These static flags tell the member screens to reload their lists.
						CircleMemberActivity.ADD_MEMBER=true;
						CircleMainActivity.ADD_MEMBER=true;
					}
					Intent intent=new Intent(AddMemberFromAllActivity.this, CircleMemberActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	//不再新开一个实例
					intent.putExtra("from", 96);
					intent.putExtra("item", circle);
					startActivity(intent);
					finish();
					
				}else if("0".equals(res)){	//失败
					Toast.makeText(AddMemberFromAllActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
				}else if("2".equals(res)) {
					Toast.makeText(AddMemberFromAllActivity.this, R.string.member_not_in_circle, Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(AddMemberFromAllActivity.this, R.string.unkown_error, Toast.LENGTH_SHORT).show();
				}
			}
			// The progress dialog opened in onPreExecute is closed on every path.
			UIUtil.dismissProgressDialog();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			UIUtil.showProgressDialog(AddMemberFromAllActivity.this, R.string.sending_invite_now);
			super.onPreExecute();
		}

		@Override
		protected Result doInBackground(Map<String, String>... params) {
			Map<String, String> users=params[0];
			Result results=null;
			
			int index=0;
			int k = 0;
			// The two parallel arrays are filled in the same key order. Util.getLong gets a
			// default of 0L.
			Long[] targetMimiers=new Long[users.size()];
			Long[] targetContactIds = new Long[users.size()];
			
			for (String key : users.keySet()) {
				targetMimiers[index]=Util.getLong(key, 0L);
				targetContactIds[index] = Util.getLong(users.get(key),0L);
				
				index++;
			}
			
			try {
				// Public circles get invitations addressed by mimier. Private circles get a direct
				// add by contact id.
				if(fromPublic){
					results=ObdatoFactory.createCircleCenter()
							.circleInviteUserJoin(UserInfoManager.getMimier(), targetMimiers, circle.getId());
				}else{
					results=ObdatoFactory.createCircleCenter()
							.circleAddUserToCircle(UserInfoManager.getMimier(), targetContactIds, circle.getId());
					if(results != null && "1".equals(results.getResult())){
						// The static member count grows by the number sent, and only when the
						// server reports success.
						CircleMemberActivity.countNum = CircleMemberActivity.countNum + targetContactIds.length;
						
						String roomId = circle.getRoomId();
						// The room id is converted to its conference form before the room lookup
						// and the invitations.
						roomId = JabberUtil.toRoomConferenceId(roomId);
						try {
							XMPPCenter xmppCenter = ObdatoFactory.createXmppCenter();
							
							MultiUserChat muc = xmppCenter.getMultiUserChat(roomId, circle.getRoomPassword());
							
							// Invitations are sent only when the room is returned and already
							// joined. Any exception in this block is printed and does not change
							// the returned result.
							if(muc != null && muc.isJoined()){
	
								
								String jid;
								for(k = 0 ; k < targetMimiers.length ;k ++){
									jid = JabberUtil.toJIDWithoutSource("" + targetMimiers[k]);
									
									// Util.getInteger gets a default of 1 for the circle type.
									xmppCenter.inviteJoinRoom(roomId, circle.getRoomPassword(), jid, circle.getName(), circle.getCreater(), Util.getInteger(circle.getType(), 1));
								}
								
								
								
							}
							
							
						} catch (Exception e) {
							
							e.printStackTrace();
						}
						
					}
					
					
				}
			} catch (ParseException e) {
				errMsg=R.string.request_parse_error;
			} catch (IOException e) {
				errMsg=R.string.request_timeout_error;
			} catch (HttpResponseException e) {
				errMsg=R.string.request_server_error;
			}
			
			return results;
		}
	}
	
	/**
	 * Loads one page of users. errArg and isClear are set in the background and read in
	 * onPostExecute after doInBackground returns.
	 */
	class addMemberFromAllAsynctask extends AsyncTask<Integer, Void, UserList>{
		int errArg=0;
		boolean isClear=false;
		
		@Override
		protected void onPostExecute(UserList result) {
			footerText.setText(R.string.more);
			footerProogressBar.setVisibility(View.GONE);
			disposeResult(result, errArg, isClear);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			footerText.setText(R.string.waiting_text);
			footerProogressBar.setVisibility(View.VISIBLE);
			// onPreExecute runs synchronously inside execute on the UI thread, so a loadData call
			// right after this one already sees the flag.
			isRefresh=true;
			super.onPreExecute();
		}

		@Override
		protected UserList doInBackground(Integer... params) {
			UserList results=null;
			int page=params[0];
			// The second parameter is the clear flag passed from loadData.
			isClear=params[1]>0;
			try {
				results=ObdatoFactory.createCircleCenter().getAllUser(
								UserInfoManager.getMimier(),circle.getId(), page, 20);
			} catch (ParseException e) {
				errArg=R.string.request_parse_error;
			} catch (IOException e) {
				errArg=R.string.request_timeout_error;
			} catch (HttpResponseException e) {
				errArg=R.string.request_server_error;
			}
			isRefresh=false;
			return results;
		}
	}
}
