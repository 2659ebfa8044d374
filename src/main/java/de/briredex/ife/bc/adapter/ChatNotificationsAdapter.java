package de.briredex.ife.bc.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.MyChatRoomModel;

import java.util.ArrayList;
import java.util.List;

public class ChatNotificationsAdapter extends BaseAdapter {
    private List<MyChatRoomModel> items;
    private Context cntx;

    /**
     * The LayoutInflater used for creating Views.
     */
    private final LayoutInflater layoutInflater;

    public ChatNotificationsAdapter(Context cntx, List<MyChatRoomModel> items) {
        super();

        this.cntx = cntx;
        this.items = new ArrayList<MyChatRoomModel>(items);

        layoutInflater = (LayoutInflater) this.cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public void update(List<MyChatRoomModel> chatRooms) {
        L.i("Updating chat rooms - total amount: " + chatRooms.size());
        if (items != null && items.size() > 0) {
            items.clear();
        }
        if (items == null) {
            items = new ArrayList<MyChatRoomModel>(chatRooms);
        } else {
            items.addAll(chatRooms);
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
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View v, ViewGroup vg) {
        Holder holder;

        if (v == null) {
            v = layoutInflater.inflate(R.layout.chat_notification_item, null);
            holder = new Holder();
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.description = (TextView) v.findViewById(R.id.messages);

            v.setBackgroundResource(R.drawable.list_catalog_item_bg);

            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }

        MyChatRoomModel room = getItem(position);

        if (room != null) {
            holder.title.setText(room.Name);
            int unreadCount = FE.chatManager.notificationsCountForChat(room.ChatRoomID);
            if (unreadCount == 1) {
                holder.description.setText(String.format(
                        Helper.getLanguageResource(this.cntx, R.string.chat_notification_unread_message,
                                "chat.notification.unread.message"), unreadCount));
            } else {
                holder.description.setText(String.format(
                        Helper.getLanguageResource(this.cntx, R.string.chat_notification_unread_messages,
                                "chat.notification.unread.messages"), unreadCount));
            }
        }

        return v;
    }

    public static class Holder {
        public TextView title;
        public TextView description;

    }
}
