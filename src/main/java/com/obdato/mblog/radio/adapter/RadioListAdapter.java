/*
 * Adapts a paged list of blog entries into an AbsListView. Each row is bound through a recycled
 * ViewHolder and shows the header, circle, place, voice or picture, text, forwarded content and
 * inline comments. setData replaces the list on the first page and appends on later ones, and
 * canGetMore compares pages read with the page count derived from the first page's total.
 * Image-loader change callbacks re-bind rows only while the list is not scrolling, and returning
 * to idle forces one refresh. PlayClickListener drives the shared voice player and sets
 * voicePlayPosition, which getView reads to swap each voice indicator for a progress bar.
 */
package com.obdato.mblog.radio.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.radio.MultiImageViewActivity;
import com.obdato.mblog.radio.entry.Blog;
import com.obdato.mblog.radio.entry.BlogContent;
import com.obdato.mblog.radio.entry.Comment;
import com.obdato.mblog.radio.entry.RadioBlogInfo;
import com.obdato.mblog.radio.entry.TransmitContent;
import com.obdato.mblog.radio.util.RadioVoicePlayControler;
import com.obdato.mblog.utils.ImageManager;
import com.obdato.mblog.utils.LinkUtil;
import com.obdato.mblog.utils.LogUtil;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.Util;

import java.util.List;

public class RadioListAdapter extends BaseAdapter {
	private Context mContext;
	public RadioBlogInfo mBlogInfo;
	private int mTotalPage;
	/**
	 * Starts at 1 and setData adds one after every non-null page, so curPage - 1 is the number of
	 * pages loaded; any value above 1 makes setData append instead of replace.
	 */
	public int curPage = 1;
	/**
	 * Page size; setData divides by the literal 20, which equals this value.
	 */
	public static final int PAGE_NUM = 20;

	private RadioVoicePlayControler mVoicePlayer;

	private LayoutInflater mInflater;

	private ImageManager mAsyncImageLoader;
	private Drawable mDefaultPortaint;

	/**
	 * Row whose voice shows a progress bar instead of its indicator; -1 means no row.
	 * PlayClickListener changes it, and it is public so the owner can change it too.
	 */
	public int voicePlayPosition = -1;

	private MyDataSetObserver mObserver;
	/**
	 * These layout params are created once and the same instances are assigned to every row or
	 * comment view that uses them.
	 */
	private LinearLayout.LayoutParams llp;
	private RelativeLayout.LayoutParams mLayoutParamsBelowVoice;
	private RelativeLayout.LayoutParams mLayoutParamsBelowPicture2;
	private int dimen80;
	private int dimen230;

	private AbsListView mAbsListView;

	/**
	 * False while the list scrolls, so image-loader callbacks do not re-bind rows mid-scroll; the
	 * idle callback sets it back and refreshes once.
	 */
	private boolean mNeedNotify = true;

