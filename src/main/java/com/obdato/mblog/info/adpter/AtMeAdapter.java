/*
 * Lists the comments and mentions aimed at the current user, loaded from the server in pages of
 * 20. setData takes each AtMeList response: the first loads replace the rows and fix the page
 * total, and later loads append. canGetMore tells the caller whether to ask for another page.
 * getView binds each AtMeItem into a recycled row held by an AtMeHolder. getLastAtMeTime reads the
 * comment time of the first row.
 */
package com.obdato.mblog.info.adpter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.info.entity.AtMeItem;
import com.obdato.mblog.info.entity.AtMeList;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.WebImageView;

import java.util.List;

/**
 * 提及我的Adpter
 * 
 */
public class AtMeAdapter extends BaseAdapter {

	private Context mContext;

	// 数据总页数
	private int mPageTotal;

	// 当前加载的页数
	public int mPage;

	// 加载的数据
	private List<AtMeItem> mAtMetionsData;

	public AtMeAdapter(Context context, List<AtMeItem> data) {
		mAtMetionsData = data;
		mContext = context;
	}
	
	public AtMeAdapter(Context context) {
		this.mContext = context;
	}
	
	public void setData(AtMeList data) {
		List<AtMeItem> items = data.getFmeInfos();
		if (items != null) {
			// While fewer than two loads are counted, or nothing is held yet, the incoming list
			// replaces the rows and the page total is recomputed; otherwise the items are appended
			// to the held list.
			if (mAtMetionsData == null || mPage < 2) {
				mAtMetionsData = items;
				int total = data.getFmeTotal();// 数据总数
				// Rounds up: a total of 45 gives 45 / 20 = 2 with remainder 5, so 3 pages; a total
				// of 40 gives exactly 2.
				int size = total / 20;// 20 为一页加载的数据条数
				if (total % 20 > 0) {
					size ++;
				}
				mPageTotal = size;// 计算总页数
			} else {
				mAtMetionsData.addAll(items);
			}
			// Skipped when the response has no item list, so an empty response neither changes the
			// rows nor advances the page count.
			mPage++;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Unlike setData, this neither advances mPage nor calls notifyDataSetChanged. When nothing is
	 * held yet, the adapter keeps the caller's own list, so later appends also change that list.
	 */
	public void addAll(List<AtMeItem> items) {
		if (mAtMetionsData == null) {
			mAtMetionsData = items;
		} else {
			mAtMetionsData.addAll(items);
		}
	}

	/**
	 * 是否还有更多的数据项
	 * 
	 * @return
	 */
	public boolean canGetMore() {
		// True while mPage <= mPageTotal. With 3 pages it stays true through mPage 3 and turns
		// false at 4; with a total of 0 it is true only while mPage is 0.
		if (mPage-1 < mPageTotal) {
			return true;
		}
		return false;
	}

	@Override
	public int getCount() {
		return mAtMetionsData == null ? 0 : mAtMetionsData.size();
	}

	@Override
	public Object getItem(int position) {
		if (mAtMetionsData == null || mAtMetionsData.size() == 0)
			return null;

		return mAtMetionsData.get(position);
	}

	@Override
	public long getItemId(int postion) {
		return postion;
	}

	@Override
	public View getView(int postion, View convertView, ViewGroup viewGroup) {
		AtMeHolder holder;
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.info_at_me_list_item, null);

			holder = new AtMeHolder();
			holder.headPortrait = (WebImageView) convertView
					.findViewById(R.id.user_portrait);
			holder.userSource = (TextView) convertView
					.findViewById(R.id.user_source_text);// 用户来源
			holder.username = (TextView) convertView.findViewById(R.id.user_name);// 用户名称
			holder.blogCreateTime = (TextView) convertView
					.findViewById(R.id.blog_create_time);// 广播发布时间
			holder.content = (TextView) convertView
					.findViewById(R.id.content_text);// 内容

			convertView.setTag(holder);
		} else {
			holder = (AtMeHolder) convertView.getTag();
		}

		AtMeItem atMeItem = mAtMetionsData.get(postion);
		holder.userSource.setVisibility(View.GONE);
		holder.username.setText(atMeItem.getName());// 用户姓名
		holder.blogCreateTime.setText(Util.getTimeText(atMeItem.getCommentTime()));// 评论创建时间
		holder.content.setText(atMeItem.getContent());// 评论内容
		
		// The default head is set before the URL load so a recycled row never keeps the previous
		// user's portrait, and rows with no head URL show only the default.
		holder.headPortrait.setImageResource(R.drawable.default_head_small);// 默认头像
		if (!TextUtils.isEmpty(atMeItem.getHead())) {
			holder.headPortrait
					.setImageUrl(SpaceUtils.getOriginalUrl(atMeItem.getHead()),
							SpaceUtils.getCachePortraitFile(atMeItem.getHead()),
							R.drawable.default_head_small);
		}
		return convertView;
	}

	static class AtMeHolder {
		private WebImageView headPortrait; // 头像
		private TextView username;// 姓名
		private TextView userSource;// 用户位置
		private TextView blogCreateTime;// 广播创建时间
		private TextView content; // 我的评论内容
	}

	/**
	 * 获取最后一条广播时间
	 * @return
	 */
	public long getLastAtMeTime() {
		// Returns 0 when no rows are held, because getItem returns null for a null or empty list.
		AtMeItem atMeItem = (AtMeItem) getItem(0);
		return atMeItem == null ? 0 : atMeItem.getCommentTime();
	}
}
