/*
 * Keeps every screen in step with cabin-wide state held in the static FE object: public
 * announcements, forced video, the feature toggles (AVoD, map, games, e-journals, shop, news,
 * chat), the live ticker, pushed content items and the hardware volume keys. A MessageReceiver
 * registered in onResumeFragments turns local broadcasts into calls such as PAToggle, the
 * handleXChange methods and changeIFEItem. onResumeFragments also replays pending feature changes
 * whose timestamps are not -1, so a screen that was paused catches up when it comes back. Most
 * feature hooks forward to the BaseFragment that getFragment finds in fragmentId. Dialogs are
 * shown and removed by fragment tag, and while an announcement runs they are hidden as a group and
 * then restored.
 */
package de.briredex.ife.bc.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.enums.EnumDialogs;
import de.briredex.ife.bc.fragment.BaseFragment;
import de.briredex.ife.bc.fragment.ChatNotificationsFragment;
import de.briredex.ife.bc.fragment.DetailsAvailableMyChatRoomsFragment;
import de.briredex.ife.bc.fragment.DetailsChatFragment;
import de.briredex.ife.bc.fragment.DetailsSurveyFragment;
import de.briredex.ife.bc.fragment.LiveTickerFragment;
import de.briredex.ife.bc.fragment.SingleVideoFragment;
import de.briredex.ife.bc.fragment.dialog.AbstractDialog;
import de.briredex.ife.bc.fragment.dialog.AreYouSureDialog;
import de.briredex.ife.bc.fragment.dialog.AvodDialog;
import de.briredex.ife.bc.fragment.dialog.ChatCloseDialog;
import de.briredex.ife.bc.fragment.dialog.ChatDataNotFilledDialog;
import de.briredex.ife.bc.fragment.dialog.ChatDialog;
import de.briredex.ife.bc.fragment.dialog.ChatJoinAcceptedDialog;
import de.briredex.ife.bc.fragment.dialog.ChatJoinDeniedDialog;
import de.briredex.ife.bc.fragment.dialog.ChatKickDialog;
import de.briredex.ife.bc.fragment.dialog.ChatKickedDialog;
import de.briredex.ife.bc.fragment.dialog.ChatLeaveDialog;
import de.briredex.ife.bc.fragment.dialog.ChatRequestSentDialog;
import de.briredex.ife.bc.fragment.dialog.ChatUserNotAvailableDialog;
import de.briredex.ife.bc.fragment.dialog.ConfirmCancelDialog;
import de.briredex.ife.bc.fragment.dialog.ExitPlayerDialog;
import de.briredex.ife.bc.fragment.dialog.HTMLDialog;
import de.briredex.ife.bc.fragment.dialog.HTMLNotAvailableDialog;
import de.briredex.ife.bc.fragment.dialog.LicenseErrorDialog;
import de.briredex.ife.bc.fragment.dialog.MyChatJoinRequestDialog;
import de.briredex.ife.bc.fragment.dialog.MyChatRoomNoAvailableDialog;
import de.briredex.ife.bc.fragment.dialog.NoisyMessageDialog;
import de.briredex.ife.bc.fragment.dialog.ParentalControlSetDialog;
import de.briredex.ife.bc.fragment.dialog.ParentalInvalidPinDialog;
import de.briredex.ife.bc.fragment.dialog.ParentalWrongPinDialog;
import de.briredex.ife.bc.fragment.dialog.PaymentTimeoutDialogFragment;
import de.briredex.ife.bc.fragment.dialog.ShopDialog;
import de.briredex.ife.bc.fragment.dialog.ShopLimitReachedDialog;
import de.briredex.ife.bc.fragment.dialog.ShopTextMessageDialogFragment;
import de.briredex.ife.bc.fragment.dialog.ShopTryAgainDialog;
import de.briredex.ife.bc.fragment.dialog.SurveyCancelDialog;
import de.briredex.ife.bc.fragment.dialog.SurveyErrorDialog;
import de.briredex.ife.bc.fragment.dialog.VideoNotBoughtDialog;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ImageManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.ChatClientModel;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.FilterModel;
import de.briredex.ife.bc.model.MyChatRoomModel;
import de.briredex.ife.bc.model.Scm;
import de.briredex.ife.bc.model.content.NavigationModel;
import de.briredex.ife.bc.network.AudioCollectionItemRequest;
import de.briredex.ife.bc.network.ContentItemRequest;
import de.briredex.ife.bc.network.LinkedRequest;
import de.briredex.ife.bc.network.ProductRequest;
import de.briredex.ife.bc.network.chat.GetMyChatRoomRequest;
import de.briredex.ife.bc.service.AppPlatform;
import de.briredex.ife.bc.service.FocusWizardService;
import de.briredex.ife.bc.service.HeadsetService;
import de.briredex.ife.bc.service.MusicService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class is used to handle different activities state in common method
 * <p>
 * Activity must be subclass of this class in order to add some extended functionality
 */
