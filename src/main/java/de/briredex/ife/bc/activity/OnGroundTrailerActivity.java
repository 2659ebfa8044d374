/*
 * Plays a full-screen trailer in R.id.video_fragment and finishes with RESULT_OK when the video
 * ends. The window loses its title and goes full screen before the layout is set.
 * onResumeFragments adds a SingleVideoFragment for the first child of FE.instanceModel() whenever
 * the container lacks one. Base-class events (PA on/off, text messages, dialog clicks, volume
 * enable/disable) are forwarded to that fragment, most of them only while it is visible. Back
 * presses, next/previous movie and forced video do nothing, and phones are held in landscape.
 */
package de.briredex.ife.bc.activity;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumVideoFragmentType;
import de.briredex.ife.bc.fragment.SingleVideoFragment;
import de.briredex.ife.bc.fragment.dialog.AvodDialog;
import de.briredex.ife.bc.fragment.dialog.ShopDialog;
import de.briredex.ife.bc.fragment.dialog.TextMessageDialog;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class OnGroundTrailerActivity extends AbstractBase implements
		SingleVideoFragment.OnVideoFragmentLifeCycle
{

	private static final String TAG = "OnGroundTrailerActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Android requires window features to be requested before content is added, so this comes
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.onground_trailer_activity);
		super.onCreate(savedInstanceState);
		// The soft keyboard is kept hidden while the trailer plays.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		try
		{
			if (this.getActionBar() != null)
			{
				this.getActionBar().hide();
			}
		}
		catch (Exception e)
		{
			//Never mind if there is exception - maybe there isn't action bar at all
		}
	}

	private void removeFragment(int id)
	{
		Fragment f = getSupportFragmentManager().findFragmentById(id);
		if (f != null)
		{
			// commitAllowingStateLoss keeps the removal from throwing if the activity has already
			// saved its state. The activity finishes right afterwards anyway.
			getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(f).commitAllowingStateLoss();
		}
	}
	
	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		L.i(TAG, getClass().getSimpleName()+".onResumeFragments");
		Fragment video = getSupportFragmentManager().findFragmentById(R.id.video_fragment);
		// The instanceof test also covers an empty container. Because this runs on every resume, a
		// fragment is added only when none of the right type is present, so a retained or restored
		// one is not duplicated.
		if(!(video instanceof SingleVideoFragment))
		{
			final SingleVideoFragment videofragment = SingleVideoFragment.instance(FE.instanceModel().getChildrenList().get(0), EnumVideoFragmentType.ONGROUND_TRAILER, false,true);
			getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.video_fragment, videofragment).commit();
		}
		// The headset-unplugged dialog appears only while FE reports noisy and hasSeenNoisyMessage
		// is still false. Its text is looked up through Helper from the string resource and the
		// key "headset.unplugged".
		if (FE.noisy() && !FE.hasSeenNoisyMessage)
        {
    		L.i("noisy is true");
            showNoisyMessageDialog(Helper.getLanguageResource(this, R.string.headset_unplugged, "headset.unplugged"));
        }
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * fragmentId names the container to clear. RESULT_OK is handed back to the activity that
	 * started this one.
	 */
	@Override
	public void onVideoFinished(String itemId,final int fragmentId)
	{
		removeFragment(fragmentId);
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	protected void PA_ON()
	{
		L.i(TAG, getClass().getSimpleName()+".PA_ON");
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.video_fragment);
		if(f instanceof SingleVideoFragment)
		{
			((SingleVideoFragment) f).PA_ON();
		}
	}
	
	@Override
	protected void PA_OFF()
	{
		L.i(TAG, getClass().getSimpleName()+".PA_OFF");
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.video_fragment);
		if(f instanceof SingleVideoFragment)
		{
			((SingleVideoFragment) f).PA_OFF();
		}
	}
	
	@Override
	protected void onTextMessageRecieved()
	{
		// The visible fragment is notified first, then the base class runs its own handling.
		SingleVideoFragment f =(SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.video_fragment);
		if(f!=null && f.isVisible())
		{
			f.onTextMessageRecieved();
		}
		super.onTextMessageRecieved();
	}
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog)
	{
		// Only text-message, shop and AVOD dialogs are handled; clicks on any other dialog are
		// ignored, including by the base class. The base class acts first, and the fragment hears
		// of the click only if presentedDialogsCount() then reports zero.
		SingleVideoFragment f =(SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.video_fragment);
		if(dialog instanceof TextMessageDialog ||
				dialog instanceof ShopDialog || dialog instanceof AvodDialog)
		{
			super.onDialogPositiveClick(dialog);
			if(presentedDialogsCount()==0 && f!=null && f.isVisible())
			{
				f.onDialogPositiveClick(dialog);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
       	L.i("OnConfigurationChange called from SingleVideoActivity");
        final Configuration configuration = getResources().getConfiguration();

        // The GUI language is normalised before comparing, for example "de-DE" becomes "de_DE",
        // and the comparison with the current locale ignores case. On a mismatch it is split on
        // '-' or '_': "de-DE" gives Locale("de","DE") and "de" gives Locale("de"). That locale
        // becomes the default and the configuration's locale.
        if (FE.mSelectedLanguage != null && !configuration.locale.toString().equalsIgnoreCase(FE.mSelectedLanguage.guiLanguage.replace("-", "_")))
        {
            final String[] parts = FE.mSelectedLanguage.guiLanguage.split("[-_]");
            final Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
            Locale.setDefault(locale);
            configuration.locale = locale;
        }

        // Layout direction exists only from API 17, so it is derived from the locale and passed to
        // FE only on those versions.
        if(UIUtils.hasJellyBeanMR1())
        {
    		configuration.setLayoutDirection(configuration.locale);
    		FE.setDirection(configuration.getLayoutDirection());
        }
                
        // Without this call the locale and direction changes made above would not reach the
        // resources.
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
	}
	
	@Override
	protected void onVolumeEnabled()
	{
		L.i("Headset - enableVolumeButtons is called from ongroundtrailer");
		SingleVideoFragment f =(SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.video_fragment);
		if(f!=null && f.isVisible())
		{
			f.enableVolumeButtons();
		}
	}
	
	@Override
	protected void onVolumeDisabled()
	{
		L.i("Headset - disableVolumeButtons is called from ongroundtrailer");
		SingleVideoFragment f =(SingleVideoFragment) getSupportFragmentManager().findFragmentById(R.id.video_fragment);
		if(f!=null && f.isVisible())
		{
			f.disableVolumeButtons();
		}
	}
	
	@Override
	protected boolean shouldNotHideActionBar()
	{
		return false;
	}

	/**
	 * Phones are always held in landscape for the trailer.
	 */
	@Override
	protected boolean shouldHaveOrientationLandscapeOnPhone()
	{
		return true;
	}

	@Override
	protected boolean shouldHideActionBarOnPA()
	{
		return false;
	}

	@Override
	protected boolean shouldOverrideVolumeKeyPressed()
	{
		return true;
	}
	/**
	 * Only the first child is ever played, so requests for the next or previous movie do nothing.
	 */
	@Override
	public void startNextMovie(){
	
	}
	@Override
	public void startPrevMovie(){
		
	}

	/**
	 * Forced video is ignored here, unlike in the base class.
	 */
	@Override
	protected void handleForcedVideo(){}
	
	/**
	 * The body does not call super, so the back key never finishes this activity.
	 */
	@Override
	public void onBackPressed(){
		
	}
}
