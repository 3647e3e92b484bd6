/*
 * Shows one conversation, either with a single partner or in an XMPP multi-user room, and sends
 * text, album or camera images and hold-to-record voice through MessageSendManager, which gets
 * mHandler. The Threads parcel from the intent drives the screen: bindCurrentThread copies it into
 * the sender, and while its id is not positive, the thread of the first sent or received message
 * is looked up and bound instead. History is paged from MessageDao twenty at a time and new
 * messages arrive through an ordered broadcast. The messages list shared with ChatAdapter is
 * changed on the main thread, followed by notifyDataSetChanged.
 */
package com.obdato.mblog.circle.chat;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.chat.adapter.AvatarsAdapter;
import com.obdato.mblog.circle.chat.adapter.ChatAdapter;
import com.obdato.mblog.circle.chat.entity.JoinedRoomUserInfo;
import com.obdato.mblog.circle.chat.entity.Message;
import com.obdato.mblog.circle.chat.entity.Threads;
import com.obdato.mblog.circle.chat.util.AudioRecord;
import com.obdato.mblog.circle.chat.xmpp.XmppConnectionLoginStatusChangeListener;
import com.obdato.mblog.dao.MessageDao;
import com.obdato.mblog.dao.ThreadsDao;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.logic.XMPPCenter;
import com.obdato.mblog.radio.RadioUserMainActivity;
import com.obdato.mblog.radio.util.RadioVoicePlayControler;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.FileUtils;
import com.obdato.mblog.utils.LogUtil;
import com.obdato.mblog.utils.NotificationUtil;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.UIUtil;
import com.obdato.mblog.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * Registered with XMPPCenter in onCreate as a login status listener and removed in onDestroy, so
 * onLogined and onLogout toggle the network error bar for as long as the screen exists.
 */
public class ChatActivity extends ListActivity implements View.OnClickListener, View.OnTouchListener, XmppConnectionLoginStatusChangeListener {

	/**
	 * Intent extra key for the Threads parcel; both open() overloads write it, onCreate reads it
	 * from the extras bundle and onNewIntent reads it from the new intent.
	 */
	public static final String EXTRA_THREADS = "threads";

	/**
	 * Request codes matched in onActivityResult, one for the album pick and one for the camera
	 * capture.
	 */
	private static final int REQUEST_CODE_ALBUM = 2000;

	private static final int REQUEST_CODE_CAPTURE = 2001;

	private static final String MIME_TYPE_IMAGE = "image/*";

	/**
	 * Bounds used by scaleImage; its sample size is computed from SCALE_IMAGE_WIDTH for both sides
	 * of the image.
	 */
	public static final int SCALE_IMAGE_WIDTH = 350;
	public static final int SCALE_IMAGE_HEIGHT = 400;

	/**
	 * Context menu item ids: onCreateContextMenu adds them and onContextItemSelected switches on
	 * them, so every value, MENU_ITEM_RESEND_MESSAGE included, has to stay distinct.
	 */
	private static final int MENU_ITEM_VIEW_PROFILE = 0x10;
	private static final int MENU_ITEM_ADD_BLACKLIST = 0x20;
	private static final int MENU_ITEM_VIEW_MEMBERS = 0x30;
	private static final int MENU_ITEM_QUIT_AND_DEL = 0x28;
	private static final int MENU_ITEM_VIEW_PROFILE_IN_GROUP = 0x48;
	private static final int MENU_ITEM_DELETE_MESSAGE = 0x38;

	/**
	 * The what code for a posted Message whose obj is the chat Message to show; it is public so
	 * code holding mHandler outside this class can post with it.
	 */
	public static final int WHAT_SEND_MESSAGE = 0x18;

	private static final int MENU_ITEM_RESEND_MESSAGE = 0x40;

	private ViewGroup replyLayout;
	private View headerView;
	private EditText textReplyEdt;
	private Button voiceReplyBtn;
	private Button sendBtn;
	private ImageButton switchBtn;
	private PopupWindow attachmentPopup;
	/**
	 * The same list instance ChatAdapter displays, oldest first; loadData prepends pages at index
	 * 0 and new messages are appended, always on the main thread and followed by
	 * notifyDataSetChanged.
	 */
	private List<Message> messages;

	/**
	 * True when the reply bar shows the text box and send button, false when it shows the
	 * hold-to-talk button; flipped by the popup's text/voice item and applied in resetTextOrRadio.
	 */
	private boolean isText = false;

	private ChatAdapter adapter;

	/**
	 * Created on the first press of the voice button and reused afterwards; it reports timing and
	 * errors to mHandler.
	 */
	private AudioRecord recorder;

	private ViewGroup recordView;

	private RadioVoicePlayControler playControler;

	/**
	 * Output target handed to the camera, read back in onActivityResult when the result carries no
	 * bitmap.
	 */
	private Uri capturePhotoUri;

	/**
	 * Recording length from the last REFRESH_AUDIO_TIME message; stopRecord compares it with 1000,
	 * the max-length toast divides it by 1000, and sendVoiceMessage sends it as the audio length.
	 */
	private int interval;

	private TextView recordTimeTxt;

	private TextView historyTxt;

	private TextView titleTxt;

	/**
	 * Conversation being shown; it is replaced by onNewIntent and reBindCurrentThread, and each
	 * replacement is followed by bindCurrentThread so the sender targets the same partner.
	 */
	private Threads mCurrentThread = null;

	private MessageSendManager messageSendManager;

	private boolean isGroupChat = false;

	private ViewGroup groupLayout;

	private Gallery avatars;

	/**
	 * Occupants shown by AvatarsAdapter, created only for group chats; changed only through
	 * addUser and removeExistsUser on the main thread and passed to the members screen.
	 */
	private ArrayList<JoinedRoomUserInfo> currentUserList = null;

	private AvatarsAdapter avatarAdapter;

	/**
	 * Room handle set by the join task; onDestroy removes both room listeners from this field.
	 */
	private MultiUserChat muc = null;

	private ProgressDialog quitConversationDialog;

	/**
	 * The quit request in progress; the quit dialog's dismiss listener cancels it if it has not
	 * finished.
	 */
	private QuitConversationTask quitConversationTask;

	private XMPPCenter xmppCenter;

	private ViewGroup networkErrorLayout;

	/**
	 * Kept so that tapping the error bar starts a new reconnect only when no earlier one is still
	 * running.
	 */
	private ReconnectXmppServerTask reconnectTask;

