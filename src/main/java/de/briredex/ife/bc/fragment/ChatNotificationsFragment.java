/*
 * Shows a grid of the chat rooms that the chat manager lists as inactive, and opens the chosen one
 * in ChatActivity. On each resume, if any inactive rooms exist, it fetches the chat list and
 * rebuilds chatRooms from the inactive ids. Ids containing "/ChatRoom/" that have a cached data
 * model become new models titled from the cache; the others are matched against the fetched list.
 * The adapter, created in onCreateView, and the click listener both work on the same chatRooms
 * list. The listener is created lazily, dropped on pause and reattached on resume, and with no
 * inactive rooms the fragment backs out at once.
 */
package de.briredex.ife.bc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.ChatActivity;
import de.briredex.ife.bc.adapter.ChatNotificationsAdapter;
import de.briredex.ife.bc.manager.ImageManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.MyChatRoomModel;
import de.briredex.ife.bc.network.chat.ChatListRequest;

import java.util.ArrayList;
import java.util.List;

public class ChatNotificationsFragment extends BaseFragment {

    private NetworkImageView image_bg;
    private ChatNotificationsAdapter adapter;
    private GridView items;
    private AdapterView.OnItemClickListener listener;
    /**
     * Owned by the fragment and handed to the adapter, which is later updated with this same list;
     * click positions index straight into it, so it must stay in step with what the grid shows.
     */
    private List<MyChatRoomModel> chatRooms = new ArrayList<MyChatRoomModel>();

    // region Lifecicle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (FE.isTablet()) {
            // On tablets the theme bitmap is registered under a key whose name is repeated in the
            // URL below; if loading fails, the bundled drawable is shown.
            ImageManager.getInstance().putDefaultImageForKey("chat_notification_bg", ThemeManager.getBitmap("chat_notification_bg"));
            image_bg.setErrorImageResId(R.drawable.theme_chat_notification_bg);
            String url = "http://chat_notification_bg";
            image_bg.setImageUrl(url, ImageManager.getInstance().getImageLoader());
        } else {
            // onActivityCreated runs after onCreateView, so getView() already holds the inflated
            // layout here.
            getView().findViewById(R.id.category_image_frame).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        items.setOnItemClickListener(null);
        // Clearing the cached listener makes getListener build a new one on the next resume.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        items.setOnItemClickListener(getListener());

        // The request is only sent while the chat manager still reports inactive rooms; otherwise
        // there is nothing to list and the host activity is backed out of.
        if (FE.chatManager.inactiveCount() > 0) {
            FE.getApplicationQueue().add(new ChatListRequest(new Response.Listener<List<MyChatRoomModel>>() {
                @Override
                public void onResponse(List<MyChatRoomModel> chats) {

                    // The list is emptied before rebuilding, so repeated resumes don't stack
                    // duplicate entries.
                    if (ChatNotificationsFragment.this.chatRooms.size() > 0) {
                        ChatNotificationsFragment.this.chatRooms.clear();
                    }

                    // inactiveCount() is re-read on every pass, and rooms are added in the
                    // manager's inactive order.
                    for (int i = 0; i < FE.chatManager.inactiveCount(); i++) {
                        String cId = FE.chatManager.getInactiveAtIndex(i);
                        if (cId.contains("/ChatRoom/") && FE.getDataModelFromCache(cId) != null) {
                            DataModel notification = FE.getDataModelFromCache(cId);
                            MyChatRoomModel chat = MyChatRoomModel.initWithID(cId);
                            chat.Name = notification.getTitle();
                            ChatNotificationsFragment.this.chatRooms.add(chat);
                        } else {
                            // Fallback for ids without a cached model: every fetched chat whose
                            // ChatRoomID equals the id is added, none if nothing matches, and more
                            // than one if the response repeats a room.
                            for (MyChatRoomModel chat : chats) {
                                if (chat.ChatRoomID.equals(cId)) {
                                    ChatNotificationsFragment.this.chatRooms.add(chat);
                                }
                            }
                        }
                        // Both calls sit inside the loop, so they run once per inactive id; if the
                        // count has dropped to zero by the time the response arrives, neither
                        // runs.
                        ChatNotificationsFragment.this.adapter.update(ChatNotificationsFragment.this.chatRooms);
                        ChatNotificationsFragment.this.items.setOnItemClickListener(getListener());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            }));
        } else {
            getActivity().onBackPressed();
        }
    }
    // endregion

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);

        // attachToRoot is false because the fragment manager adds the returned view itself.
        View view = layoutInflater.inflate(R.layout.chat_notifications, viewGroup, false);

        image_bg = (NetworkImageView) view.findViewById(R.id.category_image);
        items = (GridView) view.findViewById(R.id.itemsController);

        adapter = new ChatNotificationsAdapter(getActivity(), chatRooms);
        items.setAdapter(adapter);

        return view;
    }

    /**
     * Returns the cached listener, or builds it when onPause has cleared it or it was never made.
     */
    private AdapterView.OnItemClickListener getListener() {
        if (listener == null) {
            listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The position maps one-to-one onto chatRooms, the list the adapter was built
                    // with.
                    MyChatRoomModel chat = chatRooms.get(position);
                    if (chat != null) {
                        // The chosen room becomes the manager's active room before ChatActivity
                        // starts with its id and title as extras. Finishing the host activity
                        // keeps Back from returning to this list.
                        FE.chatManager.setActiveChatRoomId(chat.ChatRoomID);
                        FE.chatManager.setActiveChatRoom(chat);
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        intent.putExtra("de.briredex.ife.keys.extra.chat.id", chat.ChatRoomID);
                        intent.putExtra("de.briredex.ife.keys.extra.chat.title", chat.Name);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                }
            };

        }
        return listener;
    }

}
