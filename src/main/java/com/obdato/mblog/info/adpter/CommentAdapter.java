/*
 * Shows the comments made on the user's posts, in pages of 20, and plays a comment's voice clip
 * from its row. setData and hasMore page the data in the same way as the other paged adapters
 * here. A single RadioVoicePlayControler is shared by all rows. The three position fields record
 * which row is playing or paused, and getView reads them to choose each row's indicator. Each
 * row's ClickListener opens the commenter's profile from the portrait, or plays, pauses or resumes
 * that row's clip.
 */
package com.obdato.mblog.info.adpter;

import android.content.Context;
import android.content.Intent;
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
import com.obdato.mblog.info.entity.CommentMeItem;
import com.obdato.mblog.info.entity.CommentMeList;
import com.obdato.mblog.radio.RadioUserMainActivity;
import com.obdato.mblog.radio.util.RadioVoicePlayControler;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.WebImageView;

import java.util.List;

public class CommentAdapter extends BaseAdapter {
	private List<CommentMeItem> list = null;
	private Context context;
	/**
	 * Number of 20-comment pages, derived from the reported total in setData.
	 */
	private int mPageSize;
	public int page;

	private RadioVoicePlayControler player;
	/**
	 * The player's callbacks set this field to the index that starts playing and set it back to -1
	 * when all playback completes. Either callback then redraws the list, so the matching row
	 * switches from the indicator to the progress bar.
	 */
	private int curPlayPosition = -1;// 记录当前正在播放的元素的全局位置
	private int curDownloadPos = -1;// 记录当前正在下载的位置
	private int curPausePosition = -1;// 记录当前暂停的位置

	public CommentAdapter(List<CommentMeItem> list, Context context) {
		this.list = list;
		this.context = context;

		// 创建语音播放器
		player = new RadioVoicePlayControler();
		player.setPlayListener(new RadioVoicePlayControler.SimpleVoicePlayListener() {
			@Override
			public void onStartSpecified(int index) {
				curPlayPosition = index;
				notifyDataSetChanged();
			}

			@Override
			public void onAllCompleted(int index) {
				curPlayPosition = -1;
				notifyDataSetChanged();
			}
		});
	}

	public void setData(CommentMeList data) {
		List<CommentMeItem> itemsIn = data.getCommentInfos();
		// The first loads replace the list and compute the page count. For example, a total of 61
		// gives 61 / 20 = 3 with remainder 1, so 4 pages. Later loads append to the held list.
		if (list == null || page < 2) {
			list = itemsIn;
			int total = data.getCommentTotal();// 评论条数
			int size = total / 20;// 每页评论数为20
			if (total % 20 > 0) {
				size ++;
			}
			mPageSize = size;// 计算出最大页数
		} else {
			list.addAll(itemsIn);
		}
		page++;
		notifyDataSetChanged();
	}

	public boolean hasMore() {
		// True while page <= mPageSize. For example, with 4 pages it turns false once page reaches
		// 5.
		if (page-1 < mPageSize) {
			return true;
		}
		return false;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike AtMeAdapter, this does not check for an empty list, so the position must be in
		// range.
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentMeHolder holder = null;
		if (convertView == null) {
			holder = new CommentMeHolder();
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.info_comment_list_item,
					null);
			holder.headPortrait = (WebImageView) convertView
					.findViewById(R.id.user_portrait);
			// One listener per row is enough here because the clicked item is read back from the
			// portrait's tag, which is rebound on every getView.
			holder.headPortrait.setOnClickListener(new ClickListener());

			holder.userSource = (TextView) convertView
					.findViewById(R.id.user_source_text);// 用户来源
			holder.username = (TextView) convertView
					.findViewById(R.id.user_name);// 用户名称
			holder.commentCreateTime = (TextView) convertView
					.findViewById(R.id.comment_create_time);// 评论创建时间
			holder.commentContent = (TextView) convertView
					.findViewById(R.id.comment_text);// 评论内容

			holder.picImage = (ImageView) convertView
					.findViewById(R.id.tagImage);// 图片
			holder.voiceImage = (ImageView) convertView
					.findViewById(R.id.tagVoice);// 声音
			holder.lastBlog = (TextView) convertView
					.findViewById(R.id.last_blog);

			// 语音div
			holder.voiceLayout = (RelativeLayout) convertView
					.findViewById(R.id.voice_layout);
			holder.voiceLayout.setClickable(true);
			holder.voiceLabel = (TextView) convertView
					.findViewById(R.id.blog_voice_tag);// 语音标签
			holder.voiceLabel.setVisibility(View.GONE);
			holder.commentVoiceLength = (TextView) convertView
					.findViewById(R.id.blog_voice_length);// 语音长度
			holder.commentVoiceStr = (TextView) convertView
					.findViewById(R.id.blog_voice_text);// 评论语音内容
			holder.voiceIndicator = (ImageView) convertView
					.findViewById(R.id.voice_indicator);// 默认状态图标
			holder.voiceProgress = (ProgressBar) convertView
					.findViewById(R.id.voice_progress);// 加载声音请求网络时的进度条

			// This second listener serves only the voice layout. setData rebinds its position and
			// URL on each bind, because the row, and so the listener, is reused for different
			// comments.
			holder.playListener = new ClickListener();

			// 设置隐藏控件
			holder.userSource.setVisibility(View.GONE);

			// 存储ViewHolder
			convertView.setTag(holder);
		} else {
			holder = (CommentMeHolder) convertView.getTag();
		}

		CommentMeItem comment_me = list.get(position);
		holder.username.setText(comment_me.getName());// 用户姓名