	private TextView networkTipTxt;

	/**
	 * Tracks room occupants for the avatar strip. Each occupant's nickname, the resource part of
	 * its room JID, is parsed as JSON into JoinedRoomUserInfo; a nickname that is not valid JSON
	 * is logged and ignored. Changes are posted to mHandler so the list and its adapter are only
	 * touched on the main thread.
	 */
	private final ParticipantStatusListener participantStatusListener = new ParticipantStatusListener() {

		@Override
		public void voiceRevoked(String participant) {

		}

		@Override
		public void voiceGranted(String participant) {

		}

		@Override
		public void ownershipRevoked(String participant) {

		}

		@Override
		public void ownershipGranted(String participant) {

		}

		@Override
		public void nicknameChanged(String participant, String newNickname) {
			// A nickname change is handled as the old occupant leaving and a new one joining at
			// the same room address with the new nickname, so the avatar entry is removed and then
			// added again from the new JSON.
			left(participant);
			joined(StringUtils.parseBareAddress(participant) + "/" + newNickname);
		}

		@Override
		public void moderatorRevoked(String participant) {

		}

		@Override
		public void moderatorGranted(String participant) {

		}

		@Override
		public void membershipRevoked(String participant) {

		}

		@Override
		public void membershipGranted(String participant) {

		}

		@Override
		public void left(String participant) {
			String nickname = StringUtils.parseResource(participant);
			JoinedRoomUserInfo userInfo = null;
			try {
				userInfo = new Gson().fromJson(nickname, JoinedRoomUserInfo.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			if (userInfo != null) {
				final JoinedRoomUserInfo user = userInfo;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Removes the matching entry by mimier before the strip is redrawn.
						removeExistsUser(user);
						avatarAdapter.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public void kicked(String participant, String actor, String reason) {
			// A kicked occupant is removed from the strip exactly like one who left.
			String nickname = StringUtils.parseResource(participant);
			JoinedRoomUserInfo userInfo = null;
			try {
				userInfo = new Gson().fromJson(nickname, JoinedRoomUserInfo.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			if (userInfo != null) {
				final JoinedRoomUserInfo user = userInfo;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						removeExistsUser(user);
						avatarAdapter.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public void joined(String participant) {
			String nickname = StringUtils.parseResource(participant);
			JoinedRoomUserInfo userInfo = null;
			try {
				userInfo = new Gson().fromJson(nickname, JoinedRoomUserInfo.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			if (userInfo != null) {
				final JoinedRoomUserInfo user = userInfo;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// addUser updates an entry in place when its mimier is already listed, so
						// repeated join events do not duplicate avatars.
						addUser(user);
						avatarAdapter.notifyDataSetChanged();
					}
				});
			}
		}

		@Override
		public void banned(String participant, String actor, String reason) {

		}

		@Override
		public void adminRevoked(String participant) {

		}

		@Override
		public void adminGranted(String participant) {

		}

	};

	/**
	 * Watches room packets; anything that is not a chat message is handled as a Presence.
	 */
	private final PacketListener mucParticipantListener = new PacketListener() {

		@Override
		public void processPacket(Packet packet) {
			LogUtil.info(packet.toXML());
			if (!(packet instanceof org.jivesoftware.smack.packet.Message)) {
				Presence presence = (Presence) packet;
				if (presence.getError() == null) {
					// Only an error-free presence carrying the MUC user extension is checked for a
					// room destruction.
					MUCUser user = (MUCUser) packet.getExtension("x", "http://jabber.org/protocol/muc#user");
					if (user != null) {
						MUCUser.Destroy destroy = user.getDestroy();
						// the room was destroyed: drop its local thread
						if (destroy != null) {
							// The room's bare JID is the partner key under which its thread is
							// stored, as QuitConversationTask also uses it as the room JID.
							String partner = StringUtils.parseBareAddress(packet.getFrom());
							Threads threads = ThreadsDao.queryThreadsByPartner(getApplicationContext(), partner);
							if (threads != null) {
								ThreadsDao.deleteThreads(getApplicationContext(), threads.getId());
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Main-thread handler given to MessageSendManager and AudioRecord at construction; the
	 * occupant and join callbacks also post their list updates here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The recorder reached its maximum length: the button and timer are reset and the file
			// is sent at once. The toast shows interval / 1000, so an interval of 60000 shows 60.
			case AudioRecord.AUDIO_RECORD_REACH_MAX:
				if (recorder != null) {
					voiceReplyBtn.setBackgroundResource(R.drawable.button_title);
					voiceReplyBtn.setText(R.string.rec_btn_slip_sotp);
					recordView.setVisibility(View.GONE);
					File audioFile = recorder.getAudioFile();
					sendVoiceMessage(audioFile);
				}
				Toast.makeText(ChatActivity.this, getString(R.string.out_of_voice_length, interval / 1000), Toast.LENGTH_SHORT).show();
				break;
			case AudioRecord.REFRESH_AUDIO_TIME:
				// arg2 carries the elapsed recording time, kept for stopRecord and for the audio
				// length of the voice message.
				interval = msg.arg2;
				String st = SpaceUtils.getFormatedRecordTime(interval);
				recordTimeTxt.setText(getString(R.string.rec_time, st));
				break;
			case AudioRecord.AUDIO_RECORDER_NOT_STARTED:
				Toast.makeText(ChatActivity.this, R.string.rec_io_error, Toast.LENGTH_SHORT).show();
				break;
			case AudioRecord.AUDIO_DURATION_ERROR:
				Toast.makeText(ChatActivity.this, R.string.rec_time_shot, Toast.LENGTH_SHORT).show();
				break;
			case WHAT_SEND_MESSAGE:
				Message message = (Message) msg.obj;
				if (message != null) {
					messages.add(message);
					// Always-scroll mode brings the new message into view; other paths set it back
					// to disabled so their refreshes do not jump the list.
					getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					adapter.notifyDataSetChanged();
					// A message sent in a conversation without a stored id carries the thread it
					// was saved under; reloading that thread gives the sender and later lookups a
					// positive id.
					if (mCurrentThread.getId() <= 0) {
						reBindCurrentThread(message.getThreadId());
					}
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Receives messages for every conversation; only those whose partner matches the current
	 * thread are handled, and those are consumed.
	 */
	private BroadcastReceiver receiveMessageReceiver = new BroadcastReceiver() {

		NotificationUtil notificationUtil = null;

		public synchronized void onReceive(Context context, Intent intent) {
			if ("com.obdato.mblog.action.RECEIVE_MESSAGE".equals(intent.getAction())) {
				// Created on the first delivery with the receiver's context and reused to play the
				// alert sound.
				if (notificationUtil == null) {
					notificationUtil = new NotificationUtil(context);
				}
				Message message = (Message) intent.getParcelableExtra("message");
				// abortBroadcast keeps lower-priority receivers of the ordered broadcast from
				// getting this message, which is why onCreate registers with the highest priority.
				if (message != null && mCurrentThread.getPartner().equals(message.getPartner())) {
					abortBroadcast();
					switch (message.getType()) {
					// Type 0 is shown, marked read in the database, answered with a receipt of
					// code 4, and the alert sound plays. While the thread has no stored id it is
					// rebound from the message; otherwise the partner's avatar and name are
					// refreshed from the sender.
					case 0:
						messages.add(message);
						if (mCurrentThread.getId() <= 0) {
							reBindCurrentThread(message.getThreadId());
						} else {
							mCurrentThread.setPartnerAvatar(message.getSenderAvatar());
							mCurrentThread.setPartnerName(message.getSenderName());
						}
						MessageDao.updateMessageReadStatus(getApplicationContext(), message.getId(), 1);
						messageSendManager.sendReceiptMessage(message.getRemoteId(), 4);
						notificationUtil.playSound();
						// auto-play an incoming voice message when nothing else is playing or downloading
						if (2 == message.getAttachmentType() && adapter.getCurrentDownloadPosition() < 0
								&& adapter.getCurrentPlayPosition() < 0) {
							// The new message is the last element, so its index is size minus one,
							// e.g. 7 messages gives index 6; saving voiceStatus 1 keeps
							// onAllCompleted from playing it again.
							int position = messages.size();
							adapter.setCurrentPlayPosition(position - 1);
							adapter.play(message, position - 1);
							message.setVoiceStatus(1);
							MessageDao.updateMessage(getApplicationContext(), message);
						}
						getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						adapter.notifyDataSetChanged();
						break;
					case 1:
						// Type 1 updates an existing row's status instead of adding a row;
						// transcript mode is disabled so the list stays where the user left it.
						if (mCurrentThread.getPartner().equals(message.getPartner())) {
							getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
							adapter.updateMessageStatus(message);
							adapter.notifyDataSetChanged();
						}
						break;
					case 3:
						// Type 3 is appended, marked read and announced by sound, without a
						// receipt.
						messages.add(message);
						adapter.notifyDataSetChanged();
						MessageDao.updateMessageReadStatus(getApplicationContext(), message.getId(), 1);
						notificationUtil.playSound();
						break;
					default:
						break;
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The sender needs mHandler before any message can be sent or echoed back into the list.
		messageSendManager = new MessageSendManager(mHandler);
		xmppCenter = ObdatoFactory.createXmppCenter();
		setContentView(R.layout.circle_chat);
		Intent intent = getIntent();
		mCurrentThread = (Threads) intent.getExtras().getParcelable(EXTRA_THREADS);
		// A missing Threads extra ends the screen before anything is bound, built or registered.
		if (mCurrentThread == null) {
			Toast.makeText(this, R.string.unkown_error, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Order matters: bindCurrentThread sets isGroupChat, which initComponent reads for the
			// adapter and title, and initComponent creates messages and the adapter that loadData
			// fills.
			bindCurrentThread();
			initComponent();
			loadData(0);
			if (isGroupChat) {
				initGroupChatListener(xmppCenter.getXMPPConnection());
			}
			IntentFilter intentFilter = new IntentFilter("com.obdato.mblog.action.RECEIVE_MESSAGE");
			// The highest priority lets this screen see each matching message before other
			// receivers and abort it.
			intentFilter.setPriority(Integer.MAX_VALUE);
			registerReceiver(receiveMessageReceiver, intentFilter);
			updateMessageToReadStatus();
			registerForContextMenu(getListView());
			xmppCenter.addConnectionLoginStatusChangeListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Loads the twenty stored messages older than the oldest one shown and prepends them. time 0
	 * comes from onCreate and scrolls to the bottom; 2 comes from the history header and keeps the
	 * previously first message just under the header.
	 */
	private void loadData(final int time) {
		ThreadPoolUtil.execute(new Runnable() {

			@Override
			public void run() {
				long id = -1;
				// With nothing shown yet, -1 asks for the newest page; otherwise the oldest shown
				// id is the cutoff.
				if (messages != null && !messages.isEmpty()) {
					id = messages.get(0).getId();
				}
				final List<Message> list = MessageDao.getMessagesBeforId(getApplicationContext(), id, mCurrentThread.getId(), 20);
				if (list != null) {
					// Sorted by ascending id so the page reads oldest first before it goes in
					// front of the messages already shown.
					Collections.sort(list, new MessageComparator());
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							messages.addAll(0, list);
							if (time <= 1) {
								getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
								adapter.notifyDataSetChanged();
							} else {
								getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
								// Position 0 is the header and the new page fills 1..size, so size
								// + 1 is the message that was at the top; a page of 20 selects
								// position 21, offset by the header height. The 10 ms delay lets
								// the list lay out the new rows first.
								getListView().postDelayed(new Runnable() {

									@Override
									public void run() {
										int height = headerView.getHeight();
										getListView().setSelectionFromTop(list.size() + 1, height);
									}
								}, 10);
							}
							// fewer than a full page means there is no older history left
							if (list.size() < 20) {
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										getListView().removeHeaderView(headerView);
									}
								}, 20);
							}
						}
					});

				} else {
					// A null page means nothing older exists, so the history header is removed at
					// once and the list jumps to the top.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							getListView().removeHeaderView(headerView);
							getListView().setSelection(0);
						}
					});
				}
			}
		});
	}

	/**
	 * Joins the room in the background if not joined yet and attaches both listeners. On success
	 * the avatar strip is seeded on the main thread from the server's participant list plus the
	 * local user built from UserInfoManager; any exception leaves joinSucceeded false and nothing
	 * is added.
	 */
	private void initGroupChatListener(final XMPPConnection connection) {
		if (muc == null || !muc.isJoined()) {
			new AsyncTask<Void, Void, Void>() {

				boolean joinSucceeded = false;

				@Override
				protected Void doInBackground(Void... params) {
					try {
						muc = xmppCenter.getMultiUserChat(mCurrentThread);
						if (!muc.isJoined()) {
							xmppCenter.joinRoom(muc, mCurrentThread.getPassword());
						}
						muc.addParticipantStatusListener(participantStatusListener);
						muc.addParticipantListener(mucParticipantListener);
						joinSucceeded = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				protected void onPostExecute(Void result) {
					if (!joinSucceeded) {
						return;
					}
					List<JoinedRoomUserInfo> users = xmppCenter.getParticipant(mCurrentThread.getPartner());
					if (users != null) {
						for (int i = 0; i < users.size(); i++) {
							JoinedRoomUserInfo userInfo = users.get(i);
							addUser(userInfo);
						}
					}
					JoinedRoomUserInfo info = new JoinedRoomUserInfo();
					info.setAvatar(UserInfoManager.getHeadPortrait());
					info.setMimier(UserInfoManager.getMimier());
					info.setNickname(UserInfoManager.getName());
					addUser(info);
					avatarAdapter.notifyDataSetChanged();
				};

			}.execute();

		}
	}

	/**
	 * Marks each received unread message of the stored thread as read in a background task;
	 * receipts with code 4 go out only in one-to-one chats. A thread without a positive id is
	 * skipped.
	 */
	private void updateMessageToReadStatus() {
		ThreadPoolUtil.submit(new Runnable() {

			@Override
			public void run() {
				try {
					if (mCurrentThread == null || mCurrentThread.getId() <= 0) {
						return;
					}
					List<Message> messages = MessageDao.getReceivedAndNotReadMessage(getApplicationContext(), mCurrentThread.getId());
					if (messages == null || messages.isEmpty()) {
						return;
					}
					for (Message msg : messages) {
						MessageDao.updateMessageReadStatus(getApplicationContext(), msg.getId(), 1);
						if (!isGroupChat) {
							messageSendManager.sendReceiptMessage(msg.getRemoteId(), 4);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Copies the thread's partner, group flag, avatar, name and id into the sender and refreshes
	 * isGroupChat; call it after every change of mCurrentThread.
	 */
	private void bindCurrentThread() {
		messageSendManager.setPartner(mCurrentThread.getPartner());
		messageSendManager.setGroupChat(mCurrentThread.isGroupChat());
		messageSendManager.setPartnerAvatar(mCurrentThread.getPartnerAvatar());
		messageSendManager.setPartnerName(mCurrentThread.getPartnerName());
		messageSendManager.setThreadId(mCurrentThread.getId());
		isGroupChat = mCurrentThread.isGroupChat();
	}

	/**
	 * Replaces the current thread with the stored one for threadId; if no row is found the current
	 * thread stays bound.
	 */
	private void reBindCurrentThread(long threadId) {
		Threads threads = ThreadsDao.queryThreadsById(this, threadId);
		if (threads != null) {
			mCurrentThread = threads;
			bindCurrentThread();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the thread and the sender are replaced here; the list, title and room listeners
		// built in onCreate stay as they are.
		mCurrentThread = (Threads) intent.getParcelableExtra(EXTRA_THREADS);
		messageSendManager.reset();
		bindCurrentThread();
	}

	private void initComponent() {
		Button backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		ImageButton settingBtn = (ImageButton) findViewById(R.id.setting);
		settingBtn.setOnClickListener(this);
		registerForContextMenu(settingBtn);

		titleTxt = (TextView) findViewById(R.id.title);
		groupLayout = (ViewGroup) findViewById(R.id.groupLayout);
		avatars = (Gallery) findViewById(R.id.avatars);

		switchBtn = (ImageButton) findViewById(R.id.switch_btn);
		switchBtn.setOnClickListener(this);
		textReplyEdt = (EditText) findViewById(R.id.text_reply);
		voiceReplyBtn = (Button) findViewById(R.id.voice_reply);
		voiceReplyBtn.setOnTouchListener(this);
		replyLayout = (ViewGroup) findViewById(R.id.chat_reply_layout);
		recordView = (ViewGroup) findViewById(R.id.record_layout);
		recordView.setVisibility(View.GONE);
		recordTimeTxt = (TextView) findViewById(R.id.rec_time);
		sendBtn = (Button) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(this);
		networkErrorLayout = (ViewGroup) findViewById(R.id.network_error_layout);
		networkErrorLayout.setVisibility(View.GONE);
		networkErrorLayout.setOnClickListener(this);
		networkTipTxt = (TextView) findViewById(R.id.network_tip);
		playControler = new RadioVoicePlayControler();
		// Each callback records which row is downloading or playing, with -1 for none, so the
		// adapter can draw it, and disables transcript mode so the redraw does not scroll.
		playControler.setPlayListener(new RadioVoicePlayControler.VoicePlayListener() {

			@Override
			public void onVoiceDownloaded(int position) {
				adapter.setCurrentPlayPosition(position);
				adapter.setCurrentDownloadPosition(-1);
				getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onStartSpecified(int position) {
				adapter.setCurrentPlayPosition(position);
				adapter.setCurrentDownloadPosition(-1);
				getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onStartPlay(int position) {
				adapter.setCurrentPlayPosition(position);
				adapter.setCurrentDownloadPosition(-1);
				getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onStartDownload(int position) {
				adapter.setCurrentDownloadPosition(position);
				adapter.setCurrentPlayPosition(-1);
				getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onAllCompleted(int position) {
				adapter.setCurrentPlayPosition(-1);
				adapter.setCurrentDownloadPosition(-1);
				getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				// continue with the next received voice message that has not been played yet
				for (int i = position + 1; i < messages.size(); i++) {
					Message msg = messages.get(i);
					if (!msg.isMine() && 2 == msg.getAttachmentType()
							&& msg.getVoiceStatus() == 0) {
						adapter.setCurrentPlayPosition(i);
						adapter.play(msg, i);
						msg.setVoiceStatus(1);
						MessageDao.updateMessage(getApplicationContext(), msg);
						break;
					}
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onDownloadFailed(int position) {
				// A failed download ends like a finished playback, so the chain moves on to the
				// next unplayed message.
				onAllCompleted(position);
			}
		});
		messages = new ArrayList<Message>();
		// The history header is added before setAdapter; loadData removes it once a short or empty
		// page shows nothing older remains.
		headerView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.circle_chat_history, null);
		historyTxt = (TextView) headerView.findViewById(R.id.history);
		historyTxt.setOnClickListener(this);
		getListView().addHeaderView(headerView);
		adapter = new ChatAdapter(this, messages, playControler, isGroupChat, getListView());
		getListView().setAdapter(adapter);
		if (isGroupChat) {
			groupLayout.setVisibility(View.VISIBLE);
			// Non-temporary circle rooms show the plain circle name to their owner and the owner's
			// name with the circle name to everyone else; temporary rooms always show the circle
			// name.
			if (mCurrentThread.getTemporary() == 0) {
				if (mCurrentThread.getCircleOwnerMimier() == UserInfoManager.getMimier()) {
					titleTxt.setText(mCurrentThread.getCircleName());
				} else {
					titleTxt.setText(getString(R.string.whose, mCurrentThread.getCircleOwnerName(),mCurrentThread.getCircleName()));
				}
			} else {
				titleTxt.setText(mCurrentThread.getCircleName());
			}
			currentUserList = new ArrayList<JoinedRoomUserInfo>();
			avatarAdapter = new AvatarsAdapter(getApplicationContext(), currentUserList);
			avatars.setAdapter(avatarAdapter);
			avatars.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					JoinedRoomUserInfo userInfo = avatarAdapter.getUserItem(position);
					if (userInfo != null) {
						Intent intent = new Intent(ChatActivity.this, RadioUserMainActivity.class);
						intent.putExtra("user_info_obdato", userInfo.getMimier());
						intent.putExtra("user_info_name", userInfo.getNickname());
						startActivity(intent);
					}
				}
			});
			quitConversationDialog = new ProgressDialog(this);
			quitConversationDialog.setMessage(getString(R.string.quit_conversation_operating));
			// Dismissing the progress dialog, for example with the back key, cancels a quit task
			// that has not finished and clears the field.
			quitConversationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if (quitConversationTask != null && quitConversationTask.getStatus() != AsyncTask.Status.FINISHED) {
						quitConversationTask.cancel(true);
						quitConversationTask = null;
					}
				}
			});
		} else {
			groupLayout.setVisibility(View.GONE);
			titleTxt.setText(mCurrentThread.getPartnerName());
		}
	}

	/**
	 * Builds the popup once; the empty BitmapDrawable background together with outside-touchable
	 * lets a touch outside the popup close it.
	 */
	private void initAttachmentPopupWindow() {
		if (attachmentPopup == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.circle_chat_reply_popup, null);
			attachmentPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			attachmentPopup.setOutsideTouchable(true);
			attachmentPopup.setBackgroundDrawable(new BitmapDrawable());
			TextView textView = (TextView) view.findViewById(R.id.chat_attachment_text_radio);
			textView.setOnClickListener(this);
			TextView textView1 = (TextView) view.findViewById(R.id.chat_attachment_album);
			textView1.setOnClickListener(this);
			TextView textView2 = (TextView) view.findViewById(R.id.chat_attachment_capture);
			textView2.setOnClickListener(this);
		}
	}

	private void hideOrShowPopupWindow() {
		initAttachmentPopupWindow();
		if (attachmentPopup.isShowing()) {
			attachmentPopup.dismiss();
		} else {
			// Anchored at the bottom-left and raised by the reply bar's height so it sits just
			// above the bar.
			int offY = replyLayout.getHeight();
			attachmentPopup.showAtLocation(replyLayout, Gravity.LEFT | Gravity.BOTTOM, 0, offY);
		}
	}

	/**
	 * Does nothing until the popup exists, so the popup label and the reply bar always switch
	 * together.
	 */
	private void resetTextOrRadio() {
		if (attachmentPopup != null) {
			TextView mTextView = (TextView) attachmentPopup.getContentView().findViewById(R.id.chat_attachment_text_radio);
			if (isText) {
				mTextView.setText(R.string.speech);
				mTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.chat_reply_audio, 0, 0);
				textReplyEdt.setVisibility(View.VISIBLE);
				voiceReplyBtn.setVisibility(View.GONE);
				sendBtn.setVisibility(View.VISIBLE);
			} else {
				mTextView.setText(R.string.text);
				mTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.chat_reply_text, 0, 0);
				textReplyEdt.setVisibility(View.GONE);
				voiceReplyBtn.setVisibility(View.VISIBLE);
				sendBtn.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Taps are routed by attachment type: 0 and 3 open the row's context menu by long click, 1
		// clicks the image view, and 2 clicks the voice view and saves voiceStatus 1 so chained
		// playback skips that message.
		Message message = adapter.getItem(position);
		if (message != null) {
			switch (message.getAttachmentType()) {
			case 0:
				v.performLongClick();
				break;
			case 1:
				v.findViewById(R.id.image).performClick();
				break;
			case 2:
				v.findViewById(R.id.voice).performClick();
				message.setVoiceStatus(1);
				MessageDao.updateMessage(getApplicationContext(), message);
				break;
			case 3:
				v.performLongClick();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * reset runs even when sending throws, so a failed send leaves no content or attachment behind
	 * for the next message.
	 */
	public void send() {
		if (messageSendManager != null) {
			try {
				messageSendManager.send();
			} catch (Exception e) {
				e.printStackTrace();
			}
			messageSendManager.reset();
			textReplyEdt.setText("");
		}
	}

	/**
	 * The 100 ms delay lets the popup item's own click finish before the popup closes.
	 */
	void dismissPopup() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (attachmentPopup.isShowing()) {
					attachmentPopup.dismiss();
				}
			}
		}, 100);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.setting:
			// The settings button is registered for a context menu in initComponent, so the long
			// click opens the settings menu.
			v.performLongClick();
			break;
		case R.id.network_error_layout:
			// At most one reconnect runs at a time; a finished task is replaced by a new one.
			if (reconnectTask == null || reconnectTask.getStatus() == AsyncTask.Status.FINISHED) {
				reconnectTask = new ReconnectXmppServerTask();
				reconnectTask.execute();
			}
			break;
		case R.id.history:
			// Passing 2 makes loadData keep the scroll position instead of jumping to the bottom.
			loadData(2);
			break;
		case R.id.switch_btn:
			hideOrShowPopupWindow();
			resetTextOrRadio();
			break;
		case R.id.sendBtn:
			String messageBody = textReplyEdt.getText().toString();
			// Empty text is refused with a toast; attachment type 0 marks a plain text message.
			if (TextUtils.isEmpty(messageBody)) {
				Toast.makeText(this, R.string.input_message_error_tip, Toast.LENGTH_SHORT).show();
				return;
			}
			messageSendManager.setAttachmentType(0);
			messageSendManager.setContent(messageBody);
			send();
			break;
		case R.id.chat_attachment_text_radio:
			isText = !isText;
			resetTextOrRadio();
			dismissPopup();
			break;
		case R.id.chat_attachment_album:
			if (!FileUtils.isSDCardAvailible()) {
				Toast.makeText(this, R.string.install_sdcard, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
			imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
			imageIntent.setType(MIME_TYPE_IMAGE);
			startActivityForResult(imageIntent, REQUEST_CODE_ALBUM);
			dismissPopup();
			break;
		case R.id.chat_attachment_capture:
			if (!FileUtils.isSDCardAvailible()) {
				Toast.makeText(this, R.string.install_sdcard, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to a timestamp-named file in TMP_DIR, whose URI is kept for
			// onActivityResult.
			String name = System.currentTimeMillis() + ".png";
			File storeFile = new File(Constants.TMP_DIR + name);
			capturePhotoUri = Uri.fromFile(storeFile);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturePhotoUri);
			cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 86);
			startActivityForResult(cameraIntent, REQUEST_CODE_CAPTURE);
			dismissPopup();
			break;
		default:
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only RESULT_OK is handled, so a cancelled pick or capture sends nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_ALBUM:
				Uri albumUri = intent.getData();
				if (albumUri != null) {
					// Content that is not an image is refused before any scaling.
					if (!FileUtils.isImage(this, albumUri)) {
						Toast.makeText(this, R.string.image_type_choose_error, Toast.LENGTH_SHORT).show();
						return;
					}
					String filePath = scaleImage(albumUri);
					messageSendManager.setAttachment(filePath);
					messageSendManager.setAttachmentType(1);
					send();
				}
				break;
			case REQUEST_CODE_CAPTURE:
				String filePath;
				// When the result carries a bitmap in its data extra, it is stored to a file,
				// recycled and scaled from that file; otherwise the image written to
				// capturePhotoUri is scaled.
				Bitmap bitmap = (intent != null && intent.getExtras() != null) ? (Bitmap) intent.getExtras().get("data") : null;
				if (bitmap != null) {
					filePath = FileUtils.storeBitmapToFile(getApplicationContext(), bitmap);
					bitmap.recycle();
					Uri uri = Uri.parse(filePath);
					filePath = scaleImage(uri);
				} else {
					filePath = scaleImage(capturePhotoUri);
				}
				messageSendManager.setAttachment(filePath);
				messageSendManager.setAttachmentType(1);
				send();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds two menus: the per-row menu of the message list and the settings menu. In the row
	 * menu, the user's own messages offer resend only at status 5; others' messages offer the
	 * profile and, one-to-one, blacklisting unless the partner is already blocked.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderIcon(R.drawable.prompt);
		switch (v.getId()) {
		case android.R.id.list:
			AdapterView.AdapterContextMenuInfo info;
			try {
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			} catch (ClassCastException e) {
				return;
			}
			boolean hasItem = false;
			int index = info.position;
			Message message = adapter.getItem(index);
			if (message.isMine()) {
				int status = message.getStatus();
				if (5 == status) {
					menu.add(0, MENU_ITEM_RESEND_MESSAGE, 0, R.string.resend);
					hasItem = true;
				}
			} else {
				if (isGroupChat) {
					menu.add(0, MENU_ITEM_VIEW_PROFILE_IN_GROUP, 0, R.string.profile_overview);
					hasItem = true;
				} else {
					menu.add(0, MENU_ITEM_VIEW_PROFILE, 0, R.string.profile_overview);
					Map<String, String> blackList = UserInfoManager.getBlockedUser();
					if (!blackList.containsKey(mCurrentThread.getPartner())) {
						menu.add(0, MENU_ITEM_ADD_BLACKLIST, 0, R.string.add_conversation_black_list);
					}
					hasItem = true;
				}
			}
			// Delete is offered for every row except in temporary group rooms.
			if (!(isGroupChat && (1 == mCurrentThread.getTemporary()))) {
				menu.add(0, MENU_ITEM_DELETE_MESSAGE, 0, R.string.delete_message);
				hasItem = true;
			}
			if (hasItem) {
				// The header icon is set on every menu, but the blank header title only when at
				// least one item was added.
				menu.setHeaderTitle(" ");
			}
			break;
		case R.id.setting:
			menu.setHeaderTitle(R.string.settings);
			if (isGroupChat) {
				menu.add(0, MENU_ITEM_VIEW_MEMBERS, 0, R.string.check_conversation_members);
				// Quit and delete is offered only for non-temporary rooms that the user does not
				// own.
				if ((mCurrentThread.getTemporary() == 0) && (mCurrentThread.getCircleOwnerMimier() != UserInfoManager.getMimier())) {
					menu.add(0, MENU_ITEM_QUIT_AND_DEL, 0, R.string.quit_and_delete_conversation);
				}
			} else {
				menu.add(0, MENU_ITEM_VIEW_PROFILE, 0, R.string.profile_overview);
				Map<String, String> blackList = UserInfoManager.getBlockedUser();
				if (!blackList.containsKey(mCurrentThread.getPartner())) {
					menu.add(0, MENU_ITEM_ADD_BLACKLIST, 0, R.string.add_conversation_black_list);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Row actions read the row from the menu info; a menu info of another type returns false
	 * without acting. After any handled branch the superclass result is returned.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_ITEM_VIEW_PROFILE:
			long obdato = Util.getLong(mCurrentThread.getPartner(), UserInfoManager.getMimier());
			String name = mCurrentThread.getPartnerName();
			Intent intent = new Intent(this, RadioUserMainActivity.class);
			intent.putExtra("user_info_obdato", obdato);
			intent.putExtra("user_info_name", name);
			startActivity(intent);
			break;
		case MENU_ITEM_ADD_BLACKLIST:
			addBlackList();
			break;
		case MENU_ITEM_VIEW_MEMBERS:
			intent = new Intent(this, GroupChatMemberActivity.class);
			intent.putParcelableArrayListExtra("members", currentUserList);
			startActivity(intent);
			break;
		case MENU_ITEM_QUIT_AND_DEL:
			deleteAndQuitConversation();
			break;
		case MENU_ITEM_VIEW_PROFILE_IN_GROUP:
			AdapterView.AdapterContextMenuInfo info;
			try {
				info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			} catch (ClassCastException e) {
				return handled;
			}
			int index = info.position;
			Message message = adapter.getItem(index);
			intent = new Intent(this, RadioUserMainActivity.class);
			intent.putExtra("user_info_obdato", message.getSenderMimier());
			intent.putExtra("user_info_name", message.getSenderName());
			startActivity(intent);
			break;
		case MENU_ITEM_DELETE_MESSAGE:
			try {
				info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			} catch (ClassCastException e) {
				return handled;
			}
			index = info.position;
			message = adapter.getItem(index);
			deleteMessage(message);
			break;
		case MENU_ITEM_RESEND_MESSAGE:
			try {
				info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			} catch (ClassCastException e) {
				return handled;
			}
			index = info.position;
			message = adapter.getItem(index);
			// Resend sets type 3 in group chats and 0 otherwise, then hands the existing message
			// back to the sender.
			message.setType(isGroupChat ? 3 : 0);
			messageSendManager.send(message);
			break;
		default:
			break;
		}
		handled = super.onContextItemSelected(item);
		return handled;
	}

	/**
	 * Removes the message from the database and then from the adapter's list.
	 */
	private void deleteMessage(Message message) {
		if (message != null) {
			MessageDao.deleteMessage(getApplicationContext(), message.getId());
			adapter.removeItem(message);
		}
	}

	/**
	 * Blocks the partner on the server in a background task and records the block locally only
	 * when the result is "1"; any other result or an exception sets errMsg, which selects the
	 * failure toast.
	 */
	private void addBlackList() {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.add_black_list_operating));
		new AsyncTask<Void, Void, Void>() {

			int errMsg = 0;

			@Override
			protected void onPreExecute() {
				dialog.show();
			};

			@Override
			protected Void doInBackground(Void... params) {
				long mimier = Util.getLong(mCurrentThread.getPartner(), 0);
				try {
					Long[] targetMimiers = { mimier };
					Result result = ObdatoFactory.createUserInfoCenter().blockUser(UserInfoManager.getMimier(), targetMimiers);
					if (result != null && "1".equals(result.getResult())) {
						UserInfoManager.addBlockUser(mimier);
					} else {
						errMsg = R.string.unkown_error;
					}
				} catch (Exception e) {
					e.printStackTrace();
					errMsg = R.string.unkown_error;
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				dialog.dismiss();
				int i = errMsg > 0 ? R.string.add_black_list_failed : R.string.add_black_list_success;
				Toast.makeText(getApplicationContext(), getString(i, mCurrentThread.getPartnerName()), Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	/**
	 * A new task is made for each request; QuitConversationTask shows the progress dialog itself
	 * in onPreExecute.
	 */
	void deleteAndQuitConversation() {
		quitConversationTask = new QuitConversationTask();
		quitConversationTask.execute();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		switch (id) {
		case R.id.voice_reply:
			int action = event.getAction();
			switch (action) {
			// Pressing starts recording and shows the timer; releasing or touching outside ends it
			// through stopRecord.
			case MotionEvent.ACTION_DOWN:
				voiceReplyBtn.setBackgroundResource(R.drawable.button_down);
				voiceReplyBtn.setText(R.string.release_to_send);
				recordView.setVisibility(View.VISIBLE);
				if (recorder == null) {
					recorder = new AudioRecord(mHandler);
				}
				recorder.startRecording();
				break;
			case MotionEvent.ACTION_UP:
				stopRecord();
				break;
			case MotionEvent.ACTION_OUTSIDE:
				stopRecord();
				break;
			default:
				break;
			}
			return false;
		default:
			break;
		}
		return false;
	}

	/**
	 * Stops recording and sends the file only when the recorder reports it unsent and interval is
	 * at least 1000; an interval of 800 shows the too-short toast, while 1500 sends.
	 */
	private void stopRecord() {
		voiceReplyBtn.setBackgroundResource(R.drawable.button_title);
		voiceReplyBtn.setText(R.string.rec_btn_slip_sotp);
		recordView.setVisibility(View.GONE);
		if (recorder != null) {
			recorder.stopRecording();
			if (!recorder.hasSend()) {
				if (interval < 1000) {
					Toast.makeText(this, R.string.rec_time_shot, Toast.LENGTH_SHORT).show();
				} else {
					File audioFile = recorder.getAudioFile();
					if (audioFile != null) {
						LogUtil.println("录音结束时文件大小:" + audioFile.length());
						sendVoiceMessage(audioFile);
					}
				}
			}
		}
	}

	private void sendVoiceMessage(File audioFile) {
		// A missing or absent file is dropped without a message; interval becomes the message's
		// audio length.
		if (audioFile == null || !audioFile.exists()) {
			return;
		}
		messageSendManager.setAttachment(audioFile.getAbsolutePath());
		messageSendManager.setAttachmentType(2);
		messageSendManager.setAudioLength(interval);
		send();
	}

	/**
	 * Opens the stored thread with this partner id if one exists; otherwise an unsaved Threads
	 * with the given name and avatar is passed, and the first message exchanged binds the stored
	 * thread.
	 */
	public static void open(Context context, long mimier, String username, String avatar) {
		Intent intent = new Intent(context, ChatActivity.class);
		Threads threads = ThreadsDao.queryThreadsByPartner(context, "" + mimier);
		Bundle bundle = new Bundle();
		if (threads == null) {
			threads = new Threads();
			threads.setPartner("" + mimier);
			threads.setPartnerAvatar(avatar);
			threads.setPartnerName(username);
		}
		bundle.putParcelable(EXTRA_THREADS, threads);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	public static void open(Context context, Threads threads) {
		Intent intent = new Intent(context, ChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_THREADS, threads);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Any voice playback stops whenever the screen stops.
	 */
	protected void onStop() {
		super.onStop();
		if (playControler != null) {
			playControler.stopPlay();
		}
	};

	@Override
	protected void onDestroy() {
		// All cleanup runs inside one try, so an exception in an earlier step skips the later
		// steps.
		try {
			if (messageSendManager != null) {
				messageSendManager.destory();
			}
			unregisterReceiver(receiveMessageReceiver);
			xmppCenter.removeConnectionLoginStatusChangeListener(this);
			if (isGroupChat) {
				// temporary rooms are left and removed locally when the screen closes
				if (1 == mCurrentThread.getTemporary()) {
					// This local muc is looked up again; the listeners below are removed from the
					// field set by the join task.
					MultiUserChat muc = xmppCenter.getMultiUserChat(mCurrentThread);
					if (muc.isJoined()) {
						xmppCenter.leaveRoom(muc);
						ThreadsDao.deleteThreads(getApplicationContext(), mCurrentThread.getId());
					}
				}
				if (muc != null) {
					muc.removeParticipantListener(mucParticipantListener);
					muc.removeParticipantStatusListener(participantStatusListener);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onLogined(final XMPPConnection connection) {
		// Joins the room again after each login and hides the error bar; runOnUiThread makes the
		// UI change safe to request from the callback's thread.
		if (isGroupChat) {
			initGroupChatListener(connection);
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				networkErrorLayout.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onLogout() {
		// Shows the error bar with the connection error text; tapping it starts
		// ReconnectXmppServerTask.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				networkErrorLayout.setVisibility(View.VISIBLE);
				networkTipTxt.setText(R.string.xmpp_server_connection_error);
			}
		});
	}

	/**
	 * Removes at most one entry, the last one whose mimier matches.
	 */
	private void removeExistsUser(JoinedRoomUserInfo roomUserInfo) {
		if (roomUserInfo != null && currentUserList != null && !currentUserList.isEmpty()) {
			for (int i = currentUserList.size() - 1; i >= 0; i--) {
				JoinedRoomUserInfo userInfo = currentUserList.get(i);
				if (userInfo.getMimier() == roomUserInfo.getMimier()) {
					currentUserList.remove(i);
					return;
				}
			}
		}
	}

	/**
	 * Matches by mimier: a match, the last one if several, takes the new avatar and nickname,
	 * otherwise the user is appended.
	 */
	private void addUser(JoinedRoomUserInfo roomUserInfo) {
		if (roomUserInfo != null) {
			JoinedRoomUserInfo tempUser = null;
			if (currentUserList != null && !currentUserList.isEmpty()) {
				for (int i = 0; i < currentUserList.size(); i++) {
					JoinedRoomUserInfo userInfo = currentUserList.get(i);
					if (userInfo.getMimier() == roomUserInfo.getMimier()) {
						tempUser = currentUserList.get(i);
					}
				}
			}
			if (tempUser != null) {
				tempUser.setAvatar(roomUserInfo.getAvatar());
				tempUser.setNickname(roomUserInfo.getNickname());
			} else {
				currentUserList.add(roomUserInfo);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home and back both finish the screen and report the key as handled; home first goes to
		// the home screen through UIUtil.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			UIUtil.toHome(this);
			finish();
			break;
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Decodes twice, first bounds only, then with a sample size averaging how often 350 fits each
	 * side: 1400x1050 gives (3 + 4) / 2 = 3, and images under 350 get 0, which BitmapFactory
	 * treats as 1. The result is written as JPEG at quality 86 to a timestamped .tmp file in
	 * TMP_DIR.
	 */
	private String scaleImage(Uri imageUri) {
		String s = null;
		if (imageUri != null) {
			String tPath = FileUtils.queryFileAbsolutePath(this, imageUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(tPath, options);
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			options.inDither = false;
			options.inSampleSize = (outHeight / SCALE_IMAGE_WIDTH + outWidth / SCALE_IMAGE_WIDTH) / 2;
			LogUtil.debug("inSampleSize:" + options.inSampleSize);
			options.inJustDecodeBounds = false;
			Bitmap bitmap1 = BitmapFactory.decodeFile(tPath, options);
			// A path that cannot be decoded shows a format error toast and returns null.
			if (bitmap1 == null) {
				Toast.makeText(this, R.string.picture_format_error, Toast.LENGTH_SHORT).show();
			} else {
				try {
					File file = new File(Constants.TMP_DIR);
					if (!file.exists()) {
						file.mkdirs();
					}
					File saveFile = new File(Constants.TMP_DIR + System.currentTimeMillis() + ".tmp");
					FileOutputStream out = new FileOutputStream(saveFile);
					try {
						if (bitmap1.compress(Bitmap.CompressFormat.JPEG, 86, out)) {
							out.flush();
							bitmap1.recycle();
						}
					} finally {
						out.close();
					}
					s = saveFile.getAbsolutePath();
				} catch (Exception e) {
					// A failed write is logged and null is returned.
					LogUtil.error(e.getMessage(), e);
				}
			}
		}
		return s;
	}

	/**
	 * Asks the server to remove the user from the room, using the node part of the room JID as the
	 * room id; on a "1" result the local thread is deleted and the screen closes, otherwise a
	 * failure toast shows.
	 */
	class QuitConversationTask extends AsyncTask<Void, Void, Result> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			quitConversationDialog.show();
		}

		@Override
		protected Result doInBackground(Void... params) {
			Result result = null;
			try {
				String room_jid = mCurrentThread.getPartner();
				String roomId = StringUtils.parseName(room_jid);
				result = ObdatoFactory.createCircleCenter().quitChatRoom(UserInfoManager.getMimier(), roomId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			if (quitConversationDialog.isShowing()) {
				quitConversationDialog.dismiss();
			}
			if (result != null && "1".equals(result.getResult())) {
				Toast.makeText(getApplicationContext(), R.string.exit_done, Toast.LENGTH_SHORT).show();
				ThreadsDao.deleteThreads(getApplicationContext(), mCurrentThread.getId());
				finish();
			} else {
				Toast.makeText(getApplicationContext(), R.string.exit_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	class MessageComparator implements Comparator<Message> {

		@Override
		public int compare(Message msg1, Message msg2) {
			// Orders messages by ascending id and compares explicitly rather than subtracting, so
			// long ids cannot overflow an int result.
			return msg1.getId() > msg2.getId() ? 1 : (msg1.getId() == msg2.getId() ? 0 : -1);
		}

	}

	/**
	 * Shows the connecting text and calls login in the background; the error bar is hidden again
	 * only by onLogined.
	 */
	class ReconnectXmppServerTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			networkTipTxt.setText(R.string.xmpp_server_connecting);
		}

		@Override
		protected Void doInBackground(Void... params) {
			xmppCenter.login();
			return null;
		}

	}

}