public abstract class AbstractBase extends TextMessageDialogBase implements SingleVideoFragment.OnVideoFragmentLifeCycle,
        LiveTickerFragment.LiveTickerCloseCallback {

    /**
     * Request code used when handleForcedVideo launches ForcedVideoPlayerActivity, so the result
     * of that launch can be told apart from other results.
     */
    protected static final int FORCED_VIDEO_REQUEST_CODE = 1337;
    /**
     * Single Handler shared by all instances. Only the forced-video broadcast posts to it, and
     * each activity removes its own pending Runnable before posting a new one.
     */
    public static final Handler handler = new Handler();
    /**
     * One receiver object serves two registrations: the system-wide kill-all registration made in
     * onCreate and the local broadcast registrations made on each resume.
     */
    private MessageReceiver receiver;
    /**
     * Looked up lazily by getPAView and cleared in onDestroy. It stays null until the first
     * successful lookup.
     */
    private View publicAnnouncementView = null;
    /**
     * Last music-stream volume recorded by the key handler. It is -1 until the first volume-down
     * press records a value, and a volume-up press compares the new level against it.
     */
    public int lastVolumeLevel = -1;
    /**
     * Pending delayed forced-video check. It is kept in a field so that a burst of forced-video
     * broadcasts collapses into a single handleForcedVideo call 500 ms after the last one.
     */
    private Runnable forcedVideoCallback = null;
    /**
     * Container id that getFragment searches. It is protected so a subclass that hosts its main
     * fragment elsewhere can point it there, and feature and volume callbacks then reach that
     * fragment.
     */
    protected int fragmentId = R.id.fragment;
    /**
     * Resolves the model by modelId through the FE cache on every call, so it returns null when
     * modelId is null or the cache has no entry. Callers in this class check for null before using
     * it.
     */
    protected DataModel getModel() {
        return FE.getDataModelFromCache(modelId);
    }

    /**
     * This key is used to keep reference for sub-navigation list model for current activity
     */
    protected String modelId;

    /**
     * Connection to the AppPlatform service
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Only fetches the service from the binder and logs; the instance is not stored. The
        // binding therefore serves to create and hold the AppPlatform service between
        // onResumeFragments and onPause.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ((AppPlatform.AppPlatformBinder) binder).getService();
            L.i("binded to appPlatform service");
        }

        // The system calls this if the bound process goes away. Nothing here keeps the binder, so
        // logging is all that is needed.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            L.i("unbinded to appPlatform service");
        }
    };

    /**
     * Intercepts hardware volume keys before the view hierarchy sees them. On key down it either
     * shows the noisy message and swallows the key, or records the level and, when the current
     * fragment opts in, adjusts the music stream itself without sound or vibration and notifies
     * the fragment. Volume-up key-up events are swallowed; every other key and action goes to the
     * default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        L.d("key pressed " + event.getKeyCode() + " " + event.getAction() + " " + event.getDisplayLabel());

        // Only key-down events drive volume changes. Auto-repeat also arrives as ACTION_DOWN, so
        // holding a key steps the volume once per repeat.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // While FE.noisy() is true the key is consumed and the stream volume is not
                    // touched, so the user sees a message instead of a change.
                    if (FE.noisy()) {
                        showNoisyMessageDialog(Helper.getLanguageResource(this, R.string.headset_unplugged, "headset.unplugged"));
                        return true;
                    } else {
                        // The level is read before the adjustment below, so FE.playerVolumeLevel
                        // and lastVolumeLevel hold the value from before the press. For example,
                        // they hold 7 when the user presses down from 7 to 6.
                        FE.playerVolumeLevel = FE.getAM(getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC);
                        L.i("Headset - hardware button down " + FE.playerVolumeLevel);
                        FE.volumeControl = true;
                        lastVolumeLevel = FE.playerVolumeLevel;
                    }

                    // The activity adjusts the stream only when the fragment asks for it.
                    // Otherwise false lets the system handle the key as usual.
                    if (shouldOverrideVolumeKeyPressed()) {
                        // FLAG_REMOVE_SOUND_AND_VIBRATE keeps the step silent. Returning true
                        // afterwards stops the system from lowering the volume a second time for
                        // the same press.
                        FE.getAM(getApplicationContext()).adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_LOWER,
                                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                        );
                        onVolumeChanged();
                        return true;
                    }
                    // false passes the key on to the system's own volume handling.
                    return false;
                // Unlike volume down, the level is read only after the raise, so the comparison
                // below sees the new value.
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (FE.noisy()) {
                        showNoisyMessageDialog(Helper.getLanguageResource(this, R.string.headset_unplugged, "headset.unplugged"));
                        return true;
                    } else {
                        L.i("Headset - hardware button up");
                    }

                    if (shouldOverrideVolumeKeyPressed()) {
                        FE.getAM(getApplicationContext()).adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE,
                                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                        );
                        // Reads back the level after the adjustment, for example 8 after raising
                        // from 7.
                        FE.playerVolumeLevel = FE.getAM(getApplicationContext()).getStreamVolume(AudioManager.STREAM_MUSIC);
                        L.i("Headset - hardware button up new = " + FE.playerVolumeLevel + " and old is = " + lastVolumeLevel + " and the max is = " + FE.getAM(getApplicationContext()).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                        // The event is consumed and the fragment notified when the level moved
                        // since the last press or differs from FE.getCriticalVolumeLevel(). The
                        // method falls through only when both comparisons are equal. Example: last
                        // 7, new 8 means consumed; last 8, new 8 with a critical level of 8 means
                        // the method returns false.
                        if (FE.playerVolumeLevel != lastVolumeLevel || FE.playerVolumeLevel != FE.getCriticalVolumeLevel()) {
                            lastVolumeLevel = FE.playerVolumeLevel;
                            onVolumeChanged();
                            return true;
                        }
                    }
                    // Reached when the fragment does not opt in, or when the level is unchanged
                    // and equals the critical level. false hands the key to the system.
                    return false;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // Only a volume-up key-up is swallowed here; a volume-down key-up continues to the
            // default dispatch.
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                // consume the event
                return true;
            }

        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Builds the ticker from FE.LiveTickerMessage and the start x position handed over in the
     * intent extra, which is 0 when absent. replace swaps out whatever is in live_ticker_fragment,
     * so calling this again puts a fresh instance in place instead of stacking a second one.
     */
    public void showLiveTicker() {
        LiveTickerFragment liveTickerFragment = LiveTickerFragment.newInstance(FE.LiveTickerMessage,
                getApplicationContext(),
                getIntent().getFloatExtra("de.briredex.ife.keys.extra.liveticker.initial.position", 0));

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.live_ticker_fragment, liveTickerFragment).commit();
    }

    /**
     * Removes the fragment only when the container holds a LiveTickerFragment. An empty container
     * or another fragment type is left alone.
     */
    public void hideLiveTicker() {
        Fragment liveTicker = getSupportFragmentManager().findFragmentById(R.id.live_ticker_fragment);
        if (liveTicker instanceof LiveTickerFragment)
            getSupportFragmentManager().beginTransaction().remove(liveTicker).commit();
    }

    private Fragment getLiveTicker() {
        return getSupportFragmentManager().findFragmentById(R.id.live_ticker_fragment);
    }

    /**
     * Every launch from a screen built on this class passes along the visible ticker's current x
     * position under the initial-position extra. showLiveTicker on the next screen reads that
     * extra, so the ticker there starts at the same position.
     */
    @Override
    public void startActivity(Intent intent) {
        Fragment fragment = getLiveTicker();

        // When the ticker is hidden or absent, no extra is added and the next screen falls back to
        // 0.
        if (fragment instanceof LiveTickerFragment && fragment.isVisible()) {
            intent.putExtra("de.briredex.ife.keys.extra.liveticker.initial.position",
                    ((LiveTickerFragment) fragment).getInitialX());
        }

        // Logs -1 when no extra was set, which tells a missing handover apart from a real position
        // of 0.
        L.d("LiveTickerFragment", "startActivity." +
                " InitialX is: " + intent.getFloatExtra("de.briredex.ife.keys.extra.liveticker.initial.position", -1));

        super.startActivity(intent);
    }

    /**
     * Same ticker-position handover as startActivity, for launches that expect a result, such as
     * the forced video player.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Fragment fragment = getLiveTicker();

        if (fragment instanceof LiveTickerFragment && fragment.isVisible()) {
            intent.putExtra("de.briredex.ife.keys.extra.liveticker.initial.position",
                    ((LiveTickerFragment) fragment).getInitialX());
        }

        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Clears all three FE ticker fields before removing the fragment. onResumeFragments and the
     * live-ticker broadcast then see LiveTickerInProgress as false and do not bring the ticker
     * back on other screens.
     */
    @Override
    public void onLiveTickerClosed() {
        FE.LiveTickerInProgress = false;
        FE.LiveTickerMessage = null;
        FE.LiveTickerLink = null;
        hideLiveTicker();
    }

    /**
     * override this method in subclasses for any action upon text message receive
     */
    protected void onTextMessageRecieved() {
        // The default reaction hands display over to addTextMessageDialogs from the dialog base
        // class. The receiver calls this only when no announcement is in progress.
        addTextMessageDialogs();
    }

    /**
     * this method adds back all (previously would be removed) dialogs
     *
     * @see #removeAllAlertDialogs()
     */
    private void showAllRemovedDialogs() {
        // Walks every EnumDialogs entry and shows again the window of any fragment still
        // registered under its tag. removeAllAlertDialogs only hid these fragments and did not
        // dismiss them, so each dialog keeps its state across the announcement.
        for (EnumDialogs enumDialogs : EnumDialogs.values()) {
            AbstractDialog removedDialog = null;
            // The lookup result is cast to AbstractDialog. An entry whose class is not an
            // AbstractDialog is logged and skipped instead of aborting the loop.
            try {
                removedDialog = (AbstractDialog) getDialogByTag(enumDialogs.clss(), enumDialogs.tag());
            } catch (ClassCastException e) {
                L.w("ClassCastException: can't cast AbstractDialog to " +
                        enumDialogs.clss().getSimpleName());
            }
            // getDialog() can be null before the fragment has created its window, so such entries
            // are skipped.
            if (removedDialog != null && removedDialog.getDialog() != null) {
                L.d("dialog[" + enumDialogs.tag() + "] will be shown");
                removedDialog.getDialog().show();
                // onDialogShow runs once for each restored dialog, which is the same hook each
                // show method calls.
                onDialogShow();
            }

        }

        // Join-request dialogs are tagged with the requesting client's FrontendID instead of a
        // fixed name. They are therefore found through the active room's awaiting list rather than
        // through EnumDialogs.
        Iterator<ChatClientModel> iterator = FE.chatManager.getAwaitingListForID(
                FE.chatManager.activeChatRoomId()).iterator();
        while (iterator.hasNext()) {
            ChatClientModel chatClientModel = iterator.next();
            MyChatJoinRequestDialog v = getDialogByTag(MyChatJoinRequestDialog.class,
                    chatClientModel.FrontendID);
            if (v != null && v.getDialog() != null) v.getDialog().show();
        }

        // Text message dialogs come back last, after the fixed dialogs and the join-request
        // dialogs.
        addTextMessageDialogs();
    }

    /**
     * this method is invoked to remove all dialogs that should not be displayed on the screen
     * during public announcement
     *
     * @see #showAllRemovedDialogs()
     */
    private void removeAllAlertDialogs() {
        // Mirror of showAllRemovedDialogs. It hides the windows without dismissing the fragments,
        // so the same instances can be shown again when the announcement ends.
        for (EnumDialogs enumDialogs : EnumDialogs.values()) {
            AbstractDialog removedDialog = null;
            try {
                removedDialog = (AbstractDialog) getDialogByTag(enumDialogs.clss(), enumDialogs.tag());
            } catch (ClassCastException e) {
                L.w("ClassCastException: can't cast AbstractDialog to " +
                        enumDialogs.clss().getSimpleName());
            }
            if (removedDialog != null) {
                L.d("dialog[" + enumDialogs.tag() + "] will be shown");
                removedDialog.getDialog().hide();
            }

        }

        // Join-request dialogs for the active room are hidden too, matched by their FrontendID
        // tags.
        Iterator<ChatClientModel> iterator = FE.chatManager.getAwaitingListForID(
                FE.chatManager.activeChatRoomId()).iterator();
        while (iterator.hasNext()) {
            ChatClientModel chatClientModel = iterator.next();
            MyChatJoinRequestDialog v = getDialogByTag(MyChatJoinRequestDialog.class,
                    chatClientModel.FrontendID);
            if (v != null && v.getDialog() != null) v.getDialog().hide();
        }

        // Text message dialogs are removed through the dialog base class rather than hidden like
        // the others.
        removeTextMessageDialogs();
    }

    /**
     * Returns the presented dialogs for the corresponding activity
     *
     * @return int
     */
    public int presentedDialogsCount() {
        // Counts registered dialog fragments, not visible windows, so a dialog hidden during an
        // announcement still counts. Example: one AvodDialog, two pending join-request dialogs and
        // three buffered messages give 1 + 2 + 3 = 6.
        int count = 0;
        for (EnumDialogs enumDialogs : EnumDialogs.values()) {
            AbstractDialog dialog = null;
            try {
                dialog = (AbstractDialog) getDialogByTag(enumDialogs.clss(), enumDialogs.tag());
            } catch (ClassCastException e) {
                L.w("ClassCastException: can't cast AbstractDialog to " +
                        enumDialogs.clss().getSimpleName());
            }
            if (dialog != null) {
                count++;
            }

        }

        Iterator<ChatClientModel> iterator = FE.chatManager.getAwaitingListForID(
                FE.chatManager.activeChatRoomId()).iterator();
        while (iterator.hasNext()) {
            ChatClientModel chatClientModel = iterator.next();
            MyChatJoinRequestDialog v = getDialogByTag(MyChatJoinRequestDialog.class,
                    chatClientModel.FrontendID);
            if (v != null) {
                count++;
            }
        }
        // Adds every entry in FE.messageBuffer, whether or not a dialog for it exists yet.
        count += FE.messageBuffer.size();
        L.i(AbstractBase.class.getSimpleName(), "have " + count + " presented dialogs");

        return count;
    }

    /**
     * The current fragment decides whether the app handles the volume keys itself. With no
     * BaseFragment in fragmentId the answer is false and the system handles them.
     */
    protected boolean shouldOverrideVolumeKeyPressed() {
        BaseFragment baseFragment = getFragment();
        if (baseFragment != null) {
            return baseFragment.shouldOverrideVolumeKeyPressed();
        }
        return false;
    }

    /*
     * Returns the public announcement overlay view of the layout
     */
    public View getPAView() {
        // Caches the overlay after the first successful lookup. It throws when the layout has no
        // view with id public_announcement, so any caller other than setupPublicAnnouncementView,
        // which catches the exception, needs a layout that includes the overlay.
        if (null == publicAnnouncementView) {
            publicAnnouncementView = findViewById(R.id.public_announcement);
        }
        if (null == publicAnnouncementView) throw new RuntimeException("PA view not in layout");
        return publicAnnouncementView;
    }

    /*
     * Adds logic to show or hide layer on top of all other layers. This is logic used only for avod feature
     */
    private void handleAVoDChange() {
        // Ignored during an announcement. FE.AvodChangeReceiveTimestamp stays set, so
        // onResumeFragments can replay the change on a later resume.
        if (FE.PublicAnnouncementInProgress) return;
        // Turning AVoD on shows the on-alert only on screens that hide the action bar during
        // announcements. Turning it off shows no dialog from this path.
        if (FE.AVoD_ON && shouldHideActionBarOnPA()) {
            showAvodOnDialog();

        }
        // The fragment is told about the new state in both cases, whether or not a dialog was
        // shown.
        if (FE.AVoD_ON) {
            AVOD_ON();


        } else {
            AVOD_OFF();

        }
    }

    /**
     * Map, games and e-journal changes only notify the fragment and show no dialog. Each is
     * skipped while an announcement is in progress.
     */
    public void handleMapChange() {
        if (FE.PublicAnnouncementInProgress) return;
        if (FE.map_ON) {
            MAP_ON();


        } else {
            MAP_OFF();

        }
    }

    /**
     * Same pattern as handleMapChange, driven by FE.games_ON.
     */
    public void handleGamesChange() {
        if (FE.PublicAnnouncementInProgress) return;
        if (FE.games_ON) {
            GAMES_ON();
        } else {
            GAMES_OFF();
        }
    }

    /**
     * Same pattern, driven by FE.eJournals_ON.
     */
    public void handleEJournalsChange() {
        if (FE.PublicAnnouncementInProgress) return;
        if (FE.eJournals_ON) {
            EJOURNAL_ON();
        } else {
            EJOURNAL_OFF();
        }
    }

    /**
     * Enabling the shop only notifies the fragment. Disabling it also shows the shop dialog with
     * FE.Shop_ON, which is false on this branch, so the off-alert appears.
     */
    public void handleShopChange() {
        if (FE.PublicAnnouncementInProgress) return;
        if (FE.Shop_ON) {
            SHOP_ON();
        } else {
            SHOP_OFF();
            showShopDialog(FE.Shop_ON);
        }
    }

    /**
     * News toggles only reach the fragment.
     */
    public void handleNewsChange() {
        if (FE.PublicAnnouncementInProgress) return;
        if (FE.News_ON) {
            NEWS_ON();
        } else {
            NEWS_OFF();
        }
    }

    /**
     * Chat on shows the chat dialog only on a Details screen that shows DetailsChatFragment. Chat
     * off shows the dialog on any chat-related screen, and confirming it in onDialogPositiveClick
     * performs the reset. On any other screen the reset happens at once.
     */
    public void handleChatChange() {
        if (FE.PublicAnnouncementInProgress) return;
        if (FE.Chat_ON) {
            CHAT_ON();
            if (this instanceof Details && getFragment() instanceof DetailsChatFragment) {
                showChatDialog(FE.Chat_ON);
            }
        } else {
            CHAT_OFF();
            if (this instanceof ChatActivity || (this instanceof Details && (
                    getFragment() instanceof ChatNotificationsFragment ||
                            getFragment() instanceof DetailsAvailableMyChatRoomsFragment ||
                            getFragment() instanceof DetailsChatFragment))) {

                showChatDialog(FE.Chat_ON);
            } else {
                // Off the chat screens the chat manager is reset directly instead of after a
                // dialog. invalidateOptionsMenu then rebuilds the menu so the notification item
                // reflects the empty state.
                FE.chatManager.reset(getApplicationContext());
                invalidateOptionsMenu();

            }
        }
    }

    /**
     * Requests a 32-bit RGBA_8888 window surface with dithering once the window is attached, so
     * themed colors and gradients render at full color depth.
     */
    @Override
    public void onAttachedToWindow() {
        L.i("LIVECICLE", "AbstractBase(" +
                getClass().getSimpleName() + ").onAttachedToWindow");
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops the cached images when the system reports low memory.
        ImageManager.getInstance().clearCashedImages();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Clears the image cache only for trim levels up to and including 60. For example, a level
        // of 40 clears it and a level of 80 leaves it.
        if (level <= 60) {
            ImageManager.getInstance().clearCashedImages();
        }
    }

    /*
     * ************************************************************************
     * Activity Life Cycle Begins here
     * ************************************************************************
     */

    /**
     * Life Cycle Method called when activity is created Performs necessary initialization
     *
     * @see Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs the shared setup: the entry animation by text direction, the kill-all receiver, the
        // model lookup from the intent, the orientation lock, action bar theming and the
        // announcement overlay.
        super.onCreate(savedInstanceState);

        // The slide direction flips for right-to-left languages; for those, the entry animation
        // runs from left to right.
        if (FE.isRTL()) {
            overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
        } else {
            overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
        }

        // The receiver may already exist. Reusing it keeps a single instance for both the system
        // and the local registrations.
        if (null == receiver) {
            receiver = new MessageReceiver();
        }
        // Registered with the system rather than LocalBroadcastManager because the exit path of
        // onBackPressed sends the kill-all intent with sendBroadcast. Every live activity then
        // finishes itself in MessageReceiver. This registration lasts until onDestroy.
        registerReceiver(receiver, new IntentFilter(FE.ACTION_KILL_ALL_ACTIVITIES));

        Intent i = getIntent();
        if (null != i && null != i.getExtras()) {
            // modelId keys every later getModel call. Without the navigation id extra it stays
            // null, and the screen behaves as a non-main screen with no model.
            modelId = getIntent().getExtras().getString("de.briredex.ife.keys.extra.navigation.id");
            // Opening the main navigation resets the search state and forgets the active chat
            // room, so neither carries over to the home screen.
            if (getModel() != null && getModel().isMainNavigation()) {
                FE.clearSearchState(
                        getResources().getInteger(R.integer.minimum_items_count), false, getApplicationContext());
                FE.chatManager.setActiveChatRoomId(null);
                FE.chatManager.setActiveChatRoom(null);


            }
        }

        // Orientation is locked only on phones; tablets keep the system behavior. Subclasses
        // choose landscape through shouldHaveOrientationLandscapeOnPhone, which defaults to
        // portrait.
        if (!FE.isTablet()) {
            setRequestedOrientation(shouldHaveOrientationLandscapeOnPhone() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Action bar theming is skipped when there is no action bar or when a subclass returns
        // false from shouldNotHideActionBar.
        if (null != getActionBar() && shouldNotHideActionBar()) {

            // The platform home view is cast to ImageView, given the themed logo by key with a
            // bundled drawable id, and padded 20 px on each side.
            ImageView homeView = (ImageView) findViewById(android.R.id.home);
            ThemeManager.setImageViewDrawable(
                    getResources(),
                    homeView,
                    "ab_logo",
                    R.drawable.theme_ab_logo);
            homeView.setPadding(20, 0, 20, 0);
            // SettingFragments keeps its own bar colors. Every other screen gets the same themed
            // color on the main, split and stacked bars.
            if (!(this instanceof SettingFragments)) {
                ColorDrawable myColorDrawable = new ColorDrawable(
                        ThemeManager.getColor(
                                getResources(),
                                "color.ab.bg",
                                R.color.color_ab_bg
                        ));

                getActionBar().setBackgroundDrawable(myColorDrawable);
                getActionBar().setSplitBackgroundDrawable(myColorDrawable);
                getActionBar().setStackedBackgroundDrawable(myColorDrawable);
            }
        }
        // A missing overlay is caught inside setupPublicAnnouncementView, so screens without it
        // still finish creation.
        setupPublicAnnouncementView();

    }

    /**
     * Inflates the shared menu, themes its icons on Honeycomb and later, then sets the initial
     * visibility and localized titles. onPrepareOptionsMenu later adjusts the shop, notification,
     * playback, media and favorites items each time the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // for home/settings.search/up
        getMenuInflater().inflate(R.menu.menu, menu);

        // Each icon becomes a pressed/normal state drawable built from two theme keys, with
        // bundled drawable ids passed alongside.
        if (Helper.isHoneycomb()) {
            menu.findItem(R.id.ab_menu_filter).setIcon(
                    ThemeManager.getStateDrawableFromKeys(
                            getResources(),
                            R.drawable.theme_ab_filter,
                            "ab_filter",
                            R.drawable.theme_ab_filter_pressed,
                            "ab_filter_pressed"));
            menu.findItem(R.id.ab_menu_settings).setIcon(
                    ThemeManager.getStateDrawableFromKeys(
                            getResources(),
                            R.drawable.theme_ab_settings,
                            "ab_settings",
                            R.drawable.theme_ab_settings_pressed,
                            "ab_settings_pressed"));

            menu.findItem(R.id.ab_menu_search).setIcon(
                    ThemeManager.getStateDrawableFromKeys(
                            getResources(),
                            R.drawable.theme_ab_search,
                            "ab_search",
                            R.drawable.theme_ab_search_pressed,
                            "ab_search_pressed"));

            menu.findItem(R.id.ab_menu_home).setIcon(
                    ThemeManager.getStateDrawableFromKeys(
                            getResources(),
                            R.drawable.theme_ab_home,
                            "ab_home",
                            R.drawable.theme_ab_home_pressed,
                            "ab_home_pressed"));

            menu.findItem(R.id.ab_menu_favorites).setIcon(
                    ThemeManager.getStateDrawableFromKeys(
                            getResources(),
                            R.drawable.theme_ab_favorites,
                            "ab_favorites",
                            R.drawable.theme_ab_favorites_pressed,
                            "ab_favorites_pressed"));

            menu.findItem(R.id.ab_menu_mymedia).setIcon(
                    ThemeManager.getStateDrawableFromKeys(
                            getResources(),
                            R.drawable.theme_ab_mymedia,
                            "ab_mymedia",
                            R.drawable.theme_ab_mymedia_pressed,
                            "ab_mymedia_pressed"));
            menu.findItem(R.id.ab_menu_playback).setIcon(
                    ThemeManager.getStateDrawableFromKeys(
                            getResources(),
                            R.drawable.theme_ab_playback,
                            "ab_playback",
                            R.drawable.theme_ab_playback_pressed,
                            "ab_playback_pressed"));
            menu.findItem(R.id.ab_menu_refresh).setIcon(
                    ThemeManager.getStateDrawableFromKeys(
                            getResources(),
                            R.drawable.theme_ab_refresh,
                            "ab_refresh",
                            R.drawable.theme_ab_refresh_pressed,
                            "ab_refresh_pressed"));
            menu.findItem(R.id.ab_menu_notification).setIcon(
                    ThemeManager.getStateDrawableFromKeys(
                            getResources(),
                            R.drawable.theme_ab_notification,
                            "ab_notification",
                            R.drawable.theme_ab_notification_pressed,
                            "ab_notification_pressed"));
            // The back item is themed only when the configuration shows it.
            if (FE.isBackButtonShouldBeShownInActionBar())
                menu.findItem(R.id.ab_menu_back).setIcon(
                        ThemeManager.getStateDrawableFromKeys(
                                getResources(),
                                R.drawable.theme_ab_back,
                                "ab_back",
                                R.drawable.theme_ab_back_pressed,
                                "ab_back_pressed"));

            // The shop item uses a custom action view, so its clicks arrive at the listener set
            // here rather than at onOptionsItemSelected.
            View shopView = menu.findItem(R.id.ab_menu_shop).getActionView();
            ImageView shopImage = (ImageView) shopView.findViewById(R.id.ab_shop_image);
            if (null != shopImage) {
                shopImage.setImageDrawable(ThemeManager.getStateDrawableFromKeys(
                        getResources(),
                        R.drawable.theme_ab_shop,
                        "ab_shop",
                        R.drawable.theme_ab_shop_pressed,
                        "ab_shop_pressed"));
                shopImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicks are ignored on the shop screen itself, during an announcement and
                        // while a survey is running. This means no second shop screen opens and a
                        // running survey is not left.
                        if (AbstractBase.this instanceof ShopActivity
                                || FE.PublicAnnouncementInProgress
                                || (getFragment() instanceof DetailsSurveyFragment && ((DetailsSurveyFragment) getFragment()).isSurveyStarted)) {
                            return;
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(AbstractBase.this, ShopActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            }
        }
        // The filter starts hidden and is shown below only for catalogs with a filter that applies
        // at the current item count.
        menu.findItem(R.id.ab_menu_filter).setVisible(false);

        // The playback shortcut appears only while music is playing or paused.
        menu.findItem(R.id.ab_menu_playback).setVisible(FE.audioPlayerState() == MusicService.State.Playing ||
                FE.audioPlayerState() == MusicService.State.Paused);
        menu.findItem(R.id.ab_menu_mymedia).setVisible(false);
        if (FE.isBackButtonShouldBeShownInActionBar()) {
            menu.findItem(R.id.ab_menu_back).setVisible(true);
        }

        // Home is hidden on the main navigation itself and shown everywhere else, including on
        // screens without a model.
        menu.findItem(R.id.ab_menu_home).setVisible(getModel() == null || !getModel().isMainNavigation());

        if (getModel() != null && getModel().isCatalog()) {
            L.i("Catalog opened");
            if (getModel().getChildrenList() != null) {
                if (FE.doesCatalogHasFilters(getModel())) {
                    L.i("There is something to filter");
                    int numberOfItems = getModel().getChildrenList().size();
                    List<FilterModel> filterList = FE.getFilterModelListFromCache(modelId);
                    for (FilterModel filterModel : filterList) {
                        // A filter applies once the catalog has at least getEnableOn() items. With
                        // 12 children, a filter enabled on 10 shows the item and one enabled on 15
                        // does not. The first match is enough, so the loop breaks there.
                        if (filterModel.getEnableOn() <= numberOfItems) {
                            menu.findItem(R.id.ab_menu_filter).setVisible(true);
                            break;
                        }

                    }
                }
            }
        }

        // Every title is looked up with both a resource id and a language key, so the titles
        // follow the language resources.
        menu.findItem(R.id.ab_menu_filter).setTitle(Helper.getLanguageResource(this, R.string.filter_title, "filter.title"));
        menu.findItem(R.id.ab_menu_search).setTitle(Helper.getLanguageResource(this, R.string.search_title, "search.title"));
        menu.findItem(R.id.ab_menu_settings).setTitle(Helper.getLanguageResource(this, R.string.settings_title, "settings.title"));
        menu.findItem(R.id.ab_menu_mymedia).setTitle(Helper.getLanguageResource(this, R.string.mymedia, "mymedia"));
        menu.findItem(R.id.ab_menu_favorites).setTitle(Helper.getLanguageResource(this, R.string.favorites, "favorites"));
        menu.findItem(R.id.ab_menu_back).setTitle(Helper.getLanguageResource(this, R.string.shop_back, "shop.back"));
        menu.findItem(R.id.ab_menu_playback).setTitle(Helper.getLanguageResource(this, R.string.playback, "playback"));
        menu.findItem(R.id.ab_menu_shop).setTitle(Helper.getLanguageResource(this, R.string.shop, "shop"));
        menu.findItem(R.id.ab_menu_home).setTitle(Helper.getLanguageResource(this, R.string.home, "home"));
        menu.findItem(R.id.ab_menu_refresh).setTitle(Helper.getLanguageResource(this, R.string.mychat_rooms_refresh, "mychat.rooms.refresh"));
        menu.findItem(R.id.ab_menu_notification).setTitle(Helper.getLanguageResource(this, R.string.mychat_rooms_notification, "mychat.rooms.notification"));

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shop badge shows the item count, capped as 99+. For example, 5 items show 5 and 120
        // items show 99+. With an empty shop the whole item is hidden.
        if (FE.shopManager.size() > 0) {
            View shopView = menu.findItem(R.id.ab_menu_shop).getActionView();
            TextView textView = (TextView) shopView.findViewById(R.id.ab_shop_items_count);
            if (null != textView) {
                textView.setAlpha((float) 0.8);
                if (FE.shopManager.size() > 99) {
                    textView.setText("99+");
                } else {
                    textView.setText(String.valueOf(FE.shopManager.size()));
                }

            }
            menu.findItem(R.id.ab_menu_shop).setVisible(true);
        } else {
            menu.findItem(R.id.ab_menu_shop).setVisible(false);
        }

        // The notification item appears only while the chat manager reports a positive
        // notification count.
        menu.findItem(R.id.ab_menu_notification).setVisible((FE.chatManager.totalNotificationCount() > 0));
        menu.findItem(R.id.ab_menu_playback).setVisible(FE.audioPlayerState() == MusicService.State.Playing ||
                FE.audioPlayerState() == MusicService.State.Paused);
        // My media is always shown here, which replaces the hidden state set in
        // onCreateOptionsMenu each time the menu is prepared.
        menu.findItem(R.id.ab_menu_mymedia).setVisible(true);
        // Favorites appears only when there is at least one favorite.
        menu.findItem(R.id.ab_menu_favorites).setVisible(FE.favorites.notEmpty());

        return super.onPrepareOptionsMenu(menu);
    }

    protected boolean shouldHaveOrientationLandscapeOnPhone() {
        // Phones default to portrait. A subclass returns true for screens that must stay in
        // landscape.
        return false;
    }


    /**
     * Life Cycle Method called when fragment is destroyed
     */
    @Override
    protected void onDestroy() {
        // set null to remove reference
        if (null != publicAnnouncementView) {
            // Listeners are cleared before the reference is dropped, so the overlay no longer
            // holds this activity through its anonymous listeners.
            getPAView().setOnTouchListener(null);
            getPAView().setOnClickListener(null);
            publicAnnouncementView = null;
        }

        // Pairs with the system registration in onCreate. The local registrations were already
        // dropped in onPause.
        unregisterReceiver(receiver);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No menu action works during an announcement or a running survey. Returning true marks
        // the click as handled, so nothing else reacts to it.
        if (FE.PublicAnnouncementInProgress) return true;
        if (getFragment() instanceof DetailsSurveyFragment && ((DetailsSurveyFragment) getFragment()).isSurveyStarted)
            return true;
        // The platform home icon only shows the logo. Navigation home goes through the separate
        // ab_menu_home item.
        if (item.getItemId() == android.R.id.home) {
            // do nothing
            return true;
        } else if (item.getItemId() == R.id.ab_menu_home) {
            // Already on the main navigation, so going home again is skipped.
            if (getModel() != null && getModel().isMainNavigation()) return true;
            goToMainNavigation();
            return true;
        } else if (item.getItemId() == R.id.ab_menu_settings) {
            // The static start position is reset before the launch, so the settings screen does
            // not reuse a value left from an earlier visit; the search launch below does the same
            // with FE.searchFilterIndex.
            SettingFragments.currentSettingPosition = -1;
            Intent startSettings = new Intent(getApplicationContext(), SettingFragments.class);
            startActivity(startSettings);
        } else if (item.getItemId() == R.id.ab_menu_search) {
            FE.searchFilterIndex = -1;
            Intent startSearch = new Intent(getApplicationContext(), SearchFragments.class);
            startActivity(startSearch);
        } else if (item.getItemId() == R.id.ab_menu_favorites) {
            // Favorites opens only when favorites exist and the current screen is not already
            // showing the Favorites model.
            if (FE.favorites.notEmpty() && (getModel() == null || !getModel().getId().equals("Favorites"))) {
                FavoritesActivity.selectedFavorites = -1;
                Intent startFavorites = new Intent(getApplicationContext(), FavoritesActivity.class);
                startActivity(startFavorites);
            }
        } else if (item.getItemId() == R.id.ab_menu_mymedia) {
            // Skips the launch when the screen already shows the MyMedia model. Otherwise it opens
            // Details on FE.myMedia's model without the parent title.
            if (getModel() != null && getModel().getId().equals("MyMedia"))
                return true;
            Intent myMediaIntent = new Intent(getApplicationContext(), Details.class);
            myMediaIntent.putExtra("de.briredex.ife.keys.extra.navigation.id", FE.myMedia.getDataModel().getId());
            myMediaIntent.putExtra("de.briredex.ife.keys.extra.omit.parent.title", true);
            startActivity(myMediaIntent);
        } else if (item.getItemId() == R.id.ab_menu_playback) {
            // Nothing happens when the current screen already shows the playing collection. The
            // Favorites collection opens in FavoritesActivity, marked as opened from playback; any
            // other collection opens in Details under a Playback title.
            if (getModel() != null && getModel().getId().equals(FE.currentAudioCollectionId())) return true;
            L.i("FE.currentAudioCollectionId() == " + FE.currentAudioCollectionId()
                    + "; FE. KEY_FAVORITES == Favorites is " + FE.currentAudioCollectionId().equals("Favorites"));
            if (FE.currentAudioCollectionId().equals("Favorites")) {
                Intent playbackIntent = new Intent(getApplicationContext(), FavoritesActivity.class);
                playbackIntent.putExtra("OpenedFromPlayback", true);
                startActivity(playbackIntent);
            } else {
                Intent playbackIntent = new Intent(getApplicationContext(), Details.class);
                playbackIntent.putExtra("de.briredex.ife.keys.extra.navigation.id", FE.currentAudioCollectionId());
                playbackIntent.putExtra("de.briredex.ife.keys.extra.should.show.received.title", true);
                playbackIntent.putExtra("de.briredex.ife.keys.extra.received.title", Helper.getLanguageResource("playback", "Playback"));
                startActivity(playbackIntent);
            }
        } else if (item.getItemId() == R.id.ab_menu_back) {
            // The back item acts only while the configuration shows it, but the click is consumed
            // either way.
            if (FE.isBackButtonShouldBeShownInActionBar()) {
                onBackPressed();
            }
            return true;
        }else if (item.getItemId() == R.id.ab_menu_notification) {
            L.d("NOTIFICATION", "notification clicked inactive chats count["+FE.chatManager.inactiveCount()+"]");
            // With exactly one inactive chat, that chat opens directly. With none or several, the
            // chat notifications list opens instead.
            if(FE.chatManager.inactiveCount() == 1){
                String chatId = FE.chatManager.getInactiveAtIndex(0);
                L.d("NOTIFICATION", "Should open chat with id[" + chatId + "]");

                // An empty id, or one without the /ChatRoom/ segment, is first resolved through
                // GetMyChatRoomRequest, whose response supplies the room id and name. Otherwise
                // the id is already a room id and is used as is.
                if(TextUtils.isEmpty(chatId) || !chatId.contains("/ChatRoom/"))
                {
                    FE.getApplicationQueue().add(new GetMyChatRoomRequest(
                            chatId
                            , new Response.Listener<MyChatRoomModel>() {
                        @Override
                        public void onResponse(MyChatRoomModel myChatRoomModel) {
                            // The fetched room becomes the active room before ChatActivity starts,
                            // so the new screen and the chat manager agree on which room is open.
                            FE.chatManager.setActiveChatRoomId(myChatRoomModel.ChatRoomID);
                            FE.chatManager.setActiveChatRoom(myChatRoomModel);
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), ChatActivity.class);
                            intent.putExtra("de.briredex.ife.keys.extra.chat.id", myChatRoomModel.ChatRoomID);
                            intent.putExtra("de.briredex.ife.keys.extra.chat.title", myChatRoomModel.Name);
                            startActivity(intent);
                        }
                    }
                            , new Response.ErrorListener() {
                        // A failed lookup opens nothing.
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {

                        }
                    }));
                }else {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), ChatActivity.class);
                    intent.putExtra("de.briredex.ife.keys.extra.chat.id", chatId);
                    // The title comes from the cached model. A missing model throws
                    // NullPointerException, which is caught, so the chat still opens without a
                    // title extra.
                    try {
                        String title = FE.getDataModelFromCache(chatId).getTitle();
                        intent.putExtra("de.briredex.ife.keys.extra.chat.title", title);
                    } catch (NullPointerException e) {
                        L.w(getClass().getSimpleName(), "title for [" + chatId + "] not found.");
                    }
                    startActivity(intent);
                }


            }else {
                // Zero or several inactive chats lead to the chat notifications model shown in
                // Details.
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), Details.class);
                intent.putExtra("de.briredex.ife.keys.extra.navigation.id", FE.getChatNotificationsModel(getApplicationContext()).getId());
                startActivity(intent);
            }
        } else {
            // Unknown items go to the default handling. Every other handled branch that does not
            // return early ends at the shared return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Clears the current catalog's filter selection, starts Navigation on the home id in a new,
     * cleared task, finishes this screen and plays the reverse slide. Afterwards the back stack
     * holds only the home screen.
     */
    public void goToMainNavigation() {
        L.i("goToMainNavigation");
        if (getModel() != null) FE.clearCatalogFilterSelection(getModel());
        Intent intent = new Intent(getApplicationContext(), Navigation.class);
        intent.putExtra("de.briredex.ife.keys.extra.navigation.id", FE.getHomeNavigation());

        intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        finish();
        // The animations are the reverse of those in onCreate, so leaving slides the opposite way
        // to entering.
        if (FE.isRTL()) {
            overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
        } else {
            overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
        }
    }

    /**
     * The first back press on the main navigation only sets this flag and shows a toast; the
     * second press exits. onPause resets the flag, so an interrupted attempt needs two presses
     * again.
     */
    private boolean mainNavigationExit;

    /**
     * Default action on back button click. This method can be overridden in the subclasses to provide actions for the behavior for backbutton.
     *
     * @see Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back is ignored while an announcement or a forced video runs.
        if (FE.PublicAnnouncementInProgress || FE.ForcedVideoPlaybackInProgress)
            return;
        if (getModel() != null && getModel().isMainNavigation()) {

            // Two-step exit: the first press shows the localized exit notice.
            if (!mainNavigationExit) {

                mainNavigationExit = true;

                Toast toast = Toast.makeText(
                        AbstractBase.this,
                        Helper.getLanguageResource(getApplicationContext(), R.string.exit_notification_message, "exit.notification.message"),
                        Toast.LENGTH_SHORT);
                toast.show();

            } else {

                // The exit path cancels every queued request, since the filter accepts all of
                // them. It then resets the application state, stops the headset service and
                // broadcasts kill-all so other screens finish, and finally finishes this one.
                FE.getApplicationQueue().cancelAll(new RequestQueue.RequestFilter() {

                    @Override
                    public boolean apply(Request<?> request) {

                        return true;
                    }
                });

                FE.resetApplication(getApplicationContext());
                stopService(new Intent(this , HeadsetService.class));
                sendBroadcast(new Intent(FE.ACTION_KILL_ALL_ACTIVITIES));

                super.onBackPressed();

                if (FE.isRTL()) {
                    overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
                } else {
                    overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
                }
            }
        } else {
            boolean shouldClearCatalogSelectionState = true;
            // A fragment returning false has handled back itself, so the activity stays open. With
            // no fragment the activity finishes normally.
            if (getFragment() != null) shouldClearCatalogSelectionState = getFragment().onBackPressed();
            if (shouldClearCatalogSelectionState) {
                super.onBackPressed();

                if (FE.isRTL()) {
                    overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
                } else {
                    overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
                }
            }
        }
    }

    /**
     * Life Cycle Method called when activity goes into background
     *
     * @see Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Undoes what onResumeFragments set up: the local receivers, the AppPlatform binding, the
        // ticker and the text message dialogs. The system kill-all registration from onCreate
        // stays active while the screen is paused.
        L.i("LIVECICLE", "AbstractBase(" +
                this.getClass().getSimpleName() + ").onPause");

        if (null != receiver)
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        // mServiceConnection is assigned once at construction and never replaced, so the
        // AppPlatform binding made on each resume is released here.
        if (null != mServiceConnection) unbindService(mServiceConnection);
        // Leaving the main navigation cancels a half-finished exit, so the next visit again needs
        // two presses.
        if (getModel() != null && getModel().isMainNavigation())
            mainNavigationExit = false;

        removeTextMessageDialogs();

        hideLiveTicker();
        // Visibility tracking restarts from false. onResume and onWindowFocusChanged set it again.
        isResumed = false;
        isVisible = false;
        super.onPause();

    }

    @Override
    protected void onStop(){
        L.d("MainActivity.onStop FocusWizardService "
                + getResources().getConfiguration().orientation
        );
        // Releases the FocusWizardService binding made in onStart, so the service stays bound only
        // while this activity is started.
        unbindService(mConnection);
        // Cleared on each stop and set again in onResume when volume control is enabled.
        FE.justOrientationChange = false;
        super.onStop();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Binds to FocusWizardService with BIND_AUTO_CREATE. mConnection ignores the binder, so
        // the binding only creates and holds the service.
        Intent intent=new Intent(this,FocusWizardService.class);
        bindService(intent,mConnection,Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Life Cycle Method called when activity is resumed
     *
     * @see Activity#onResume()
     */
    @Override
    protected void onResume() {

        super.onResume();
        // isVisible starts as true unless focus was lost while the screen was paused. In that case
        // onWindowFocusChanged sets it once focus returns.
        isVisible = !receivedFocusLost;
        L.i(getClass().getSimpleName(), "onResume isVisible[" + isVisible + "]");
        isResumed = true;

            // The headset service follows Scm.volumeControlEnabled on each resume: it is started
            // when enabled and not running, and stopped when disabled and running.
            if (Scm.volumeControlEnabled) {
                FE.justOrientationChange = true;
                if (!HeadsetService.isRunning()) {
                    L.i("Abstractbase service is started onresume");
                    Intent serviceIntent = new Intent(getApplicationContext(), HeadsetService.class);
                    startService(serviceIntent);
                }
            } else {
                if (HeadsetService.isRunning()) {
                    L.i("HeadsetService service is stopped onresume");
                    Intent serviceIntent = new Intent(getApplicationContext(), HeadsetService.class);
                    stopService(serviceIntent);
                }
            }
    }

    /**
     * Life Cycle Method called when fragment is in foreground
     * <p>
     * This is used for heavy initialization
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onResumeFragments() {
        // Does the heavier resume work once fragments are resumed: the network check, the
        // configuration refresh, the local broadcast registrations and the service binding, then
        // the replay of pending ticker, feature, item, forced video and announcement state.
        L.i("LIVECICLE","AbstractBase("+
                this.getClass().getSimpleName()+").onResumeFragments");
        super.onResumeFragments();

        // Without a network, the app state is set to NETWORK_CHECKING and App is started in a new,
        // cleared task with the no-wifi action. The rest of this method still runs for the current
        // screen.
        FE.noWifi = !(Helper.IsNetworkAvailable(this));

        if (FE.noWifi) {
            L.i("AbstractBase no wifi");
            FE.applicationState = App.AppState.NETWORK_CHECKING;
            Intent regularActivity = new Intent(getApplicationContext(), App.class);
            regularActivity.setAction(FE.ACTION_WIFI_NOT_AVAILABLE);

            regularActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(regularActivity);
        }


        // The configuration is refreshed on every resume.
        FE.updateConfigurations(getApplicationContext(), true);

        // While boardConnect is off, the on/off change broadcast is sent again on every resume.
        if (!FE.boardConnect_ON) {
            sendBroadcast(new Intent(FE.ACTION_BOARDCONNECT_ON_OFF_CHANGED));
        }

        if (null == receiver) {
            receiver = new MessageReceiver();
        }

        // The same receiver handles every action. LocalBroadcastManager keeps these broadcasts
        // inside the process, and onPause unregisters them all at once.
        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(receiver, new IntentFilter("de.briredex.ife.action.pa.state.changed"));

        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(receiver, new IntentFilter("de.briredex.ife.action.text.message.recieved"));

        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(receiver, new IntentFilter("de.briredex.ife.action.avod.state.changed"));

        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(receiver, new IntentFilter("de.briredex.ifeaction.html.app.map.state.changed"));

        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(receiver, new IntentFilter("de.briredex.ifeaction.html.app.games.state.changed"));

        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(receiver, new IntentFilter("de.briredex.ifeaction.html.app.ejournals.state.changed"));

        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(receiver, new IntentFilter("de.briredex.ife.action.shop.state.changed"));

        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(receiver, new IntentFilter("de.briredex.ife.action.news.state.changed"));

        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(receiver, new IntentFilter("de.briredex.ife.action.chat.state.changed"));

        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(receiver, new IntentFilter("de.briredex.ifeaction.forced.video.playback"));

        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(receiver, new IntentFilter("de.briredex.ife.action.live.ticker.recieved"));

        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(receiver, new IntentFilter(FE.ACTION_IFE_ITEM_CHANGED));

        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(receiver, new IntentFilter(FE.ACTION_CHAT_NOTIFICATION_CHANGED));

        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(receiver, new IntentFilter(MusicService.INFO_PLAYER_STATE_CHANGED));


        // Headset connection changes reach this screen only when volume control is enabled.
        if (Scm.volumeControlEnabled) {
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, new IntentFilter("de.briredex.ifeaction.headset.connection.state.changed"));
        }

        // Bound on each resume and released in onPause.
        bindService(new Intent(this, AppPlatform.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        L.i("MusicService. Invalidating menu options in onResume.");
        // The menu is rebuilt so the playback, shop and notification items reflect any state that
        // changed while the screen was away.
        invalidateOptionsMenu();

        // The ticker is created again rather than just shown, because onPause removed the
        // fragment.
        if (FE.LiveTickerInProgress) {
            showLiveTicker();
        } else {
            hideLiveTicker();
        }

        L.i("Avod. changed in: " + FE.AvodChangeReceiveTimestamp);
        L.i("Avod. current time : " + System.currentTimeMillis());

        // A timestamp other than -1 marks a change not yet confirmed through its dialog, so it is
        // replayed here. onDialogPositiveClick resets it to -1.
        if (FE.AvodChangeReceiveTimestamp != -1) {
            handleAVoDChange();
        }
        if (FE.ShopChangeReceiveTimestamp != -1) {
            handleShopChange();
        }
        if (FE.ChatChangeReceiveTimestamp != -1) {
            handleChatChange();
        }

        // The pending item and the forced video are handled before PAToggle, which then hides or
        // restores dialogs, including any shown by the earlier steps.
        changeIFEItem();
        handleForcedVideo();
        PAToggle();
    }

    protected void handleForcedVideo() {
        L.i("AbstractBase. handleForcedVideo");
        // Starts the forced player on every call while the flag is set. onVideoFinished clears the
        // flag before calling this again, so the player is not relaunched afterwards. The launch
        // goes through the overridden startActivityForResult, which also hands over the ticker
        // position.
        if (FE.ForcedVideoPlaybackInProgress) {
            startActivityForResult(new Intent(this, ForcedVideoPlayerActivity.class), FORCED_VIDEO_REQUEST_CODE);
        }
    }

    private void PAToggle() {
        // When the overlay already matches FE.PublicAnnouncementInProgress, only the dialogs are
        // hidden or restored and the method returns. An INVISIBLE overlay matches neither case and
        // always takes the full path. Because onResumeFragments calls this, every screen built on
        // this class needs the overlay in its layout, or getPAView throws.
        if (getPAView().getVisibility() == View.VISIBLE && FE.PublicAnnouncementInProgress ||
                getPAView().getVisibility() == View.GONE && !FE.PublicAnnouncementInProgress) {
            // overlay already in the right state, only sync the dialogs
            if (FE.PublicAnnouncementInProgress) {
                removeAllAlertDialogs();
            } else {
                showAllRemovedDialogs();
            }
            return;
        }
        if (FE.PublicAnnouncementInProgress) {
            removeAllAlertDialogs();
            // The overlay text is set again on each toggle, so it follows the current language
            // resources.
            getPAView().setVisibility(View.VISIBLE);
            ((TextView) getPAView().findViewById(R.id.pa_text)).setText(Helper.getLanguageResource(getApplicationContext(), R.string.public_announcement_text, "public.announcement.text"));
        } else {
            getPAView().setVisibility(View.GONE);
            ((TextView) getPAView().findViewById(R.id.pa_text)).setText(Helper.getLanguageResource(getApplicationContext(), R.string.public_announcement_text, "public.announcement.text"));
            showAllRemovedDialogs();
        }

        // Action bar handling is skipped before ICS, on screens that keep their bar, and while a
        // forced video plays.
        if (UIUtils.hasICS() && shouldHideActionBarOnPA() && !FE.ForcedVideoPlaybackInProgress) {
            // The split action bar is looked up by its platform id name. It may be absent, hence
            // the null checks.
            View splittedActionBar = findViewById(getResources().getIdentifier("split_action_bar", "id", "android"));

            if (FE.PublicAnnouncementInProgress) {
                getActionBar().hide();
                if(null != splittedActionBar){
                    // The height is saved in FE.actionBarHeight before it is set to 0, and it is
                    // restored only if it is still 0, so a bar that never collapsed keeps its own
                    // height.
                    FE.actionBarHeight = splittedActionBar.getLayoutParams().height;
                    splittedActionBar.getLayoutParams().height = 0;
                    splittedActionBar.invalidate();
                }
            } else {

                if(null != splittedActionBar
                        && splittedActionBar.getLayoutParams().height == 0){
                    splittedActionBar.getLayoutParams().height = FE.actionBarHeight;
                    splittedActionBar.invalidate();

                }
                getActionBar().show();
            }
        }

        // The fragment and forced video hooks run after the overlay and the bar have changed.
        if (FE.PublicAnnouncementInProgress) {
            PA_ON();
        } else {
            PA_OFF();
        }

        // hide keyboard
        InputMethodManager inputManager = (InputMethodManager) AbstractBase.this.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Closes any open soft keyboard on both transitions, using the overlay's window token.
        inputManager.hideSoftInputFromWindow(getPAView().getWindowToken(), 0);

    }

    // Notifies the current fragment and the forced video that the public announcement started
    protected void PA_ON() {
        if (null != getFragment()) {
            getFragment().PA_ON();
        }
        SingleVideoFragment forcedVideoFragment = getForcedVideoFragment();
        if (null != forcedVideoFragment) {
            forcedVideoFragment.PA_ON();
        }

    }


    /**
     * Sends the same notifications as PA_ON, then retries any pushed item that waited for the
     * announcement to end, since changeIFEItem does nothing while one runs.
     */
    protected void PA_OFF() {
        L.i("Headset getFragment() = " + getFragment());
        if (null != getFragment()) getFragment().PA_OFF();
        SingleVideoFragment singleVideoFragment = getForcedVideoFragment();
        if (null != singleVideoFragment) singleVideoFragment.PA_OFF();
        changeIFEItem();
    }

    protected void AVOD_ON() {
        // Each feature hook forwards to the current BaseFragment and does nothing when fragmentId
        // holds none. Subclasses can override them to react at activity level.
        if (null != getFragment()) getFragment().AVOD_ON();
    }

    protected void AVOD_OFF() {
        if (null != getFragment()) getFragment().AVOD_OFF();
    }

    protected void MAP_ON() {
        if (null != getFragment()) getFragment().MAP_ON();
    }

    protected void MAP_OFF() {
        if (null != getFragment()) getFragment().MAP_OFF();
    }

    protected void GAMES_ON() {
        if (null != getFragment()) getFragment().GAMES_ON();
    }

    protected void GAMES_OFF() {
        if (null != getFragment()) getFragment().GAMES_OFF();
    }

    protected void EJOURNAL_ON() {
        if (null != getFragment()) getFragment().EJOURNAL_ON();
    }

    protected void EJOURNAL_OFF() {
        if (null != getFragment()) getFragment().EJOURNAL_OFF();
    }

    protected void SHOP_ON() {
        if (null != getFragment()) getFragment().SHOP_ON();
    }

    protected void SHOP_OFF() {
        if (null != getFragment()) getFragment().SHOP_OFF();
    }

    protected void CHAT_ON() {
        if (null != getFragment()) getFragment().CHAT_ON();
    }

    protected void CHAT_OFF() {
        if (null != getFragment()) getFragment().CHAT_OFF();
    }

    protected void NEWS_ON() {
        if (null != getFragment()) getFragment().NEWS_ON();
    }

    protected void NEWS_OFF() {
        if (null != getFragment()) getFragment().NEWS_OFF();
    }

    protected void onVolumeChanged() {
        // Called after the app itself has adjusted the stream for a volume key.
        if (null != getFragment()) getFragment().onVolumeChanged();

    }
    protected void onVolumeDisabled() {
        // Reached through disableVolumeButtons when the headset broadcast reports FE.noisy() while
        // the app is in the foreground.
        L.i("Headset getFragment() = " + getFragment());
        if (null != getFragment()) getFragment().onVolumeDisabled();
    }
    protected void onVolumeEnabled() {
        // Reached through enableVolumeButtons when the headset broadcast arrives and FE.noisy() is
        // false.
        L.i("Headset getFragment() = " + getFragment());
        if (null != getFragment()) getFragment().onVolumeEnabled();

    }

    /**
     * Dispatches each broadcast by action string to the activity's handlers. Both broadcasts
     * registered with the system and those delivered by LocalBroadcastManager arrive on the main
     * thread, so the handlers can touch views and dialogs directly.
     */
    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


            // Null intents are ignored.
            if (null == intent) return;

            String action = intent.getAction();

            if ("de.briredex.ife.action.pa.state.changed".equals(action)) {
                L.i("action: de.briredex.ife.action.pa.state.changed received");
                PAToggle();
            } else if ("de.briredex.ifeaction.headset.connection.state.changed".equals(action)) {
                L.i("action: de.briredex.ifeaction.headset.connection.state.changed received");
                if (FE.noisy()) {
                    // The noisy dialog appears only when the broadcast's extra is true, and
                    // FE.hasSeenNoisyMessage records that it was shown. The volume buttons are
                    // disabled on any noisy report while the app is in the foreground.
                    if(intent.getBooleanExtra("de.briredex.ifeextra.headset.connection.state.changed", false)){
                        showNoisyMessageDialog(Helper.getLanguageResource(context, R.string.headset_unplugged, "headset.unplugged"));
                        FE.hasSeenNoisyMessage = true;
                    }
                    if (!FE.applicationOnBackground)
                        disableVolumeButtons();
                } else {
                    enableVolumeButtons();
                }
            } else if ("de.briredex.ife.action.avod.state.changed".equals(action)) {
                // handle AVoD change event
                L.d("AVoD state changed to " + FE.AVoD_ON);
                handleAVoDChange();
            } else if ("de.briredex.ife.action.text.message.recieved".equals(action)) {
                L.i("action: de.briredex.ife.action.text.message.recieved received");
                // Text messages that arrive during an announcement are not shown now.
                // showAllRemovedDialogs adds the text message dialogs once the announcement ends.
                if (!FE.PublicAnnouncementInProgress) {
                    onTextMessageRecieved();
                }
            } else if ("de.briredex.ife.action.avod.state.changed".equals(action)) {
                // handle AVoD change event
                L.d("AVoD state changed to " + FE.AVoD_ON);
                handleAVoDChange();
            } else if ("de.briredex.ifeaction.html.app.map.state.changed".equals(action)) {
                // handle MAP change event
                L.d("Map state changed to " + FE.map_ON);
                handleMapChange();
            } else if ("de.briredex.ifeaction.html.app.games.state.changed".equals(action)) {
                // handle GAMES change event
                L.d("Games state changed to " + FE.games_ON);
                handleGamesChange();
            } else if ("de.briredex.ifeaction.html.app.ejournals.state.changed".equals(action)) {
                // handle eJournals change event
                L.d("eJournal state changed to " + FE.eJournals_ON);
                handleEJournalsChange();
            } else if ("de.briredex.ife.action.shop.state.changed".equals(action)) {
                // handle Shop change event
                L.d("Shop state changed to " + FE.Shop_ON);
                handleShopChange();
            } else if ("de.briredex.ife.action.chat.state.changed".equals(action)) {
                // handle Chat change event
                L.d("Chat state changed to " + FE.Chat_ON);
                handleChatChange();
            } else if ("de.briredex.ife.action.news.state.changed".equals(action)) {
                // handle News change event
                L.d("News state changed to " + FE.News_ON);
                handleNewsChange();
            } else if (FE.ACTION_CHAT_NOTIFICATION_CHANGED.equals(action)) {
                // handle new chat messages received
                AbstractBase.this.invalidateOptionsMenu();
            } else if (FE.ACTION_KILL_ALL_ACTIVITIES.equals(action)) {
                L.d("activity " + AbstractBase.this.getClass().getSimpleName() + " will be finished");
                // Each activity finishes itself when the kill-all broadcast sent by the exit path
                // of onBackPressed arrives.
                AbstractBase.this.finish();
            } else if (MusicService.INFO_PLAYER_STATE_CHANGED.equals(action)) {
                L.i("MusicService. Intent " + MusicService.INFO_PLAYER_STATE_CHANGED + " received. Invalidating menu options");
                // The menu is rebuilt so the playback item follows the player state.
                AbstractBase.this.invalidateOptionsMenu();
            } else if ("de.briredex.ifeaction.forced.video.playback".equals(action)) {
                L.i("de.briredex.ifeaction.forced.video.playback received.");
                // Any earlier pending check is removed and a new one is posted 500 ms later.
                // Several broadcasts within half a second therefore lead to one handleForcedVideo
                // call.
                if (AbstractBase.this.forcedVideoCallback != null) {
                    handler.removeCallbacks(AbstractBase.this.forcedVideoCallback);
                    L.i("de.briredex.ifeaction.forced.video.playback. Removing existing callback.");
                    AbstractBase.this.forcedVideoCallback = null;
                }
                AbstractBase.this.forcedVideoCallback = new Runnable() {
                    @Override
                    public void run() {
                        handleForcedVideo();
                    }
                };
                handler.postDelayed(AbstractBase.this.forcedVideoCallback, 500);
                L.i("de.briredex.ifeaction.forced.video.playback. Posting new callback.");
            } else if ("de.briredex.ife.action.live.ticker.recieved".equals(action)) {
                // The ticker state comes from FE, so this single broadcast both shows and hides
                // the ticker.
                if (FE.LiveTickerInProgress) {
                    showLiveTicker();
                } else {
                    hideLiveTicker();
                }
            } else if (FE.ACTION_IFE_ITEM_CHANGED.equals(action)) {
                // Pushed content items are loaded through changeIFEItem, which waits while an
                // announcement or a forced video runs.
                changeIFEItem();
            }
        }
    }

    public void showAvodOnDialog() {
        // Both AVoD states share one tag. An existing on-alert means there is nothing to do; an
        // off-alert is dismissed before the on-alert is shown.
        AvodDialog v = getDialogByTag(AvodDialog.class, "AvodDialog");
        if (v != null && v.isAvodOnAlert()) {
            return;
        }
        removeAvodOffDialog();
        AvodDialog.getInstance(true).show(getSupportFragmentManager(), "AvodDialog");
        onDialogShow();
    }

    public void removeAvodOnDialog() {
        AvodDialog v = getDialogByTag(AvodDialog.class, "AvodDialog");
        // Dismisses only the on-alert; an off-alert under the same tag is kept.
        if (v != null) if (v.isAvodOnAlert()) v.dismiss();
    }

    public void showAvodOffDialog() {
        AvodDialog v = getDialogByTag(AvodDialog.class, "AvodDialog");
        // Mirrors showAvodOnDialog: an existing off-alert is kept, and any on-alert is replaced.
        if (v != null && !v.isAvodOnAlert()) return;
        removeAvodOnDialog();
        AvodDialog.getInstance(false).show(getSupportFragmentManager(), "AvodDialog");
        onDialogShow();
    }

    public void removeAvodOffDialog() {
        AvodDialog v = getDialogByTag(AvodDialog.class, "AvodDialog");
        if (v != null) if (!v.isAvodOnAlert()) v.dismiss();
    }

    public void showShopDialog(boolean shopOn) {
        ShopDialog v = getDialogByTag(ShopDialog.class, "ShopDialog");
        // An existing dialog that already shows the requested state is kept. Otherwise it is
        // replaced, so on and off alerts never stack.
        if (v != null && shopOn == v.isShopOnAlert()) return;
        removeShopDialog();
        ShopDialog.getInstance(shopOn).show(getSupportFragmentManager(), "ShopDialog");
        onDialogShow();
    }

    private void removeShopDialog() {
        ShopDialog v = getDialogByTag(ShopDialog.class, "ShopDialog");
        if (v != null) v.dismiss();
    }

    public void showHTMLDialog(String message) {
        HTMLDialog v = getDialogByTag(HTMLDialog.class, "HTMLDialog");
        // An existing HTMLDialog keeps its old message and the new message is dropped; the first
        // dialog shown stays.
        if (v != null)
            return;
        removeHTMLDialog();
        HTMLDialog.getInstance(message).show(getSupportFragmentManager(), "HTMLDialog");
        onDialogShow();
    }

    private void removeHTMLDialog() {
        HTMLDialog v = getDialogByTag(HTMLDialog.class, "HTMLDialog");
        if (v != null) v.dismiss();
    }
    public void showHTMLNotAvailableDialog(String message) {
        // Same rule for the not-available dialog: the first one shown stays.
        HTMLNotAvailableDialog v = getDialogByTag(HTMLNotAvailableDialog.class, "HTMLNotAvailableDialog");
        if (v != null)
            return;
        removeHTMLNotAvailableDialog();
        HTMLNotAvailableDialog.getInstance(message).show(getSupportFragmentManager(), "HTMLNotAvailableDialog");
        onDialogShow();
    }

    private void removeHTMLNotAvailableDialog() {
        HTMLNotAvailableDialog v = getDialogByTag(HTMLNotAvailableDialog.class, "HTMLNotAvailableDialog");
        if (v != null) v.dismiss();
    }

    public void showChatDialog(boolean chatOn) {
        ChatDialog v = getDialogByTag(ChatDialog.class, "ChatDialog");
        // The chat dialog follows the shop pattern and is compared by isChatOn.
        if (v != null && chatOn == v.isChatOn()) return;
        removeChatDialog();
        ChatDialog.getInstance(chatOn).show(getSupportFragmentManager(), "ChatDialog");
        onDialogShow();
    }

    private void removeChatDialog() {
        ChatDialog v = getDialogByTag(ChatDialog.class, "ChatDialog");
        if (v != null) v.dismiss();
    }

    public void showParentalWrongPinDialog() {
        // This dialog and most that follow are always created again: the old instance under the
        // tag is dismissed first, then a new one is shown.
        removeParentalWrongPinDialogFragment();
        new ParentalWrongPinDialog().show(getSupportFragmentManager(), "ParentalWrongPinDialog");
        onDialogShow();
    }

    public void removeParentalWrongPinDialogFragment() {
        ParentalWrongPinDialog parentalWrongPinDialog = getDialogByTag(ParentalWrongPinDialog.class, "ParentalWrongPinDialog");
        if (null != parentalWrongPinDialog)
            parentalWrongPinDialog.dismiss();
    }

    public void showParentalInvalidPinDialog() {
        removeParentalInvalidPinDialogFragment();
        new ParentalInvalidPinDialog().show(getSupportFragmentManager(), "ParentalInvalidPinDialog");
        onDialogShow();
    }

    public void removeParentalInvalidPinDialogFragment() {
        ParentalInvalidPinDialog parentalInvalidPinDialog = getDialogByTag(ParentalInvalidPinDialog.class, "ParentalInvalidPinDialog");
        if (null != parentalInvalidPinDialog)
            parentalInvalidPinDialog.dismiss();
    }

    public void showParentalControlSetDialog() {
        removeParentalControlSetDialogFragment();
        new ParentalControlSetDialog().show(getSupportFragmentManager(), "ParentalControlSetDialog");
        onDialogShow();
    }

    public void removeParentalControlSetDialogFragment() {
        ParentalControlSetDialog parentalControlSetDialog = getDialogByTag(ParentalControlSetDialog.class, "ParentalControlSetDialog");
        if (null != parentalControlSetDialog)
            parentalControlSetDialog.dismiss();
    }

    public void showExitPlayerDialog() {
        removeExitPlayerDialogFragment();
        new ExitPlayerDialog().show(getSupportFragmentManager(), "ExitPlayerDialog");
        onDialogShow();
    }

    public void removeExitPlayerDialogFragment() {
        ExitPlayerDialog dialog = getDialogByTag(ExitPlayerDialog.class, "ExitPlayerDialog");
        if (null != dialog)
            dialog.dismiss();
    }

    public void showLicenseErrorDialog() {
        removeLicenseErrorDialogFragment();
        new LicenseErrorDialog().show(getSupportFragmentManager(), "LicenseErrorDialog");
        onDialogShow();
    }

    public void removeLicenseErrorDialogFragment() {
        LicenseErrorDialog licenseErrorDialog = (LicenseErrorDialog) getDialogByTag(LicenseErrorDialog.class, "LicenseErrorDialog");
        if (null != licenseErrorDialog)
            licenseErrorDialog.dismiss();
    }

    public void showAreYouSureDialog(int postRequsetTitleResId) {
        removeAreYouSureDialogFragment();
        // The title resource id goes into the new instance through the factory.
        AreYouSureDialog.getInstance(postRequsetTitleResId).show(getSupportFragmentManager(), "AreYouSureDialog");
        onDialogShow();
    }

    public void removeAreYouSureDialogFragment() {
        AreYouSureDialog areYouSureDialog = getDialogByTag(AreYouSureDialog.class, "AreYouSureDialog");
        if (null != areYouSureDialog)
            areYouSureDialog.dismiss();
    }

    public void showVideoNotBoughtDialog(int title) {
        removeVideoNotBoughtDialogFragment();
        VideoNotBoughtDialog.getInstance(title).show(getSupportFragmentManager(), "VideoNotBoughtDialog");
        onDialogShow();
    }

    public void removeVideoNotBoughtDialogFragment() {
        VideoNotBoughtDialog videoNotBoughtDialog = (VideoNotBoughtDialog) getDialogByTag(VideoNotBoughtDialog.class, "VideoNotBoughtDialog");
        if (null != videoNotBoughtDialog)
            videoNotBoughtDialog.dismiss();
    }

    public void showShopLimitReachedDialog() {
        removeShopLimitReachedDialogFragment();
        new ShopLimitReachedDialog().show(getSupportFragmentManager(), "ShopLimitReachedDialog");
        onDialogShow();
    }

    public void removeShopLimitReachedDialogFragment() {
        ShopLimitReachedDialog shopLimitReachedDialog = (ShopLimitReachedDialog) getDialogByTag(ShopLimitReachedDialog.class, "ShopLimitReachedDialog");
        if (null != shopLimitReachedDialog)
            shopLimitReachedDialog.dismiss();
    }

    public void showPaymentTimeoutDialogFragment() {
        removePaymentTimeoutDialogFragment();
        new PaymentTimeoutDialogFragment().show(getSupportFragmentManager(), "PaymentTimeoutDialogFragment");
        onDialogShow();
    }

    public void removePaymentTimeoutDialogFragment() {
        PaymentTimeoutDialogFragment fragment = (PaymentTimeoutDialogFragment) getDialogByTag(PaymentTimeoutDialogFragment.class, "PaymentTimeoutDialogFragment");
        if (null != fragment)
            fragment.dismiss();
    }

    public void showShopTryAgainDialog(String message) {
        removeShopTryAgainDialog();
        // The message goes into the new instance, so a retry prompt always shows the latest text.
        ShopTryAgainDialog.getInstance(message).show(getSupportFragmentManager(), "ShopTryAgainDialog");
        onDialogShow();
    }

    public void removeShopTryAgainDialog() {
        ShopTryAgainDialog dialog = getDialogByTag(ShopTryAgainDialog.class, "ShopTryAgainDialog");
        if (null != dialog)
            dialog.dismiss();
    }

    public void showShopTextMessageDialogFragment(String message) {
        removeShopTextMessageDialogFragment();
        // Shown and looked up under the tag ShopTextMessageDialog, not under the class name.
        ShopTextMessageDialogFragment.getInstance(message).show(getSupportFragmentManager(), "ShopTextMessageDialog");
        onDialogShow();
    }

    public void removeShopTextMessageDialogFragment() {
        ShopTextMessageDialogFragment dialog = getDialogByTag(ShopTextMessageDialogFragment.class, "ShopTextMessageDialog");
        if (null != dialog)
            dialog.dismiss();
    }

    public void showNoisyMessageDialog(String message) {
        // Unlike the other show methods, this one does nothing during an announcement. The volume
        // keys and the headset broadcast can call it at any time.
        if(FE.PublicAnnouncementInProgress) return;
        removeNoisyMessageDialog();
        NoisyMessageDialog.getInstance(message).show(getSupportFragmentManager(), "NoisyMessageDialog");
        onDialogShow();
    }

    public void removeNoisyMessageDialog() {
        NoisyMessageDialog dialog = getDialogByTag(NoisyMessageDialog.class, "NoisyMessageDialog");
        if (null != dialog)
            dialog.dismiss();
    }

    public void showChatDataNotFilledDialog(String title) {
        removeChatDataNotFilledDialog();
        // The title goes into the new instance, and any earlier dialog with a different title is
        // dismissed first.
        ChatDataNotFilledDialog.getInstance(title).show(getSupportFragmentManager(), "ChatDataNotFilledDialog");
        onDialogShow();
    }

    public void removeChatDataNotFilledDialog() {
        ChatDataNotFilledDialog dialog = getDialogByTag(ChatDataNotFilledDialog.class, "ChatDataNotFilledDialog");
        if (null != dialog)
            dialog.dismiss();
    }

    public void showMyChatRoomNoAvailableDialog() {
        removeMyChatRoomNoAvailableDialog();
        new MyChatRoomNoAvailableDialog().show(getSupportFragmentManager(), "MyChatRoomNoAvailableDialog");
        onDialogShow();
    }

    public void removeMyChatRoomNoAvailableDialog() {
        MyChatRoomNoAvailableDialog dialog = getDialogByTag(MyChatRoomNoAvailableDialog.class, "MyChatRoomNoAvailableDialog");
        if (null != dialog)
            dialog.dismiss();
    }

    public void showChatCloseDialog() {
        removeChatCloseDialog();
        // Close and leave confirmations use separate tags, so one does not dismiss the other.
        new ChatCloseDialog().show(getSupportFragmentManager(), "ChatCloseDialog");
        onDialogShow();
    }

    public void removeChatCloseDialog() {
        ChatCloseDialog dialog = getDialogByTag(ChatCloseDialog.class, "ChatCloseDialog");
        if (null != dialog)
            dialog.dismiss();
    }

    public void showChatLeaveDialog() {
        removeChatLeaveDialog();
        new ChatLeaveDialog().show(getSupportFragmentManager(), "ChatLeaveDialog");
        onDialogShow();
    }

    public void removeChatLeaveDialog() {
        ChatLeaveDialog dialog = getDialogByTag(ChatLeaveDialog.class, "ChatLeaveDialog");
        if (null != dialog)
            dialog.dismiss();
    }

    public void showChatRequestAcceptedDialog(String title) {
        removeChatRequestAcceptedDialog();
        ChatJoinAcceptedDialog chatJoinAcceptedDialog = new ChatJoinAcceptedDialog();
        // The room name is set on the instance before show rather than through a factory.
        chatJoinAcceptedDialog.setRoomName(title);
        chatJoinAcceptedDialog.show(getSupportFragmentManager(), "ChatJoinAcceptedDialog");
        onDialogShow();
    }

    public void removeChatRequestAcceptedDialog() {
        ChatJoinAcceptedDialog dialog = getDialogByTag(ChatJoinAcceptedDialog.class, "ChatJoinAcceptedDialog");
        if (null != dialog)
            dialog.dismiss();
    }

    public void showChatKickedDialog(String title) {
        removeChatKickedDialog();
        ChatKickedDialog.getInstance(title).show(getSupportFragmentManager(), "ChatKickedDialog");
        onDialogShow();
    }

    public void removeChatKickedDialog() {
        ChatKickedDialog dialog = getDialogByTag(ChatKickedDialog.class, "ChatKickedDialog");
        if (null != dialog)
            dialog.dismiss();
    }

    public void showChatRequestSentDialog() {
        removeChatRequestSentDialog();
        new ChatRequestSentDialog().show(getSupportFragmentManager(), "ChatRequestSentDialog");
        onDialogShow();
    }

    public void removeChatRequestSentDialog() {
        ChatRequestSentDialog dialog = getDialogByTag(ChatRequestSentDialog.class, "ChatRequestSentDialog");
        if (null != dialog)
            dialog.dismiss();
    }

    public void showUserNotAvailableDialog() {
        removeUserNotAvailableDialog();
        new ChatUserNotAvailableDialog().show(getSupportFragmentManager(), "ChatUserNotAvailableDialog");
        onDialogShow();
    }

    public void removeUserNotAvailableDialog() {
        ChatUserNotAvailableDialog dialog = getDialogByTag(ChatUserNotAvailableDialog.class, "ChatUserNotAvailableDialog");
        if (null != dialog)
            dialog.dismiss();
    }

    public void showChatJoinDeniedDialog(String title) {
        removeChatJoinDeniedDialog();
        ChatJoinDeniedDialog chatJoinDeniedDialog = new ChatJoinDeniedDialog();
        chatJoinDeniedDialog.setRoomName(title);
        chatJoinDeniedDialog.show(getSupportFragmentManager(), "ChatJoinDeniedDialog");
        onDialogShow();
    }

    public void removeChatJoinDeniedDialog() {
        ChatJoinDeniedDialog dialog = getDialogByTag(ChatJoinDeniedDialog.class, "ChatJoinDeniedDialog");
        if (null != dialog)
            dialog.dismiss();
    }

    public void showChatKickDialog(ChatClientModel chatClientModel) {
        removeChatKickDialog();
        ChatKickDialog chatKickDialog = new ChatKickDialog();
        // The client to act on is stored on the dialog before it is shown.
        chatKickDialog.setModel(chatClientModel);
        chatKickDialog.show(getSupportFragmentManager(), "ChatKickDialog");
        onDialogShow();
    }

    public void removeChatKickDialog() {
        ChatKickDialog dialog = getDialogByTag(ChatKickDialog.class, "ChatKickDialog");
        if (null != dialog)
            dialog.dismiss();
    }

    public void showMyChatJoinRequestDialogs() {
        // Shows at most one join-request dialog per call. The first awaiting client of the active
        // room without a dialog gets one, tagged with its FrontendID, and the loop stops there.
        // Example: A already shown, B and C waiting, so only B's dialog appears; a later call
        // shows C.
        List<String> addedDialog = new ArrayList<>();
        Iterator<ChatClientModel> iterator = FE.chatManager.getAwaitingListForID(
                FE.chatManager.activeChatRoomId()).iterator();
        while (iterator.hasNext()) {
            ChatClientModel chatClientModel = iterator.next();
            MyChatJoinRequestDialog v = getDialogByTag(MyChatJoinRequestDialog.class,
                    chatClientModel.FrontendID);
            if (v == null) {
                MyChatJoinRequestDialog myChatJoinRequestDialog = new MyChatJoinRequestDialog();
                myChatJoinRequestDialog.setModel(chatClientModel);
                myChatJoinRequestDialog.show(getSupportFragmentManager(), chatClientModel.FrontendID);
                addedDialog.add(chatClientModel.FrontendID);
                onDialogShow();
                break;
            }
        }
    }

    public void removeMyChatJoinRequestDialog(String chatClientModelFrontendId) {
        // The tag is the client's FrontendID, the same one used when the dialog was shown.
        MyChatJoinRequestDialog dialog = getDialogByTag(MyChatJoinRequestDialog.class, chatClientModelFrontendId);
        if (null != dialog)
            dialog.dismiss();
    }

    public void showSurveyErrorDialog(String post) {
        removeSurveyErrorDialogFragment();
        SurveyErrorDialog.getInstance(post).show(getSupportFragmentManager(), "SurveyErrorDialog");
        onDialogShow();
    }

    public void removeSurveyErrorDialogFragment() {
        SurveyErrorDialog surveyErrorDialog = getDialogByTag(SurveyErrorDialog.class, "SurveyErrorDialog");
        if (null != surveyErrorDialog)
            surveyErrorDialog.dismiss();
    }

    public void showSurveyCancelDialog() {
        removeSurveyCancelDialog();
        // Shown and removed under the tag ExitSurveyDialog.
        new SurveyCancelDialog().show(getSupportFragmentManager(), "ExitSurveyDialog");
        onDialogShow();
    }

    public void removeSurveyCancelDialog() {
        SurveyCancelDialog surveyCancelDialog = getDialogByTag(SurveyCancelDialog.class, "ExitSurveyDialog");
        if (null != surveyCancelDialog)
            surveyCancelDialog.dismiss();
    }

    public void showConfirmCancelDialog(String post) {
        removeConfirmCancelDialog();
        ConfirmCancelDialog.getInstance(post).show(getSupportFragmentManager(), "ConfirmCancelDialog");
        onDialogShow();
    }

    public void removeConfirmCancelDialog() {
        ConfirmCancelDialog confirmCancelDialog = getDialogByTag(ConfirmCancelDialog.class, "ConfirmCancelDialog");
        if (null != confirmCancelDialog)
            confirmCancelDialog.dismiss();
    }

    public boolean haveDialogOnScreen(String dialogTag) {
        // Returns true only when the tagged fragment is an AbstractDialog whose window exists and
        // is showing. An empty tag, a missing fragment, another fragment type or a hidden window
        // gives false, so dialogs hidden during an announcement count as not on screen.
        if (TextUtils.isEmpty(dialogTag))
            return false;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(dialogTag);
        if (fragment instanceof AbstractDialog) {
            AbstractDialog dialog = (AbstractDialog) fragment;
            return (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing());
        } else {
            return false;
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Confirming a feature dialog clears its pending timestamp, so onResumeFragments stops
        // replaying that change. Confirming chat-off also resets the chat manager and returns home
        // unless the current fragment is DetailsChatFragment. The dialog is dismissed before the
        // fragment hears about the click.
        super.onDialogPositiveClick(dialog);
        if (dialog instanceof AvodDialog) {
            FE.AvodChangeReceiveTimestamp = -1;
        } else if (dialog instanceof ShopDialog) {
            FE.ShopChangeReceiveTimestamp = -1;

        } else if (dialog instanceof ChatDialog) {
            FE.ChatChangeReceiveTimestamp = -1;
            // chat was switched off
            if (!((ChatDialog) dialog).isChatOn()) {
                FE.chatManager.reset(getApplicationContext());
                if (null == getFragment() || !(getFragment() instanceof DetailsChatFragment)) goToMainNavigation();
            }
        }

        dialog.dismiss();
        if (null != getFragment()) getFragment().onDialogPositiveClick(dialog);
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // A negative click only dismisses and forwards. Pending timestamps stay set, so the change
        // is shown again on the next resume.
        dialog.dismiss();
        if (null != getFragment()) getFragment().onDialogNegativeClick(dialog);
    }

    protected BaseFragment getFragment() {
        // Returns the fragment in fragmentId only when it is a BaseFragment. Any other fragment or
        // an empty container gives null, which every forwarding hook checks for.
        Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentId);
        if (fragment instanceof BaseFragment)
            return (BaseFragment) fragment;
        else
            L.i("Headset - returning null in getFragment");
            return null;
    }

    private SingleVideoFragment getForcedVideoFragment() {
        // The forced video hooks reach the player only when forced_video_fragment holds a
        // SingleVideoFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.forced_video_fragment);
        return fragment instanceof SingleVideoFragment ? (SingleVideoFragment) fragment : null;
    }

    /**
     * The next and previous movie callbacks do nothing in this class.
     */
    @Override
    public void startNextMovie() {
    }

    @Override
    public void startPrevMovie() {
    }

    @Override
    public void onVideoFinished(String itemId, int fragmentId) {
        // Clears the flag and item id first, so handleForcedVideo finds nothing to launch.
        // changeIFEItem then loads any item pushed while the video played.
        FE.ForcedVideoPlaybackInProgress = false;
        FE.ForcedVideoItemId = null;
        handleForcedVideo();
        changeIFEItem();
    }

    public void changeIFEItem() {
        // Loads a pushed item only when no announcement or forced video runs, a link is set and
        // its timestamp is not -1. Outside those two states, incomplete link data is cleared.
        // During them the link is kept for PA_OFF or onVideoFinished to retry.
        if (!FE.PublicAnnouncementInProgress &&
                !FE.ForcedVideoPlaybackInProgress) {
            if (!TextUtils.isEmpty(FE.IfeItemLink) && FE.IfeItemReceiveTimestamp > -1)
                loadContentItem(FE.IfeItemLink);
            else {
                FE.IfeItemLink = null;
                FE.IfeItemReceiveTimestamp = -1;
            }
        }
    }

    private void loadContentItem(String forcedItemId) {
        // Takes the cached model or a new one, then sets its type from the id, so the request
        // class below can be chosen.
        DataModel item = FE.getModelInstanceByIdOrCreateNew(forcedItemId);
        item.setDataModelType(BaseFragment.getDataModelTypeByTypeName(StringHelper.getTypeFromId(forcedItemId)));
        L.i(item.getId() + "///" + item.getModelType());
        Response.Listener<String> callback = new Response.Listener<String>() {

            @Override
            public void onResponse(String loadedId) {
                // The pending link is cleared before anything else, so a later resume does not
                // load the same item again.
                FE.IfeItemLink = null;
                FE.IfeItemReceiveTimestamp = -1;
                DataModel dm = FE.getDataModelFromCache(loadedId);
                // A response whose model is missing or not yet loaded opens nothing and only logs.
                if (dm != null && dm.isLoaded()) {
                    if (dm.isContentItem()) {
                        Intent intent = new Intent();
                        // HTML app items open in HTMLAppActivity; every other content item opens
                        // in Details without the parent title.
                        if (EnumAtomType.HTMLAPP.getType().equalsIgnoreCase(dm.getModelType())) {
                            intent.setClass(getApplicationContext(), HTMLAppActivity.class);
                        } else {
                            intent.setClass(getApplicationContext(), Details.class);
                        }
                        intent.putExtra("de.briredex.ife.keys.extra.navigation.id", dm.getId());
                        intent.putExtra("de.briredex.ife.keys.extra.omit.parent.title", true);
                        startActivity(intent);
                    } else if (dm.isNavigation()) {
                        NavigationModel navigationModel = (NavigationModel) dm.contentObject();
                        loadNavigationList(navigationModel.NavigationListUrl, dm.getId());
                    }

                    // Video player screens finish after a successful load, including when the
                    // result is a navigation whose list request was just queued.
                    if (AbstractBase.this instanceof SingleVideoPlayerActivity ||
                            AbstractBase.this instanceof VideoPlayerActivity) {
                        finish();
                    }
                } else {
                    L.w(AbstractBase.class.getSimpleName(), "Forced item[" + loadedId + "] model wasn't loaded correctly.");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure also clears the pending link, so a failed item is not retried on later
                // resumes.
                FE.IfeItemLink = null;
                FE.IfeItemReceiveTimestamp = -1;
                L.w(AbstractBase.class.getSimpleName(), "error while loading forced content item");
                error.fillInStackTrace();
            }
        };
        ContentItemRequest request = null;
        // Type names are compared case-insensitively. Products and bundles use ProductRequest,
        // audio collections use AudioCollectionItemRequest, and anything else uses
        // ContentItemRequest.
        if (EnumAtomType.PRODUCT.getType().equalsIgnoreCase(item.getModelType()) ||
                EnumAtomType.BUNDLE.getType().equalsIgnoreCase(item.getModelType())) {
            request = new ProductRequest(forcedItemId, callback, errorListener);
        } else if (EnumAtomType.AUDIO_COLLECTION.getType().equalsIgnoreCase(item.getModelType())) {
            request = new AudioCollectionItemRequest(forcedItemId, callback, errorListener);
        } else {
            request = new ContentItemRequest(forcedItemId, callback, errorListener);
        }
        FE.getApplicationQueue().add(request);
    }

    private void loadNavigationList(String navigationListUrl, String id) {
        // A catalog with exactly one child skips the list and loads that child through
        // loadContentItem. Any other result opens Navigation on the loaded model without the
        // parent title.
        Response.Listener<String> itemListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String loadedId) {
                DataModel dm = FE.getDataModelFromCache(loadedId);
                if (dm != null && dm.isCatalog() && dm.getChildrenList() != null && dm.getChildrenList().size() == 1) {
                    loadContentItem(dm.getChildrenList().get(0));
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), Navigation.class);
                    intent.putExtra("de.briredex.ife.keys.extra.navigation.id", dm.getId());
                    intent.putExtra("de.briredex.ife.keys.extra.omit.parent.title", true);
                    startActivity(intent);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                L.w(AbstractBase.class.getSimpleName(), "error while loading linked list for content item");
                error.fillInStackTrace();
            }
        };
        // The request carries both the list URL and the owning id, and its listener receives the
        // loaded id.
        FE.getApplicationQueue().add(new LinkedRequest(navigationListUrl, id, itemListener, errorListener));
    }

    /**
     * Override to set feature of logo hiding when PA started
     *
     * @return boolean
     */
    protected boolean shouldHideActionBarOnPA() {
        // Default true. PAToggle hides the bar during announcements, and handleAVoDChange shows
        // the on-alert, only on screens that keep this true.
        return true;
    }

    /**
     * Override to force not hide actionBar
     *
     * @return boolean
     */
    protected boolean shouldNotHideActionBar() {
        // Default true lets onCreate theme the action bar. Returning false skips that theming.
        return true;
    }

    protected void enableVolumeButtons(){
        // Called when the headset broadcast arrives without a noisy state. An override should call
        // super to keep notifying the fragment.
        onVolumeEnabled();
        L.i("Headset - enableVolumeButtons is called from abstract!");
    }

    protected void disableVolumeButtons(){
        // Called only while the app is in the foreground and FE.noisy() is true.
        onVolumeDisabled();
        L.i("Headset - disableVolumeButtons is called from abstract!");
    }


    /**
     * Together these track visibility apart from the lifecycle: being resumed is not enough, and
     * the window must also not have lost focus while the screen was paused.
     */
    private boolean isResumed;
    private boolean isVisible;
    private boolean receivedFocusLost;

    public boolean isVisibleToUser() {
        // True after onResume unless focus was lost while paused, true again once focus returns to
        // a resumed window, and false after onPause.
        return isVisible;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus while not resumed is remembered for the next onResume. Gaining focus while
        // resumed but not visible marks the screen visible. Losing focus while resumed changes
        // nothing, so an overlapping window does not clear isVisible.
        if (!isResumed && !hasFocus) {
            receivedFocusLost = true;
            L.i(getClass().getSimpleName(), "onWindowFocusChanged(" + hasFocus + ")");
        } else if (isResumed && hasFocus && !isVisible) {
            isVisible = true;
            receivedFocusLost = false;
            L.i(getClass().getSimpleName(), "onWindowFocusChanged isVisible[" + isVisible + "]");
        }
    }

    protected void onDialogShow() {
        // Hook called after each dialog is shown. This class only logs; subclasses can override
        // it.
        L.i("One of the dialogs is shown!");
    }

    protected void setupPublicAnnouncementView(){
        // Attaches listeners and the localized text to the overlay. Any exception, including the
        // one getPAView throws when the overlay is missing, is caught and logged so creation
        // continues.
        try{
            //block the user from interaction with the app
            getPAView().setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility") @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false lets the view's own touch handling run. The click listener
                    // makes the overlay clickable, so it consumes taps instead of passing them to
                    // the views beneath it.
                    return false;
                }
            });
            getPAView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    L.d("PA handle click event");
                }
            });
            ((TextView) getPAView().findViewById(R.id.pa_text)).setText(Helper.getLanguageResource(getApplicationContext(), R.string.public_announcement_text, "public.announcement.text"));
        }catch (Exception e){
            //sometimes not in layout
            L.d("PA View not in layout at the moment.");
        }
    }
}