		String comment_txt = comment_me.getContent();
		if (!TextUtils.isEmpty(comment_txt)) {
			holder.commentContent.setVisibility(View.VISIBLE);
			holder.commentContent.setText(comment_txt);
		} else {
			holder.commentContent.setVisibility(View.GONE);
		}

		// 评论创建时间
		holder.commentCreateTime.setText(Util.getTimeText(comment_me
				.getCommentTime()));

		// 最后一条广播
		holder.lastBlog.setText(comment_me.getSourceContent());

		// 图片或声音
		if (!TextUtils.isEmpty(comment_me.getSourceVoice())) {
			holder.voiceImage.setVisibility(View.VISIBLE);
		} else {
			holder.voiceImage.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(comment_me.getSourcePicture())) {
			holder.picImage.setVisibility(View.VISIBLE);
		} else {
			holder.picImage.setVisibility(View.GONE);
		}

		// 语音播放
		if (!TextUtils.isEmpty(comment_me.getVoice())) {
			holder.voiceLayout.setVisibility(View.VISIBLE);
			// Only the row whose list position matches the currently playing index shows the
			// progress bar. Every other row with a voice clip shows the idle indicator.
			if(curPlayPosition == position){
				holder.voiceProgress.setVisibility(View.VISIBLE);
				holder.voiceIndicator.setVisibility(View.GONE);
			}else{
				holder.voiceIndicator.setVisibility(View.VISIBLE);
				holder.voiceProgress.setVisibility(View.GONE);
			}
			// getVoiceLength() is unboxed with intValue(), so each item that has a voice URL must
			// carry a non-null length.
			holder.commentVoiceLength.setText(SpaceUtils.getFormatedVoiceTime(comment_me.getVoiceLength().intValue()));
			holder.commentVoiceStr.setText(comment_me.getVoiceStr());
			holder.playListener.setData(position, comment_me.getVoice());
			holder.voiceLayout.setOnClickListener(holder.playListener);
		} else {
			holder.voiceLayout.setVisibility(View.GONE);
		}

		
		// 图像
		holder.headPortrait.setImageResource(R.drawable.default_head_small);// 默认图像
		// 将当前的CommentMeItem对象记录到WebImage中，以备点击
		holder.headPortrait.setTag(comment_me);

		if (!TextUtils.isEmpty(comment_me.getHead())) {
			holder.headPortrait.setImageUrl(SpaceUtils.getOriginalUrl((comment_me.getHead())), SpaceUtils.getCachePortraitFile((comment_me.getHead())), R.drawable.default_head_small);
		}
		
		return convertView;
	}

	/**
	 * 设置当前播放位置
	 * @param posision
	 */
	public void setPlayPosition(int posision){
		// Lets a caller force the row that getView treats as playing. The list is not redrawn
		// here, so the change shows on the next getView.
		curPlayPosition = posision;
	}
	
	public void setDownloadPosition(int position) {
		curDownloadPos = position;
	}

	private class ClickListener implements View.OnClickListener {

		/**
		 * The list position and voice URL from the last bind. Only the voice-layout branch of
		 * onClick uses them.
		 */
		int position;
		String voiceUrl;
		
		private void setData(int position, String url){
			this.position = position;
			voiceUrl = url;
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.user_portrait://点击头像，查看用户信息
				CommentMeItem comment_me = (CommentMeItem)v.getTag();
				if(comment_me != null){
					Intent	intent = new Intent(context, RadioUserMainActivity.class);
					// The profile screen receives the commenter's id and name under these two
					// extra keys.
					intent.putExtra("user_info_obdato", comment_me.getMimier());
					intent.putExtra("user_info_name", comment_me.getName());
					context.startActivity(intent);
				}
				break;
			case R.id.voice_layout:// 点击播音播放/停止，切换状态
				// A paused clip from a different row is stopped, so tapping a new row starts fresh
				// playback instead of resuming the old clip.
				if(player.isPause() && curPausePosition != position){
					player.stopPlay();
				}
				
				// While a different row is playing, this stops it. The else branch covers a paused
				// player or a tap on the playing row, and there a click during download is
				// ignored.
				if(!player.isPause() && curPlayPosition != position){
					player.stopPlay();
				}else{//当前播放位置正在下载时，不用进行处理
					if(player.isDownload()){
						return;
					}
				}
				
				// Tapping the playing row pauses it and remembers which row was paused. A paused
				// player resumes and marks this row as playing. Otherwise this row's URL is
				// played, and curPlayPosition is not set here but is left to the player's
				// callbacks.
				if (player.isPlay()) {
					player.pause();
					curPausePosition = position;
					curPlayPosition = -1;
				} else if (player.isPause()) {
					player.continuePlay();
					curPlayPosition = position;
				} else  {
					player.playString(voiceUrl, position);// 播放
				}
				break;
			}
		}
	}

	static class CommentMeHolder {
		private WebImageView headPortrait; // 头像
		private TextView username;// 姓名
		private TextView userSource;// 用户位置
		private TextView commentCreateTime;// 评论创建时间
		private TextView commentContent;// 评论内容

		private ImageView voiceImage;
		private ImageView picImage;

		// 最后一条广播
		private TextView lastBlog;

		private ClickListener playListener; // 播音监听器
		private TextView commentVoiceStr; // 语音字符串
		private TextView commentVoiceLength; // 语音长度/时间
		RelativeLayout voiceLayout;// 语音播放布局
		TextView voiceLabel;// 语音标签
		ImageView voiceIndicator;// 默认状态图标
		ProgressBar voiceProgress;// 加载声音请求网络时的进度条
	}
}
