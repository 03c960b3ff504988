/*
 * Lists the users attached to a notice. Each row shows a circular avatar, the nickname, an "ID"
 * line with the uid, and a follow button. Rows are recycled through a ViewHolder stored in the
 * view tag.
 */
package com.uc.vadda.ui.me.notice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.entity.User;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.round.FollowView;

import java.util.List;

/**
 * 通知中用户列表的适配器，每项带有关注按钮
 */
public class NoticeUserAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private List<User> users;
	
	private int avatarWidth;
	private int avatarHeight;

	public NoticeUserAdapter(Context context, List<User> users) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.users = users;
		
		// The avatar request size is a 32dp square, computed once.
		avatarWidth = DensityUtil.dpToPx(context, 32.0F);
		avatarHeight = avatarWidth;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids are not stable.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated only when there is no view to reuse; its child views are looked up
		// once and kept in the holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.notice_user_list_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.avatar = (ImageView) convertView.findViewById(R.id.itemLeft);
			holder.nameView = (TextView) convertView.findViewById(R.id.itemName);
			holder.descView = (TextView) convertView.findViewById(R.id.itemDes);
			holder.followView = (FollowView) convertView.findViewById(R.id.itemRightFollow);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final User user = users.get(position);
		String url = user.getAvatar_url();
		ImageLoaderManager.getInstance().displayImageSized(url, holder.avatar, avatarWidth, avatarHeight, 
				ImageLoaderManager.buildCircleOptions(R.drawable.image_default_header));
		
		holder.nameView.setText(user.getNickname());
		holder.descView.setText("ID " + user.getUid());
		// Any rs other than "0" binds the button as already followed.
		holder.followView.bind(user.getUid(), !user.getRs().equals("0"), PageRoutes.PageName.notice_feed.toString(), "UGCMe","", "");

		return convertView;
	}

	class ViewHolder {
		public ImageView avatar;
		public TextView nameView;
		public TextView descView;
		public FollowView followView;
	}
}
