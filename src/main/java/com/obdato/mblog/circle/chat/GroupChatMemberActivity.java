/*
 * Shows the members of a group chat that the caller passes in, and opens a member's profile when
 * one is tapped. onCreate reads the parcelable member list from the EXTRA_MEMBERS intent extra and
 * then attaches an inner adapter that reads the same members field. The rows on screen and the
 * click handler therefore index one list object. The back button finishes the activity.
 */
package com.obdato.mblog.circle.chat;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdato.mblog.R;
import com.obdato.mblog.circle.chat.entity.JoinedRoomUserInfo;
import com.obdato.mblog.radio.RadioUserMainActivity;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.widget.WebImageView;

import java.util.List;

public class GroupChatMemberActivity extends ListActivity implements View.OnClickListener {
	public static final String EXTRA_MEMBERS = "members";

	/**
	 * Stays null when the caller sends no EXTRA_MEMBERS, and the adapter then reports zero rows.
	 */
	private List<JoinedRoomUserInfo> members = null;
	private GroupMemberAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		members = this.getIntent().getParcelableArrayListExtra(EXTRA_MEMBERS);
		setContentView(R.layout.circle_chat_members);

		findViewById(R.id.backBtn).setOnClickListener(this);

		adapter = new GroupMemberAdapter();
		this.getListView().setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			this.finish();
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Positions map straight onto members because nothing here adds header views to this list,
		// and the row count comes from the same list.
		JoinedRoomUserInfo item = members.get(position);

		Intent intent = new Intent(this, RadioUserMainActivity.class);
		// The profile screen receives the member's getMimier value and nickname under these two
		// keys.
		intent.putExtra("user_info_obdato", item.getMimier());
		intent.putExtra("user_info_name", item.getNickname());
		startActivity(intent);
	}
	
	class GroupMemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return members == null ? 0 : members.size();
		}

		@Override
		public Object getItem(int position) {
			return members == null ? null : members.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GroupMemberHolder holder;
			// A row is inflated only once, and its avatar and name views are cached in a holder
			// tag. Recycled rows reuse the holder and only rebind the data below.
			if (convertView == null) {
				holder = new GroupMemberHolder();
				convertView = LayoutInflater.from(GroupChatMemberActivity.this).inflate(R.layout.circle_member_item,
						null);
				holder.headPortrait = (WebImageView) convertView.findViewById(R.id.avatar);
				holder.nickname = (TextView) convertView.findViewById(R.id.username);
				convertView.setTag(holder);
			} else {
				holder = (GroupMemberHolder) convertView.getTag();
			}

			JoinedRoomUserInfo item = members.get(position);
			// When the avatar is empty the image is reset to the default head, so a recycled row
			// never keeps the previous member's picture.
			if (!TextUtils.isEmpty(item.getAvatar())) {
				holder.headPortrait.setImageUrl(SpaceUtils.getOriginalUrl(item.getAvatar()),
						SpaceUtils.getCachePortraitFile(item.getAvatar()), R.drawable.default_head_small);
			} else {
				holder.headPortrait.setImageResource(R.drawable.default_head_small);
			}

			holder.nickname.setText(item.getNickname());

			return convertView;
		}

	}

	static class GroupMemberHolder {
		private WebImageView headPortrait;
		private TextView nickname;
	}

}
