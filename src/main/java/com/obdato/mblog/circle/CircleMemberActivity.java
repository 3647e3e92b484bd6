/*
 * Shows a paged list of users, either every user or the members of one circle, and offers circle
 * actions: sending or browsing circle posts, viewing or managing the circle, leaving it, adding
 * members and opening the circle's group chat. SearchAllUserTask fetches pages of 20 into the list
 * behind CircleMemberAdapter, and the footer row asks for the next page until the last one has
 * arrived. The last fetched CircleMember is kept in results and supplies the owner data that the
 * chat button and JoinMucRoomTask need, so chat is refused until a load has succeeded.
 * ExitCircleTask calls the server, then removes the local chat thread, broadcasts the change and
 * returns to MainActivity. Static fields carry the circle name, member count and an add-member
 * flag between activity instances.
 */
package com.obdato.mblog.circle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.adapter.CircleMemberAdapter;
import com.obdato.mblog.circle.chat.ChatActivity;
import com.obdato.mblog.circle.chat.entity.Threads;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.circle.entity.CircleMember;
import com.obdato.mblog.dao.ThreadsDao;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.logic.XMPPCenter;
import com.obdato.mblog.radio.RadioSpeechActivity;
import com.obdato.mblog.radio.RadioUserMainActivity;
import com.obdato.mblog.radio.WeiYuBlogListActivity;
import com.obdato.mblog.radio.util.PopupWindowBuilder;
import com.obdato.mblog.utils.JabberUtil;
import com.obdato.mblog.utils.NetworkUtil;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.WebImageView;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 圈成员列表：读取全部成员或圈成员，添加圈成员、发送语博、查看圈语博，分公共圈和私有圈
 */
