/*
 * Fragments that list one kind of favorite, audio or video, from the shared `FE.favorites` store.
 * `getInstance` builds the matching subclass, sets its type and retains it. `onActivityCreated`
 * registers the fragment in the matching field of `FavoritesActivity` and takes the activity as
 * change callback. `onStart` closes the screen when there is nothing of this type to show.
 * `onSwap` reorders the stored favorites and keeps the audio playback index of the "Favorites"
 * collection pointing at the same track.
 */
package de.briredex.ife.bc.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.activity.FavoritesActivity;
import de.briredex.ife.bc.adapter.FavoritesCollecionFragmentAdapter;
import de.briredex.ife.bc.enums.EnumFavoriteItemType;
import de.briredex.ife.bc.library.listview.DynamicListView;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.FavoriteItem;

import java.security.InvalidParameterException;
import java.util.List;

public class BaseFavoriteFragment extends Fragment
	implements View.OnClickListener, FavoritesCollecionFragmentAdapter.OnFavoriteChangeListener,
	DynamicListView.OnSwapListener
{

	public interface OnFavoriteChangeCallback {
		public void onFavoriteChanged();
	}

	protected FavoritesCollecionFragmentAdapter		adapter;

	public OnFavoriteChangeCallback					callback;

	public EnumFavoriteItemType						favoriteType;

	/**
	 * Any type other than AUDIO or VIDEO, null included, ends in an `InvalidParameterException`.
	 */
	public static BaseFavoriteFragment getInstance(EnumFavoriteItemType pType) {

		BaseFavoriteFragment vInstance = null;

		if (pType == EnumFavoriteItemType.AUDIO) {
			vInstance = new AudioFavoritesFragment();
		} else if (pType == EnumFavoriteItemType.VIDEO) {
			vInstance = new VideoFavoritesFragment();
		}

		if (vInstance == null) {
			throw new InvalidParameterException("Invalid parameter[" + pType
					+ "] EnumFavoriteItemType sent while trying to create BaseFavoriteFragment instance.");
		}

		vInstance.favoriteType = pType;
		vInstance.setArguments(new Bundle());
		// The type is held only in a field and not in the empty arguments Bundle, so it stays set
		// across activity recreation because the instance is retained.
		vInstance.setRetainInstance(true);
		vInstance.setHasOptionsMenu(true);

		return vInstance;
	}

	public BaseFavoriteFragment() {
		super();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// This assumes the host is a `FavoritesActivity` and that the concrete class matches the
		// type; a mismatch throws `ClassCastException`, which is not caught here.
		if (this.favoriteType == EnumFavoriteItemType.AUDIO) {
			((FavoritesActivity) getActivity()).audioFragment = (AudioFavoritesFragment) this;
		} else if (this.favoriteType == EnumFavoriteItemType.VIDEO) {
			((FavoritesActivity) this.getActivity()).videoFragment = (VideoFavoritesFragment) this;
		}

		try {

			// If the activity does not implement the interface, the error is logged and `callback`
			// keeps its previous value, which starts as null.
			callback = (OnFavoriteChangeCallback) getActivity();

		} catch (ClassCastException e) {
			L.e(this.getClass().getSimpleName(), "activity["
				+ getActivity().getClass().getSimpleName()
				+ "] not implement OnFavoriteChangeCallback interface: " + e.getMessage());
		}
	}

	@Override
	public void onStart() {

		final int count = FE.favorites.size();

		// Finishes the activity when there are no favorites at all, or when only the other kind
		// exists. For example, a video fragment finishes when only audio favorites are stored.
		// `super.onStart` still runs afterwards.
		if ((count == 0)
			|| ((this.favoriteType == EnumFavoriteItemType.VIDEO) && FE.favorites
				.haveOnlyAudioFavorites())
			|| ((this.favoriteType == EnumFavoriteItemType.AUDIO) && FE.favorites
				.haveOnlyVideoFavorites())) {
			getActivity().finish();
		}

		super.onStart();
	}

	public List<FavoriteItem> collection() {
		return FE.favorites.getFavoritesByType(this.favoriteType);
	}

	@Override
	public void onSwap(final int fromPosition, final int toPosition) {

		L.d("Drag", "onSwap(" + fromPosition + ", " + toPosition + ") called");

		// The current track id is read before the swap because indices shift during it; afterwards
		// the index is looked up again by id among audio favorites, whatever this fragment's type.
		final String currentTrackId =
			FE.getAudioCollectionStateModelForId("Favorites")
				.currentTrackId();

		FE.favorites.swapItems(favoriteType, fromPosition, toPosition);

		FE
			.getAudioCollectionStateModelForId("Favorites").currentTrackIndex =
			FE.favorites.indexOfTrack(currentTrackId, EnumFavoriteItemType.AUDIO);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void OnFavoriteRemovedAtPosition(String itemId) {

	}

	public void AVOD_ON() {}

	public void AVOD_OFF() {}
}
