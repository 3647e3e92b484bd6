package com.obdato.mblog.circle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.circle.InviteJoinCircleMessageActivity;
import com.obdato.mblog.circle.entity.CirclePublicApplicationItem;
import com.obdato.mblog.circle.entity.CirclePublicApplicationMessage;

import java.util.List;

/**
 * One circle_public_application_item row per circle invitation ("invite_join" mode) or request to
 * join one of my circles ("apply_join" mode), each with agree and refuse buttons. Both buttons
 * carry the row's message as their tag and share the caller's listener.
 */
public class CircleInviteJoinAdapter extends BaseAdapter {
	private List<CirclePublicApplicationMessage> list;
	private Context context;
	private boolean invite;
	private OnClickListener listener;

	public CircleInviteJoinAdapter(List<CirclePublicApplicationMessage> list, Context context, String mode,
			OnClickListener listener) {
		this.list = list;
		this.context = context;
		this.invite = InviteJoinCircleMessageActivity.INVITE_JOIN.equals(mode);
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ApplicationHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.circle_public_application_item, null);
			holder = new ApplicationHolder();
			holder.request = (TextView) convertView.findViewById(R.id.request);
			holder.agreeBtn = (Button) convertView.findViewById(R.id.agreeBtn);
			holder.agreeBtn.setOnClickListener(listener);
			holder.refuseBtn = (Button) convertView.findViewById(R.id.refuseBtn);
			holder.refuseBtn.setOnClickListener(listener);
			convertView.setTag(holder);
		} else {
			holder = (ApplicationHolder) convertView.getTag();
		}
		CirclePublicApplicationMessage message = list.get(position);
		CirclePublicApplicationItem item = message.getContent();
		// An invitation names who invites me; a request names who wants to join. Both name the
		// circle.
		holder.request.setText(context.getString(invite ? R.string.invite_you_join : R.string.wanna_join,
				item.getName(), item.getCircleName()));
		holder.request.setCompoundDrawablesWithIntrinsicBounds(invite ? R.drawable.circle_private_invite
				: R.drawable.circle_requst_join, 0, 0, 0);
		// Set on every bind, because a recycled row's buttons would otherwise act on the message
		// they were first bound to.
		holder.agreeBtn.setTag(message);
		holder.refuseBtn.setTag(message);
		return convertView;
	}

	static class ApplicationHolder {
		private TextView request;
		private Button agreeBtn;
		private Button refuseBtn;
	}
}