	public RadioListAdapter(Context context, AbsListView listView,
                            RadioVoicePlayControler voicePlayer) {
		this.mContext = context;
		this.mVoicePlayer = voicePlayer;
		mInflater = LayoutInflater.from(mContext);

		mAsyncImageLoader = ImageManager.getInstance();
		mAsyncImageLoader.clearDrawableCache();

		mDefaultPortaint = mContext.getResources().getDrawable(
				R.drawable.default_head_small);

		this.mObserver = new MyDataSetObserver();
		// Routes the shared loader's change callbacks into MyDataSetObserver, which is what
		// redraws rows after head and picture drawables arrive.
		mAsyncImageLoader.addObserver(mObserver);

		initLayoutParams();

		this.mAbsListView = listView;
		// setOnScrollListener keeps a single listener, so this replaces any listener the owner set
		// on the list view.
		this.mAbsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mNeedNotify = true;
					notifyDataSetChanged();
				} else {
					mNeedNotify = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	/**
	 * Both RelativeLayout params sit right of the user head; one puts the blog text below the
	 * voice layout, the other below the large picture. getView picks between them depending on
	 * whether the blog has voice.
	 */
	private void initLayoutParams() {
		mLayoutParamsBelowVoice = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mLayoutParamsBelowPicture2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mLayoutParamsBelowVoice.addRule(RelativeLayout.BELOW,
				R.id.blog_voice_layout);
		mLayoutParamsBelowVoice.addRule(RelativeLayout.RIGHT_OF,
				R.id.user_head);
		mLayoutParamsBelowPicture2.addRule(RelativeLayout.BELOW,
				R.id.blog_picture2);
		mLayoutParamsBelowPicture2.addRule(RelativeLayout.RIGHT_OF,
				R.id.user_head);

		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		dimen80 = mContext.getResources().getDimensionPixelSize(
				R.dimen.image_size_80);
		dimen230 = mContext.getResources().getDimensionPixelSize(
				R.dimen.image_size_230);
	}

	/**
	 * A null argument is ignored and does not advance curPage. Appending requires that an earlier
	 * first page set mBlogInfo. The page count is set only from the first page: total 45 gives 45
	 * / 20 = 2 with remainder 5, so 3 pages.
	 */
	public void setData(RadioBlogInfo blogs) {
		if (blogs != null) {
			if (curPage > 1) {
				List<Blog> blogList = blogs.getBlogList();
				this.mBlogInfo.addBlogList(blogList);
			} else {
				this.mBlogInfo = blogs;
				int total = this.mBlogInfo.getTotal();
				int page = total / 20;
				if ((total % 20) > 0) {
					page++;
				}
				this.mTotalPage = page;
			}
			curPage++;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * 获得最后一条博客的创建时间
	 */
	public long getLastBlogTime() {
		// Returns the last blog's create time. An empty list returns the current time without
		// logging, and only a missing info object or list reaches the log line.
		long curTime = System.currentTimeMillis();
		if (this.mBlogInfo != null) {
			List<Blog> blogs = this.mBlogInfo.getBlogList();
			if (blogs != null) {
				int size = blogs.size();
				if (size > 0) {
					Blog blog = blogs.get(size - 1);
					curTime = blog.getCreateTime();
				}
				return curTime;
			}
		}
		LogUtil.info(DateUtils.formatDateTime(mContext, curTime,
				DateUtils.FORMAT_SHOW_TIME));
		return curTime;
	}

	/**
	 * 返回第一条博客的创建时间
	 */
	public long getFirstBlogTime() {
		// Returns the first blog's create time, or the current time when there is no info or the
		// list is null or empty.
		if (this.mBlogInfo != null) {
			List<Blog> blogs = this.mBlogInfo.getBlogList();
			if (blogs != null && !blogs.isEmpty()) {
				return blogs.get(0).getCreateTime();
			}
		}
		return System.currentTimeMillis();
	}

	public String getTopicOrSiteId() {
		// Falls back to "0" before any data has been set.
		return this.mBlogInfo != null ? this.mBlogInfo.getId() : "0";
	}

	/**
	 * Replaces the list without touching curPage or mTotalPage, so paging continues from whatever
	 * state reset or setData left.
	 */
	public void setCacheData(RadioBlogInfo blogs) {
		if (blogs != null) {
			this.mBlogInfo = blogs;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * 是否可以继续获取分页数据，约定 curPage - 1 才是当前已经读取的页的数量
	 */
	public boolean canGetMore() {
		// After the first page of 3, curPage is 2 and 1 < 3 holds; after the third page curPage is
		// 4 and 3 < 3 fails. Right after reset, 0 < 1 allows a fetch.
		return (curPage - 1) < mTotalPage;
	}

	/**
	 * 设置博客的赞标志
	 * 
	 * @param position
	 */
	public boolean setPraiseTag(int position) {
		// Only changes the model, marking it supported and adding one to the count; the caller
		// must notify for the row to redraw. False only when getItem returns null, and positions
		// past the end throw from List.get.
		boolean is_success = true;
		Blog blog = (Blog) this.getItem(position);
		if (blog != null) {
			blog.setIsSupport(1); // 设置为已经赞处理
			int num = blog.getSupportNum();
			num++;
			blog.setSupportNum(num);
		} else {
			is_success = false;
		}
		return is_success;
	}

	@Override
	public int getCount() {
		// Zero when no info or no list is set, so getView is not asked for rows before data
		// arrives.
		int count = 0;
		if (mBlogInfo != null) {
			List<Blog> blogs = mBlogInfo.getBlogList();
			if (blogs != null) {
				count = blogs.size();
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Blog blog = null;
		// Negative positions and a missing info object give null. Positions past the end throw,
		// and a null list inside a set info object is not checked here.
		if (position >= 0 && mBlogInfo != null) {
			List<Blog> blogs = mBlogInfo.getBlogList();
			blog = blogs.get(position);
		}
		return blog;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The holder is built once per inflated row and kept in its tag, so recycled rows skip the
		// findViewById lookups. The inflate uses no parent.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.radio_list_item2, null);
			holder = new ViewHolder();
			holder.userPortrait = (ImageView) convertView
					.findViewById(R.id.user_head);
			holder.userName = (TextView) convertView
					.findViewById(R.id.user_name);
			holder.blogCreateTime = (TextView) convertView
					.findViewById(R.id.blog_create_time);

			holder.blogPicture = (ImageView) convertView
					.findViewById(R.id.blog_picture); // listitem自身图片
			holder.blogPicture2 = (ImageView) convertView
					.findViewById(R.id.blog_picture2); // listitem自身图片
			holder.blogText = (TextView) convertView
					.findViewById(R.id.blog_content_text); // listitem自身文字
			holder.blogVoiceText = (TextView) convertView
					.findViewById(R.id.blog_voice_text); // listitem自身声音文字

			holder.blogVoiceTag = (TextView) convertView
					.findViewById(R.id.blog_voice_tag); // 语音标签
			holder.blogVoiceTime = (TextView) convertView
					.findViewById(R.id.blog_voice_length); // 语音播放时间
			holder.blogPlace = (TextView) convertView
					.findViewById(R.id.blog_place); // 显示位置
			holder.shareToCircle = (TextView) convertView
					.findViewById(R.id.share_to_circle); // 显示圈子信息
			holder.blogVoiceLayout = (RelativeLayout) convertView
					.findViewById(R.id.blog_voice_layout); // 语音布局

			holder.blogForwardLayout = (RelativeLayout) convertView
					.findViewById(R.id.forward_layout); // 转载布局
			holder.blogForwardText = (TextView) convertView
					.findViewById(R.id.forward_content_text);
			holder.blogForwardPicture = (ImageView) convertView
					.findViewById(R.id.forward_picture); // 转载图片
			holder.blogForwardPicture2 = (ImageView) convertView
					.findViewById(R.id.forward_picture2); // 转载图片
			holder.blogForwardVoiceText = (TextView) convertView
					.findViewById(R.id.forward_voice_text); // 转载语音自身文字
			holder.blogForwardVoiceTime = (TextView) convertView
					.findViewById(R.id.forward_voice_length); // 转载语音播放时间
			holder.blogForwardVoiceTag = (TextView) convertView
					.findViewById(R.id.forward_voice_tag); // 转载语音标签
			holder.blogForwardVoiceLayout = (RelativeLayout) convertView
					.findViewById(R.id.blog_forward_voice_layout); // 转载语音布局

			holder.blogClickTimes = (TextView) convertView
					.findViewById(R.id.click_count);
			holder.blogCommentTimes = (TextView) convertView
					.findViewById(R.id.comments_count);
			holder.blogCommentLayout = (RelativeLayout) convertView
					.findViewById(R.id.comments_layout);
			holder.blogCommentList = (LinearLayout) convertView
					.findViewById(R.id.comment_list_layout);// 评论列表
			holder.blogVoiceProgress = (ProgressBar) convertView
					.findViewById(R.id.voice_progress); // 语音下载进度条
			holder.blogForwardVoiceProgress = (ProgressBar) convertView
					.findViewById(R.id.forward_progress); // 转载语音进度条
			holder.blogVoiceIndicator = (ImageView) convertView
					.findViewById(R.id.voice_indicator); // 语音播放指示
			holder.blogForwardVoiceIndicator = (ImageView) convertView
					.findViewById(R.id.forward_indicator);
			holder.blogCommentDevider = convertView
					.findViewById(R.id.comment_line);
			// Each row view owns its listeners, and every bind overwrites their URLs or position,
			// so a recycled row never acts on its previous blog.
			holder.playClickListener = new PlayClickListener();
			holder.imageViewListener = new ImageViewerListener();
			holder.forwardImageViewListener = new ImageViewerListener();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Safe only because getCount is zero while mBlogInfo is null. The blog is expected to
		// carry non-null content.
		List<Blog> blogs = mBlogInfo.getBlogList();
		Blog blog = blogs.get(position);
		List<Comment> comments = blog.getComments();
		BlogContent blogContent = blog.getContent();
		TransmitContent transmitContent = blogContent.getTransmit();

		holder.userName.setText(blog.getName());
		holder.blogCreateTime.setText(Util.getTimeText(blog.getCreateTime()));

		holder.blogClickTimes.setText(mContext.getString(R.string.click_times,
				blog.getClickNum()));

		String userHead = blog.getHead();
		// A null drawable from the loader falls back to the default head; the observer refresh
		// re-binds the row once the loader reports a change.
		if (!TextUtils.isEmpty(userHead)) {
			Drawable headDrawable = mAsyncImageLoader.loadDrawable(userHead,
					true, false);
			if (headDrawable != null) {
				holder.userPortrait.setImageDrawable(headDrawable);
			} else {
				holder.userPortrait.setImageDrawable(mDefaultPortaint);
			}
		} else {
			holder.userPortrait.setImageDrawable(mDefaultPortaint);
		}

		String circle = blog.getCircleName();
		int circleType = blog.getCircleType();
		// An empty name or type 0 shows the generic all-circle label. Type 1 uses the private
		// icon, and any other type uses the public icon, both with the circle name.
		if (TextUtils.isEmpty(circle) || circleType == 0) {
			holder.shareToCircle.setText(R.string.all_circle);
			holder.shareToCircle.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_public_circle_small, 0, 0, 0);
		} else {
			if (circleType == 1) {
				// 1 私圈 Private
				holder.shareToCircle.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_private_circle_small, 0, 0, 0);
			} else {
				// 其他,公圈
				holder.shareToCircle.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_public_circle_small, 0, 0, 0);
			}
			holder.shareToCircle.setText(circle);
		}

		String place = blog.getAddressName();
		if (TextUtils.isEmpty(place)) {
			holder.blogPlace.setVisibility(View.GONE);
		} else {
			holder.blogPlace.setVisibility(View.VISIBLE);
			holder.blogPlace.setText(place);
		}

		String blogVoice = blogContent.getVoice(); // 访问语音url地址
		String blogimage = blogContent.getPicture();

		boolean hasImg = TextUtils.isEmpty(blogimage) ? false : true;
		boolean hasVoice = TextUtils.isEmpty(blogVoice) ? false : true;
		// Cases: voice and image show the small picture, and tapping the voice block opens the
		// viewer with both URLs. Voice only lets the tap play inline. Image only shows the large
		// picture with the text below it. Neither hides the large picture.
		if (hasVoice) {
			// 语音显示在图片上面
			String tabName = SpaceUtils.getTabNameById(blog.getTabId());
			holder.blogVoiceLayout.setVisibility(View.VISIBLE);
			holder.blogVoiceTag.setText(tabName);
			holder.blogVoiceText.setText(blogContent.getVoiceStr());
			int length = blogContent.getVoiceLength();
			holder.blogVoiceTime.setText(mContext.getString(
					R.string.voice_length,
					SpaceUtils.getFormatedVoiceTime(length)));
			// Only the row matching voicePlayPosition shows the progress bar; every other voice
			// row shows the indicator.
			if (voicePlayPosition == position) {
				holder.blogVoiceProgress.setVisibility(View.VISIBLE);
				holder.blogVoiceIndicator.setVisibility(View.INVISIBLE);
			} else {
				holder.blogVoiceProgress.setVisibility(View.GONE);
				holder.blogVoiceIndicator.setVisibility(View.VISIBLE);
			}
			if (hasImg) {
				holder.blogPicture.setVisibility(View.VISIBLE);
				holder.blogPicture2.setVisibility(View.GONE);
				setImageView(holder.blogPicture, blogimage, false, false);
				holder.imageViewListener.setUrl(blogimage, blogVoice);
				holder.blogVoiceLayout.setOnClickListener(holder.imageViewListener);
			} else {
				holder.blogPicture.setVisibility(View.GONE);
				holder.blogPicture2.setVisibility(View.GONE);
				holder.playClickListener.position = position;
				holder.blogVoiceLayout.setOnClickListener(holder.playClickListener);
			}
			// Text goes below the voice block whenever voice exists, whether or not a small
			// picture is shown.
			holder.blogText.setLayoutParams(mLayoutParamsBelowVoice);
		} else {
			holder.blogVoiceLayout.setVisibility(View.GONE);
			if (hasImg) {
				holder.blogPicture2.setVisibility(View.VISIBLE);
				setImageView(holder.blogPicture2, blogimage, false, true);
				holder.blogText.setLayoutParams(mLayoutParamsBelowPicture2);
				holder.imageViewListener.setUrl(blogimage, blogVoice);
				holder.blogPicture2.setOnClickListener(holder.imageViewListener);
			} else {
				holder.blogPicture2.setVisibility(View.GONE);
			}
		}

		String blogText = blogContent.getText();
		if (!TextUtils.isEmpty(blogText)) {
			holder.blogText.setVisibility(View.VISIBLE);
			holder.blogText.setText(blogText);
			// 添加@特效
			LinkUtil.addForeGroundColorSpan(holder.blogText,
					Util.getAtPattern());
			LinkUtil.addForeGroundColorSpan(holder.blogText,
					Util.getSharePattern());
		} else {
			holder.blogText.setVisibility(View.GONE);
		}

		if (transmitContent != null) {
			holder.blogForwardLayout.setVisibility(View.VISIBLE);
			// The source counts as missing when its blog id is empty or getMimier() returns 0; the
			// forwarded media views are then all hidden.
			if (TextUtils.isEmpty(transmitContent.getBlogId())
					|| transmitContent.getMimier() == 0) {
				// 源博客不存在
				holder.blogForwardText.setText(mContext
						.getString(R.string.source_blog_is_not_exists));
				holder.blogForwardPicture.setVisibility(View.GONE);
				holder.blogForwardPicture2.setVisibility(View.GONE);
				holder.blogForwardVoiceLayout.setVisibility(View.GONE);
			} else {
				String forwardText = transmitContent.getText();
				String forwardName = transmitContent.getName();
				if (TextUtils.isEmpty(forwardName))
					forwardName = "";
				// The name and a colon are colored: name "abc" with text "hi" gives "abc:hi"
				// colored 0..4; null text gives "abc" colored 0..3; an empty name with text colors
				// only the colon.
				StringBuilder sb = new StringBuilder(forwardName);
				if (forwardText != null) {
					sb = sb.append(":").append(forwardText);
				}

				SpannableString ss = new SpannableString(sb.toString());
				ss.setSpan(new ForegroundColorSpan(mContext.getResources()
						.getColor(R.color.title_name)), 0,
						forwardText != null ? forwardName.length() + 1 : forwardName.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.blogForwardText.setText(ss);

				LinkUtil.addForeGroundColorSpan(holder.blogForwardText,
						Util.getAtPattern());
				LinkUtil.addForeGroundColorSpan(holder.blogForwardText,
						Util.getSharePattern());

				String tImageUrl = transmitContent.getPicture();
				String tVoiceUrl = transmitContent.getVoice();
				boolean hastImg = TextUtils.isEmpty(tImageUrl) ? false : true;
				boolean hastVoice = TextUtils.isEmpty(tVoiceUrl) ? false : true;

				// Mirrors the own-content layout cases, but uses forwardImageViewListener so the
				// blog's own image listener keeps its URLs.
				if (hastVoice) {
					holder.blogForwardVoiceLayout.setVisibility(View.VISIBLE);
					holder.blogForwardVoiceTag.setText(SpaceUtils
							.getTabNameById(transmitContent.getTabId()));
					holder.blogForwardVoiceTime
							.setText(mContext.getString(
									R.string.voice_length,
									SpaceUtils.getFormatedVoiceTime(transmitContent
											.getVoiceLength())));

					// Same position test as the own voice, so a row with both voices would show
					// both progress bars while playing.
					if (voicePlayPosition == position) {
						holder.blogForwardVoiceProgress
								.setVisibility(View.VISIBLE);
						holder.blogForwardVoiceIndicator
								.setVisibility(View.INVISIBLE);
					} else {
						holder.blogForwardVoiceProgress
								.setVisibility(View.GONE);
						holder.blogForwardVoiceIndicator
								.setVisibility(View.VISIBLE);
					}

					if (hastImg) {
						holder.blogForwardPicture.setVisibility(View.VISIBLE);
						holder.blogForwardPicture2.setVisibility(View.GONE);
						setImageView(holder.blogForwardPicture, tImageUrl,
								false, false);
						holder.forwardImageViewListener.setUrl(tImageUrl, tVoiceUrl);
						holder.blogForwardVoiceLayout.setOnClickListener(holder.forwardImageViewListener);
					} else {
						holder.blogForwardPicture.setVisibility(View.GONE);
						holder.blogForwardPicture2.setVisibility(View.GONE);
						// Shares the row's playClickListener; getVoiceUrl takes the blog's own
						// voice before the forwarded one, so tapping here plays the forwarded
						// voice only when the blog has none.
						holder.playClickListener.position = position;
						holder.blogForwardVoiceLayout.setOnClickListener(holder.playClickListener);
					}
				} else {
					holder.blogForwardVoiceLayout.setVisibility(View.GONE);
					if (hastImg) {
						holder.blogForwardPicture2.setVisibility(View.VISIBLE);
						setImageView(holder.blogForwardPicture2, tImageUrl,
								false, true);
						holder.forwardImageViewListener.setUrl(tImageUrl, tVoiceUrl);
						holder.blogForwardPicture2.setOnClickListener(holder.forwardImageViewListener);
					} else {
						holder.blogForwardPicture2.setVisibility(View.GONE);
					}
				}
			}
		} else {
			holder.blogForwardLayout.setVisibility(View.GONE);
		}

		int count = blog.getCommentNum();
		holder.blogCommentTimes.setText(mContext.getString(
				R.string.comments_num, count));

		if (comments != null && !comments.isEmpty()) {
			holder.blogCommentDevider.setVisibility(View.VISIBLE);
			holder.blogCommentList.setVisibility(View.VISIBLE);
			// Cleared first because a recycled row still holds the previous blog's comment views.
			// A new TextView is built for each comment on every bind.
			holder.blogCommentList.removeAllViews();

			for (Comment comment : comments) {
				boolean hasCommentVoice = (!TextUtils.isEmpty(comment
						.getVoice())) ? true : false;
				holder.blogCommentList.addView(getComment(comment.getName(),
						comment.getContent(), hasCommentVoice));
			}
		} else {
			holder.blogCommentList.setVisibility(View.GONE);
			holder.blogCommentDevider.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * With needBig and not a head, the view's existing LayoutParams are resized in place, which
	 * needs the image view's parent to be a RelativeLayout. The size is image_size_230 on wifi and
	 * image_size_80 otherwise. The placeholder follows the same wifi test.
	 */
	private void setImageView(ImageView imageView, String imageUrl,
			boolean isHead, boolean needBig) {
		Drawable image = mAsyncImageLoader.loadDrawable(imageUrl, isHead,
				needBig);
		if (!isHead && needBig) {

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView
					.getLayoutParams();
			if (mAsyncImageLoader.isWifi) {
				Log.d("listAdapter", "in wifi");
				lp.height = this.dimen230;
				lp.width = this.dimen230;
			} else {
				Log.d("listAdapter", "in gprs 3g");
				lp.height = this.dimen80;
				lp.width = this.dimen80;
			}
		}

		if (image != null) {
			imageView.setImageDrawable(image);
		} else if (mAsyncImageLoader.isWifi) {
			// wifi情况下,直接设置230图片
			imageView.setImageResource(R.drawable.default_pic_230);
		} else {
			imageView.setImageResource(R.drawable.default_pic_small);
		}
	}

	/**
	 * Makes the next setData replace the list and recompute the page count, and makes canGetMore
	 * true (0 < 1).
	 */
	public void reset() {
		curPage = 1;
		mTotalPage = 1;
	}

	/**
	 * Builds a single-line, end-ellipsized comment row. The colored span covers the name plus its
	 * colon: "abc" and "ok" give "abc:ok" colored 0..4.
	 */
	private TextView getComment(String name, String content,
			boolean hasCommentVoice) {
		StringBuffer sb = new StringBuffer(name);
		sb.append(":").append(content);

		SpannableString ss = new SpannableString(sb);
		ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(
				R.color.title_name)), 0, name.length() + 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView tv = new TextView(mContext);
		tv.setLayoutParams(llp);
		tv.setText(ss);

		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setTextColor(mContext.getResources().getColor(
				R.color.default_text_color));
		// The voice tag is drawn to the right of the text when the comment has a voice URL.
		if (hasCommentVoice) {
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.tag_voice, 0);
		}
		return tv;
	}

	/**
	 * Carries the picture and voice URLs of one row to MultiImageViewActivity under "image_extra"
	 * and "voice_extra". The voice value is whatever getView passed, which may be empty or null
	 * for picture-only blogs.
	 */
	private class ImageViewerListener implements View.OnClickListener {

		private String suffixPicUrl;
		private String suffixVoiceUrl;

		public void setUrl(String suffixPicUrl, String suffixVoiceUrl) {
			this.suffixPicUrl = suffixPicUrl;
			this.suffixVoiceUrl = suffixVoiceUrl;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, MultiImageViewActivity.class);
			intent.putExtra("image_extra", suffixPicUrl);
			intent.putExtra("voice_extra", suffixVoiceUrl);
			mContext.startActivity(intent);
		}
	}

	/**
	 * A tap on a different row than the player's current one stops the player first. A tap on the
	 * same row is ignored while the voice is downloading. Otherwise playing pauses and clears
	 * voicePlayPosition, paused resumes and marks this row, and stopped starts playString with
	 * this row's URL. Starting leaves voicePlayPosition unchanged here.
	 */
	private class PlayClickListener implements View.OnClickListener {
		int position;

		@Override
		public void onClick(View v) {
			if (mVoicePlayer.isPause() && mVoicePlayer.getPlayPosition() != position) {
				mVoicePlayer.stopPlay();
			}

			if (mVoicePlayer.getPlayPosition() != position) {
				mVoicePlayer.stopPlay();
			} else if (mVoicePlayer.isDownload()) { // 正在下载时忽略
				return;
			}

			if (mVoicePlayer.isPlay()) {
				mVoicePlayer.pause();
				voicePlayPosition = -1;
				RadioListAdapter.this.notifyDataSetChanged();
			} else if (mVoicePlayer.isPause()) {
				mVoicePlayer.continuePlay();
				voicePlayPosition = position;
				RadioListAdapter.this.notifyDataSetChanged();
			} else { // 停止状态
				mVoicePlayer.playString(getVoiceUrl(position), position);
			}
		}
	}

	/**
	 * Returns the blog's own voice URL, else the forwarded voice URL, else null.
	 */
	private String getVoiceUrl(int position) {
		List<Blog> blogs = mBlogInfo.getBlogList();
		Blog blog = blogs.get(position);
		BlogContent content = blog.getContent();
		String voiceStr = content.getVoice();
		if (TextUtils.isEmpty(voiceStr)) {
			TransmitContent trContent = content.getTransmit();
			if (trContent != null && !TextUtils.isEmpty(trContent.getVoice())) {
				voiceStr = trContent.getVoice();
			} else {
				voiceStr = null;
			}
		}
		return voiceStr;
	}

	/**
	 * Change callbacks are dropped while mNeedNotify is false; the scroll-idle refresh then covers
	 * them. Invalidation is always forwarded.
	 */
	private class MyDataSetObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			if (mNeedNotify) {
				notifyDataSetChanged();
				LogUtil.info("notifyDataSetChanged()-ob");
			}
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	}

	/**
	 * Views of one row, looked up once at inflation. Own and forwarded content each have a small
	 * picture shown with voice and a large picture shown without it.
	 */
	static class ViewHolder {
		TextView shareToCircle;
		ImageView userPortrait;
		TextView userName; // 博客头部用户名字显示
		TextView blogCreateTime; // 博客头部创建完成时间
		ImageView blogPicture; // 博客图片显示
		ImageView blogPicture2; // 另外一种博客图片显示
		TextView blogText; // 博客文字显示
		TextView blogVoiceText; // 博客语音显示的文字
		TextView blogVoiceTag; // 博客标签显示
		TextView blogVoiceTime; // 语音播放时间
		TextView blogPlace; // 博客位置
		RelativeLayout blogVoiceLayout; // 博客语音布局

		RelativeLayout blogForwardLayout; // 转发博客布局
		TextView blogForwardText;
		ImageView blogForwardPicture;
		ImageView blogForwardPicture2;
		TextView blogForwardVoiceText;
		TextView blogForwardVoiceTime;
		TextView blogForwardVoiceTag;
		RelativeLayout blogForwardVoiceLayout; // 转发语音布局

		TextView blogClickTimes; // 博客点击次数
		TextView blogCommentTimes; // 评论次数

		RelativeLayout blogCommentLayout; // 评论布局
		LinearLayout blogCommentList; // 评论内容
		ProgressBar blogVoiceProgress; // 语音博客进度条
		ProgressBar blogForwardVoiceProgress; // 转发语音博客进度条
		ImageViewerListener imageViewListener;
		ImageViewerListener forwardImageViewListener;
		ImageView blogVoiceIndicator;
		ImageView blogForwardVoiceIndicator;
		View blogCommentDevider;
		PlayClickListener playClickListener;
	}

	/**
	 * Out-of-range positions and a missing info object are ignored. The blog is removed from the
	 * list held by mBlogInfo, and curPage and mTotalPage keep their values.
	 */
	public void removeBlogAtSpecifiedPos(int position) {
		if (this.mBlogInfo != null) {
			List<Blog> blogList = this.mBlogInfo.getBlogList();
			if (position >= 0 && position < blogList.size()) {
				blogList.remove(position);
				this.notifyDataSetChanged();
			}
		}
	}
}
