/*
 * Lists favourites categories in FavoritesActivity: row 0 is audio, row 1 is video. On attach it
 * registers itself as the activity's listFragment and takes the activity as its
 * OnSelectedListener. It also styles the list and checks the row stored in
 * FavoritesActivity.selectedFavorites. The adapter builds the rows and marks the selected one. A
 * click is passed on only when that category has favourites.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.FavoritesActivity;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;

public class FavoritesListFragment extends ListFragment {
	
	private OnSelectedListener listener;
    public static final String TAG = "FavoritesListFragment";

    public void setOnSelectedListener(OnSelectedListener listener){
        this.listener = listener;
    }
	
	@Override
	public void onActivityCreated (Bundle savedInstance){

        super.onActivityCreated(savedInstance);

		// The instance with id R.id.list stays hidden unless both audio and video favourites
		// exist.
		if (getId()==R.id.list && !FE.favorites.haveBothFavorites()) {
			getView().setVisibility(View.GONE);
		}

        ((FavoritesActivity)getActivity()).listFragment = this;

        try {
            // If the activity does not implement OnSelectedListener, a warning is logged and
            // listener stays null.
            setOnSelectedListener((FavoritesListFragment.OnSelectedListener) getActivity());
        } catch (ClassCastException e) {
            L.w(TAG, "Activity[" + getActivity().getClass().getSimpleName() + "] not implement OnSelectedListener interface");
        }

        getListView().setVerticalScrollBarEnabled(false);
        setListAdapter(new FavoritesListAdapter(getActivity()));
        // The initial checked row comes from the static FavoritesActivity.selectedFavorites.
        getListView().setItemChecked(FavoritesActivity.selectedFavorites, true);

        getListView().setHorizontalScrollBarEnabled(false);
        getListView().setVerticalScrollBarEnabled(false);
        getListView().setDividerHeight(0);
        getListView().setFadingEdgeLength(0);
        getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        // A transparent selector hides the default highlight, and the selected row is shown by the
        // marker image in getView.
        getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Single choice mode on tablets lets setItemChecked keep one row checked. Other devices
        // keep the list's default choice mode.
        if (FE.isTablet()) {
            getListView().setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
        }
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    makeSelection(position);
	}

	private class FavoritesListAdapter extends BaseAdapter {

	    private Context context;
	    private final LayoutInflater inflater;
	    /**
	     * Read from the settings_count resource. Positions past 1 get empty text.
	     */
	    private int itemCount;
		
		public FavoritesListAdapter(Context context) {
	        this.context = context;
	        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        itemCount = this.context.getResources().getInteger(R.integer.settings_count);
	    }

		@Override
		public int getCount() {
	        return itemCount;
		}

		@Override
		public Object getItem(int position) {
		    // Rows are identified only by position, and getItemId returns that position.
		    return null;
		}

		@Override
		public long getItemId(int position) {
		     return position;
		}

		@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
            View rootView = convertView;
            if (null == rootView) {
                rootView = inflater.inflate(R.layout.search_item, null);
            }

			TextView text = (TextView) rootView.findViewById(R.id.search_item_text);
			text.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text));
	
		    switch (position) {
		        case 0:
                    L.i(TAG, "Audio favorites displayed");
		            text.setText(Helper.getLanguageResource(getActivity(), R.string.audio_favorites, "audio.favorites"));
		            break;
		        case 1:
                    L.i(TAG, "Video favorites displayed");
		            text.setText(Helper.getLanguageResource(getActivity(), R.string.video_favorites, "video.favorites" ));
		            break;
		        default:
		            text.setText("");
		    }

            ImageView imageView = (ImageView) rootView.findViewById(R.id.search_item_selector);
            // The marker follows the static selection, so redrawn rows pick up any change to
            // FavoritesActivity.selectedFavorites.
            if (position == FavoritesActivity.selectedFavorites) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }

            return rootView;
    	}

	}

    /**
     * Checks the row and notifies the listener only when the clicked category has favourites.
     * Position 1 with no video favourites is ignored, while position 0 with audio favourites is
     * checked and passed on. FavoritesActivity.selectedFavorites is not changed here.
     */
    private void makeSelection(int position) {
        if((position == 0 && FE.favorites.hasAudioFavorites()) || (position == 1 && FE.favorites.hasVideoFavorites())){
            getListView().setItemChecked(position, true);
            listener.onSelected(position);
        }
    }

    /**
     * Implemented by the host activity and receives the chosen row position, 0 or 1.
     */
    public interface OnSelectedListener {
        public void onSelected(int position);
    }
}
