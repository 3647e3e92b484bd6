/*
 * Composer screen for posting a new broadcast, forwarding one, commenting on it, replying to a
 * comment or sending a private message, with an optional voice clip, picture, topics, @mentions,
 * circle and location. The caller picks the mode through the type extra (see open); onCreate and
 * setBottomItem use it to hide controls and set the title, and performClick routes the send button
 * to send, comment or sendPrivateMsg. Each of those reads shared fields (mImageUri, mRecordFile,
 * interval, shareToTab, mTopics, placeInfo, mCircleId), makes the request on a pool thread and
 * posts a result Message to mHandler. handleMessage then closes the progress dialog on the UI
 * thread, reports the result, clears or saves the draft and finishes. Voice is captured by an
 * AudioRecorderThread started from the recorder dialog, whose messages feed handleAudioRecord;
 * managed dialogs record the one last prepared in mCurDialog, which the click handlers consult.
 */
package com.obdato.mblog.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.db.DBTopicColumns;
import com.obdato.mblog.entity.LocationEntity;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.info.entity.SiteItem;
import com.obdato.mblog.radio.util.AudioRecorderThread;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.FileUtils;
import com.obdato.mblog.utils.LogUtil;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.UIUtil;
import com.obdato.mblog.utils.Util;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.http.ParseException;

/**
 *    广播 主界面 发表广播,转播广播,发表评论,发表私信,点评广播
 */
public class RadioSpeechActivity extends Activity implements View.OnClickListener {

	
	/**
	 * Ids for managed dialogs passed to showDialog and dismissDialog; onPrepareDialog copies the
	 * id being shown into mCurDialog.
	 */
	private static final int DIALOG_RECORD_VOICE = 1;
	private static final int DIALOG_EDIT_VOICE = 2;
	private static final int DIALOG_EDIT_IMAGE = 3;
	private static final int DIALOG_CHOOSE_IMAGE = 4;
	private static final int DIALOG_BLOG_SEND = 5;
	private static final int DIALOG_SYNCHRONIZE_TO = 6;
	
	/**
	 * Values of mVoiceStatus; the record button's listener switches on them to decide whether a
	 * press starts or stops a take.
	 */
	private static final int VOICE_COMPELETED = 2;
	private static final int VOICE_RECORDING = 1;
	private static final int VOICE_IDLE = 0;

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them after dropping
	 * any result that is not RESULT_OK.
	 */
	private static final int REQUEST_CODE_IMAGE = 1001;
	private static final int REQUEST_CODE_CAMERA = 1002;
	private static final int REQUEST_CODE_VIEW = 1003;
	private static final int REQUEST_CODE_TOPIC = 1004;
	private static final int REQUEST_CODE_AT = 1005;
	private static final int REQUEST_CODE_CIRCLE = 1006;
	

	/**
	 * Intent extra keys; onCreate reads EXTRA_TEXT as a SpannableString, and initalBoradcast reads
	 * a parcelable SiteItem under EXTRA_SITE_ITEM.
	 */
	public static final String EXTRA_CIRCLE_ID = "circleId";
	public static final String EXTRA_SITE_ITEM = "siteItem";
	public static final String EXTRA_TEXT = "text";

	/**
	 * Fixed file that actionTakePhoto asks the camera to write to; onActivityResult looks for it
	 * first and falls back to the "data" thumbnail only when it does not exist.
	 */
	private static final String CAMERA_FILE_PATH = Constants.CAMERA_DIR
			+ "camera.tmp";
	/**
	 * The what codes of messages posted to mHandler: SEND is used by send and sendPrivateMsg,
	 * COMMENT by comment, and handleMessage branches on the difference.
	 */
	private static final int MSG_WAHT_SEND = 501;
	private static final int MSG_WAHT_COMMENT = 502;
	
	/**
	 * Recording limit in milliseconds handed to the recorder thread; the reach-max toast shows
	 * getMaxDuration()/1000, i.e. 60 for this value.
	 */
	private static final int SING_VOICE_LONG = 60000;
	
	/**
	 * scaleImage divides the source dimensions by SCALE_IMAGE_WIDTH to choose a decode sample
	 * size.
	 */
	public static final int SCALE_IMAGE_WIDTH = 350;
	public static final int SCALE_IMAGE_HEIGHT = 400;

	
	/**
	 * REQUEST_KEY_TYPE carries the mode as an int; onCreate reads it with -1 as the default.
	 */
	public static final String REQUEST_KEY_TYPE = "speech_type";
	public static final String REQUEST_KEY_DATA = "speech_data";
	public static final String REQUEST_KEY_BLOG_ID = "speech_blog_id";
	
	/**
	 * Values of mCurType. Any other value, including the -1 default, gets the default title in
	 * setBottomItem and goes through send() when the send button is pressed.
	 */
	public static final  int SOURCE_SPEECH = 101;
	public static final  int SOURCE_TRANSMIT = 102;
	public static final  int SOURCE_COMMENT = 103;
	public static final int SOURCE_AT_USER=104;
	public static final int SOURCE_LBS = 105;
	public static final  int SOURCE_SITE = 106;
	public static final int SOURCE_REPLY_COMMENT = 107;//回复评论
	public static final int SOURCE_PRIVATE_MSG = 108;
	public static final int SOURCE_SPECIFIED_CIRCLE = 109; //指定分享的圈子
	public static final int SOURCE_REPLY_COMMENT2 = 110; //回复评论
	public static final int SOURCE_USER_GUIDE = 111; //用户指导

	ImageView mAtUsers;
	ImageView mReferTopics;
	ImageView mBroadCastTo;

	ImageView mSpeech;
	ImageView mPicture;
	TextView mRecordBtn;
	EditText mTextInputBox;
	CheckBox mCheckBox;// 同时转播 同时评论

	/**
	 * Place attached to a broadcast, filled either by the background location lookup or from the
	 * SiteItem extra. After each send the server's addressId is written back into it.
	 */
	private SiteItem placeInfo;

	/**
	 * From the "obdato" extra: sent as bsMimier when commenting, and converted with
	 * Util.getInteger(mObdaTo, 0) to the recipient id for private messages.
	 */
	String mObdaTo;
	String mBlogId;

	TextView mTitle;
	
	/**
	 * Topic ids chosen in the topic picker, each followed by a comma; send() copies the buffer and
	 * drops the last comma, so "12,34," goes out as "12,34".
	 */
	private StringBuffer mTopics;
	
	/**
	 * One-based indexes of the tag buttons checked in the recorder dialog, each followed by a
	 * comma; it is emptied each time the recorder dialog is prepared.
	 */
	private StringBuffer shareToTab;

	Button mSend;

	TextView mChooseCircle;
	
	private String mCircleId;
	
	//针对用户指导，为了提醒用户输入内容，显示该tips，该文本不能删除。
	private TextView mTipText;

	/**
	 * 用户选择的图片uri
	 */
	Uri mImageUri;

	//语音的存储路径
	private File mRecordFile;

	// 语音提示框
	private TextView mRecordTimeIntervel;

	// 0-空闲状态 1-正在录音 2-录音完毕
	private int mVoiceStatus = VOICE_IDLE;

	private boolean mSingTagChecked;	
	/**
	 * Set before a request is started and cleared in handleMessage; while it is true a second
	 * press on send only shows a toast.
	 */
	private boolean mIsSending;//防止连点后重复发表

