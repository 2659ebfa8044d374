/*
 * Shows the favorites screen and puts the category list, the audio favorites or the video
 * favorites fragment into the R.id.details container. The static selectedFavorites value controls
 * the choice: -1 is the list, 0 is audio and 1 is video. onCreate sets it from what FE.favorites
 * holds, and onSelected and onFavoriteChanged change it. changeFragment, run from
 * onResumeFragments, then swaps the details pane to match. A dual-pane layout is detected by an
 * R.id.list view, and in that layout case -1 leaves the details pane alone. Back, AVOD, dialog and
 * volume events are passed to whichever favorites fragment is showing.
 */
package de.briredex.ife.bc.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumFavoriteItemType;
import de.briredex.ife.bc.fragment.AudioFavoritesFragment;
import de.briredex.ife.bc.fragment.BaseFavoriteFragment;
import de.briredex.ife.bc.fragment.FavoritesListFragment;
import de.briredex.ife.bc.fragment.VideoFavoritesFragment;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;

public class FavoritesActivity extends AbstractBase implements FavoritesListFragment.OnSelectedListener, BaseFavoriteFragment.OnFavoriteChangeCallback {

    private static final String TAG = "FavoritesActivity";
    /**
     * Static, so the selection outlives this activity instance and carries into the next launch
     * unless back resets it to -1; any value outside -1..1 makes changeFragment throw.
     */
    public static int selectedFavorites = -1;
    /**
     * When non-null, changeFragment reuses this instance (and the audio and video ones below)
     * instead of creating a new fragment.
     */
    public FavoritesListFragment listFragment;
    public AudioFavoritesFragment audioFragment;
    public VideoFavoritesFragment videoFragment;
    /**
     * Read from the "OpenedFromPlayback" intent extra; while true, back on a single pane leaves
     * the activity instead of returning to the category list.
     */
    public boolean openedFromPlayback = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any use of modelId during the base class's onCreate
        // already sees this value.
        modelId = "Favorites";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites);
        L.i("Favorites oncreate " + savedInstanceState);

        this.openedFromPlayback = getIntent().getBooleanExtra("OpenedFromPlayback", false);

        // isDualPane needs the layout inflated by setContentView above; on dual pane an unset
        // selection gets a default, audio (0) winning when both kinds exist, and with no favorites
        // at all the activity finishes.
        if (selectedFavorites < 0 && isDualPane()) {
            if (FE.favorites.haveBothFavorites()) {
                selectedFavorites = 0;
            } else if (FE.favorites.haveOnlyAudioFavorites()) {
                selectedFavorites = 0;
            } else if (FE.favorites.haveOnlyVideoFavorites()) {
                selectedFavorites = 1;
            } else {
                L.e(TAG, "Error while opening favorites activity, nothing in favorites.");
                finish();
            }
        } else if (openedFromPlayback && !isDualPane()) {
            selectedFavorites = 0;
        } else if (FE.favorites.haveOnlyAudioFavorites()) {
            selectedFavorites = 0;
        } else if (FE.favorites.haveOnlyVideoFavorites()) {
            selectedFavorites = 1;
        }

        setupPublicAnnouncementView();

        if (Helper.isHoneycomb()) {
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setTitle(Html.fromHtml(Helper.getLanguageResource(getApplicationContext(), R.string.favorites, "favorites")));
        }
    }

    /**
     * True only when the inflated layout contains an R.id.list view, e.g. a layout with no such
     * view is treated as single pane.
     */
    private boolean isDualPane() {
        return findViewById(R.id.list) != null;
    }


    @Override
    public void onBackPressed() {
        if(!FE.PublicAnnouncementInProgress) {
            // During a public announcement back does nothing; it returns to the list only on a
            // single pane with a kind selected, both kinds present and not opened from playback,
            // otherwise it resets the static state and leaves.
            if (selectedFavorites > -1 && !isDualPane() && FE.favorites.notEmpty() && FE.favorites.haveBothFavorites() && !openedFromPlayback) {
                selectedFavorites = -1;
                changeFragment(true);
            } else {
                openedFromPlayback = false;
                selectedFavorites = -1;
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResumeFragments() {
        // Runs on every resume, so the details pane always matches selectedFavorites, including a
        // value changed while paused or carried over from an earlier instance.
        changeFragment(false);
        super.onResumeFragments();
    }


    /**
     * isGoingBack picks the slide direction, mirrored when FE.isRTL(); e.g. left-to-right layout,
     * forward to audio uses slide_in_right_to_left, while going back uses slide_in_left_to_right.
     * Each case commits only when the wanted fragment is not already in R.id.details, so repeated
     * calls add no transactions.
     */
    private void changeFragment(boolean isGoingBack) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details);
        FragmentTransaction transaction;
        switch (selectedFavorites) {
            case -1:
                // On dual pane the list lives in its own R.id.list view, so -1 does not touch the
                // details pane there.
                if (!isDualPane() && (fragment == null || !(fragment instanceof FavoritesListFragment))) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    if (FE.isRTL()) {
                        transaction.setCustomAnimations(isGoingBack ? R.anim.slide_in_right_to_left : R.anim.slide_in_left_to_right, isGoingBack ? R.anim.slide_out_right_to_left : R.anim.slide_out_left_to_right);
                    } else {
                        transaction.setCustomAnimations(isGoingBack ? R.anim.slide_in_left_to_right : R.anim.slide_in_right_to_left, isGoingBack ? R.anim.slide_out_left_to_right : R.anim.slide_out_right_to_left);
                    }
                    transaction.replace(R.id.details, listFragment != null ? listFragment : new FavoritesListFragment());
                    transaction.commit();
                }
                break;

            case 0:
                // Null unless audio is selected and R.id.details already holds an
                // AudioFavoritesFragment, so the replace happens only when that fragment is
                // missing.
                if (getAudioFavoritesFragment() == null) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    if (FE.isRTL()) {
                        transaction.setCustomAnimations(isGoingBack ? R.anim.slide_in_right_to_left : R.anim.slide_in_left_to_right, isGoingBack ? R.anim.slide_out_right_to_left : R.anim.slide_out_left_to_right);
                    } else {
                        transaction.setCustomAnimations(isGoingBack ? R.anim.slide_in_left_to_right : R.anim.slide_in_right_to_left, isGoingBack ? R.anim.slide_out_left_to_right : R.anim.slide_out_right_to_left);
                    }
                    // A new fragment comes from the factory for AUDIO and is cast, so the factory
                    // must return an AudioFavoritesFragment for that type.
                    transaction.replace(R.id.details, audioFragment != null ? audioFragment : (AudioFavoritesFragment) BaseFavoriteFragment.getInstance(EnumFavoriteItemType.AUDIO));
                    transaction.commit();
                }
                break;

            case 1:
                if (getVideoFavoritesFragment() == null) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    if (FE.isRTL()) {
                        transaction.setCustomAnimations(isGoingBack ? R.anim.slide_in_right_to_left : R.anim.slide_in_left_to_right, isGoingBack ? R.anim.slide_out_right_to_left : R.anim.slide_out_left_to_right);
                    } else {
                        transaction.setCustomAnimations(isGoingBack ? R.anim.slide_in_left_to_right : R.anim.slide_in_right_to_left, isGoingBack ? R.anim.slide_out_left_to_right : R.anim.slide_out_right_to_left);
                    }
                    transaction.replace(R.id.details, videoFragment != null ? videoFragment : (VideoFavoritesFragment) BaseFavoriteFragment.getInstance(EnumFavoriteItemType.VIDEO));
                    transaction.commit();
                }
                break;

            default:
                throw new UnsupportedOperationException("Oops! Unknown or null fragment: " + selectedFavorites);
        }
    }

    /**
     * Returns the details fragment only when it is an audio or video favorites fragment (a
     * BaseFavoriteFragment); while the list occupies the pane the result is null.
     */
    protected BaseFavoriteFragment getFavoriteFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details);
        if (fragment instanceof BaseFavoriteFragment) {
            return (BaseFavoriteFragment) fragment;
        }
        return null;
    }

    @Override
    public void AVOD_ON() {
        // With no favorites fragment showing, the AVOD event is dropped.
        if (getFavoriteFragment() != null) {
            getFavoriteFragment().AVOD_ON();
        }
    }

    @Override
    public void AVOD_OFF() {
        if (getFavoriteFragment() != null) {
            getFavoriteFragment().AVOD_OFF();
        }
    }

    /**
     * Returns null both when audio is not selected and when the details pane holds something else,
     * so callers can use it as a "audio is shown" test.
     */
    private AudioFavoritesFragment getAudioFavoritesFragment() {
        if (selectedFavorites != 0) {
            // an Audio-Element is not selected
            return null;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details);
        if (fragment instanceof AudioFavoritesFragment) {
            return (AudioFavoritesFragment) fragment;
        }
        L.i("Headset - returning null in AudioFavoritesFragment");
        return null;
    }

    private VideoFavoritesFragment getVideoFavoritesFragment() {
        if (selectedFavorites != 1) {
            // a Video-Element is not selected
            return null;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details);
        if (fragment instanceof VideoFavoritesFragment) {
            return (VideoFavoritesFragment) fragment;
        }
        return null;
    }

    @Override
    public void onSelected(int position) {
        // The list fragment's position is stored as is, so it must be 0 or 1 for changeFragment
        // not to throw.
        selectedFavorites = position;
        changeFragment(false);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // The base handling runs first; the click then goes to the video fragment if it is shown,
        // else to the audio fragment.
        super.onDialogPositiveClick(dialog);
        if (getVideoFavoritesFragment() != null) {
            getVideoFavoritesFragment().onDialogPositiveClick(dialog);

        } else if (getAudioFavoritesFragment() != null) {
            getAudioFavoritesFragment().onDialogPositiveClick(dialog);
        }
    }

    @Override
    public void onFavoriteChanged() {
        // hide the category list once only one kind of favorites is left
        if (isDualPane() && !FE.favorites.haveBothFavorites()) {
            findViewById(R.id.list).setVisibility(View.GONE);
            if (FE.favorites.haveOnlyAudioFavorites()) {
                selectedFavorites = 0;
            } else if (FE.favorites.haveOnlyVideoFavorites()) {
                selectedFavorites = 1;
            }
        }

        // When nothing is left, haveBothFavorites is false, so onBackPressed takes its leave path
        // (unless a public announcement is running).
        if (FE.favorites.size() > 0) {
            changeFragment(false);
        } else {
            onBackPressed();
        }
    }


    @Override
    protected boolean shouldOverrideVolumeKeyPressed() {

        // Volume keys are taken over only while the audio fragment is shown and itself asks for
        // it.
        return (getAudioFavoritesFragment() != null) && (getAudioFavoritesFragment().shouldOverrideVolumeKeyPressed());
    }

    @Override
    public void onVolumeDisabled() {

        L.i("Headset - disableVolumeButtons is called from ACfavAct      " + FE.playerVolumeLevel);
        // Uses the audioFragment field rather than the fragment in R.id.details, so nothing
        // happens while that field is null.
        if (audioFragment != null) {
            if (audioFragment.isVisible()) {
                audioFragment.onVolumeDisabled();
            }
        }
    }

    @Override
    public void onVolumeEnabled() {
        L.i("Headset - enableVolumeButtons is called from ACfavAct " + FE.playerVolumeLevel);

        if (audioFragment != null) {
            if (audioFragment.isVisible()) {
                audioFragment.onVolumeEnabled();
            }
        }

    }

}
