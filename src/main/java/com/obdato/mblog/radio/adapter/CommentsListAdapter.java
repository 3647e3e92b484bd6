/*
 * Backs a list of comments that arrives page by page, building one row per comment with name,
 * time, text, an optional voice clip and an avatar. setData either replaces or extends the held
 * CommentInfo depending on curPage, and hasData tells the caller whether more comments remain
 * against the reported total. Playback state lives in curPlayPosition, curDownloadPos and
 * pausePosition. The setters and the row click listener change that state, and rows show it on
 * their next rebind. The adapter also refreshes itself whenever the shared ImageManager notifies
 * its observer.
 */
package com.obdato.mblog.radio.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.radio.entry.Comment;
import com.obdato.mblog.radio.entry.CommentInfo;
import com.obdato.mblog.radio.util.RadioVoicePlayControler;
import com.obdato.mblog.utils.ImageManager;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.Util;

import java.util.List;

public class CommentsListAdapter extends BaseAdapter {
	public static final int DEFAULT_COMMENT_NUM = 5;
	public static final int DEFAULT_PAGE_SIZE = 12;
	private CommentInfo mCommentInfo;
	private Context mContext;
	private ImageManager mAsyncImageLoader;
	private MyDataSetObserver mObserver;
	private RadioVoicePlayControler mVoicePlayer;
	private int total;
	private int curPage = 1;
	/**
	 * A value of -1 means no row; other values index the comment list.
	 */
	private int curPlayPosition = -1;
	private int curDownloadPos = -1;
	/**
	 * Row whose clip was paused through a row click, compared on the next click to decide between
	 * resuming and stopping.
	 */
	private int pausePosition = -1;

	/**
	 * A null player is replaced by a private one, so mVoicePlayer is never null. The observer is
	 * registered with the shared ImageManager so its notifications rebind every row.
	 */
	public CommentsListAdapter(Context context, RadioVoicePlayControler voicePlayer) {
		if (voicePlayer == null) {
			voicePlayer = new RadioVoicePlayControler();
		}
		this.mVoicePlayer = voicePlayer;
		mContext = context;
		mObserver = new MyDataSetObserver();
		mAsyncImageLoader = ImageManager.getInstance();
		mAsyncImageLoader.addObserver(mObserver);
	}

	/**
	 * With curPage 1 or no data yet, the given info replaces the held one and its total is taken;
	 * otherwise only its comments are appended to the held info. Example: after setPage(1), the
	 * first call replaces and moves curPage to 2, and the next call appends and moves it to 3. A
	 * null info is ignored and leaves curPage unchanged.
	 */
	public void setData(CommentInfo info) {
		if (info != null) {
			if (mCommentInfo == null || this.curPage == 1) {
				mCommentInfo = info;
				total = mCommentInfo.getTotal();
			} else {
				mCommentInfo.addComment(info.getComments());
			}
			curPage++;
			// Keeps a positive total from the first page; if it was zero or less it is read again
			// from the held info.
			total = total > 0 ? total : mCommentInfo.getTotal();
			notifyDataSetChanged();
		}
	}

	public boolean hasData() {
		// True before any data arrives, so the first page gets loaded; afterwards true while fewer
		// comments are held than the total, for example 12 of 30.
		return mCommentInfo == null || this.getCount() < total;
	}

	public void setPage(int page) {
		this.curPage = page;
	}

	public int getPage() {
		return this.curPage;
	}

	public int getTotal() {
		return this.total;
	}

	@Override
	public int getCount() {
		return mCommentInfo != null && mCommentInfo.getComments() != null ? mCommentInfo
				.getComments().size() : 0;
	}

	@Override
	public Object getItem(int position) {
		Comment comment = null;
		if (mCommentInfo != null) {
			List<Comment> comments = mCommentInfo.getComments();
			if (comments != null) {
				comment = comments.get(position);
			}
		}
		return comment;
	}

	/**
	 * Returns 0 when no comment is held at the position; with data present the position must lie
	 * within the list, since getItem indexes it directly.
	 */
	public long getObdato(int position) {
		Comment comment = (Comment) getItem(position);
		return comment != null ? comment.getMimier() : 0;
	}

