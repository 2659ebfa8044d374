/*
 * Lists the user's chat rooms in a grid and opens the room the adapter reports through
 * OnSelectChatRoom. A ChatListRequest creates or updates a MyChatRoomsAdapter, then switches
 * between the grid, an empty box and a loading indicator. The list is loaded on resume, from the
 * refresh menu item, and after a room turns out to be unavailable. Selecting a room fetches its
 * current state first. An unlocked room is recorded as joined when one of its users carries this
 * installation's id, becomes the manager's active room and opens in ChatActivity; otherwise a
 * dialog is shown. Network callbacks return early once the fragment has no activity, except the
 * list error handler.
 */
package de.briredex.ife.bc.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.Installation;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.activity.ChatActivity;
import de.briredex.ife.bc.adapter.MyChatRoomsAdapter;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.interfaces.OnChatRoomSelectedListener;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ImageManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.MyChatRoomModel;
import de.briredex.ife.bc.network.chat.ChatListRequest;
import de.briredex.ife.bc.network.chat.GetMyChatRoomRequest;

import java.util.List;

public class DetailsAvailableMyChatRoomsFragment extends BaseFragment implements OnChatRoomSelectedListener {

    private NetworkImageView image_bg;
    private View image_frame;

    /**
     * Created on the first non-empty response and then only updated, so it outlives recreated
     * views and is reattached in onActivityCreated.
     */
    private MyChatRoomsAdapter adapter;
    private GridView items;
    private View loading;
    private View empty_box;
    private TextView emptyText;

    // region Lifecicle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tablets load a header background, and phones hide its frame.
        if (FE.isTablet()) {
            String backgroundUrl;
            try {
                // Any failure, including an intent without extras, leaves backgroundUrl null so
                // the themed default is used.
                backgroundUrl = getActivity().getIntent().getExtras().getString("de.briredex.ife.keys.extra.bg");
            } catch (Exception e) {
                backgroundUrl = null;
                L.w("image for background not found");
            }

            Bitmap defaultTabletBitmap = ThemeManager.getBitmap("default_tablet_details_top");
            // Registers the theme bitmap under a key whose name reappears in the URLs below.
            ImageManager.getInstance().putDefaultImageForKey("default_tablet_details_top", defaultTabletBitmap);

            image_bg.setErrorImageResId(R.drawable.theme_default_tablet_details_top);

            // With a background value, the server image is loaded through UrlManager and the
            // default name serves as the error image; without one, the default name is loaded
            // directly.
            if (!TextUtils.isEmpty(backgroundUrl)) {
                String url = "http://default_tablet_details_top";
                image_bg.setErrorImageUrl(url);
                image_bg.setImageUrl(UrlManager.I.getImageUrl(backgroundUrl), ImageManager.getInstance().getImageLoader());
            } else {
                String url = "http://default_tablet_details_top";
                image_bg.setImageUrl(url, ImageManager.getInstance().getImageLoader());
            }
            L.i(this.getClass().getSimpleName(), "background will be load for url[" + backgroundUrl + "]");
        } else {
            image_frame.setVisibility(View.GONE);
        }

