/*
 * Binds contact-request messages to rows showing the requester's portrait, name, latest dynamic,
 * picture and voice icons, time and a tip line, plus agree and refuse buttons. Each
 * ApplyContactDynamicMessage supplies its data through its content item. One caller-supplied click
 * listener is attached to both buttons of every row. Each bind stores the row's message as the
 * buttons' tag, so the listener can tell from the clicked view which request to act on.
 */
package com.obdato.mblog.info.adpter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.info.entity.ApplyContactDynamicItem;
import com.obdato.mblog.info.entity.ApplyContactDynamicMessage;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.WebImageView;

import java.util.List;

public class VerificationRequestAdapter extends BaseAdapter {
	private Context context;
	private List<ApplyContactDynamicMessage> list;
	private OnClickListener clickListener;

	public VerificationRequestAdapter(List<ApplyContactDynamicMessage> list, Context context, OnClickListener listener) {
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
			convertView = inflater.inflate(R.layout.info_verification_request_item, null);
			holder = new VerificationHolder();
			holder.headImage = (WebImageView) convertView.findViewById(R.id.head_portrait);
			holder.nickname = (TextView) convertView.findViewById(R.id.nicknameTxt);
			holder.lastBlog = (TextView) convertView.findViewById(R.id.lastBlogTxt);
			holder.typeImage = (ImageView) convertView.findViewById(R.id.tagImage);
			holder.typeVoice = (ImageView) convertView.findViewById(R.id.tagVoice);
			holder.timestamp = (TextView)convertView.findViewById(R.id.timeStampTxt);
			holder.verifyText = (TextView)convertView.findViewById(R.id.verify_text);
			holder.agreeBtn = (Button)convertView.findViewById(R.id.agreeBtn);
			// The listener is attached only when the row is inflated because it is the same for
			// every row; only the tags change on rebinding.
			holder.agreeBtn.setOnClickListener(clickListener);
			holder.refuseBtn = (Button)convertView.findViewById(R.id.refuseBtn);
			holder.refuseBtn.setOnClickListener(clickListener);
			convertView.setTag(holder);
		} else {
			holder = (VerificationHolder) convertView.getTag();
		}

		final ApplyContactDynamicMessage msg = list.get(position);
		final ApplyContactDynamicItem item = msg.getContent();
		// Only the exact string "1" shows an icon. The explicit hide is needed because recycled
		// rows may still show icons from an earlier message.
		if ("1".equals(item.getPicture())) {
			holder.typeImage.setVisibility(View.VISIBLE);
		} else {
			holder.typeImage.setVisibility(View.GONE);
		}
		if ("1".equals(item.getVoice())) {
			holder.typeVoice.setVisibility(View.VISIBLE);
		} else {
			holder.typeVoice.setVisibility(View.GONE);
		}
		// With a head value, the WebImageView gets the original URL, a cached portrait file and
		// the default portrait as fallback. Without one, the default image is set directly.
		if(!TextUtils.isEmpty(item.getHead())){
			holder.headImage.setImageUrl(SpaceUtils.getOriginalUrl(item.getHead()), SpaceUtils.getCachePortraitFile(item.getHead()),
					R.drawable.default_head_small);
		} else {
			holder.headImage.setImageResource(R.drawable.default_head_small);
		}
		holder.nickname.setText(item.getName());
		holder.lastBlog.setText(item.getNewDynamic());
		// 朋友请求验证界面
		holder.verifyText.setText(context.getString(R.string.verification_add_contact_tip, UserInfoManager.getName(),
				item.getName()));
		// create_time is parsed as a long before formatting. A null or non-numeric value makes
		// Long.valueOf throw NumberFormatException, and the row fails to bind.
		holder.timestamp.setText(Util.getTimeText(Long.valueOf(item.getCreate_time())));
		// The tags are rewritten on every bind because a recycled row would otherwise hand the
		// previous message to the click listener.
		holder.agreeBtn.setTag(msg);
		holder.refuseBtn.setTag(msg);

		return convertView;
	}
	

	static class VerificationHolder {
		private WebImageView headImage;
		private TextView nickname;
		private TextView lastBlog;
		private ImageView typeVoice;
		private ImageView typeImage;
		private TextView timestamp;
		private TextView verifyText;
		private Button agreeBtn;
		private Button refuseBtn;
	}

}