	public String getName(int position) {
		Comment comment = (Comment) getItem(position);
		return comment != null ? comment.getName() : "";
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row gets its own VoicePlayListener in its holder; recycled rows reuse it, and
		// setData below repoints it at the current comment.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.blog_comment_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.user_name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.voiceLayout = (RelativeLayout) convertView
					.findViewById(R.id.blog_voice_layout);
			holder.voiceStr = (TextView) convertView
					.findViewById(R.id.speech_text);
			holder.voiceTime = (TextView) convertView
					.findViewById(R.id.speech_time);
			holder.voiceProgress = (ProgressBar) convertView
					.findViewById(R.id.voice_progress);
			holder.userHead = (ImageView) convertView
					.findViewById(R.id.user_head);
			holder.voiceIndicator = (ImageView) convertView
					.findViewById(R.id.voice_indicator);
			holder.playListener = new VoicePlayListener();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// mCommentInfo is read without a null check; getCount is 0 without data, so no rows are
		// requested then.
		List<Comment> comments = mCommentInfo.getComments();
		Comment comment = comments.get(position);
		holder.name.setText(comment.getName());
		holder.time.setText(Util.getTimeText(Long.valueOf(comment.getCreateTime())));
		if (TextUtils.isEmpty(comment.getContent())) {
			holder.content.setVisibility(View.GONE);
		} else {
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setText(comment.getContent());
		}
		// Download state is applied first; for rows with a voice clip the play-position check
		// below sets both views again and so decides for those rows.
		if (this.curDownloadPos == position) {
			holder.voiceProgress.setVisibility(View.VISIBLE);
			holder.voiceIndicator.setVisibility(View.GONE);
		} else {
			holder.voiceProgress.setVisibility(View.GONE);
			holder.voiceIndicator.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(comment.getVoice())) {
			if (this.curPlayPosition == position) {
				holder.voiceProgress.setVisibility(View.VISIBLE);
				holder.voiceIndicator.setVisibility(View.INVISIBLE);
			} else {
				holder.voiceProgress.setVisibility(View.GONE);
				holder.voiceIndicator.setVisibility(View.VISIBLE);
			}
			holder.voiceLayout.setVisibility(View.VISIBLE);
			holder.voiceStr.setVisibility(View.VISIBLE);
			holder.voiceTime.setVisibility(View.VISIBLE);
			// Rebinding on every call keeps a recycled row's clicks pointed at this comment's
			// position and voice.
			holder.playListener.setData(position, comment.getVoice());
			holder.voiceLayout.setOnClickListener(holder.playListener);
			if (!TextUtils.isEmpty(comment.getVoiceStr())) {
				holder.voiceStr.setText(comment.getVoiceStr());
				holder.voiceStr.setVisibility(View.VISIBLE);
			} else {
				holder.voiceStr.setVisibility(View.GONE);
			}

			holder.voiceTime.setText(SpaceUtils.getFormatedVoiceTime(comment
					.getVoiceLength()));

		} else {
			holder.voiceLayout.setVisibility(View.GONE);
		}

		String portrait = comment.getHead();
		if (!TextUtils.isEmpty(portrait)) {
			// A null result shows the default head; a later rebind, such as one triggered by an
			// ImageManager notification, asks again.
			Drawable head = mAsyncImageLoader
					.loadDrawable(portrait, true, false);
			if (head != null) {
				holder.userHead.setImageDrawable(head);
			} else {
				holder.userHead.setImageResource(R.drawable.default_head_small);
			}
		} else {
			holder.userHead.setImageResource(R.drawable.default_head_small);
		}
		return convertView;

	}

	public void setPlayPosition(int p) {
		this.curPlayPosition = p;
	}

	public void setDownloadPosition(int curDownloadingPos) {
		this.curDownloadPos = curDownloadingPos;
	}

	/**
	 * Forwards ImageManager notifications to this adapter's own observers, which rebind the
	 * visible rows.
	 */
	private class MyDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	}

	static class ViewHolder {
		TextView name;
		TextView time;
		TextView content;
		RelativeLayout voiceLayout;
		TextView voiceStr;
		TextView voiceTime;
		ProgressBar voiceProgress;
		ImageView userHead;
		ImageView voiceIndicator;
		VoicePlayListener playListener;
	}

	private class VoicePlayListener implements View.OnClickListener {

		int position;
		String voiceUrl;

		void setData(int position, String voice) {
			this.position = position;
			voiceUrl = voice;
		}

		@Override
		public void onClick(View view) {
			if (mVoicePlayer.curPos < -1) {
				mVoicePlayer.stopPlay();
			}
			// A clip paused on a different row is stopped, so a tap never resumes another row's
			// clip.
			if (mVoicePlayer.isPause() && pausePosition != position) {
				mVoicePlayer.stopPlay();
			}
			// Tapping a row that is neither playing nor paused stops any playback. Tapping the
			// playing or paused row while the player reports a download ignores the tap.
			if (curPlayPosition != position
					&& !(mVoicePlayer.isPause() && pausePosition == position)) {
				mVoicePlayer.stopPlay();
			} else {
				if (mVoicePlayer.isDownload()) {
					return;
				}
			}

			// Playing toggles to paused and records this row; paused resumes and marks this row as
			// playing; otherwise the clip starts with playString for this position, and that
			// branch leaves curPlayPosition unchanged here.
			if (mVoicePlayer.isPlay()) {
				mVoicePlayer.pause();
				pausePosition = position;
				curPlayPosition = -1;
				notifyDataSetChanged();
			} else if (mVoicePlayer.isPause()) {
				mVoicePlayer.continuePlay();
				curPlayPosition = position;
				notifyDataSetChanged();
			} else {
				mVoicePlayer.playString(voiceUrl, position);
			}
		}
	}
}