        // A fresh fragment starts loading here, and onResume, which follows, sends a second
        // request. A recreated view with an existing adapter shows the grid at once.
        if (adapter == null) {
            startLoadingMyChatList();
        } else {
            items.setAdapter(adapter);
            items.setVisibility(View.VISIBLE);
            empty_box.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        L.i("DetailsAvailableMyChatrooms fragment");
        // Reloads on every resume so rooms that were joined or locked elsewhere show up.
        startLoadingMyChatList();
    }
    // endregion

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);

        View view = layoutInflater.inflate(R.layout.available_mychat_rooms, viewGroup, false);

        image_bg = (NetworkImageView) view.findViewById(R.id.category_image);
        image_frame = view.findViewById(R.id.category_image_frame);

        empty_box = view.findViewById(R.id.empty_box);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        // The text comes from the language resources, with the string name given as the second
        // key.
        emptyText.setText(Helper.getLanguageResource(getActivity(), R.string.available_mychat_rooms_empty, "available_mychat_rooms_empty"));
        emptyText.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text));

        items = (GridView) view.findViewById(R.id.itemsController);
        loading = view.findViewById(R.id.loading_in_progress);

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The refresh item is only made visible while this fragment handles the menu.
        menu.findItem(R.id.ab_menu_refresh).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ab_menu_refresh) {
            // Clears the grid and shows the spinner before reloading; removing the adapter hides
            // stale rows until the response sets it again.
            empty_box.setVisibility(View.GONE);
            items.setVisibility(View.GONE);
            items.setAdapter(null);
            loading.setVisibility(View.VISIBLE);
            startLoadingMyChatList();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startLoadingMyChatList() {
        FE.getApplicationQueue().add(new ChatListRequest(new Response.Listener<List<MyChatRoomModel>>() {
            @Override
            public void onResponse(List<MyChatRoomModel> response) {
                // The response can arrive after the fragment is detached, when there is no
                // activity to build an adapter with.
                if (getActivity() == null) return;

                // A null response only hides the spinner and leaves the grid and empty box as they
                // were.
                if (response != null) {
                    if (response.size() > 0) {
                        if (adapter == null) {
                            // This fragment is passed as the OnChatRoomSelectedListener, so taps
                            // in the grid call OnSelectChatRoom.
                            adapter = new MyChatRoomsAdapter(getActivity(), response, DetailsAvailableMyChatRoomsFragment.this);
                        } else {
                            adapter.update(response);
                        }
                        // Set again each time because the refresh action detaches the adapter from
                        // the grid.
                        items.setAdapter(adapter);
                        items.setVisibility(View.VISIBLE);
                        empty_box.setVisibility(View.GONE);
                    } else {
                        // On an empty result, empty_box is shown until a later non-empty result
                        // or the refresh menu hides it.
                        items.setVisibility(View.GONE);
                        empty_box.setVisibility(View.VISIBLE);
                    }
                }
                // Reached on every success once an activity is present, null response included.
                loading.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On error the empty box is shown, while the grid's visibility is left as it was.
                loading.setVisibility(View.GONE);
                empty_box.setVisibility(View.VISIBLE);
            }
        }));
    }

    @Override
    public void OnSelectChatRoom(String chatroomID) {

        // Fetches the room's current state first, since it may have been locked or removed after
        // the list was loaded.
        FE.getApplicationQueue().add(new GetMyChatRoomRequest(chatroomID, new Response.Listener<MyChatRoomModel>() {
            @Override
            public void onResponse(MyChatRoomModel chat) {
                if (getActivity() == null) {
                    return;
                }

                // A null or locked room is treated the same as a failed request: a dialog, then a
                // fresh list.
                if (chat != null && !chat.IsLocked) {

                    // Checks every user entry; each whose FrontendID equals this installation's id
                    // marks the room as joined, so a repeated entry marks it again.
                    for (int i = 0; i < chat.userList.size(); i++) {
                        L.i("Checking for id match: " + chat.userList.get(i).FrontendID + " == " + Installation.id(getActivity()));
                        if (chat.userList.get(i).FrontendID.equals(Installation.id(getActivity()))) {
                            FE.chatManager.addJoinedChatRooms(chat.ChatRoomID);
                        }
                    }

                    chat.toString();

                    // The manager's active room is set before ChatActivity starts; unlike the
                    // notifications list, this activity stays open underneath.
                    FE.chatManager.setActiveChatRoomId(chat.ChatRoomID);
                    FE.chatManager.setActiveChatRoom(chat);
                    Intent activity = new Intent(getActivity(), ChatActivity.class);
                    activity.putExtra("de.briredex.ife.keys.extra.chat.id", chat.ChatRoomID);
                    activity.putExtra("de.briredex.ife.keys.extra.chat.title", chat.Name);
                    startActivity(activity);
                } else {
                    ((AbstractBase) getActivity()).showMyChatRoomNoAvailableDialog();
                    startLoadingMyChatList();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed lookup is handled like an unavailable room, as long as the fragment
                // still has an activity.
                if (getActivity() == null) {
                    return;
                }
                ((AbstractBase) getActivity()).showMyChatRoomNoAvailableDialog();
                startLoadingMyChatList();
            }
        }));
    }
}
