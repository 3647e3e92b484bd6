/*
 * Shows one user's profile page: a header with the user's counts and level, a circle row when
 * viewing someone else, and that user's blogs in a paged list. There is also a drop-down menu of
 * actions that depend on how the viewer relates to that user. onCreate reads the target id and
 * name from the intent, builds the list with its headers and footer, and starts
 * RequestUserInfoTask. When that returns a UserDetail, the header is filled and RequestBlogsTask
 * loads the first page; later pages load when the footer is tapped. The relation state in
 * mUserDetail (1, 2, 3, or 4 for the viewer's own page) picks the menu labels, and the trace,
 * abort, add-contact and delete-contact tasks each change that state, swap the menu and redraw the
 * circle row on success.
 */
package com.obdato.mblog.radio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.ChangeCircleActivity;
import com.obdato.mblog.circle.chat.ChatActivity;
import com.obdato.mblog.db.util.RadioCacheHelper;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.FriendDetailedInfoActivity;
import com.obdato.mblog.info.FriendListActivity;
import com.obdato.mblog.info.entity.AddContactResult;
import com.obdato.mblog.info.entity.UserDetail;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.radio.adapter.RadioListAdapter;
import com.obdato.mblog.radio.entry.Blog;
import com.obdato.mblog.radio.entry.RadioBlogInfo;
import com.obdato.mblog.radio.util.PopupWindowBuilder;
import com.obdato.mblog.radio.util.RadioVoicePlayControler;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.UIUtil;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.WebImageView;

import java.io.IOException;
import java.util.Set;

import org.apache.http.ParseException;

/**
 * Acts as the list's item listener, the click listener for the header views and the circle button,
 * and the popup menu's item listener.
 */
public class RadioUserMainActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener,PopupWindowBuilder.PopOnItemClickListener {

