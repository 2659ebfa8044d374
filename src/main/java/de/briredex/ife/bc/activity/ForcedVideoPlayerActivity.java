/*
 * Plays a forced video full screen and does not let the user leave it with back. handleForcedVideo
 * keeps the R.id.forced_video_fragment container in step with FE.ForcedVideoPlaybackInProgress and
 * FE.ForcedVideoItemId: it adds a SingleVideoFragment, points an existing one at the current item,
 * or removes it and finishes once the flag is cleared. onVideoFinished clears that shared state
 * itself and finishes with RESULT_OK. Public announcement and volume events are passed to the
 * fragment in the container.
 */
package de.briredex.ife.bc.activity;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumVideoFragmentType;
import de.briredex.ife.bc.fragment.SingleVideoFragment;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;

import java.util.Locale;

public class ForcedVideoPlayerActivity extends AbstractBase implements SingleVideoFragment.OnVideoFragmentLifeCycle {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // setContentView, which itself runs before super.onCreate, so the layout already exists
        // when the base class's onCreate runs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.forced_video_player);
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // getActionBar may be null with no title feature; any exception is ignored so hiding can
        // never stop creation.
        try {
            if (getActionBar() != null) {
                getActionBar().hide();
            }
        } catch (Exception e) {
            // IGNORE
        }
    }

    /**
     * Fades out and removes whatever fragment is in containerId; an empty container is left as it
     * is.
     */
    private void removeFragment(int containerId) {
        Fragment toRemove = getSupportFragmentManager().findFragmentById(containerId);

        if (toRemove != null) {
            getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(toRemove).commit();
        }
    }


    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        L.i("OnConfigurationChange called from SingleVideoActivity");

        // Re-applies the selected GUI language after a configuration change; e.g. guiLanguage
        // "en-US" is compared with the locale as "en_US", ignoring case, and on a mismatch becomes
        // Locale("en", "US"), while a single part such as "en" gets an empty country.
        Configuration conf = getResources().getConfiguration();
        if (FE.mSelectedLanguage != null && !conf.locale.toString().equalsIgnoreCase(FE.mSelectedLanguage.guiLanguage.replace("-", "_"))) {
            String[] localeParts = FE.mSelectedLanguage.guiLanguage.split("-");
            Locale locale = new Locale(localeParts[0], localeParts.length > 1 ? localeParts[1] : "");
            Locale.setDefault(locale);
            conf.locale = locale;
        }

        // Layout direction exists only from API 17, so only there is it set from the locale and
        // recorded in FE.
        if (UIUtils.hasJellyBeanMR1()) {
            conf.setLayoutDirection(conf.locale);
            FE.setDirection(conf.getLayoutDirection());
        }

        getResources().updateConfiguration(conf, getResources().getDisplayMetrics());

        // After the configuration change the live ticker is shown or hidden again to match
        // FE.LiveTickerInProgress.
        if (FE.LiveTickerInProgress) {
            showLiveTicker();
        } else {
            hideLiveTicker();
        }
    }

    @Override
    protected boolean shouldOverrideVolumeKeyPressed() {
        // Volume keys are always taken over while the forced video is on screen.
        return true;
    }

    @Override
    protected boolean shouldNotHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldHideActionBarOnPA() {
        return false;
    }

    @Override
    protected boolean shouldHaveOrientationLandscapeOnPhone() {
        return true;
    }

    @Override
    protected void handleForcedVideo() {
        Fragment existingFragment = getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);

        // The headset warning appears while FE.noisy() is true, unless FE.hasSeenNoisyMessage is
        // already set.
        if (FE.noisy() && !FE.hasSeenNoisyMessage) {
            L.i("IS IT STILL NOISY?");
            showNoisyMessageDialog(Helper.getLanguageResource(this, R.string.headset_unplugged, "headset.unplugged"));
        }

        // Four cases: no fragment and playback on adds one for FE.ForcedVideoItemId; no fragment
        // and playback off finishes; a fragment with playback off finishes with RESULT_OK; a
        // fragment with playback on is updated to the current item.
        if (!(existingFragment instanceof SingleVideoFragment)) {
            if (FE.ForcedVideoPlaybackInProgress) {
                SingleVideoFragment instanceOfForced = SingleVideoFragment.instance(FE.ForcedVideoItemId, EnumVideoFragmentType.FORCED_VIDEO, false);
                getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.forced_video_fragment, instanceOfForced).commit();
            } else {
                removeFragment(R.id.forced_video_fragment);
                finish();
            }
        } else {
            if (!FE.ForcedVideoPlaybackInProgress) {
                setResult(RESULT_OK);
                removeFragment(R.id.forced_video_fragment);
                finish();
            } else {
                ((SingleVideoFragment) existingFragment).updateVideo(FE.ForcedVideoItemId);
            }
        }
    }

    /**
     * Back is swallowed, so the screen ends only when the video finishes or the shared playback
     * flag is cleared.
     */
    @Override
    public void onBackPressed() {
        // ignore
    }

    @Override
    public void startPrevMovie() {
        // nothing to do
    }

    @Override
    public void startNextMovie() {
        // nothing to do
    }

    @Override
    public void onVideoFinished(String itemId, int fragmentId) {
        // The shared flag and item id are cleared before finishing, so if handleForcedVideo runs
        // again it takes the finish path instead of starting the video anew.
        FE.ForcedVideoPlaybackInProgress = false;
        FE.ForcedVideoItemId = null;
        removeFragment(R.id.forced_video_fragment);

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void PA_ON() {
        // The cast assumes the container only ever holds a SingleVideoFragment; an empty container
        // just drops the event.
        SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
        if (videoFragment != null) {
            videoFragment.PA_ON();
        }
    }

    @Override
    protected void PA_OFF() {
        SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
        if (videoFragment != null) {
            videoFragment.PA_OFF();
        }
    }

    @Override
    protected void onVolumeEnabled() {
        L.i("Headset - enableVolumeButtons is called from videoactivity");

        SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);

        if (videoFragment != null) {
            videoFragment.enableVolumeButtons();
        }
    }

    @Override
    protected void onVolumeDisabled() {
        L.i("Headset - disableVolumeButtons is called from videoactivity");

        SingleVideoFragment videoFragment = (SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);

        if (videoFragment != null) {
            videoFragment.disableVolumeButtons();
        }
    }
}