public class CircleMemberActivity extends ListActivity implements
		View.OnClickListener {

	/**
	 * Intent extra holding one of the FROM_ values; it decides which request doInBackground makes
	 * and which buttons stay visible, and defaults to FROM_ALL_MEMBER when absent.
	 */
	final static public String KEY_FROM = "from";
	final static public int FROM_CONVERSATION_MEMBER = 0x50;
	final static public int FROM_ALL_MEMBER = 0x58;
	final static public int FROM_CIRCLE = 0x60;
	final static public String KEY_TITLE = "title";
	
	final static public String CIRCLEITEM = "item";
	
	SearchAllUserTask mSearchAllUserTask;
	CircleMemberAdapter mCircleMemberAdapter;
	PopupWindowBuilder mBuilder;
	public String name;
	/**
	 * Static, so the count and name shown in the title survive when this activity is recreated
	 * after members are added; onCreate overwrites them only while ADD_MEMBER is false.
	 */
	public static int countNum;
	public static String cirName;
	
	/**
	 * When true at onResume, the flag is cleared and the list is reloaded from page 1 with
	 * clearing, so the screen picks up newly added members.
	 */
	public static boolean ADD_MEMBER = false;

	private int from;
	private String title;
	private WebImageView webImageView;
	private TextView userName;
	
	/**
	 * Owner id and name from the last successful load; the header row at list position 0 opens
	 * this user's page.
	 */
	private long ownerMimier;
	private String ownerName;

	String circleId = "-1";

	private TextView add, circleName, chat;
	private CircleItem circleItem;
	private List<UserItem> list;
	private Button filterBtn;
	private ImageButton editBtn;

	private View headerView;
	private View footerView;
	private TextView footerText;
	private ProgressBar footerProogressBar;
	private JoinMucRoomTask joinMucRoomTask;
	private ProgressDialog progressDialog;

	private String workmate;
	private String friend;
	private String classmate;

	private PopupWindow mDailSettingPop;

	/**
	 * Next page to request, starting at 1; onPostExecute increments it after each page that
	 * carries member data.
	 */
	private int mCurrentPage = 1;
	// 判断是否正在读取
	private boolean isRefresh = false;
	/**
	 * Shared between the fetch task, the chat button and JoinMucRoomTask; a failed later fetch
	 * leaves the previous value in place.
	 */
	CircleMember results = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.circle_members);
		from = getIntent().getIntExtra(KEY_FROM, FROM_ALL_MEMBER);
		title = getIntent().getStringExtra(KEY_TITLE);
		
		circleItem = getIntent().getParcelableExtra(CIRCLEITEM);
		// When returning after an add-member flow, the static count and name are kept rather than
		// reset from the intent's CircleItem.
		if(circleItem != null && !ADD_MEMBER){
			countNum = circleItem.getCount();
			cirName = circleItem.getName();
		}
			
		workmate = getResources().getString(R.string.workmate);
		friend = getResources().getString(R.string.friend);
		classmate = getResources().getString(R.string.classmate);
		initComponent();

		// Initial load: page 1, no clearing, since the list starts empty.
		loadData(mCurrentPage, 0);

		if (circleItem != null) {
			// Type "1" circles get the private-circle icon next to the title.
			if ("1".equals(circleItem.getType())) {
				circleName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_private_blue_big, 0, 0, 0);
			} 
		}
		MobclickAgent.onError(this);
	}

	@Override
	protected void onResume() {
		// Picks up a rename made in CircleListActivity, shows it with the current count, and hands
		// the new title back to the caller through the activity result.
		if(CircleListActivity.CIRCLE_NAME_IS_CHANGE){
			cirName = CircleListActivity.CIRCLE_NAME_CHANGE;
			circleName.setText(cirName + "(" + countNum + ")");
			setResult(RESULT_OK, new Intent().putExtra(CircleListActivity.IS_CHANGE_TITLE, cirName));
		}
		
		// Reset to page 1 with clear=1 so the old rows are dropped before the fresh first page is
		// appended.
		if(ADD_MEMBER){
			ADD_MEMBER = false;
			mCurrentPage = 1;
			loadData(mCurrentPage, 1);
			
			circleName.setText(cirName + "(" + countNum + ")");
		}
		super.onResume();
	}

	private void initComponent() {

		Button button = (Button) findViewById(R.id.backBtn);
		button.setOnClickListener(this);

		filterBtn = (Button) findViewById(R.id.filter);
		filterBtn.setOnClickListener(this);
		registerForContextMenu(filterBtn);
		
		// Hidden in every mode, which makes the FROM_CIRCLE branch below redundant for this
		// button.
		filterBtn.setVisibility(View.GONE);

		editBtn = (ImageButton) findViewById(R.id.edit);
		editBtn.setOnClickListener(this);
		registerForContextMenu(editBtn);

		circleName = (TextView) findViewById(R.id.circle_name);
		add = (TextView) findViewById(R.id.add_member);
		add.setOnClickListener(this);
		
		// For type "2" circles the add button starts hidden; onPostExecute shows it only when the
		// loaded owner id equals the current user.
		if (circleItem != null && "2".equals(circleItem.getType())) {
			add.setVisibility(View.GONE);
		}

		chat = (TextView) findViewById(R.id.circle_chat_layout);
		chat.setOnClickListener(this);

		// Listing all users has no circle to act on, so add, menu and chat are hidden.
		if (from == FROM_ALL_MEMBER) {
			add.setVisibility(View.GONE);
			editBtn.setVisibility(View.GONE);
			chat.setVisibility(View.GONE);

		} else if (from == FROM_CIRCLE) {
			filterBtn.setVisibility(View.GONE);
		}

		circleName.setText(title);

		list = new ArrayList<UserItem>();
		mCircleMemberAdapter = new CircleMemberAdapter(list, this);
		// Only FROM_CIRCLE type "2" lists get the owner header row; this reads circleItem without
		// a null check, so that mode needs the CIRCLEITEM extra.
		if (from == FROM_CIRCLE && "2".equals(circleItem.getType())) {
			addHeader();
		}
		// Header and footer are added before setAdapter, so the ListView wraps the adapter in a
		// HeaderViewListAdapter, which onListItemClick casts to in its second branch.
		generateFooterView();
		getListView().setAdapter(mCircleMemberAdapter);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.chat_room_joining));
		// Dismissing the joining dialog, for example with the back key, cancels a join still
		// running, so doInBackground skips opening the chat.
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (joinMucRoomTask != null
						&& joinMucRoomTask.getStatus() == AsyncTask.Status.RUNNING) {
					joinMucRoomTask.cancel(true);
				}
			}
		});
		
		initializeSettingPopWindow();
	}
	
	private void initializeSettingPopWindow(){
		mBuilder = new PopupWindowBuilder(this);
		// Type "1" circles get three entries ending in manage; other circles get four with view
		// info and quit. onPostExecute may later swap entries for the owner of a type "2" circle.
		if (circleItem != null && "1".equals(circleItem.getType())) {
			String [] initStr = new String[]{getResources().getString(R.string.send_circle_blog),
					getResources().getString(R.string.check_circle_blog),
					getResources().getString(R.string.manage_circle)};
			mDailSettingPop = mBuilder.setItems(initStr, 
					mPopOnItemClickListener).create();
		} else {
			String [] initStr = new String[]{
					getResources().getString(R.string.send_circle_blog),
					getResources().getString(R.string.check_circle_blog),
					getResources().getString(R.string.check_circle_information),
					getResources().getString(R.string.quit_circle)
			};
			mDailSettingPop = mBuilder.setItems(initStr, 
					mPopOnItemClickListener).create();
		}
		
	}

	/**
	 * Inflates a member row as a fixed header for the circle owner; its avatar and name are filled
	 * by onPostExecute once the owner data arrives.
	 */
	private void addHeader() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.headerView = inflater.inflate(R.layout.circle_member_item, null);
		this.webImageView = (WebImageView) headerView.findViewById(R.id.avatar);
		this.userName = (TextView) headerView.findViewById(R.id.username);
		this.userName.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.circle_creater, 0, R.drawable.left_arrow, 0);
		getListView().addHeaderView(headerView);
	}

	/**
	 * The footer acts as the "more" button: clicking it loads mCurrentPage, and onPostExecute
	 * disables it after the last page.
	 */
	private void generateFooterView() {

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.list_more_footer, null);
		this.footerView = view.findViewById(R.id.more_layout);
		footerProogressBar = (ProgressBar) view.findViewById(R.id.footer_progress);
		footerText = (TextView) view.findViewById(R.id.footer_txt);
		footerView.setOnClickListener(this);
		getListView().addFooterView(footerView);
	
	}

	/**
	 * Drops the request while a fetch is pending; onPreExecute sets isRefresh on the UI thread
	 * during execute, so a second tap right away is already ignored.
	 */
	private void loadData(int mPage, int clear) {
		if (!isRefresh) {
			new SearchAllUserTask().execute(new Integer[] { mPage, clear });
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.edit:
			// Shows the circle menu under the edit button, skipping the call while it is already
			// visible.
			if(!mDailSettingPop.isShowing()){
				mDailSettingPop.showAsDropDown(v);
			}
			break;
		case R.id.add_member:
			Intent intent = new Intent(this, AddMemberFromAllActivity.class);
			intent.putExtra(AddMemberFromAllActivity.CIRCLE, circleItem);
			// The circle type goes along so the add screen can tell a public circle from a private
			// one.
			intent.putExtra(AddMemberFromAllActivity.FROM_PUBLIC_OR_PRIVATE, circleItem.getType());
			startActivity(intent);
			break;
		case R.id.circle_chat_layout: {
			// Owner id and name in results are needed to create the chat thread, so chat waits for
			// a successful member load.
			if (results == null) {
				Toast.makeText(this, R.string.load_data_error, Toast.LENGTH_SHORT).show();
				return;
			}
			if(!NetworkUtil.isNetworkAvaliable(getApplicationContext())){
				// The dialog's OK button finishes this activity.
				showDialog(DIALOG_NETWORK_ERROR);
				return;
			}
			joinMucRoomTask = new JoinMucRoomTask();
			joinMucRoomTask.execute();
			break;
		}
			
		case R.id.more_layout: {
			loadData(mCurrentPage, 0);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		Intent intent = new Intent(this, RadioUserMainActivity.class);
		// In these modes there is no header, so a position maps straight into list; a position at
		// or past the adapter count is the footer. With 20 members, positions 0 to 19 open users
		// and 20 is ignored.
		if (from == FROM_ALL_MEMBER ||
				(circleItem != null && "1".equals(circleItem.getType()))) {
			if (position >= mCircleMemberAdapter.getCount()) {
				return;
			}
			UserItem item = list.get(position);
			intent.putExtra("user_info_obdato", item.getMimier());
			intent.putExtra("user_info_name", item.getName());
			
			startActivity(intent);
		} else {
			// The wrapped adapter counts the header, the members and the footer, so the last
			// position is the footer; with 20 members the count is 22 and position 21 is ignored.
			HeaderViewListAdapter list = (HeaderViewListAdapter)l.getAdapter();
			if (position >= list.getCount() - 1) {
				return;
			}
			if(position == 0) {
				intent.putExtra("user_info_obdato", ownerMimier);
				intent.putExtra("user_info_name", ownerName);
				startActivity(intent);
			} else {
				// Positions after the header are shifted by one: position 1 opens list item 0.
				UserItem item = CircleMemberActivity.this.list.get(position-1);
				intent.putExtra("user_info_obdato", item.getMimier());
				intent.putExtra("user_info_name", item.getName());
				startActivity(intent);
			}
		}
		super.onListItemClick(l, v, position, id);
	}

	//---------------------Settings---------------------------//
	
	public static final int MENU_ITEM_MUTUAL_RADIO = 0x08;
	public static final int MENU_ITEM_NOT_RADIO_ME = 0x10;
	public static final int MENU_ITEM_PHONE_LINKMAN = 0x18;
	public static final int MENU_ITEM_MINE_ADD_MEMBER = 0x20;
	public static final int MENU_ITEM_SEND_CIRCLE_BLOG = 0x28;
	public static final int MENU_ITEM_CHECK_CIRCLE_BLOG = 0x30;
	public static final int MENU_ITEM_MANAGE_CIRCLE = 0x38;
	public static final int DIALOG_NETWORK_ERROR = 0x60;
	public static final int CHECK_OR_CHANGE_CIRCLE_INFORMATION = 0x58;
	public static final int CHECK_CIRCLE_INFORMATION = 0x50;
	public static final int MENU_ITEM_CHECK_OR_CHANGE_CIRCLE_INFORMATION = 0x40;
	public static final int MENU_ITEM_QUIT_CIRCLE = 0x48;
	
	/**
	 * Actions are chosen by comparing the tapped entry's text with string resources, so entries
	 * swapped in later by replaceItem dispatch without index bookkeeping.
	 */
	PopupWindowBuilder.PopOnItemClickListener mPopOnItemClickListener = new PopupWindowBuilder.PopOnItemClickListener(){
		@Override
		public void onPopItemClick(PopupWindow popWindow, View v, int position) {
			Intent intent = new Intent();
			TextView tv = (TextView) v;
			String txt = tv.getText().toString();
			if (txt.equals(getString(R.string.send_circle_blog))) {
				intent.setClass(CircleMemberActivity.this, RadioSpeechActivity.class);
				intent.putExtra("circleId", circleItem.getId());
				intent.putExtra("text", new SpannableString(circleItem.getName()));
				intent.putExtra("speech_type", 109);
				startActivity(intent);
				
			} else if (txt.equals(getString(R.string.check_circle_blog))) {

				intent.setClass(CircleMemberActivity.this,
						WeiYuBlogListActivity.class);
				intent.putExtra("type", 263);
				intent.putExtra("title", circleItem.getName());
				intent.putExtra("id", circleItem.getId());
				startActivity(intent);

			} else if (txt.equals(getString(R.string.manage_circle))) {

				// Private type "1" circles go to the private manage screen, all others to the
				// public one.
				if (circleItem != null && "1".equals(circleItem.getType())) {
					intent.setClass(CircleMemberActivity.this, ManagePrivateCircleActivity.class);
					intent.putExtra("item", circleItem);
					startActivity(intent);
				} else {
					intent.setClass(CircleMemberActivity.this, ManagePublicCircleActivity.class);
					intent.putExtra("item", circleItem);
					startActivity(intent);
				}
			} else if (txt.equals(getString(R.string.check_or_change_circle_information))) {

				intent.setClass(CircleMemberActivity.this, CircleDetailActivity.class);
				intent.putExtra("item", circleItem);
				intent.putExtra("is_primary_or_not", "check_or_change");
				startActivity(intent);
			} else if (txt.equals(getString(R.string.check_circle_information))) {

				intent.setClass(CircleMemberActivity.this, CircleDetailActivity.class);
				intent.putExtra("item", circleItem);
				intent.putExtra("is_primary_or_not", "is_member_check");
				startActivity(intent);
			} else if (txt.equals(getString(R.string.quit_circle))) {
				// Leaving runs on a worker thread; on success ExitCircleTask finishes this screen
				// itself.
				new ExitCircleTask().execute();
			}
			// The popup is closed after every tap, including one whose text matched no entry.
			popWindow.dismiss();
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog;

		switch (id) {

		// Not cancellable, so the user must press OK, which also closes this screen.
		case DIALOG_NETWORK_ERROR:
			builder.setCancelable(false);
			builder.setTitle(R.string.prompt);
			builder.setMessage(R.string.alert_network_dialog_title);
			builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_NETWORK_ERROR);
					finish();
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	//--------------------Inner class-----------------------//
	
	private class SearchAllUserTask extends
			AsyncTask<Integer, Void, CircleMember> {
		/**
		 * Holds a string resource id for the failure kind; nonzero means the request threw, and
		 * onPostExecute then only resets the footer.
		 */
		int errArg = 0;
		/**
		 * Set from the second execute argument: any value above 0 clears the list before the new
		 * page is appended.
		 */
		boolean isClear = false;
		@Override
		protected void onPostExecute(CircleMember result) {
			footerText.setText(R.string.more);
			footerProogressBar.setVisibility(View.GONE);
			if (result == null || errArg != 0) {
				// 请求出错
				return;
			}
			if(from == FROM_CIRCLE){
				circleItem.setCreater(result.getOwnerName());
			}
			// For type "2" circles the owner fills the header row, and if the current user is the
			// owner, the add button is shown and the menu is adjusted.
			if (from == FROM_CIRCLE && "2".equals(circleItem.getType())) {
				if (result.getOwnerMimier() == UserInfoManager.getMimier()) {
					add.setVisibility(View.VISIBLE);
				}
				if (result.getOwnerMimier() > 0) {
					ownerMimier = result.getOwnerMimier();
					if (ownerMimier == UserInfoManager.getMimier()) {
						// Passes the owner labels (change info, manage) alongside the view-info
						// and quit labels that the four-item menu was built with, so an owner's
						// menu differs from a plain member's.
						mBuilder.replaceItem(getResources().getString(R.string.check_or_change_circle_information), 					
						getResources().getString(R.string.check_circle_information));
						mBuilder.replaceItem(getResources().getString(R.string.manage_circle), 					
						getResources().getString(R.string.quit_circle));
						
					}

				}
				if (!TextUtils.isEmpty(result.getOwnerName())) {
					ownerName = result.getOwnerName();
					userName.setText(result.getOwnerName());
				}
				if (!TextUtils.isEmpty(result.getOwnerHead())) {
					webImageView.setImageUrl(SpaceUtils.getOriginalUrl(result
							.getOwnerHead()), SpaceUtils.getCachePortraitFile(result.getOwnerHead()),
							R.drawable.default_head_small);
				}
				
			}

			if (result.getFriendInfos() != null) {
				// Pages hold 20 users, so the total is rounded up: 45 users give quotient 2 and
				// remainder 5, hence 3 pages; 40 give exactly 2; 0 gives 0.
				int remainder = result.getFriendTotal() % 20;
				int quotient = result.getFriendTotal() / 20;
				int totalPage = 0;
				if(result.getFriendTotal() > 0){
					if (remainder == 0) {
						totalPage = quotient;
					} else {
						totalPage = quotient + 1;
					}
				}
				if(isClear){
					list.clear();
				}
				list.addAll(result.getFriendInfos());
				mCircleMemberAdapter.notifyDataSetChanged();
				// Compares the page just loaded with the page count: after page 3 of 3, 3 < 3 is
				// false, so the footer shows that everything is loaded and stops taking clicks.
				int tempPage = mCurrentPage;
				mCurrentPage++;
				if (tempPage < totalPage) {
					footerText.setText(R.string.more);
					footerView.setClickable(true);
				} else {
					footerText.setText(R.string.load_all_completed);
					footerView.setClickable(false);
				}
			}
			super.onPostExecute(result);

		}

		@Override
		protected void onPreExecute() {
			footerText.setText(R.string.waiting_text);
			footerProogressBar.setVisibility(View.VISIBLE);
			// Cleared in doInBackground when the request returns, so loadData accepts a new
			// request from then on.
			isRefresh = true;
			super.onPreExecute();
		}

		@Override
		protected CircleMember doInBackground(Integer... params) {
			int page = params[0];
			isClear = params[1] > 0;
			try {
				// Any other from value, such as FROM_CONVERSATION_MEMBER, makes no request and
				// returns whatever results already held.
				switch (from) {
				case FROM_ALL_MEMBER:
					results = ObdatoFactory.createCircleCenter()
							.getAllUserAll(UserInfoManager.getMimier(), page,
									20);

					break;
				case FROM_CIRCLE:
					results = ObdatoFactory.createCircleCenter()
							.getCircleMembers(UserInfoManager.getMimier(), circleItem.getId(), page,
									20);
					break;
				}
			} catch (ParseException e) {
				errArg = R.string.request_parse_error;
			} catch (IOException e) {
				errArg = R.string.request_timeout_error;
			} catch (HttpResponseException e) {
				errArg = R.string.request_server_error;
			}

			isRefresh = false;
			return results;
		}
	}

	class ExitCircleTask extends AsyncTask<Void, Void, Result> {
		/**
		 * String resource id of the failure, left at 0 when the request did not throw; a positive
		 * value is shown as a toast instead of the result.
		 */
		int errArg;

		@Override
		protected void onPostExecute(Result result) {
			if (errArg > 0) {
				Toast.makeText(CircleMemberActivity.this, errArg,
						Toast.LENGTH_SHORT).show();
			} else if (result != null) {
				String res = result.getResult();
				// "1" means the server removed the user from the circle; "0" means it refused; any
				// other value shows nothing.
				if ("1".equals(res)) {
					Toast.makeText(CircleMemberActivity.this, R.string.exit_done,
							Toast.LENGTH_SHORT).show();

					// The circle's chat thread is looked up by its conference id; if one exists it
					// is deleted locally and its room left, and errors there are only logged so
					// the exit still completes.
					String roomId = circleItem.getRoomId();
					String partner = JabberUtil.toRoomConferenceId(roomId);
					Threads thread = ThreadsDao.queryThreadsByPartner(getApplicationContext(), partner);
					if(thread != null){
						XMPPCenter xmppCenter = ObdatoFactory.createXmppCenter();
						try {
							ThreadsDao.deleteThreads(getApplicationContext(), thread.getId());
							MultiUserChat muc =xmppCenter.getMultiUserChat(thread);
							xmppCenter.leaveRoom(muc);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					// Broadcast type 2 carries the circle so other screens listening for circle
					// changes can update.
					Intent circleBroadIntent = new Intent(
							"com.obdato.mblog.circleChanged");
					circleBroadIntent.putExtra("type", 2);
					circleBroadIntent.putExtra("data", circleItem);
					sendBroadcast(circleBroadIntent);

					Intent intent2 = new Intent(CircleMemberActivity.this, MainActivity.class);
					// CLEAR_TOP returns to an existing MainActivity, removing the screens above
					// it, and current_item 1 asks it to show the circle tab.
					intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent2.putExtra("current_item", 1);
					startActivity(intent2);
					finish();
				} else if ("0".equals(res)) {
					Toast.makeText(CircleMemberActivity.this, R.string.exit_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Result doInBackground(Void... params) {
			Result results = null;
			try {
				results = ObdatoFactory.createCircleCenter().exitCircleById(
						UserInfoManager.getMimier(), circleItem.getId());
			} catch (ParseException e) {
				errArg = R.string.request_parse_error;
			} catch (IOException e) {
				errArg = R.string.request_timeout_error;
			} catch (HttpResponseException e) {
				errArg = R.string.request_server_error;
			}
			return results;
		}
	}

	class JoinMucRoomTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Runs off the UI thread; it reads results, which onClick checked for null before
			// starting this task.
			String roomId = JabberUtil.toRoomConferenceId(circleItem.getRoomId());
			Threads thread = ThreadsDao.getOrCreateThreads(
					getApplicationContext(), roomId,
					circleItem.getName(), results.getOwnerName(),
					results.getOwnerMimier().longValue(),
					circleItem.getRoomPassword(),
					Util.getInteger(circleItem.getType(), 1),
					0);

			if (thread == null) {
				// The toast is shown on the UI thread, as this runs on the AsyncTask worker thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.unkown_error,
								Toast.LENGTH_SHORT).show();
					}
				});
				return null;
			}
			XMPPCenter xmppCenter = ObdatoFactory.createXmppCenter();
			xmppCenter.addMultiUserChat(thread);

			// 圈主进入聊天室时邀请全部圈成员
			if (UserInfoManager.getMimier() == results.getOwnerMimier()) {
				try {
					CircleMember members = ObdatoFactory.createCircleCenter()
							.getCircleMembers(UserInfoManager.getMimier(),
									circleItem.getId(), 1, 500);
					MultiUserChat muc = xmppCenter.getMultiUserChat(roomId,
							circleItem.getRoomPassword());

					if (muc != null && muc.isJoined() && members != null) {
						List<UserItem> users = members.getFriendInfos();
						if (users != null && !users.isEmpty()) {
							UserItem temp;
							for (int i = 0; i < users.size(); i++) {
								temp = users.get(i);
								String jid = JabberUtil
										.toJIDWithoutSource(temp.getMimier()
												+ "");
								xmppCenter.inviteJoinRoom(roomId,
										circleItem.getRoomPassword(), jid,
										circleItem.getName(),
										circleItem.getCreater(),
										Util.getInteger(circleItem.getType(),
												1));
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Opened from the worker thread once the room is registered, whether or not the
			// invitations went out, unless dismissing the joining dialog cancelled the join.
			if (!isCancelled()) {
				ChatActivity.open(CircleMemberActivity.this, thread);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismissal here also triggers the dialog's dismiss listener, which checks this task's
			// status before cancelling.
			progressDialog.dismiss();
		}
	}
}