	//语音时长
	private int interval;
	//当前所显示的Dialog，用来标识
	private int mCurDialog;
	/**
	 * First element of the shareParam array that send() builds as {synSquare, 1, 1}; no shown code
	 * assigns it after initialisation.
	 */
	private int synSquare = 0;
	
	/**
	 * Recorder for the current take; a new thread is created on each start press.
	 */
	private AudioRecorderThread arThread;
	
	private int mCurType;
	
	//当前所选择的广播 即(转播 or 评论)
	private String mReplyHiddenText;

	/**
	 * Created in setupViews on the UI thread, so the results posted by worker threads are handled
	 * on the UI thread.
	 */
	Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.radio_speech);
		Intent intent = getIntent();
		// This must be read before setupViews, which checks mCurType to decide whether to show the
		// guide tip.
		mCurType = intent.getIntExtra(REQUEST_KEY_TYPE, -1);
		Bundle data = intent.getExtras();
		SpannableString ss = null;
		if (data != null) {
			// The cast requires EXTRA_TEXT to be absent or a SpannableString; a plain String
			// stored under that key would throw ClassCastException here.
			ss = (SpannableString) data.getCharSequence(EXTRA_TEXT);
			mReplyHiddenText = data.getString("reply");
			mBlogId = data.getString("blogId");
			mObdaTo = data.getString("obdato");
			mCircleId = data.getString("circleId");
		}
		// setupViews fills the view fields that setBottomItem writes to, so it must run first.
		setupViews();
		setBottomItem(mCurType, ss);
		// The recorder opens on its own only for new-post modes and only on a fresh start; after
		// recreation savedInstanceState is non-null and no dialog is forced.
		if ((mCurType == SOURCE_SPEECH || mCurType == SOURCE_LBS || mCurType == SOURCE_SITE || mCurType == SOURCE_USER_GUIDE)
				&& savedInstanceState == null) {
			showDialog(DIALOG_RECORD_VOICE);
		}
		// New posts start resolving a location straight away; for LBS and SITE initalBoradcast
		// only displays the place passed in the extras.
		if (mCurType == SOURCE_LBS || mCurType == SOURCE_SITE || mCurType == SOURCE_SPEECH) {
			initalBoradcast();
		}
		MobclickAgent.onError(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The "hide" flag is written whenever the last prepared dialog is anything other than the
		// recorder, including when no dialog has been shown (mCurDialog is 0).
		if(mCurDialog!=DIALOG_RECORD_VOICE){
			outState.putBoolean("hide", true);
		}
	}

	private void setupViews() {

		mSend = (Button) findViewById(R.id.speech_send);

		mTextInputBox = (EditText) findViewById(R.id.text_edit);
		mTextInputBox.setOnClickListener(this);

		mSpeech = (ImageView) findViewById(R.id.speech_record);
		mPicture = (ImageView) findViewById(R.id.speech_picture);
		mBroadCastTo = (ImageView) findViewById(R.id.speech_broadcast_to);
		mAtUsers = (ImageView) findViewById(R.id.speech_at);
		mReferTopics = (ImageView) findViewById(R.id.speech_topic);
		mTitle = (TextView) findViewById(R.id.speech_title_text);
		
		mChooseCircle = (TextView) findViewById(R.id.circle_name);
		
		mCheckBox = (CheckBox) findViewById(R.id.comment_and_transmit);
		// Forwards each message to the activity's own handleMessage, which reads the what, arg1
		// and arg2 fields set by the workers.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				RadioSpeechActivity.this.handleMessage(msg);
			}
		};
		mTopics = new StringBuffer();
		
		shareToTab = new StringBuffer();
		// mTipText is looked up only in guide mode and stays null in every other mode, which is
		// why the recorder's dismiss listener checks it for null.
		if(mCurType == SOURCE_USER_GUIDE){
			mTipText = (TextView) findViewById(R.id.send_tips);
			mTipText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置底部item的状态
	 */
	private void setBottomItem(int source, SpannableString ss) {
		switch (source) {
		case SOURCE_SPEECH:
		case SOURCE_USER_GUIDE:
			// Text passed in wins; without it the draft saved under SPEECH_DRAFT is restored, and
			// an empty string is used when there is none.
			if(ss!=null){
				mTextInputBox.setText(ss);
				mTextInputBox.setSelection(ss.length());
			}else{
				SharedPreferences preferences = getSharedPreferences("obdato_mblog_userinfo",0);
				String draft = preferences.getString(SPEECH_DRAFT, "");
				mTextInputBox.setText(draft);
			}
			break;
		case SOURCE_LBS:
		case SOURCE_SITE:
			mTitle.setText(R.string.broadcast);
			mTextInputBox.setText(ss);
			break;
		case SOURCE_COMMENT:
			mPicture.setVisibility(View.GONE);
			mBroadCastTo.setVisibility(View.GONE);
			mTitle.setText(R.string.comment_blog);
			break;
		case SOURCE_TRANSMIT:
			mSpeech.setVisibility(View.GONE);
			mPicture.setVisibility(View.GONE);
			mTitle.setText(R.string.transmit_blog);
			if (ss != null) {
				mTextInputBox.setText(ss);
				// Puts the cursor after the first character of the passed text, so ss must have at
				// least one character or setSelection throws IndexOutOfBoundsException.
				mTextInputBox.setSelection(1);
			}
			break;
		case SOURCE_PRIVATE_MSG:
			mBroadCastTo.setVisibility(View.GONE);
			mTitle.setText(R.string.private_msg);
			mAtUsers.setVisibility(View.GONE);
			mReferTopics.setVisibility(View.GONE);
			findViewById(R.id.circle_choose_layout).setVisibility(View.GONE);
			break;
		case SOURCE_REPLY_COMMENT:
			mPicture.setVisibility(View.GONE);
			mBroadCastTo.setVisibility(View.GONE);
			mTitle.setText(R.string.reply_comment);
			findViewById(R.id.circle_choose_layout).setVisibility(View.GONE);
			break;
		case SOURCE_AT_USER:
			if (ss != null) {
				mTextInputBox.setText(ss);
				mTextInputBox.setSelection(ss.length());
			}
			break;
		case SOURCE_REPLY_COMMENT2:
			mBroadCastTo.setVisibility(View.GONE);
			mTitle.setText(R.string.reply_comment);
			mAtUsers.setVisibility(View.GONE);
			mReferTopics.setVisibility(View.GONE);
			mPicture.setVisibility(View.GONE);
			// In this mode the checkbox means "also forward": performClick runs comment() and
			// then, if it is checked, send().
			mCheckBox.setVisibility(View.VISIBLE);
			findViewById(R.id.circle_choose_layout).setVisibility(View.GONE);
			break;
		case SOURCE_SPECIFIED_CIRCLE:
			// Shows the circle name passed as text; the matching id already came from the
			// "circleId" extra in onCreate.
			mChooseCircle.setText(ss);
			break;
		default: //发表语音
			//由于提供指定分享的圈子功能，不能默认为SOURCE_SPEECH
			mTitle.setText(R.string.speak);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cancelled pickers return here without changing the current picture, topics or circle.
		if (resultCode != RESULT_OK) {
			return;
		}
		Uri uri = null;
		// 用户选择图片后 显示图标
		if (requestCode == REQUEST_CODE_IMAGE) {
			if (data != null) {
				uri = data.getData();
				//该uri可能是网络上的，需要保存到本地，方便传递，
				scaleImage(uri);
			}
		} else if (requestCode == REQUEST_CODE_CAMERA) {
			// Used when the camera saved a full image to CAMERA_FILE_PATH; otherwise the small
			// "data" bitmap in the result is saved instead.
			File tmp = new File(CAMERA_FILE_PATH);
			if (tmp.exists()) {
				uri = Uri.fromFile(tmp);
				// 需要缩放处理，放在缓存里面，在发送
				scaleImage(uri);
			} else {

				if (data != null && data.getExtras() != null && data.getExtras().get("data") != null) {
					Bundle bundle = data.getExtras();
					Bitmap bitmap = (Bitmap) bundle.get("data");
					File imageFile = new File(Constants.TMP_DIR + "temp.jpg");
					try {
						FileOutputStream fos = new FileOutputStream(imageFile);
						// Writes the thumbnail as JPEG at quality 86 to TMP_DIR/temp.jpg, the same
						// file scaleImage writes, so a newer picture overwrites the older one.
						bitmap.compress(
								Bitmap.CompressFormat.JPEG, 86, fos);
						mImageUri = Uri.fromFile(imageFile);
						mPicture.setImageResource(R.drawable.speech_picture_selected);
						bitmap.recycle();
						fos.close();
					} catch (FileNotFoundException e) {
						mPicture.setImageResource(R.drawable.speech_picture);
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		} else if (requestCode == REQUEST_CODE_VIEW) {
			// The image viewer is opened from the edit-picture dialog for this code; an OK result
			// from it removes the picture from the post.
			mPicture.setImageResource(R.drawable.speech_picture);
			mImageUri = null;

		} else if (requestCode == REQUEST_CODE_TOPIC) {
			if (data != null) {
				String topic = data.getStringExtra("topic");
				String topicId = data.getStringExtra("topicId");
				// The id goes to mTopics for shareToTopic and the visible topic text is appended
				// to the input box.
				mTopics.append(topicId).append(",");
				mTextInputBox.append(topic);
			}
		} else if (requestCode == REQUEST_CODE_AT) {
			if (data != null) {
				String name = data.getStringExtra("name");
				// For name "li" the text is "@li " and the blue span covers indexes 0 to 3, i.e.
				// "@li", leaving the trailing space uncoloured.
				SpannableString spSpeech = new SpannableString("@" + name + " ");
				int length = name.length() + 1;
				spSpeech.setSpan(new ForegroundColorSpan(Color.BLUE), 0,
						length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				mTextInputBox.append(spSpeech);
			}
		} else if (requestCode == REQUEST_CODE_CIRCLE) {
			if (data != null) {
				String name = data.getStringExtra("name");
				String id = data.getStringExtra("circleId");
				// The chosen circle replaces any earlier one; send() sends this id together with
				// the circle name shown on screen.
				mCircleId = id;
				mChooseCircle.setText(name);
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public void performClick(View v) {
		// Dispatches on the id of the clicked view; ids not listed fall through to the default
		// case and do nothing.
		int vId = v.getId();
		switch (vId) {
		case R.id.share_back:
			// Hides the soft keyboard before the screen closes.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTextInputBox.getWindowToken(), 0);
			// In guide mode the user is returned to MainActivity; FLAG_ACTIVITY_CLEAR_TOP removes
			// the activities above it from the task.
			if(mCurType == SOURCE_USER_GUIDE){        
				Intent intent = new Intent(this, MainActivity.class);  
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.speech_send:

			// Blocks a second request while one is still running; mIsSending is cleared only in
			// handleMessage.
			if(mIsSending){
				Toast.makeText(this, R.string.send_blog_tips, Toast.LENGTH_SHORT).show();
				return;
			}

			switch (mCurType) {
			case SOURCE_PRIVATE_MSG:
				sendPrivateMsg();
				break;
			case SOURCE_COMMENT:
			case SOURCE_REPLY_COMMENT:
				comment(mBlogId);
				break;
			// Comment and forward run as two separate requests; each one posts its own result
			// message to mHandler.
			case SOURCE_REPLY_COMMENT2:
				comment(mBlogId);
				if (mCheckBox.isChecked())
					send();
				break;
			default: 
				send();
				break;
			}

			break;
		case R.id.speech_record:
			// With no clip the recorder opens; with a clip the recorder labels are reset and the
			// edit-voice menu opens instead. mRecordBtn exists here because mRecordFile is only
			// ever set by the recorder dialog's code.
			if (mRecordFile == null) {
				showDialog(DIALOG_RECORD_VOICE);
			} else {
				mRecordBtn.setText(R.string.rec_btn_text);
				mRecordTimeIntervel.setText(getString(R.string.rec_time, "0"));
				showDialog(DIALOG_EDIT_VOICE);
			}
			break;
		case R.id.speech_picture:
			if (mImageUri == null) {
				showDialog(DIALOG_CHOOSE_IMAGE);
			} else {
				showDialog(DIALOG_EDIT_IMAGE);
			}
			break;
		case R.id.speech_at:
			Intent intent = new Intent(this, RadioAtFriendActivity.class);
			startActivityForResult(intent, REQUEST_CODE_AT);
			break;
		case R.id.speech_topic:
			Intent topicItent = new Intent(this, RadioTopicSelectActivity.class);
			startActivityForResult(topicItent, REQUEST_CODE_TOPIC);
			break;
		case R.id.speech_broadcast_to:
			
			// A ViewStub can be inflated only once and is no longer found by id afterwards, so the
			// inflated view is kept in mLocationView.
			if(mLocationView == null){
				ViewStub viewStub = (ViewStub) findViewById(R.id.location_stub);
				mLocationView = viewStub.inflate();
			}
			
			// The first press with no place only starts a lookup; toggling the panel starts from
			// the second press.
			if (!mIsbroadcast && (placeInfo == null)) {
				mIsbroadcast = true;
				initalBoradcast();
				break;
			}

			// LBS and SITE posts keep their fixed place, so the panel cannot be toggled.
			if ((mCurType == SOURCE_LBS || mCurType == SOURCE_SITE)) {
				break;
			}
		
			// The panel's visibility and mSendToAddress change together; send() attaches the
			// location only when mSendToAddress is true and placeInfo is set.
			if (mLocationView.getVisibility() == View.VISIBLE) {
				mLocationView.setVisibility(View.GONE);
				mBroadCastTo.setImageResource(R.drawable.speech_location);
				mSendToAddress = false;
			} else {
				mLocationView.setVisibility(View.VISIBLE);
				//带出地理位置
				if(placeInfo != null){
					mBroadCastTo.setImageResource(R.drawable.speech_location_selected);
					mSendToAddress = true;
				}else{
					//重新获取地理位置
					initalBoradcast();
				}
			}
			break;
		case R.id.circle_choose_layout:
			Intent i = new Intent(this, RadioSelectCircleActivity.class);
			startActivityForResult(i, REQUEST_CODE_CIRCLE);
			break;
		default:
			break;
		}
	}

	private boolean mIsbroadcast;
	private boolean mSendToAddress;
	View mLocationView;

	/**
	 * 显示广播信息(返回获取到的地址)
	 */
	private void initalBoradcast() {
		
		// The stub check is repeated here because onCreate calls this method before any button
		// press could have inflated it.
		if(mLocationView == null){
			ViewStub viewStub = (ViewStub) findViewById(R.id.location_stub);
			mLocationView = viewStub.inflate();
		}
		
		// Modes other than LBS and SITE look the location up in the background; LBS and SITE read
		// the SiteItem from the launch extras.
		if (mCurType != SOURCE_LBS && mCurType != SOURCE_SITE) {
			final TextView place = (TextView) mLocationView.findViewById(R.id.radio_my_loaction);
			final ProgressBar pb = (ProgressBar) mLocationView.findViewById(R.id.location_progress);
			new AsyncTask<Void, Void, SiteItem>() {
				@Override
				protected void onPreExecute() {
					pb.setVisibility(View.VISIBLE);
					place.setText(R.string.getting_location_info);
				}
				@Override
				protected SiteItem doInBackground(Void... params) {
					// Runs off the UI thread; a null location leaves site null, and onPostExecute
					// then shows the error text.
					LocationEntity location = ObdatoFactory.createLocateCenter().getLocation(false);
					SiteItem site = null;
					if(location != null){
						site = new SiteItem();
						site.setAddressName(location.getAddress());
						site.setLatitude(location.getLatitude());
						site.setLongitude(location.getLongitude());
					}
					return site;
				}
				protected void onPostExecute(com.obdato.mblog.info.entity.SiteItem result) {
					// A successful lookup turns on mSendToAddress, so the place is attached
					// without another press.
					if (result != null) {
						placeInfo = result;
						pb.setVisibility(View.GONE);
						place.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tag_broadcast_to, 0, 0, 0);
						place.setText(placeInfo.getAddressName());
						mBroadCastTo.setImageResource(R.drawable.speech_location_selected);
						mSendToAddress = true;
					} else {
						place.setText(R.string.error_get_location);
						pb.setVisibility(View.INVISIBLE);
						mSendToAddress = false;
					}
				};
			}.execute();
			
		} else {
			// 直接显示地址
			Bundle bulde = getIntent().getExtras();
			if (bulde != null) {
				// If the extra is missing, placeInfo stays null and mSendToAddress keeps its
				// current value.
				placeInfo = (SiteItem) bulde.getParcelable(EXTRA_SITE_ITEM);

				if (placeInfo != null) {
					mBroadCastTo.setImageResource(R.drawable.speech_location_selected);
					//重复获取mLocationView会出错
					final TextView place = (TextView) mLocationView.findViewById(R.id.radio_my_loaction);
					final ProgressBar pb = (ProgressBar) mLocationView.findViewById(R.id.location_progress);
					pb.setVisibility(View.GONE);
					place.setText(placeInfo.getAddressName());
					place.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tag_broadcast_to, 0, 0, 0);
					mSendToAddress = true;
				}  
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Handles the option views of the custom text dialog layout; the same view id does
		// different things depending on which dialog mCurDialog says is showing.
		switch (v.getId()) {
		case R.id.dialog_text1:
			if (mCurDialog == DIALOG_CHOOSE_IMAGE) {
				Intent intent = new Intent();
				// No EXTRA_OUTPUT is set here, so onActivityResult uses the thumbnail branch
				// unless a file already exists at CAMERA_FILE_PATH.
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, REQUEST_CODE_CAMERA);
				dismissDialog(DIALOG_CHOOSE_IMAGE);

			} else if (mCurDialog == DIALOG_EDIT_VOICE) {
				Intent intent = new Intent(this, MultiImageViewActivity.class);
				intent.setData(Uri.fromFile(mRecordFile));
				startActivity(intent);
			}
			break;
		case R.id.dialog_text2:
			if (mCurDialog == DIALOG_CHOOSE_IMAGE) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, REQUEST_CODE_IMAGE);
				dismissDialog(DIALOG_CHOOSE_IMAGE);
			} else if (mCurDialog == DIALOG_EDIT_VOICE) {
				dismissDialog(DIALOG_EDIT_VOICE);
				showDialog(DIALOG_RECORD_VOICE);
			}
			break;
		case R.id.dialog_text3:
			if (mCurDialog == DIALOG_EDIT_VOICE) {
				clearAudioFile();
				mSpeech.setImageResource(R.drawable.speech_record);
				dismissDialog(DIALOG_EDIT_VOICE);
			}
			break;
		default:
			break;
		}

	}

	private void send() {

		// Trims the text and then passes it to Util.combineBlank; the result is final so that the
		// worker Runnable can capture it.
		String rawContent = mTextInputBox.getEditableText().toString().trim();
		//去掉多余空格
		final String content = Util.combineBlank(rawContent);
		
		// Empty text is rejected unless a picture or voice clip is attached; forwarding may always
		// be empty.
		if(mCurType != SOURCE_TRANSMIT && TextUtils.isEmpty(content) && mImageUri == null && mRecordFile == null){
			Toast.makeText(this, R.string.empty_blog_tips, Toast.LENGTH_SHORT).show();
		}else{
			
			mIsSending = true;
			showDialog(DIALOG_BLOG_SEND);
		
			ThreadPoolUtil.execute(new Runnable() {
				public void run() {
					LogUtil.info("发送博文...");
					// Set again at the start of every attempt; handleMessage sets it to false only
					// after a successful post, so onDestroy saves a draft in every other case.
					mSaveOnDestory = true;
					String textContent = content;
					String obdato = String.valueOf(UserInfoManager.getMimier());
					Map<String, String> param = new HashMap<String, String>();
					Map<String, File> fileParam = new HashMap<String, File>();
					// shareParam is built from the three-element array {synSquare, 1, 1} using
					// Util.arrayToStr.
					Integer sq = synSquare;
					Integer[] sharePram = { sq, 1, 1 };
					
					String parm = Util.arrayToStr(sharePram);
					 
					param.put("mimier", obdato);
					param.put("content", textContent);
					param.put("shareParam", parm);
					
					String shareCircle = mCircleId;
					
					// Circle fields are sent only after a circle id has been passed in or chosen.
					if(shareCircle != null){
						param.put("shareToCircle", shareCircle);
						param.put("shareToCircleName",mChooseCircle.getText().toString());
					}

                    //获取话题Id
					StringBuffer topics = new StringBuffer(mTopics);
					// Works on a copy of mTopics so the trailing comma survives in the shared
					// buffer for any retry.
					if (topics.length() > 0) {
						topics.deleteCharAt(
								topics.lastIndexOf(",")).toString();
					}
					param.put("shareToTopic", topics.toString());
					param.put("shareToUsers", "");

					// Location fields are sent only when a place is known and the user has it
					// switched on; otherwise shareToAddress is sent empty.
					if (placeInfo != null && mSendToAddress) {
						param.put("longitude",
								String.valueOf(placeInfo.getLongitude()));
						param.put("latitude",
								String.valueOf(placeInfo.getLatitude()));
						param.put("addressName", placeInfo.getAddressName());
						param.put("shareToAddress",
								placeInfo.getId() == null ? "" : placeInfo
										.getId());
						
						// LBS posts use scope "0". Other posts get scope "1" with scopeId only
						// when the place already has an id, either from the extras or from an
						// earlier response. Without an id no scope is sent.
						if((mCurType == SOURCE_LBS) ){
							param.put("scopeType", "0");
						}else{
							if(!TextUtils.isEmpty(placeInfo.getId())){
								param.put("scopeType", "1");
								param.put("scopeId", String.valueOf(placeInfo.getId()));
							}
						}

					} else
						param.put("shareToAddress", "");

					// Topics and @users are taken from the text itself by the Util helpers; this
					// is separate from shareToTopic, which holds the ids from the picker.
					param.put("topics", Util.getShareTopics(textContent));

					param.put("tusers", Util.getAtString(textContent));

					param.put("clientType", String.valueOf(1));

					// The picture is sent as the file path resolved from mImageUri, which usually
					// points at the scaled TMP_DIR/temp.jpg.
					if (mImageUri != null) {
						fileParam.put(
								"picture",
								new File(FileUtils.queryFileAbsolutePath(
										getApplicationContext(), mImageUri)));
					}

					// Voice is attached only if the file is still on disk. The trailing comma is
					// removed from the shared shareToTab, so "2,5," is sent as "2,5". Without
					// voice both fields are sent as "0".
					if (mRecordFile != null && mRecordFile.exists()) {
						fileParam.put("voice", mRecordFile);
						param.put("voiceLength", String.valueOf(interval));
						if (shareToTab.length() > 0) {			            	
			            	int index = shareToTab.lastIndexOf(",");
			            	if(index != -1){
			            		shareToTab.deleteCharAt(shareToTab.lastIndexOf(","));
			            	}			            	
			            }						
						param.put("shareToTab",shareToTab.toString());
						LogUtil.debug("语音时长：" + interval);
					} else {
						param.put("voiceLength", "0");
						param.put("shareToTab", "0");
					}
					// errMsg holds a string resource id or 0; the finally block posts
					// MSG_WAHT_SEND on every caught path so that handleMessage closes the progress
					// dialog.
					int isSuccess = 0;
					int errMsg = 0;
					try {
						Map<String, String> result;
						// New-post modes send a multipart upload to the speech URL. Other modes,
						// such as forwarding or the second reply mode with the box checked, post
						// to the transmit URL with blogId and fwMimier and no files.
						if (mCurType == RadioSpeechActivity.SOURCE_AT_USER
								|| mCurType == RadioSpeechActivity.SOURCE_SPEECH
								|| mCurType == RadioSpeechActivity.SOURCE_LBS
								|| mCurType == RadioSpeechActivity.SOURCE_SITE
								|| mCurType == RadioSpeechActivity.SOURCE_SPECIFIED_CIRCLE
								|| mCurType == RadioSpeechActivity.SOURCE_USER_GUIDE) {
							LogUtil.debug("send blog data:" + param);
							result = HttpUtil.uploadFile(
									Constants.Interface.BLOG_SPEECH_URL, param,
									fileParam);
						} else {
							param.put("fwMimier", obdato);
							param.put("blogId", mBlogId);

							result = HttpUtil.post(
									Constants.Interface.BLOG_TRANSMIT_URL,
									param);
						}
						// The "result" value is converted with Util.getInteger using 0 as the
						// fallback; handleMessage treats only 1 as success.
						isSuccess = Util.getInteger(result.get("result"), 0);
						
						// The returned address id is kept on placeInfo, so a later send reuses it
						// as shareToAddress and scopeId. A missing key leaves no id.
						String id = result.get("addressId");
						if(placeInfo != null){
							placeInfo.setId(id);
						}
						
					} catch (ParseException e) {
						errMsg = R.string.request_parse_error;
						e.printStackTrace();
					} catch (HttpResponseException e) {
						errMsg = R.string.request_server_error;
						e.printStackTrace();
					} catch (IOException e) {
						errMsg = R.string.request_timeout_error;
						e.printStackTrace();
					}finally{
						Message msg = mHandler.obtainMessage(MSG_WAHT_SEND, isSuccess,
								errMsg);
						mHandler.sendMessage(msg);
					}
				}
			});

		}
	}

	/**
	 * Sends a comment on mBlogId made of the hidden reply text plus the typed text, with an
	 * optional voice clip; a picture is never sent.
	 */
	private void comment(final String blogId) {

		String content = mTextInputBox.getEditableText().toString().trim();
		
		//去掉多余空格
		content = Util.combineBlank(content);
		
		// The hidden text is placed before what the user typed: hidden "X" and typed "Y" are sent
		// as "XY".
		if(!TextUtils.isEmpty(mReplyHiddenText)){
			content = mReplyHiddenText.concat(content);
		}
		final String comText = content;
		
		// The empty check runs after the prefix is added, so a comment with non-empty hidden reply
		// text is never rejected as empty.
		if (TextUtils.isEmpty(comText) && mRecordFile == null) {
			Toast.makeText(this, R.string.empty_comment_tips, Toast.LENGTH_SHORT)
			.show();
		} else {
			showDialog(DIALOG_BLOG_SEND);
			mIsSending = true;
			
			ThreadPoolUtil.execute(new Runnable() {
				public void run() {
					String obdato = String.valueOf(UserInfoManager.getMimier());
					Map<String, String> param = new HashMap<String, String>();
					Map<String, File> fileParam = new HashMap<String, File>();

					param.put("mimier", obdato);
					param.put("bsId", mBlogId);

					param.put("bsMimier", mObdaTo);
					param.put("content", comText);
					if (mRecordFile != null && mRecordFile.exists()) {
						fileParam.put("voice", mRecordFile);
						param.put("voiceLength", String.valueOf(interval));
						LogUtil.debug("语音时长：" + interval);
					} else {
						param.put("voiceLength", "0");
					}

					int errMsg = 0;
					int commentResult = 0;
					try {
						// Always sent as a multipart upload, with an empty file map when there is
						// no voice clip.
						Map<String, String> result = HttpUtil.uploadFile(
								Constants.Interface.BLOG_COMMENT_URL, param,
								fileParam);
						commentResult = Util.getInteger(result.get("result"), 0);
					} catch (ParseException e) {
						errMsg = R.string.request_parse_error;
						e.printStackTrace();
					} catch (IOException e) {
						errMsg = R.string.request_timeout_error;
						e.printStackTrace();
					} catch (HttpResponseException e) {
						errMsg = R.string.request_server_error;
						e.printStackTrace();
					}finally{
						// Posts MSG_WAHT_COMMENT so that handleMessage shows the comment toasts
						// and returns the comment to the caller.
						Message msg = mHandler.obtainMessage(MSG_WAHT_COMMENT, commentResult,
								errMsg);
						mHandler.sendMessage(msg);
					}
				}
			});
		}

	}

	/**
	 * 发送私信
	 */
	private void sendPrivateMsg() {

		// The text here is only trimmed; unlike send and comment it does not go through
		// combineBlank.
		String content = mTextInputBox.getEditableText().toString().trim();
		if (TextUtils.isEmpty(content) && mImageUri == null && mRecordFile == null) {
			Toast.makeText(this, R.string.empty_blog_tips, Toast.LENGTH_SHORT).show();
		}else{
			mIsSending = true;
			showDialog(DIALOG_BLOG_SEND);
			ThreadPoolUtil.execute(new Runnable() {
				public void run() {
					int isSuccess=0;
					int errorMsg = 0;
					File picture = null;
					if (mImageUri != null) {
						picture = new File(FileUtils.queryFileAbsolutePath(
								getApplicationContext(), mImageUri));
					}
					try {
						// Text, picture file, voice file and voice length all go to the user-info
						// centre in one call; the recipient is mObdaTo converted to an int.
						Map<String, String> results = ObdatoFactory.createUserInfoCenter().sendPrivateMessage(UserInfoManager.getMimier(),Util.getInteger(mObdaTo, 0),content,picture,mRecordFile,interval);
						// A null result map leaves isSuccess at 0, which handleMessage reports as
						// a send failure.
						if(results!=null){
							isSuccess = Util.getInteger(results.get("result"), 0);
						}
					} catch (ParseException e) {
						errorMsg = R.string.request_parse_error;	
						LogUtil.warn(e.getMessage(), e);
					} catch (HttpResponseException e) {
						errorMsg = R.string.request_server_error;
						LogUtil.warn(e.getMessage(), e);
					} catch (IOException e) {
						errorMsg = R.string.request_timeout_error;
						LogUtil.warn(e.getMessage(), e);
					}finally{
						Message msg = mHandler.obtainMessage(MSG_WAHT_SEND, isSuccess,
								errorMsg);
						mHandler.sendMessage(msg);
					}
				}
			});
		}
	
	}

	/**
	 * Runs on the UI thread with arg1 as the server result and arg2 as an error string id or 0.
	 * Resource ids are large positive ints, so arg2 > 1 means a network or parse error occurred.
	 */
	private void handleMessage(Message msg) {
		try{
			int result = msg.arg1;
			
			// dismissDialog throws IllegalArgumentException for a dialog that was never shown; the
			// surrounding catch logs any exception that reaches it.
			dismissDialog(DIALOG_BLOG_SEND);
			
			if (msg.arg2 > 1) {
				Toast.makeText(this, msg.arg2, Toast.LENGTH_SHORT).show();
			} else {
				if (msg.what == MSG_WAHT_SEND) {
					if (result == 1) {
						Toast.makeText(RadioSpeechActivity.this, R.string.blog_send_success,
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						// Private messages pass a different code to executeATask and set no result
						// for the caller.
						if (mCurType != SOURCE_PRIVATE_MSG) {
							UserInfoManager
							.executeATask(2);
							setResult(RESULT_OK, intent);
						}else{
							UserInfoManager.executeATask(6);
						}
						addNewTopicToLocal();
						// After a successful post no draft is kept: the destroy-time save is
						// turned off and the stored draft is removed.
						mSaveOnDestory = false;
						SharedPreferences preferences = getSharedPreferences("obdato_mblog_userinfo",0);
						preferences.edit().remove(SPEECH_DRAFT).commit();
						
						if(mCurType == SOURCE_USER_GUIDE){        
							Intent i = new Intent(this, MainActivity.class);  
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
						
						finish();
					} else {
						Toast.makeText(RadioSpeechActivity.this, R.string.blog_send_failure,
								Toast.LENGTH_SHORT).show();
						// Any failed post saves the current text as a draft, whatever the mode.
						saveDraft();
					}
				} else {
					if (result == 1) {
						Toast.makeText(RadioSpeechActivity.this, R.string.blog_comment_success,
								Toast.LENGTH_SHORT).show();
						UserInfoManager
						.executeATask(3);
						addNewTopicToLocal();
						Intent intent = new Intent();
						// Returns to the caller the commentPos it passed in (-1 if it passed none)
						// together with the text shown in the box.
						intent.putExtra("commentPos", getIntent().getIntExtra("commentPos", -1));
						intent.putExtra("comment", mTextInputBox.getText().toString());
						setResult(RESULT_OK, intent);
						finish();
					} else {
						Toast.makeText(RadioSpeechActivity.this, R.string.blog_comment_failure,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			mIsSending = false;
		}catch(Exception e){
			LogUtil.error("handle message error.", e);
		}

	
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		//基本dialog 发表语音和使用语音时显示
		Dialog dialog = UIUtil.createCustomDialog(this,R.layout.dialog_text_switch_layout);
		AlertDialog.Builder builder;
		switch (id) {	
		case DIALOG_RECORD_VOICE:
			setupRecorderDialog(dialog);
			break;
		case DIALOG_EDIT_VOICE:// 编辑语音 预览 重录语音
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.edit_voice_title);
			builder.setItems(R.array.radio_image_edit_voice, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: // 预览
						Intent intent = new Intent(RadioSpeechActivity.this, MultiImageViewActivity.class);
						// Copies the clip to "recordtemp" in the same folder and opens the copy,
						// so the viewer never receives mRecordFile itself.
						File tempFile = new File(mRecordFile.getParent() + "/recordtemp");
						FileUtils.copyFile(mRecordFile,tempFile);
						intent.setData(Uri.fromFile(tempFile));
						startActivity(intent);
						break;
					case 1: // 重录语音
						// Opening the recorder again runs onPrepareDialog, which clears the saved
						// tags and the timer label.
						dialog.dismiss();
						showDialog(DIALOG_RECORD_VOICE);
						break;
					case 2:// 清除 
						// While this list is showing, mCurDialog equals DIALOG_EDIT_VOICE because
						// onPrepareDialog set it when the list was shown.
						if (mCurDialog == DIALOG_EDIT_VOICE) {
							clearAudioFile();
							mSpeech.setImageResource(R.drawable.speech_record);
							dismissDialog(DIALOG_EDIT_VOICE);
						}
						break;
					case 3:// 取消
						dialog.dismiss();
						break;
					default:
						break;
					}
					
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_EDIT_IMAGE:// 编辑图片对话框，查看图片 重新获取图片 清除图片
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.edit_pic);
			builder.setItems(R.array.radio_image_edit_items,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							switch (which) {
							case 0:// 预览原图片
								Intent intent = new Intent(RadioSpeechActivity.this,MultiImageViewActivity.class);
								intent.setData(mImageUri);
								intent.putExtra("speechView", true);
								// If the viewer returns RESULT_OK, onActivityResult removes the
								// picture.
								startActivityForResult(intent,REQUEST_CODE_VIEW);
								break;
							case 1:// 拍摄新照片 
								actionTakePhoto();
								dialog.dismiss();
								break;
							case 2:// 选择图片
								 actionChoosePicture();
								break;
							case 3:// 清除图片
								// Only the reference is dropped; the scaled temp file stays on
								// disk until another picture overwrites it.
								mImageUri = null;
								mPicture.setImageResource(R.drawable.speech_picture);
								break;
							case 4:// 取消
								dialog.dismiss();
								break;
							default:
								break;
							}

						}
					});
			dialog = builder.create();
			break;
		case DIALOG_CHOOSE_IMAGE:// 选择图片对话框
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.picture_text);
			builder.setItems(R.array.radio_image_choose_items,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0: // 拍摄新照片
								actionTakePhoto();
								dialog.dismiss();
								break;
							case 1: // 选择图片
								actionChoosePicture();
								dialog.dismiss();
								break;
							case 2:   //取消
								dialog.dismiss();
								break;
							default:
								break;
							}

						}
					});
			dialog = builder.create();
			break;
		case DIALOG_BLOG_SEND:
			// Shown by each send path before its worker starts and dismissed at the start of
			// handleMessage.
			ProgressDialog tDialog = new ProgressDialog(this);
			tDialog.setMessage(getString(R.string.blog_sending));
			dialog = tDialog;
			break;
		default:
			break;
		}
		return dialog;
	}
	
	//处理录音线程的消息
	protected void handleAudioRecord(Message msg) {
		
		// Called on the UI thread through the recorder dialog's handler; interval keeps the last
		// arg2 reported and is later sent as voiceLength.
		switch (msg.what) {
		case AudioRecorderThread.REFRESH_AUDIO_TIME:
			interval = msg.arg2;
			String st = SpaceUtils.getFormatedRecordTime(interval);
			mRecordTimeIntervel.setText(getString(R.string.rec_time, st));
			break;
		case AudioRecorderThread.AUDIO_DURATION_ERROR:
			// A clip judged too short is deleted and the button, the speech icon and the status
			// all go back to idle.
			clearAudioFile();
			mRecordFile = null;
			mRecordBtn.setText(R.string.rec_btn_text);
			mRecordBtn.setBackgroundResource(R.drawable.custom_dialog_button);
			mSpeech.setImageResource(R.drawable.speech_record);
			mVoiceStatus = VOICE_IDLE;
			Toast.makeText(this, R.string.rec_time_shot,Toast.LENGTH_SHORT).show();
			break;
		case AudioRecorderThread.AUDIO_RECORD_REACH_MAX:
			if (arThread != null) {
				// Hitting the limit keeps the file. mVoiceClear is set to false so the dismiss
				// listener, which runs on the dismissDialog call below, does not delete it.
				mRecordFile = arThread.getAudioFile();
				mVoiceClear = false;
				mSpeech.setImageResource(R.drawable.speech_record_selected);
				String tip = getString(R.string.out_of_voice_length,(int)arThread.getMaxDuration()/1000);
				Toast.makeText(this,tip, Toast.LENGTH_SHORT).show();
				dismissDialog(DIALOG_RECORD_VOICE);
			}
			mVoiceStatus = VOICE_IDLE;
			break;
		case AudioRecorderThread.AUDIO_RECORDER_NOT_STARTED:
			// The recorder failed to start, so only the button and status are reset; no file is
			// kept.
			mRecordBtn.setText(R.string.rec_btn_text);
			mVoiceStatus = VOICE_IDLE;
			mRecordBtn.setBackgroundResource(R.drawable.custom_dialog_button);
			Toast.makeText(this, R.string.rec_io_error, Toast.LENGTH_SHORT)
					.show();
			break;	
		default:
			break;
		}
	}

	/**
	 * When true, dismissing the recorder dialog stops recording and deletes the file. Paths that
	 * keep a clip set it to false, and the dismiss listener sets it back to true.
	 */
	boolean mVoiceClear = true;
	
	private void setupRecorderDialog(final Dialog dialog) {
		dialog.setContentView(R.layout.speech_rec_tags);
		// Runs on every way the recorder dialog closes: the close button, the back key or a kept
		// clip.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface rcDialog) {
				if (mVoiceClear) {
					if (arThread != null) {
						arThread.stopRecording();
					}
					clearAudioFile();
					mRecordBtn.setText(R.string.rec_btn_text);
					mRecordBtn.setBackgroundResource(R.drawable.custom_dialog_button);
					mVoiceStatus = VOICE_IDLE;
				} else {
					mVoiceClear = true;
				}
				// In guide mode the tip is hidden once the recorder dialog has closed.
				if(mCurType == SOURCE_USER_GUIDE){
					if(mTipText!=null && mTipText.isShown()){
						mTipText.setVisibility(View.GONE);
					}
				}
			}
		});
		DialogOnClickListener dl = new DialogOnClickListener();
		Button closeButton = (Button) dialog.findViewById(R.id.dialog_close);
		closeButton.setOnClickListener(dl);

		mRecordTimeIntervel = (TextView) dialog.findViewById(R.id.rec_timesamps);
		mRecordTimeIntervel.setText(getString(R.string.rec_time, "0"));
		mRecordBtn = (TextView) dialog.findViewById(R.id.dialog_speech);
		
		// Placeholders only: the loop below fills the array from checkIds.
		RadioButton ck1 = null,ck2 = null,ck3 = null,ck4 = null,ck5 = null;
		RadioButton ck6 = null,ck7 = null,ck8 = null,ck9 = null;
		
		RadioButton[] checkGroup = {ck1,ck2,ck3,ck4,ck5,ck6,ck7,ck8,ck9};
		// Order matters: the button at index i is sent as tag number i + 1, so the fourth id
		// becomes "4" in shareToTab.
		int[] checkIds = {R.id.rec_tags_tweeter,R.id.rec_tags_chat,R.id.rec_tags_disclosure,R.id.rec_tags_sing,R.id.rec_tags_help
				,R.id.rec_tags_funny,R.id.rec_tags_mood,R.id.rec_tags_activity,R.id.rec_tags_commend};

		final int size = checkGroup.length;
		
		for(int i=0;i<size;i++){
			checkGroup[i] = (RadioButton)dialog.findViewById(checkIds[i]);
			final int k = i; 
			// Acts as a single-choice group: clicking one button unchecks all the others.
			checkGroup[k].setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
						for(int j=0;j<size;j++){
						   if(j != k){
							  checkGroup[j].setChecked(false);
						   }
						   // mSingTagChecked is true only when the clicked index is 2; on every
						   // click the running recorder's limit is set to SING_VOICE_LONG.
						   mSingTagChecked = ( k == 2 );	
						   if (arThread != null) {
								 if (mSingTagChecked) {
									  arThread.setMaxDuration(SING_VOICE_LONG);
								 } else {
									  arThread.setMaxDuration(SING_VOICE_LONG);
								 }
						    }	
						}
				}
			});
		}
		
		// Created on the UI thread so recorder messages arrive there. On reach-max the tags are
		// saved before handleAudioRecord dismisses the dialog.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == AudioRecorderThread.AUDIO_RECORD_REACH_MAX && arThread != null) {
					//保存标签
					for (int i = 0; i < size; i++) {
						if (checkGroup[i].isChecked()) {
							shareToTab.append(i + 1).append(",");
						}
					}
				}
				handleAudioRecord(msg);
			}
		};
		mRecordBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				switch (mVoiceStatus) {
				case VOICE_IDLE:
					// A new thread is created for each take because a Thread object cannot be
					// started a second time.
					arThread = new AudioRecorderThread();
					if (mSingTagChecked) {
						arThread.setMaxDuration(SING_VOICE_LONG);
					} else {
						arThread.setMaxDuration(SING_VOICE_LONG);
					}
					arThread.setHandler(handler);
					arThread.start();
					mVoiceStatus = VOICE_RECORDING;
					mRecordBtn.setText(R.string.rec_btn_use_voice);
					mRecordBtn.setBackgroundResource(R.drawable.recording_btn_bg);
					break;
				case VOICE_RECORDING:
					if (arThread != null) {
						arThread.stopRecording();
						// Stops the take and keeps its file; mVoiceClear is set to false before
						// dismissDialog so the dismiss listener does not delete the clip.
						mRecordFile = arThread.getAudioFile();
						mRecordBtn.setBackgroundResource(R.drawable.custom_dialog_button);
						mSpeech.setImageResource(R.drawable.speech_record_selected);
						mVoiceStatus = VOICE_IDLE;
						mVoiceClear = false;
						dismissDialog(DIALOG_RECORD_VOICE);
						//保存标签
						final int size = checkGroup.length;
						for(int i=0;i<size;i++){
							if(checkGroup[i].isChecked()){
								shareToTab.append(i+1).append(",");
							}
						}
					}
					break;
				case VOICE_COMPELETED:
					mSpeech
							.setImageResource(R.drawable.speech_record_selected);
					mRecordFile = arThread.getAudioFile();
					mVoiceStatus = VOICE_IDLE;
					mVoiceClear = false;
					dismissDialog(DIALOG_RECORD_VOICE);
					mRecordBtn.setText(R.string.rec_btn_text);
					mRecordBtn.setBackgroundResource(R.drawable.custom_dialog_button);
					//保存标签
					final int size = checkGroup.length;
					for(int i=0;i<size;i++){
						if(checkGroup[i].isChecked()){
							shareToTab.append(i+1).append(",");
						}
					}
					break;
				}
			}
		});
	}

	/**
	 * 清除语音文件
	 */
	private void clearAudioFile() {
		// Deletes the clip from disk if it exists and always clears the reference, so later sends
		// go without voice.
		if (mRecordFile != null && mRecordFile.exists()) {
			mRecordFile.delete();
		}
		mRecordFile = null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Records which dialog is about to show; onClick and the edit-voice menu read it.
		mCurDialog = id;
		switch (id) {
		case DIALOG_RECORD_VOICE:
			// The tags are reset each time the recorder opens, so only the tags of the latest kept
			// take are sent.
			shareToTab.delete(0, shareToTab.length());
			mRecordTimeIntervel.setText(getString(R.string.rec_time, "0"));
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Its only action is to dismiss the recorder; the dismiss listener then discards the take
	 * unless a clip has already been kept.
	 */
	private class DialogOnClickListener implements View.OnClickListener {

		public DialogOnClickListener() {
		}

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_close:
				dismissDialog(DIALOG_RECORD_VOICE);
				break;
			default:
				break;
			}
		}
	}

	private void actionTakePhoto() {
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		// The parent folder is created first so the camera app can write the full-size image to
		// CAMERA_FILE_PATH.
		File tmp = new File(CAMERA_FILE_PATH);
		File tmpDir = tmp.getParentFile();
		if (tmpDir != null && !tmpDir.exists()) {
			tmpDir.mkdirs();
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmp));
		startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}

	private void actionChoosePicture() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, REQUEST_CODE_IMAGE);
	}

	/**
	 * The type goes under REQUEST_KEY_TYPE. Extras from data are merged in, so callers can pass
	 * EXTRA_TEXT, "reply", "blogId", "obdato" and "circleId".
	 */
	public static void open(Context context, int type, Bundle data) {
		// Launches the composer in the given mode; any extras in data are added on top of the
		// type.
		Intent intent = new Intent(context, RadioSpeechActivity.class);
		intent.putExtra(REQUEST_KEY_TYPE, type);
		if (data != null) {
			intent.putExtras(data);
		}
		context.startActivity(intent);
	}

	/** 添加话题到本地数据库 **/
	private void addNewTopicToLocal() {
		// Each match of Util.getSharePattern() in the sent text is inserted into the topic table
		// with topicId "0". A match of n characters is stored without its first and last
		// character, as its inner n - 2 characters.
		ContentValues values = new ContentValues();
		ContentResolver resolver = getContentResolver();
		String text = mTextInputBox.getText().toString();
		Matcher matcher = Util.getSharePattern().matcher(text);
		
		String topic;
		while(matcher.find()){
			topic = matcher.group();
			topic = topic.substring(1, topic.length()-1);
			values.put("topicId","0");
			values.put("topic",topic);
			resolver.insert(DBTopicColumns.TOPIC_CONTENT_URI,values);
			// The same ContentValues object is reused, so it is cleared after each insert.
			values.clear();
		   
		}
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
	}
	@Override
	public void onPause() {
	  super.onPause();
	  MobclickAgent.onPause(this);
	  
	}
	
	/**
	 * True by default, so closing the speech screen without a successful post keeps the text as a
	 * draft.
	 */
	private boolean mSaveOnDestory = true;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 保存草稿
		if (mSaveOnDestory && mCurType == SOURCE_SPEECH) {
			saveDraft();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Guide mode brings MainActivity to the top before the default back handling finishes this
		// screen.
		if(mCurType == SOURCE_USER_GUIDE) {
			Intent i = new Intent(this, MainActivity.class);  
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		super.onBackPressed();
	}
	
	private void saveDraft(){
		SharedPreferences preferences = getSharedPreferences("obdato_mblog_userinfo",0);
		// commit() writes the draft synchronously under the key also read in setBottomItem and
		// removed in handleMessage.
		preferences.edit().putString(SPEECH_DRAFT, mTextInputBox.getText().toString()).commit();
	}
	/**
	 * Preference key for the single draft, kept in the "obdato_mblog_userinfo" preferences file.
	 */
	private static final String SPEECH_DRAFT = "draft";
	
	
	/**
	 * Decodes the picture twice: the first pass reads only its size, the second decodes a
	 * downsampled bitmap. The result is written as JPEG at quality 96 to TMP_DIR/temp.jpg, and
	 * mImageUri is pointed at that file.
	 */
	private void scaleImage(Uri imageUri){		
		if(imageUri != null){
			String tPath = FileUtils.queryFileAbsolutePath(this, imageUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(tPath, options);
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			
			options.inDither = false;
			// For 1400 wide and 1050 high: (1050/350 + 1400/350)/2 = (3 + 4)/2 = 3. A picture
			// under 350 in both dimensions gives 0, which the decoder treats as 1.
			options.inSampleSize = (outHeight/SCALE_IMAGE_WIDTH + outWidth/SCALE_IMAGE_WIDTH)/2;
			
			LogUtil.debug("inSampleSize:"+options.inSampleSize);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(tPath, options);
			// A null bitmap means the file could not be decoded; the picture is dropped and the
			// icon is reset.
			if(bitmap == null){
				// 图片无法解析
				mImageUri = null;
				Toast.makeText(this, R.string.picture_format_error,Toast.LENGTH_SHORT).show();
				mPicture.setImageResource(R.drawable.speech_picture);
			}else{
				try{
					File file = new File(Constants.TMP_DIR);
					if(!file.exists()){
						file.mkdirs();
					}				
					File saveFile = new File(Constants.TMP_DIR + "temp.jpg");
					FileOutputStream out = new FileOutputStream(saveFile);
					  // mImageUri is changed and the icon marked selected only when compression
					  // succeeds; any exception on the way clears the picture instead.
					  if (bitmap
									.compress(Bitmap.CompressFormat.JPEG, 96, out)) {
							out.flush();
							out.close();
							bitmap.recycle();
							mImageUri = Uri.fromFile(saveFile);
							mPicture.setImageResource(R.drawable.speech_picture_selected);
					   }
				}catch(Exception e){
					mImageUri = null;
					mPicture.setImageResource(R.drawable.speech_picture);
					Toast.makeText(this, R.string.operation_failed,Toast.LENGTH_SHORT).show();
					LogUtil.error(e.getMessage(), e);
				}
			}
		}
	}
	

	
	
}