	private RequestUserInfoTask mRequestUserInfoTask;
	private RequestBlogsTask mRequestBlogsTask;
	private ListView mBlogListView;
	private RadioListAdapter mBlogListAdapter;
	private LayoutInflater mInflater;
	private ViewGroup mListFooterView;
	private ViewGroup mWaitingLayout,mHeaderView;
	private RadioVoicePlayControler mVoicePlayer;
	/**
	 * Menu labels for state 1: mention, trace, profile overview; onPopItemClick tells items apart
	 * by index and, for indexes 1 and 2, by label text.
	 */
	private String[] mUnListenArray = new String[3];
	/**
	 * Menu labels for state 2: mention, add contact, abort tracing, profile overview.
	 */
	private String[] mListenedArray = new String[4];
	/**
	 * Menu labels for state 3: mention, delete contact, call, profile overview.
	 */
	private String[] mContactArray = new String[4];
	/**
	 * Label array handed to the popup builder, chosen by setSettingText from the relation state;
	 * it stays null on the viewer's own page, where no popup is built.
	 */
	private String[] mSettingMerge;
	/**
	 * Circle row header; only inflated when viewing another user, so it is null on the viewer's
	 * own page.
	 */
	private ViewGroup mCircleView;
	/**
	 * Looked up by displayCircleInfo and then reused by the trace, abort and delete-contact result
	 * handlers, which rely on that lookup having run.
	 */
	private Button mBtnChangeCircle;
	private TextView mCircleText ;
	/**
	 * Loaded profile; null until RequestUserInfoTask succeeds, and its state is updated locally
	 * after each relation change so the back button can report it.
	 */
	private UserDetail mUserDetail;
	/**
	 * Adapter index of the blog last opened for detail. It stays -1 until a blog is tapped, and a
	 * delete result removes the blog at this index.
	 */
	private int mPosition = -1;
	private AbortTraceTask mAbortTraceTask;
	private DeleteContactTask mDeleteContactTask;
	private AddContactTask mAddContactTask;
	private TraceSomebodyTask mTraceSomebodyTask;
	private PopupWindowBuilder mPopupWindowBuilder;
	private PopupWindow mPopupWindow;
	private static final int MENU_ITEM_0 = 1;
	public static final String EXTRA_OBDATO = "user_info_obdato";
	public static final String EXTRA_NAME = "user_info_name";
	/**
	 * Request codes matched in onActivityResult: circle editing and blog detail, whose result may
	 * ask to remove the blog.
	 */
	public static final int REQUEST_CHANGE_CIRCLE = 1;
	public static final int REQUEST_DELETE_BLOG = 2;
	/**
	 * True when the page is the viewer's own; set in setupViews before generateHeaderAndFooter
	 * reads it to decide whether to add the circle row.
	 */
	private boolean mIsMyslef;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio_user_main);
		Intent extraIntent = getIntent();
		// A missing id falls back to 0, so the self check in setupViews then rests on the name
		// match alone unless the viewer's own id is also 0.
		long obdato = extraIntent.getLongExtra(EXTRA_OBDATO, 0);
		String name = extraIntent.getStringExtra(EXTRA_NAME);
		setupViews(obdato,name);
		mRequestUserInfoTask = new RequestUserInfoTask();
		// The id travels as a string and is parsed back with a fallback of 0 in doInBackground;
		// the name is passed to the lookup as well.
		mRequestUserInfoTask.execute(Util.getString(obdato),name);
	}
	/**
	 * Dispatches on the clicked view's id for the back, settings, send-message and listen-count
	 * buttons.
	 */
	public void bindViewClick(View v){
		switch(v.getId()){
    	case R.id.back:
    		// The back result carries the relation state so the caller can refresh it; if the
    		// profile never loaded, no result is set.
    		if(mUserDetail != null){
        		Intent data = new Intent();
        		data.putExtra("state", mUserDetail.getState());
        		setResult(RESULT_OK, data);
        	}
            finish();
    		break;
    	case R.id.settings:
    		// The popup exists only after another user's profile has loaded, so on the own page or
    		// before loading this button does nothing.
    		if(mPopupWindow != null){
                if(mPopupWindow.isShowing()){
    				mPopupWindow.dismiss();
    			}else{
    				mPopupWindow.showAsDropDown(v);
    			}
            }
    		break;
    	case R.id.send_message:
    		if(mUserDetail != null){
    			long obdato = mUserDetail.getMimier();
    			String name = mUserDetail.getName();
    			String head = mUserDetail.getHead();
    			ChatActivity.open(this, obdato, name, head);
    		}
    		break;
    	case R.id.listen_count:
    		Toast.makeText(getApplicationContext(), "fs", Toast.LENGTH_SHORT).show();
    		break;
    	}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.user_head:
			if(mUserDetail != null){
				viewDetail();
			}
			break;
		case R.id.blog_count:
			Intent intent0 = new Intent(this,WeiYuBlogListActivity.class);
			intent0.putExtra("type", 264);
			intent0.putExtra("title", mUserDetail.getName());
			intent0.putExtra("targetMimier", mUserDetail.getMimier());
			startActivity(intent0);
			break;
		case R.id.follower_count:
			if(mUserDetail != null){
				Intent intent = new Intent(this,FriendListActivity.class);
				intent.putExtra("friend_type", 3001);
				intent.putExtra("show_search", true);
				intent.putExtra("title", getString(R.string.whose_listener,mUserDetail.getName()));
				intent.putExtra("obdato", mUserDetail.getMimier());
				startActivity(intent);
			}
			break;
		case R.id.listen_count:
			if(mUserDetail != null){
				Intent intent = new Intent(this,FriendListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("friend_type", 3002);
				intent.putExtra("show_search", true);
				intent.putExtra("title", getString(R.string.whose_close_friend,mUserDetail.getName()));
				intent.putExtra("obdato", mUserDetail.getMimier());
				startActivity(intent);
			}
			break;
		// Opens circle editing with the current id-to-name pairs; the edited set returns through
		// onActivityResult under REQUEST_CHANGE_CIRCLE.
		case R.id.btn_change_circle:
			if(mUserDetail != null){
				String id = mUserDetail.getCircleIds();
				String circles = mUserDetail.getCircle();
				Bundle circleInfo = combineCircleInfo(id , circles);
				Intent intent = new Intent(this,ChangeCircleActivity.class);
				intent.putExtra(ChangeCircleActivity.BUNDLE_CIRCLE, circleInfo);
				intent.putExtra(ChangeCircleActivity.MIMIER, mUserDetail.getMimier());
				startActivityForResult(intent, REQUEST_CHANGE_CIRCLE);
			}
			break;
		}
	}
    
	/**
	 * Circle button action in state 1: sends the same trace request as the popup's trace item, for
	 * the shown user.
	 */
	View.OnClickListener mListenUser = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onTraceSb(mUserDetail.getMimier());
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter)parent.getAdapter();
		RadioListAdapter wrapped = (RadioListAdapter)adapter.getWrappedAdapter();
		int dynamicStart = adapter.getHeadersCount();
		if(position == adapter.getCount()-1){//footer
			// Loads the next page only if the adapter reports more and the tracked blog request is
			// absent or finished, so repeated footer taps do not stack requests.
			if(wrapped.canGetMore() && (mRequestBlogsTask == null || mRequestBlogsTask.getStatus() == AsyncTask.Status.FINISHED)){
				mRequestBlogsTask = new RequestBlogsTask();
				mRequestBlogsTask.execute(mUserDetail.getMimier());
			}
		}else{
			int itemPosition = position - dynamicStart;
			Intent intent = new Intent(this,RadioBlogDetailActivity.class);
			Bundle dataBlog = new Bundle();
			Blog blogInfo = (Blog)wrapped.getItem(itemPosition);
			dataBlog.putParcelable("blogInfo", blogInfo);
			// Remembered so that a delete result from the detail screen removes the same adapter
			// row.
			mPosition=itemPosition;
			intent.putExtras(dataBlog);
			startActivityForResult(intent,REQUEST_DELETE_BLOG);
		}
	}
	
	/**
	 * Pairs the i-th id with the i-th name into a Bundle keyed by id, stopping at the shorter
	 * list. For ids "3,7" and names "Work,Family,Old" the bundle holds 3->Work and 7->Family; an
	 * empty or null id string gives an empty bundle.
	 */
	private Bundle combineCircleInfo(String circleID,String circles){
		Bundle circleInfo = new Bundle();
		if(!TextUtils.isEmpty(circleID)){
			String[] ints = circleID.split(",");
			String[] names = circles.split(",");
			int count =  ints.length <= names.length ? ints.length : names.length;
			for (int i=0;i<count;i++) {
				circleInfo.putString(ints[i], names[i]);
			}
			return circleInfo;
		}
		return circleInfo;
	}
	
	/**
	 * Fills the circle row for the loaded state and caches its text and button views for the
	 * result handlers. State 1 shows the listen prompt and wires the button to tracing. Any other
	 * state shows the circle names, keeping the layout's text when none are given, and wires the
	 * button to onClick, which opens circle editing.
	 */
	private void displayCircleInfo(int state,String circles){
		if(mCircleView != null){
			ViewGroup view = mCircleView;
			mCircleText  = (TextView)view.findViewById(R.id.circles);
			mBtnChangeCircle = (Button)view.findViewById(R.id.btn_change_circle);
			if(state == 1){
				mCircleText.setText(R.string.listen_tip);
				mBtnChangeCircle.setText(R.string.listen);
				mBtnChangeCircle.setOnClickListener(mListenUser);
			}else{
				if(!TextUtils.isEmpty(circles)){
					mCircleText.setText(circles);
				}
				mBtnChangeCircle.setOnClickListener(this);
			}
		}
	}
	
	/**
	 * Builds the three label arrays, and is called only for another user's page. Index 0 is always
	 * the mention item and the last index is always the profile overview, which onPopItemClick
	 * relies on.
	 */
	private void initArrays(){
		mUnListenArray[0] = getString(R.string.at_him);
		mUnListenArray[1] = getString(R.string.trace_ta);
		mUnListenArray[2] = getString(R.string.profile_overview);
		
		mListenedArray[0] = mUnListenArray[0];
		mListenedArray[1] = getString(R.string.add_contact);	
		mListenedArray[2] = getString(R.string.abort_trace_ta);
		mListenedArray[3] = getString(R.string.profile_overview);	
		
		mContactArray[0] = mUnListenArray[0];
		mContactArray[1] = getString(R.string.delete_contact);
		mContactArray[2] = getString(R.string.call_contact);
		mContactArray[3] = getString(R.string.profile_overview);	
	}
	
	/**
	 * Built once from mSettingMerge; later relation changes call setItems on this same builder
	 * instead of creating a new window.
	 */
	private void initPopupWindow(){
		mPopupWindowBuilder = new PopupWindowBuilder(this);
		mPopupWindow = mPopupWindowBuilder.setItems(mSettingMerge, this).create();
	}
	
	private void mentionSb(){
		Bundle data1 = new Bundle();
		SpannableString ss = new SpannableString("@"+mUserDetail.getName()+" ");
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.title_blue)), 0, ss.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	data1.putCharSequence("text", ss);
    	RadioSpeechActivity.open(this, 104, data1);
	}
	
	/**
	 * Each request starter here launches a new task only when none exists or the previous one has
	 * finished, so a second tap while a request runs is ignored. The viewer's id is always sent
	 * first and the target id second.
	 */
	private void onAbortTraceSb(long trackId){
		if(mAbortTraceTask == null || mAbortTraceTask.getStatus() == AsyncTask.Status.FINISHED){
			mAbortTraceTask = new AbortTraceTask();
			mAbortTraceTask.execute(UserInfoManager.getMimier(),trackId);
		}
	}
	
	private void onAddContact(){
		if(mAddContactTask == null || mAddContactTask.getStatus() == AsyncTask.Status.FINISHED){
			mAddContactTask = new AddContactTask();
			mAddContactTask.execute(UserInfoManager.getMimier(),mUserDetail.getMimier());
		}
	}
	
	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; the telephone comes from the
	 * profile or from the add-contact result.
	 */
	private void onDailContact(){
		Intent callIntent = new Intent();  
    	callIntent.setAction("android.intent.action.DIAL");  
        callIntent.setData(Uri.parse("tel:"+mUserDetail.getTelephone()));  
        startActivity(callIntent);
	}
	
	private void onDeleteContact(){
		if(mDeleteContactTask == null || mDeleteContactTask.getStatus() == AsyncTask.Status.FINISHED){
			mDeleteContactTask = new DeleteContactTask();
			mDeleteContactTask.execute(UserInfoManager.getMimier(),mUserDetail.getMimier());
		}
	}
	
	private void onTraceSb(long trackId){
		if(mTraceSomebodyTask == null || mTraceSomebodyTask.getStatus() == AsyncTask.Status.FINISHED){
			mTraceSomebodyTask = new TraceSomebodyTask();
			mTraceSomebodyTask.execute(UserInfoManager.getMimier(),trackId);
		}
	}
	
	/**
	 * Rebuilds the circle id and name strings from the bundle returned by circle editing, where
	 * each key is a circle id and its value the name. Both arrays are filled in the same key
	 * order, so ids and names stay paired, though that order follows the bundle's key set and need
	 * not match the order sent.
	 */
	private void restoreCircleInfo(Bundle bundle){
		Set<String> keys = bundle.keySet();
		String[] idKeys = new String[keys.size()];
		String[] names = new String[keys.size()];
		keys.toArray(idKeys);
		for (int i = 0; i < keys.size(); i++) {
			names[i] = bundle.getString(idKeys[i]);
		}
		mUserDetail.setCircleIds(Util.arrayToStr(idKeys));
		mUserDetail.setCircle(Util.arrayToStr(names));
		mCircleText.setText(Util.arrayToStr(names));
	}
	
	/**
	 * Maps relation state to menu labels: 1 unlistened, 2 listened, 3 contact; any other value
	 * falls back to the unlistened set.
	 */
	private void setSettingText(int follow){
		switch (follow) {
		case 1:
			mSettingMerge = mUnListenArray;
			break;
		case 2:
			mSettingMerge = mListenedArray;
			break;
		case 3:
			mSettingMerge = mContactArray;
			break;
		default:
			mSettingMerge = mUnListenArray;
			break;
		}
	}
	
	/**
	 * Fills the info header from the loaded profile and registers the count and portrait clicks.
	 * For another user it then draws the circle row, picks the labels and builds the popup, in
	 * that order because initPopupWindow reads the mSettingMerge that setSettingText sets.
	 */
	private void setupUserInfos(UserDetail userDetail){
		ViewGroup view = mHeaderView;
		LinearLayout listenNum = (LinearLayout)view.findViewById(R.id.listen_count);
		listenNum.setOnClickListener(this);
		view.findViewById(R.id.follower_count).setOnClickListener(this);
		view.findViewById(R.id.blog_count).setOnClickListener(this);
		
		WebImageView portaint = (WebImageView)view.findViewById(R.id.user_head);
		String headStr = SpaceUtils.getOriginalUrl(userDetail.getHead());
        portaint.setImageUrl(headStr, SpaceUtils.getCachePortraitFile(userDetail.getHead()),R.drawable.default_head_middle);
        portaint.setClickable(true);
        portaint.setOnClickListener(this);
        
        long obdato = userDetail.getMimier();
        TextView name = (TextView)view.findViewById(R.id.user_name);
        // The name shows the id in parentheses, for example Ann(10025).
        name.setText(userDetail.getName()+"("+obdato+")");
        // Sex 1 shows the male icon; every other value shows the female icon.
        if(userDetail.getSex() == 1){
        	name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sex_male,0,0,0);
        }else{
        	name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sex_female,0,0,0);
        }
        TextView mFollowers = (TextView)view.findViewById(R.id.follower_num);
        mFollowers.setText(Util.getString(userDetail.getTrackNumber()));
        
        TextView mListeners = (TextView)view.findViewById(R.id.listner_num);
        mListeners.setText(Util.getString(userDetail.getFansNumber()));
        
        TextView mBlogs = (TextView)view.findViewById(R.id.blog_num);
        mBlogs.setText(Util.getString(userDetail.getBlogTotalNumber()));
        
        ImageView mLevels = (ImageView)view.findViewById(R.id.user_level);
        // The level icon is derived from the experience points through Util.computeLevel and drawn
        // as a layered drawable.
        Drawable levelDrawable = UIUtil.createLayerDrawable(Util.computeLevel(userDetail.getExp()));
        mLevels.setImageDrawable(levelDrawable);
        
        int follow = userDetail.getState();
        
        // state 4 is the current user's own page
        if(follow != 4){
        	String circle = userDetail.getCircle();
            displayCircleInfo(follow, circle);
            setSettingText(follow);
            initPopupWindow();
        }
	}
	
	/**
	 * Wires the list, the voice player and the adapter, decides whether the page is the viewer's
	 * own, then adds headers and footer; the decision must come first because
	 * generateHeaderAndFooter reads it.
	 */
	private void setupViews(long obdato,String name){
		mBlogListView = (ListView) findViewById(R.id.blog_list);
		mWaitingLayout = (ViewGroup) findViewById(R.id.waiting_layout);
		mWaitingLayout.setVisibility(View.GONE);
		mBlogListView.setOnItemClickListener(this);
		mVoicePlayer = new RadioVoicePlayControler();
		mBlogListAdapter = new RadioListAdapter(this,mBlogListView,mVoicePlayer);
		mInflater = LayoutInflater.from(this);
		// Keeps the adapter's playing row in step with the player: -1 marks no row playing, and
		// each change redraws the list.
		mVoicePlayer.setPlayListener(new RadioVoicePlayControler.SimpleVoicePlayListener() {
			
			@Override
			public void onAllCompleted(int completedPosition) {
				mBlogListAdapter.voicePlayPosition = -1;
				mBlogListAdapter.notifyDataSetChanged();
			}

			@Override
			public void onStartSpecified(int specifiedPosition) {
				mBlogListAdapter.voicePlayPosition = specifiedPosition;
				mBlogListAdapter.notifyDataSetChanged();
			}
			
		});
		// The page counts as another user's only when both id and name differ; a match on either
		// hides the settings and message buttons and skips building the label arrays.
		if(UserInfoManager.getMimier() != obdato && !UserInfoManager.getName().equals(name)){
			initArrays();
			mIsMyslef = false;
		}else{//myself
			findViewById(R.id.settings).setVisibility(View.GONE);
			findViewById(R.id.send_message).setVisibility(View.GONE);
			mIsMyslef = true;
		}
		generateHeaderAndFooter(name);
	}
	
	/**
	 * Inflates the info header and the load-more footer, and the circle row after the info header
	 * when viewing another user. All are added before setAdapter so the list wraps the adapter,
	 * which onItemClick depends on; the headers are added as not selectable, the footer as
	 * selectable.
	 */
	private void generateHeaderAndFooter(String name){
		mListFooterView = (ViewGroup) mInflater.inflate(R.layout.list_more_footer, null);
		mHeaderView = (ViewGroup) mInflater.inflate(R.layout.radio_user_main_info, null);
		ViewGroup view = mHeaderView;
		TextView userName = (TextView)view.findViewById(R.id.user_name);
		userName.setText(name);
		mBlogListView.addHeaderView(view,null,false);
		TextView txt = (TextView)mListFooterView.findViewById(R.id.footer_txt);
		// The footer text stays blank until the first page result sets it to load-more or
		// all-loaded.
		txt.setText("");
        mBlogListView.setFooterDividersEnabled(false);
        mBlogListView.addFooterView(mListFooterView);
        if(!mIsMyslef){
        	mCircleView = (ViewGroup)mInflater.inflate(R.layout.user_main_circle_info, null);
        	ViewGroup circleView = mCircleView;
        	mBlogListView.addHeaderView(circleView,null,false);
        }
		RadioListAdapter adapter = mBlogListAdapter;
		mBlogListView.setAdapter(adapter);
	}
	
	private void viewDetail(){
		UserDetail userDetail= mUserDetail;
		Intent intent = new Intent(this,FriendDetailedInfoActivity.class);
		intent.putExtra("user_detail", userDetail);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			if(requestCode == REQUEST_CHANGE_CIRCLE){
				if(intent!=null){
					Bundle bundle = intent.getBundleExtra("data");
					if(bundle != null){
						restoreCircleInfo(bundle);
					}
				}
			}else if(requestCode == REQUEST_DELETE_BLOG && intent != null
					&& RadioListActivity.RESULT_DEL_BLOG.equals(intent.getStringExtra("result"))){
				mBlogListAdapter.removeBlogAtSpecifiedPos(mPosition);
			}
		}
    }
	
	@Override
	protected void onStop() {
		if(mVoicePlayer != null){
			mVoicePlayer.stopPlay();
		}
		super.onStop();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single home-page item with its icon.
        menu.add(0, MENU_ITEM_0, 0, R.string.home_page);
        menu.getItem(0).setIcon(R.drawable.menu_gohome);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_ITEM_0:
			Intent intent = new Intent(this,MainActivity.class);
			// CLEAR_TOP brings back an existing MainActivity in the task and closes the screens
			// above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	@Override
	public void onPopItemClick(PopupWindow popWindow, View v, int position) {
		popWindow.dismiss();
		TextView tv = (TextView)v;
		String text = tv.getText().toString();
		long obdato = mUserDetail.getMimier();
		switch(position){
			case 0:
				mentionSb();
				break;
			case 1:
				if(text.equals(getString(R.string.trace_ta))){
					onTraceSb(obdato);
				}else if(text.equals(getString(R.string.add_contact))){
					onAddContact();
				}else if(text.equals(getString(R.string.delete_contact))){
					onDeleteContact();
				}
				break;
			case 2:
				if(text.equals(getString(R.string.abort_trace_ta))){
					onAbortTraceSb(obdato);
				}else if(text.equals(getString(R.string.call_contact))){
					onDailContact();
				}else if(text.equals(getString(R.string.profile_overview))){
					viewDetail();
				}
				break;
			case 3:
				viewDetail();
				break;
		}
	}
    
    /**
     * Fetches the profile for the id and name given in onCreate; HTTP and I/O errors are printed
     * and yield null.
     */
    private class RequestUserInfoTask extends AsyncTask<String,Void,UserDetail>{
		
		@Override
		protected void onPostExecute(UserDetail result) {
			if(result != null){
				mUserDetail = result;
				setupUserInfos(result);
				// The first blog page is requested only after the profile is known, since the
				// request needs the target id.
				new RequestBlogsTask().execute(result.getMimier());
			}else{
				((TextView)mWaitingLayout.findViewById(R.id.waiting_text)).setText(R.string.get_user_info_erro);
				mWaitingLayout.findViewById(R.id.waiting_progress).setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(),R.string.get_user_info_erro, Toast.LENGTH_SHORT).show();
			}
			// The waiting layout is left visible on success so the blog task can spot the first
			// load through isShown and hide it then; on failure it keeps showing the error text.
			mWaitingLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mWaitingLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected UserDetail doInBackground(String... params) {
			UserDetail userDetail = null;
			long targetMimier = Util.getLong(params[0], 0);
			long mimier = UserInfoManager.getMimier();
			try {
				userDetail = ObdatoFactory.createUserInfoCenter().getUserDetail(mimier, targetMimier, params[1]);
			} catch (HttpResponseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return userDetail;
		}
    	
    }
    
    /**
     * Loads one page of the shown user's blogs, 20 per page, starting from the adapter's current
     * page; the waiting layout's visibility tells the first load from later footer loads.
     */
    private class RequestBlogsTask extends AsyncTask<Long,Void,RadioBlogInfo>{
		
		@Override
		protected void onPostExecute(RadioBlogInfo result) {
			if(result != null){
				mBlogListAdapter.setData(result);
				mBlogListView.setVisibility(View.VISIBLE);
				// The footer shows all-loaded once the adapter reports no more pages, otherwise
				// load-more.
				if(!mBlogListAdapter.canGetMore()){
					TextView txt = (TextView)mListFooterView.findViewById(R.id.footer_txt);
					txt.setText(R.string.load_all_completed);
				}else{
					TextView txt = (TextView)mListFooterView.findViewById(R.id.footer_txt);
					txt.setText(R.string.load_more);
				}
				// Only the first load hides the waiting layout and turns on footer dividers.
				if(mWaitingLayout.isShown()){
					mBlogListView.setFooterDividersEnabled(true);
					mWaitingLayout.setVisibility(View.GONE);
				}
			}else{
				// A first-load failure shows the error in place of the waiting text; a later
				// failure only raises a toast.
				if(mWaitingLayout.isShown()){
					((TextView)mWaitingLayout.findViewById(R.id.waiting_text)).setText(R.string.loading_error);
					mWaitingLayout.findViewById(R.id.waiting_progress).setVisibility(View.GONE);
				}else{
					Toast.makeText(getApplicationContext(), R.string.request_timeout_error, Toast.LENGTH_SHORT).show();
				}
			}
			// The footer spinner is hidden in every outcome, success or failure.
			mListFooterView.findViewById(R.id.footer_progress).setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			if(!mWaitingLayout.isShown()){
				mListFooterView.findViewById(R.id.footer_progress).setVisibility(View.VISIBLE);
			}
		}
		@Override
		protected RadioBlogInfo doInBackground(Long... params) {
			RadioBlogInfo blogInfo = null;
			long mimier = UserInfoManager.getMimier();
			RadioListAdapter adapter = mBlogListAdapter;
			try {
				blogInfo = ObdatoFactory.createBlogCenter().getMyBlogList(mimier, params[0], adapter.curPage, 20);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HttpResponseException e) {
				e.printStackTrace();
			}
			return blogInfo;
		}
    	
    }
    
    /**
     * Removes the shown user from the viewer's contacts. On result "1" the state returns to 1 and
     * the menu, circle row and stored circles are reset to the not-listened form; any other
     * result, or null, only raises a failure toast.
     */
    private class DeleteContactTask extends AsyncTask<Long,Void,Result>{

		@Override
		protected Result doInBackground(Long... params) {
			Long myObdato  =params[0];
			Long targetObdato = params[1];
			Result result = null;
			try {
				result = ObdatoFactory.createUserInfoCenter().deleteContact(myObdato,targetObdato);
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
			if(result != null){
				if("1".equals(result.getResult())){
					Toast.makeText(getApplicationContext(),R.string.delete_contact_success,Toast.LENGTH_SHORT).show();
					mUserDetail.setState(1);
					mPopupWindowBuilder.setItems(mUnListenArray, RadioUserMainActivity.this);
					mCircleText.setText(R.string.listen_tip);
					mCircleText.setCompoundDrawables(null, null, null, null);
					mBtnChangeCircle.setOnClickListener(mListenUser);
					mBtnChangeCircle.setText(R.string.listen);
					mUserDetail.setCircle("");
					mUserDetail.setCircleIds("");
				}else {
					Toast.makeText(getApplicationContext(), R.string.delete_contact_failed, Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getApplicationContext(), R.string.delete_contact_failed, Toast.LENGTH_SHORT).show();
			}
			
			super.onPostExecute(result);
		}
    }
    
    /**
     * Adds the shown user to the viewer's contacts; a null result shows nothing.
     */
    private class AddContactTask extends AsyncTask<Long,Void,AddContactResult>{

		@Override
		protected AddContactResult doInBackground(Long... params) {
			Long myObdato  =params[0];
			Long targetObdato = params[1];
			AddContactResult result  = null;
			try {
				result = ObdatoFactory.createUserInfoCenter().addContact(myObdato,targetObdato);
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
		protected void onPostExecute(AddContactResult result) {
			if(result != null){
				// The toast text resource comes from the result's own error mapping of its mimier
				// value, parsed as an integer with -3 as fallback.
				int resultStr = result.getErrorString(Util.getInteger(result.getMimier(), -3));
				Toast.makeText(getApplicationContext(), resultStr, Toast.LENGTH_SHORT).show();
				// A positive mimier counts as success: the state becomes 3, the returned telephone
				// is kept for dialing and the menu switches to the contact labels.
				if(result.getMimier()>0){
					mUserDetail.setState(3);
					mUserDetail.setTelephone(result.getTelephone());
					mPopupWindowBuilder.setItems(mContactArray, RadioUserMainActivity.this);
				}
			}
			super.onPostExecute(result);
		}
    }
    
    /**
     * Stops tracing the shown user; only a result of "1" counts as success, while null or any
     * other value shows the failure toast.
     */
    private class AbortTraceTask extends AsyncTask<Long, Void, Result>{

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
				Toast.makeText(getApplicationContext(),R.string.cancle_listen_failed,Toast.LENGTH_SHORT).show();
			} else {
				if("1".equals(result.getResult())){
					Toast.makeText(getApplicationContext(),R.string.cancle_listen_success,Toast.LENGTH_SHORT).show();
					// Restores the not-listening layout and clears circles.
					mUserDetail.setState(1);
					mPopupWindowBuilder.setItems(mUnListenArray, RadioUserMainActivity.this);
					mCircleText.setText(R.string.listen_tip);
					mCircleText.setCompoundDrawables(null, null, null, null);
					mBtnChangeCircle.setOnClickListener(mListenUser);
					mBtnChangeCircle.setText(R.string.listen);
					mUserDetail.setCircle("");
					mUserDetail.setCircleIds("");
				} else {
					Toast.makeText(getApplicationContext(),R.string.cancle_listen_failed,Toast.LENGTH_SHORT).show();
				}
			}
		}
    }
    
    /**
     * Starts tracing the shown user, reached from both the popup's trace item and the circle
     * button in state 1.
     */
    private class TraceSomebodyTask extends AsyncTask<Long,Void,Result>{

		@Override
		protected Result doInBackground(Long... params) {
			Result result  = null;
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
			if(result == null){
				Toast.makeText(getApplicationContext(),R.string.listen_failed,Toast.LENGTH_SHORT).show();
			}else{
				if("1".equals(result.getResult())){
					Toast.makeText(getApplicationContext(),R.string.listen_success,Toast.LENGTH_SHORT).show();
					// On success the menu switches to the listened labels, and the circle row
					// switches to the all-circle form with the button opening circle editing.
					UserInfoManager.executeATask(8);
					mPopupWindowBuilder.setItems(mListenedArray, RadioUserMainActivity.this);
					mCircleText.setText(R.string.all_circle);
					mCircleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_public_gray_big, 0, 0, 0);
					mBtnChangeCircle.setOnClickListener(RadioUserMainActivity.this);
					mBtnChangeCircle.setText(R.string.change_circle);
					// The state becomes 2 and the user is stored as an idol in the local radio
					// cache with its id, name and newest dynamic.
					if(mUserDetail != null){
						mUserDetail.setState(2);
						UserItem item = new UserItem();
						item.setMimier(mUserDetail.getMimier());
						item.setName(mUserDetail.getName());
						item.setNewDynamic(mUserDetail.getNewDynamic());
						RadioCacheHelper.insertIdol(getApplicationContext(), item);
					}
				}else{
					Toast.makeText(getApplicationContext(),R.string.listen_failed,Toast.LENGTH_SHORT).show();
				}
			}
		}
    }
}
