/*
 * Shows one private-message conversation as a paged list and lets the user reply, open a sender's
 * profile, delete a message, view a message's picture or play its voice clip. The target
 * conversation arrives as a Parcelable extra. Pages of 20 items are fetched on a thread pool and
 * returned to mHandler on the main thread, which appends them to the shared messages list that
 * MessageDetailAdapter renders. The footer row both shows load progress and requests the next
 * page. Voice playback runs through one RadioVoicePlayControler, whose callbacks set the adapter's
 * play and download positions so rows redraw their icons.
 */
package com.obdato.mblog.info;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.PrivateMessage;
import com.obdato.mblog.info.entity.PrivateMessageConversationItem;
import com.obdato.mblog.info.entity.PrivateMessageItem;
import com.obdato.mblog.radio.MultiImageViewActivity;
import com.obdato.mblog.radio.RadioSpeechActivity;
import com.obdato.mblog.radio.RadioUserMainActivity;
import com.obdato.mblog.radio.util.RadioVoicePlayControler;
import com.obdato.mblog.radio.util.RadioVoicePlayControler.VoicePlayListener;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.WebImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;

/**
 * 私信详情
 * 
 */
public class PrivateMessageDetailActivity extends ListActivity implements
		OnClickListener {
	/**
	 * Intent extra key under which callers must put the PrivateMessageConversationItem; without it
	 * the activity closes at once.
	 */
	public static final String KEY_CONVERSATION = "conversation";

	/**
	 * Context-menu item ids; only MENU_VIEW_PROFILE and MENU_DELETE are added to the menu in
	 * onCreateContextMenu.
	 */
	private final static int MENU_REPLY = 200;
	private final static int MENU_VIEW_PROFILE = 202;
	private final static int MENU_DELETE = 408;
	/**
	 * Message.what used by the worker thread to hand a loaded page to mHandler.
	 */
	private final static int LOAD_DATA_COMPLETED = 240000;

	private TextView titleTxt;
	private TextView footerText;
	private View footerView;
	private ProgressBar footerProogressBar;
	private MessageDetailAdapter mAdapter;
	private RadioVoicePlayControler player;

	/**
	 * True while a page request is in flight; requestData ignores calls until the main thread
	 * resets it, so repeated footer taps start only one load.
	 */
	private boolean mRefreshState = false;

	/**
	 * Backing list for the adapter, read and changed only on the main thread; the workers touch it
	 * only through posted runnables or handler messages.
	 */
	private List<PrivateMessageItem> messages = null;
	private PrivateMessageConversationItem conversation;
	/**
	 * Next page to request, starting at 1; advanced only after a page arrives with a non-null
	 * message list.
	 */
	private int currentPage = 1;

	/**
	 * Reads the conversation, builds the views and starts loading page 1; returns early if the
	 * extra is missing, so initComponent never runs with a null conversation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info_private_message_detail);

		conversation = (PrivateMessageConversationItem) getIntent()
				.getParcelableExtra(KEY_CONVERSATION);
		if (conversation == null) {
			finish();
			return;
		}

		initComponent();

		requestData(currentPage, false);
	}

	private void initComponent() {
		Button btn = (Button) findViewById(R.id.backBtn);
		btn.setOnClickListener(PrivateMessageDetailActivity.this);

		btn = (Button) findViewById(R.id.replyBtn);
		btn.setOnClickListener(this);

		titleTxt = (TextView) findViewById(R.id.title);
		titleTxt.setText(conversation.getTargetName());

		generateFooterView();

		// The listener turns controller events into adapter state: the download position drives
		// the spinner, the play position drives the pause icon, and -1 clears either one.
		player = new RadioVoicePlayControler();
		player.setPlayListener(new VoicePlayListener() {

			@Override
			public void onVoiceDownloaded(int position) {
				mAdapter.setDownloadPosition(-1);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onStartSpecified(int position) {
				mAdapter.setPlayPosition(position);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onStartPlay(int position) {

			}

			@Override
			public void onStartDownload(int position) {
				mAdapter.setDownloadPosition(position);
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onDownloadFailed(int position) {
			}

			@Override
			public void onAllCompleted(int position) {
				mAdapter.setPlayPosition(-1);
				mAdapter.notifyDataSetChanged();
			}
		});

		// The list and adapter are created after the footer is added, because ListView needs
		// footers added before setAdapter on older platform versions.
		messages = new ArrayList<PrivateMessageItem>();
		mAdapter = new MessageDetailAdapter();
		getListView().setAdapter(mAdapter);
	}

	/**
	 * Inflates the "more" footer, which also stands in as the loading indicator, and registers the
	 * whole list for context menus so rows can be long-pressed.
	 */
	private void generateFooterView() {
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater
				.inflate(R.layout.list_more_footer, null);

		footerView = layout.findViewById(R.id.more_layout);
		footerProogressBar = (ProgressBar) layout
				.findViewById(R.id.footer_progress);
		footerText = (TextView) layout.findViewById(R.id.footer_txt);

		footerView.setOnClickListener(this);
		// The footer becomes the last adapter position, which is why later checks treat position <
		// count - 1 as a real message row.
		getListView().addFooterView(footerView);

		registerForContextMenu(getListView());
	}

	/**
	 * Handles the back button, the reply button and taps on the footer, where a footer tap loads
	 * currentPage, the page after the last one received.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.replyBtn:
			reply(conversation.getTargetMimier());
			break;
		case R.id.more_layout:
			requestData(currentPage, false);
			break;
		}
	}

	/**
	 * Playback is stopped whenever the activity is no longer visible, so voice does not keep
	 * playing in the background.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (player != null) {
			player.stopPlay();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		player = null;
	}

	/**
	 * Loads one page of 20 messages for the current user and the conversation target; isClear
	 * makes the handler replace the list instead of appending to it.
	 */
	private void requestData(final int mPage, final boolean isClear) {

		// Skipped entirely while a request is pending; the flag is set before the task is queued
		// so a second call on the main thread sees it.
		if (!mRefreshState) {
			footerText.setText(R.string.waiting_text);
			footerProogressBar.setVisibility(View.VISIBLE);
			mRefreshState = true;

			ThreadPoolUtil.execute(new Runnable() {

				@Override
				public void run() {

					// Stays 0 on success; any caught failure sets it to a string resource id that
					// the finally block shows as a toast.
					int msgId = 0;
					try {
						PrivateMessage privateMsg = ObdatoFactory
								.createUserInfoCenter()
								.getPrivateMessageConverstaionDetail(
										UserInfoManager.getMimier(),
										conversation.getTargetMimier(),
										mPage, 20);

						Message message = mHandler.obtainMessage(
								LOAD_DATA_COMPLETED, privateMsg);
						// The clear flag travels in arg2 as 1 or 0, because Message carries only
						// ints and an object.
						message.arg2 = isClear ? 1 : 0;
						mHandler.sendMessage(message);
					} catch (ParseException e) {
						msgId=R.string.request_parse_error;
						e.printStackTrace();
					} catch (IOException e) {
						msgId=R.string.request_timeout_error;
						e.printStackTrace();
					} catch (HttpResponseException e) {
						msgId=R.string.request_server_error;
						e.printStackTrace();
					} finally {

						// On failure the footer is restored to its "more" state and made
						// clickable, so the user can retry the same page.
						if (msgId > 0) {
							final int msgId1 = msgId;
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											msgId1, Toast.LENGTH_SHORT).show();
									footerText.setText(R.string.more);
									footerProogressBar.setVisibility(View.GONE);
									footerView.setClickable(true);
								}
							});
						}
						// The flag is cleared on the main thread, after the loaded page has been
						// handled, whether the request succeeded or failed. This lets the footer
						// start another load.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								mRefreshState = false;
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Created with no Looper argument, so it binds to the looper of the thread that constructs the
	 * activity, and handleMessage runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_DATA_COMPLETED:
				final PrivateMessage privateMsg = (PrivateMessage) msg.obj;
				// arg2 equal to 1 means the page replaces the list; any other value means append.
				final boolean isClear = msg.arg2 == 1 ? true : false;

				footerText.setText(R.string.more);
				footerProogressBar.setVisibility(View.GONE);

				// A null result ends handling here, before currentPage is advanced, so the next
				// footer tap asks for the same page again.
				if (privateMsg == null || privateMsg.getMessageList() == null)
					break;

				// Total page count is the ceiling of total / 20; for example a total of 45 gives
				// quotient 2 and remainder 5, so 3 pages, while a total of 40 gives exactly 2 and
				// 0 gives 0.
				int remainder = privateMsg.getTotal() % 20;
				int quotient = privateMsg.getTotal() / 20;
				int totalPage = 0;
				if (privateMsg.getTotal() > 0) {
					if (remainder == 0) {
						totalPage = quotient;
					} else {
						totalPage = quotient + 1;
					}
				}

				if (isClear) {
					messages.clear();
				}
				messages.addAll(privateMsg.getMessageList());
				mAdapter.notifyDataSetChanged();
				
				// tempPage is the page just added and currentPage moves to the next one; with 3
				// pages, loading page 3 makes 3 >= 3 true, so the footer reports everything loaded
				// and stops taking clicks.
				int tempPage = currentPage++;
				if (tempPage >= totalPage) {
					footerText.setText(R.string.load_all_completed);
					footerView.setClickable(false);
					break;
				}

				footerView.setClickable(true);
				footerText.setText(R.string.more);

				break;
			}
		}
	};

	/**
	 * A plain tap on a message row opens the same context menu as a long press; the last position
	 * is the footer and is excluded.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (position < ((HeaderViewListAdapter) l.getAdapter()).getCount() - 1) {
			v.performLongClick();
		}
	}

	/**
	 * Builds the menu only for message rows; the footer position, or a menu info that is not an
	 * adapter one, gets no items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		int position = info.position;
		// getListView().getCount() includes the footer, so the last position is skipped here just
		// as in onListItemClick.
		if (position < getListView().getCount() - 1) {
			menu.setHeaderTitle(R.string.private_msg);
			menu.setHeaderIcon(R.drawable.prompt);
			menu.add(0, MENU_VIEW_PROFILE, 0, R.string.profile_overview);
			menu.add(0, MENU_DELETE, 0, R.string.delete_message);
		}
	}

	/**
	 * Routes the chosen item for the long-pressed row, whose position is the same index into
	 * messages because the list has no header views.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}

		int position = info.position;
		if (position < getListView().getCount() - 1) {
			PrivateMessageItem msg = mAdapter.getMessageItem(position);
			switch (item.getItemId()) {
			case MENU_REPLY:
				reply(conversation.getTargetMimier());
				break;
			case MENU_VIEW_PROFILE:
				Intent intent = new Intent(this, RadioUserMainActivity.class);
				intent.putExtra("user_info_obdato",
						msg.getTargetMimier());
				intent.putExtra("user_info_name",
						msg.getTargetName());
				startActivity(intent);
				break;
			case MENU_DELETE:
				deletePrivateMessage(msg);
				break;
			}
		} else {
			// A selection on the footer is consumed with no action.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Opens the speech composer addressed to the given id, passed as a string under the "obdato"
	 * key.
	 */
	private void reply(long obdatoId) {
		Intent sendSpeechIntent = new Intent(this, RadioSpeechActivity.class);
		sendSpeechIntent.putExtra("obdato",
				Util.getString(obdatoId));
		sendSpeechIntent.putExtra("speech_type", 108);
		startActivity(sendSpeechIntent);
	}

	/**
	 * Removes the row at once and deletes on the server in the background; the position is
	 * captured first so a failed delete can put the item back where it was.
	 */
	private void deletePrivateMessage(final PrivateMessageItem item) {
		// indexOf returns -1 if the item is not in the list; the later clamp turns that into 0.
		final int index = messages.indexOf(item);
		ThreadPoolUtil.execute(new Runnable() {

			@Override
			public void run() {
				int msgId = 0;
				try {
					ObdatoFactory.createUserInfoCenter().deletePrivateMessage(
							item.getId());
				} catch (ParseException e) {
					msgId = R.string.request_parse_error;
					e.printStackTrace();
				} catch (IOException e) {
					msgId = R.string.request_timeout_error;
					e.printStackTrace();
				} catch (HttpResponseException e) {
					msgId = R.string.request_server_error;
					e.printStackTrace();
				}
				// Only failures post back to the main thread; a successful delete needs no further
				// UI work because the row is already gone.
				if (msgId > 0) {
					final int msgId1 = msgId;
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), msgId1,
									Toast.LENGTH_SHORT).show();
							// The reinsertion is posted to the main thread, so it runs after the
							// local removal below. The index is clamped to the current size, so if
							// the list has shrunk from 5 to 2 items, an original index of 3
							// becomes 2 and the item goes at the end.
							if (!messages.contains(item)) {
								messages.add(Math.max(0, Math.min(index,
										messages.size())), item);
								mAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			}
		});
		// The row is removed locally right away, without waiting for the server call. A failed
		// delete shows an error and puts the row back.
		messages.remove(item);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Renders messages as rows. curPlayPosition and curDownloadPos mark at most one row each as
	 * playing or downloading, with -1 meaning none.
	 */
	class MessageDetailAdapter extends BaseAdapter {

		private RelativeLayout.LayoutParams mLayoutParamsLeftBottom;
		private RelativeLayout.LayoutParams mLayoutParamsCenterInside;

		private int curPlayPosition = -1;
		private int curDownloadPos = -1;

		public MessageDetailAdapter() {
			initLayoutParam();
		}

		/**
		 * Prepares two placements for the voice button relative to the message picture: pinned to
		 * its bottom-left corner with dimension margins, or stretched to its four edges so it sits
		 * over the whole picture.
		 */
		private void initLayoutParam() {
			mLayoutParamsLeftBottom = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mLayoutParamsCenterInside = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mLayoutParamsLeftBottom
					.addRule(RelativeLayout.ALIGN_LEFT, R.id.message_picture);
			mLayoutParamsLeftBottom.addRule(RelativeLayout.ALIGN_BOTTOM,
					R.id.message_picture);
			mLayoutParamsLeftBottom.leftMargin = getResources()
					.getDimensionPixelSize(R.dimen.voice_btn_left);
			mLayoutParamsLeftBottom.bottomMargin = getResources()
					.getDimensionPixelSize(R.dimen.voice_btn_bottom);

			mLayoutParamsCenterInside
					.addRule(RelativeLayout.ALIGN_LEFT, R.id.message_picture);
			mLayoutParamsCenterInside.addRule(RelativeLayout.ALIGN_BOTTOM,
					R.id.message_picture);
			mLayoutParamsCenterInside.addRule(RelativeLayout.ALIGN_TOP,
					R.id.message_picture);
			mLayoutParamsCenterInside.addRule(RelativeLayout.ALIGN_RIGHT,
					R.id.message_picture);
		}

		@Override
		public int getCount() {
			return messages == null ? 0 : messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages == null ? null : messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Typed accessor used by the context menu and getVoiceUrl; it throws for positions outside
		 * the list, such as the footer.
		 */
		public PrivateMessageItem getMessageItem(int position) {
			return messages == null ? null : messages.get(position);
		}

		/**
		 * Rows are recycled through a view holder, so every field a row can change is set or reset
		 * here on each call, or a reused row would keep the previous message's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageDetailHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(
						PrivateMessageDetailActivity.this).inflate(
						R.layout.info_private_message_detail_item, null);
				holder = new MessageDetailHolder();
				holder.avatar = (WebImageView) convertView
						.findViewById(R.id.head_portrait);
				holder.userName = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.createTime = (TextView) convertView
						.findViewById(R.id.create_time);
				holder.messageContent = (TextView) convertView
						.findViewById(R.id.message_content);
				holder.messagePic = (WebImageView) convertView
						.findViewById(R.id.message_picture);
				holder.voicePlayBtn = (ImageView) convertView
						.findViewById(R.id.voice_play_btn);
				holder.voiceDownloadProgress = (ProgressBar) convertView
						.findViewById(R.id.message_voice_download_progress);
				holder.speechTime = (TextView) convertView
						.findViewById(R.id.speech_time);
				holder.speechText = (TextView) convertView
						.findViewById(R.id.speech_text);
				holder.voicePlayListener = new PlayClickListener();
				holder.imageViewerListener = new ImageViewerListener();
				convertView.setTag(holder);
			} else {
				holder = (MessageDetailHolder) convertView.getTag();
			}
			PrivateMessageItem item = messages.get(position);

			// The default avatar is set first so a recycled row never shows the previous sender's
			// picture while the new one loads.
			holder.avatar.setImageResource(R.drawable.default_head_small);
			if (!TextUtils.isEmpty(item.getTargetHead())) {
				holder.avatar.setImageUrl(SpaceUtils.getOriginalUrl(item
						.getTargetHead()), SpaceUtils
						.getCachePortraitFile(item.getTargetHead()),
						R.drawable.default_head_small);
			}
			// Messages whose target id equals the logged-in user's id are labelled as the user's
			// own.
			if (UserInfoManager.getMimier() == item.getTargetMimier()) {
				holder.userName.setText(R.string.me);
			} else {
				holder.userName.setText(item.getTargetName());
			}
			holder.createTime.setText(Util.getTimeText(item.getCreateTime()));
			holder.messageContent.setText(item.getContent());
			if (TextUtils.isEmpty(item.getContent())) {
				holder.messageContent.setVisibility(View.GONE);
			} else {
				holder.messageContent.setVisibility(View.VISIBLE);
			}

			// The old drawable is cleared before loading, and loaded only when the item has a
			// picture path.
			holder.messagePic.setImageDrawable(null);
			if (!TextUtils.isEmpty(item.getPicture())) {
				String imgUrl = SpaceUtils.getImageUrl(item.getPicture(), true,
						"sl1");
				holder.messagePic.setImageUrl(imgUrl, SpaceUtils
						.getCacheImageFile(imgUrl), 0);
			}

			// Voice rows show the duration and, when present, the transcribed text; the pause icon
			// appears only on the row matching curPlayPosition.
			holder.voiceDownloadProgress.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(item.getVoice())) {
				holder.speechTime.setVisibility(View.VISIBLE);
				holder.speechText.setVisibility(View.VISIBLE);
				if (curPlayPosition == position) {
					holder.voicePlayBtn
							.setImageResource(R.drawable.btn_voice_pause);
				} else {
					holder.voicePlayBtn
							.setImageResource(R.drawable.btn_voice_play);
				}
				if (curDownloadPos == position) {
					holder.voiceDownloadProgress.setVisibility(View.VISIBLE);
				} else {
					holder.voiceDownloadProgress.setVisibility(View.GONE);
				}
				holder.speechTime.setText(SpaceUtils
						.getFormatedVoiceTime(new Long(item.getVoiceLength())
								.intValue()));
				if (!TextUtils.isEmpty(item.getVoiceStr())) {
					holder.speechText.setText(item.getVoiceStr());
					holder.speechText.setVisibility(View.VISIBLE);
				} else {
					holder.speechText.setVisibility(View.GONE);
				}
				// The play listener stores the row position, which getVoiceUrl later uses to look
				// up the clip URL.
				holder.voicePlayListener.position = position;
			} else {
				holder.voiceDownloadProgress.setVisibility(View.GONE);
				holder.speechTime.setVisibility(View.GONE);
				holder.speechText.setVisibility(View.GONE);
			}

			boolean hasVoice = !TextUtils.isEmpty(item.getVoice());
			boolean hasPic = !TextUtils.isEmpty(item.getPicture());

			// The picture view and voice button are laid out by four cases: neither gives no
			// media; picture only opens the image viewer; voice only shows the button over the
			// empty picture area and plays inline; both put the button at the picture's corner,
			// and both views open the image viewer with the voice URL.
			if (!hasPic && !hasVoice) {
				holder.messagePic.setVisibility(View.GONE);
				holder.voicePlayBtn.setVisibility(View.GONE);
			} else if (hasPic && !hasVoice) {
				holder.messagePic.setVisibility(View.VISIBLE);
				holder.voicePlayBtn.setVisibility(View.GONE);
				holder.imageViewerListener.setUrl(item.getPicture(),
						item.getVoice());
				holder.messagePic.setOnClickListener(holder.imageViewerListener);
			} else if (!hasPic && hasVoice) {
				holder.messagePic.setVisibility(View.VISIBLE);
				holder.voicePlayBtn.setVisibility(View.VISIBLE);
				holder.voicePlayListener.position = position;
				holder.voicePlayBtn.setOnClickListener(holder.voicePlayListener);
				holder.voicePlayBtn.setLayoutParams(mLayoutParamsCenterInside);
			} else {
				holder.messagePic.setVisibility(View.VISIBLE);
				holder.voicePlayBtn.setVisibility(View.VISIBLE);
				holder.imageViewerListener.setUrl(item.getPicture(),
						item.getVoice());
				holder.messagePic.setOnClickListener(holder.imageViewerListener);
				holder.voicePlayBtn.setOnClickListener(holder.imageViewerListener);
				holder.voicePlayBtn.setLayoutParams(mLayoutParamsLeftBottom);
			}
			return convertView;
		}

		/**
		 * Setting -1 clears the highlight; callers must call notifyDataSetChanged for rows to
		 * redraw.
		 */
		public void setPlayPosition(int position) {
			this.curPlayPosition = position;
		}

		public void setDownloadPosition(int position) {
			this.curDownloadPos = position;
		}

	}

	/**
	 * Holds one row's child views and its two reusable click listeners, so getView does no view
	 * lookups and creates no listeners for recycled rows.
	 */
	static class MessageDetailHolder {
		private WebImageView avatar;
		private TextView userName;
		private TextView createTime;
		private TextView messageContent;
		private WebImageView messagePic;
		private ImageView voicePlayBtn;
		private ProgressBar voiceDownloadProgress;
		private TextView speechTime;
		private TextView speechText;
		private PlayClickListener voicePlayListener;
		private ImageViewerListener imageViewerListener;
	}

	/**
	 * Returns null when the position is past the end of the list or the item is missing.
	 */
	public String getVoiceUrl(int position) {
		String result = null;

		if (position < mAdapter.getCount()) {
			PrivateMessageItem item = mAdapter.getMessageItem(position);
			if (item != null)
				result = item.getVoice();
		}

		return result;
	}

	/**
	 * One instance per row, updated by setUrl on each bind, so it always opens the current item's
	 * picture and voice in the viewer.
	 */
	private class ImageViewerListener implements OnClickListener {
		private String suffixPicUrl;
		private String suffixVoiceUrl;

		public void setUrl(String urlPic, String urlVoice) {
			suffixPicUrl = urlPic;
			suffixVoiceUrl = urlVoice;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PrivateMessageDetailActivity.this,
					MultiImageViewActivity.class);
			intent.putExtra("image_extra", suffixPicUrl);
			intent.putExtra("voice_extra", suffixVoiceUrl);
			startActivity(intent);
		}
	}

	/**
	 * Toggles playback for its row, with position kept up to date by getView.
	 */
	private class PlayClickListener implements OnClickListener {
		int position;

		@Override
		public void onClick(View v) {
			// A clip paused on another row is stopped so its paused state does not carry over to
			// this row.
			if (player.isPause() && player.getPlayPosition() != position) {
				player.stopPlay();
			}
			// Tapping a different row stops whatever is playing; tapping the same row while its
			// clip is still downloading is ignored.
			if (player.getPlayPosition() != position) {
				player.stopPlay();
			} else {
				if (player.isDownload())
					return;
			}
			// After the checks above the controller is either playing or paused on this row, or
			// idle; the row is paused, resumed, or started from its URL.
			if (player.isPlay()) {
				player.pause();
				mAdapter.setPlayPosition(-1);
				mAdapter.notifyDataSetChanged();
			} else if (player.isPause()) {
				player.continuePlay();
				mAdapter.setPlayPosition(position);
				mAdapter.notifyDataSetChanged();
			} else {
				// Starting playback leaves the adapter positions unchanged here; the listener set
				// up in initComponent is what marks the download and play rows.
				String voiceUrl = getVoiceUrl(position);
				if (!TextUtils.isEmpty(voiceUrl)) {
					player.playString(voiceUrl, position);
				}
			}
		}
	}
}
