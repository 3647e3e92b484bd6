/*
 * Binds replies to contact requests into rows showing the other party's portrait, name and an
 * agree-or-refuse notice rendered from HTML string resources. The caller's click listener is
 * attached to each row's close button. Every bind tags that button with the row's message so the
 * listener can identify which reply was closed. The notice is chosen from the content item's
 * telephone field.
 */
package com.obdato.mblog.info.adpter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.info.entity.ApplyContactDynamicItem;
import com.obdato.mblog.info.entity.ApplyContactDynamicMessage;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.widget.WebImageView;

import java.util.List;

public class VerificationResponseAdapter extends BaseAdapter {
	private Context context;
	private List<ApplyContactDynamicMessage> list;
	private OnClickListener clickListener;

	public VerificationResponseAdapter(List<ApplyContactDynamicMessage> list, Context context, OnClickListener listener) {
		this.list = list;
		this.context = context;
		this.clickListener = listener;
	}

	@Override
	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return (list == null) ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VerificationHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.info_verification_response_item, null);
			holder = new VerificationHolder();
			holder.headImage = (WebImageView) convertView.findViewById(R.id.head_portrait);
			holder.nickname = (TextView) convertView.findViewById(R.id.nicknameTxt);
			holder.content = (TextView) convertView.findViewById(R.id.contentTxt);
			holder.closeBtn = (Button)convertView.findViewById(R.id.closeBtn);
			// Attached once at inflation, since the listener is shared by all rows; only the tag
			// changes when the row is reused.
			holder.closeBtn.setOnClickListener(clickListener);
			convertView.setTag(holder);
		} else {
			holder = (VerificationHolder) convertView.getTag();
		}

		final ApplyContactDynamicMessage msg = list.get(position);
		final ApplyContactDynamicItem item = msg.getContent();
		// A non-empty head loads the portrait from its original URL with a cache file, and the
		// default portrait serves as the fallback. An empty or null head shows the default
		// directly.
		if(!TextUtils.isEmpty(item.getHead())){
			holder.headImage.setImageUrl(SpaceUtils.getOriginalUrl(item.getHead()), SpaceUtils.getCachePortraitFile(item.getHead()),
					R.drawable.default_head_small);
		} else {
			holder.headImage.setImageResource(R.drawable.default_head_small);
		}
		holder.nickname.setText(item.getName());
		// Rewritten on every bind, so a recycled row's close button refers to the current message
		// rather than the one it showed before.
		holder.closeBtn.setTag(msg);
		// Only the exact string "-1" selects the refusal notice, and any other value, null
		// included, selects the agreement notice. Html.fromHtml turns markup in the chosen
		// resource into styled text.
		if ("-1".equals(item.getTelephone())) {
			 // 朋友请求响应界面拒绝
			holder.content.setText(Html.fromHtml(context.getString(R.string.refuse_add_contact_tip)));
		} else {
			// 朋友请求响应界面同意
			holder.content.setText(Html.fromHtml(context.getString(R.string.agree_add_contact_tip)));
		}

		return convertView;
	}

	static class VerificationHolder {
		private WebImageView headImage;
		private TextView nickname;
		private TextView content;
		private Button closeBtn;
	}

}
