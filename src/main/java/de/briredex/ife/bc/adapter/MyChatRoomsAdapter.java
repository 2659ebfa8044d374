/*
 * Lists chat rooms in a ListView, one row per room with a title, description, user count and a
 * join button. The adapter keeps its own copy of the room list, which update() replaces before
 * asking the list to redraw. getView builds the row views and the button's click handler once per
 * inflated row, then rebinds the data on every call. Tapping join passes the row's ChatRoomID to
 * the listener given at construction.
 */
package de.briredex.ife.bc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.interfaces.OnChatRoomSelectedListener;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.MyChatRoomModel;

import java.util.ArrayList;
import java.util.List;

public class MyChatRoomsAdapter extends BaseAdapter
{

	private Context cntx;
	private final LayoutInflater layoutInflater;
	private OnChatRoomSelectedListener listener;

	public MyChatRoomsAdapter(final Context cntx, final List<MyChatRoomModel> items, final OnChatRoomSelectedListener listener) {
		super();
		this.cntx = cntx;
		this.listener = listener;
		// The caller's list is copied, so later changes to that list do not reach the adapter
		// until update() is called.
		this.items = new ArrayList<MyChatRoomModel>(items);
		layoutInflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private List<MyChatRoomModel> items;

	/**
	 * Empties the held list in place and refills it from the given list, then notifies the view. A
	 * null field is not reached through the constructor, but the null branch rebuilds the list if
	 * it occurs.
	 */
	public void update(List<MyChatRoomModel> items) {
		if (this.items != null && this.items.size() > 0)
		{
			this.items.clear();
		}
		if (this.items == null)
		{
			this.items = new ArrayList<MyChatRoomModel>(items);
		}
		else
		{
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MyChatRoomModel getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is just the row position, so it stays stable only while the list order does not
		// change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.mychat_room_item, null);

			holder = new Holder();
			holder.button = (Button) convertView.findViewById(R.id.mychat_room_buttom);
			holder.title = (TextView) convertView.findViewById(R.id.mychat_room_title);
			holder.description = (TextView) convertView.findViewById(R.id.mychat_room_description);
			holder.users = (TextView) convertView.findViewById(R.id.mychat_room_users);

			holder.button.setText(Helper.getLanguageResource(cntx, R.string.join, "join"));
			holder.button.setTextColor(ThemeManager.getColor(cntx.getResources(), "color.button.text", R.color.color_button_text));
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null && v.getTag() instanceof MyChatRoomModel)
					{
						MyChatRoomModel model = (MyChatRoomModel)v.getTag();
						if (model != null)
						{
							listener.OnSelectChatRoom(model.ChatRoomID);
						}
					}
				}
			});

			View parentView = convertView.findViewById(R.id.mychat_room_frame);
			if (parentView != null)
			{
				parentView.setBackgroundResource(R.drawable.list_catalog_item_bg);
			}
			ThemeManager.setBackground(cntx.getResources(), holder.button, "button.9", R.drawable.theme_button);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		MyChatRoomModel item = getItem(position);
		if (item != null)
		{
			// The room name is followed by the localized "created by" pattern filled with the
			// owner name. For example, a pattern of " by %s" with owner "Ann" turns "Lounge" into
			// "Lounge by Ann".
			holder.title.setText(item.Name +
					String.format(Helper.getLanguageResource(cntx, R.string.mychat_room_item_created_by, "mychat.room.item.created.by"), item.getOwnerName()));
			holder.description.setText(item.Description);
			holder.users.setText(String.format(Helper.getLanguageResource(cntx,
					R.string.users_count_in_chat_room, "users.count.in.chat.room"),
					item.userCount()));
			holder.button.setTag(item);
		}
		return convertView;
	}

	public static class Holder
	{
		public Button button;
		public TextView title;
		public TextView description;
		public TextView users;
	}
}
