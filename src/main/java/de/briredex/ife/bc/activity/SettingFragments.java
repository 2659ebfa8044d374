/*
 * Shows the settings list, then the chosen setting's fragment in its place in R.id.fragment, and
 * runs the parental restriction flow. The offered settings are rebuilt on each call from the
 * intent action, the language count, passenger data and the parental module type. The static
 * currentSettingPosition indexes that list, so a new instance opens on the setting last chosen
 * unless the list was shown since. Choosing a restriction asks the server whether one exists. That
 * leads to a PIN entry that removes it or to a PIN set screen; a successful set reloads the
 * catalogues and returns to the list.
 */
package de.briredex.ife.bc.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Menu;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumParentControlModuleType;
import de.briredex.ife.bc.enums.EnumSettingType;
import de.briredex.ife.bc.fragment.DomainSettingsFragment;
import de.briredex.ife.bc.fragment.LanguageSettingsFragment;
import de.briredex.ife.bc.fragment.LoggedInSettingsFragment;
import de.briredex.ife.bc.fragment.ParentalControlFragment;
import de.briredex.ife.bc.fragment.ParentalControlPinFragment;
import de.briredex.ife.bc.fragment.SettingsListFragment;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.ParentalResponseModel;
import de.briredex.ife.bc.model.RestrictionModel;
import de.briredex.ife.bc.network.ParentalControlRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen: the list of the settings this flight offers and, in its place, the chosen
 * setting's fragment. Started with FE.ACTION_SETTINGS_WITH_DOMAIN_SELECTION_ONLY it offers the
 * domain alone. It handles the buttons of the parental restriction and PIN fragments.
 */
public class SettingFragments extends AbstractBase implements View.OnClickListener, SettingsListFragment.OnSettingSelectedListener
{
	private static final String TAG = "SettingFragments";

	/**
	 * Position of the chosen setting in getSettingsList(), -1 while the list is shown.
	 */
	public static int currentSettingPosition = -1;

	public void setListFragment(SettingsListFragment fragment)
	{
		// Makes this activity receive the list's selections.
		fragment.setOnSettingSelectedListener(this);
	}

	/**
	 * The language when there is a choice, the domain, the login when the instance offers it and
	 * the flight has passenger data (HasEPD), and the parental restriction when the module is one set in the settings.
	 */
	public List<EnumSettingType> getSettingsList()
	{
		List<EnumSettingType> settings = new ArrayList<EnumSettingType>();
		// With the domain-only action, position 0 is DOMAIN and nothing else is offered.
		if (FE.ACTION_SETTINGS_WITH_DOMAIN_SELECTION_ONLY.equals(getIntent().getAction()))
		{
			settings.add(EnumSettingType.DOMAIN);
			return settings;
		}
		// Order matters for positions. With two UI languages, passenger data, personalisation and
		// a PIN module the list is [LANGUAGE, DOMAIN, LOGIN, PARENTAL], so position 2 is LOGIN;
		// with one language everything shifts down by one.
		if (UrlManager.I.Scm() != null && UrlManager.I.Scm().uiLanguages.size() > 1)
		{
			settings.add(EnumSettingType.LANGUAGE);
		}
		settings.add(EnumSettingType.DOMAIN);
		if (FE.hasEPD && FE.isPersonalisationEnabledForCurrentInstance())
		{
			settings.add(EnumSettingType.LOGIN);
		}
		EnumParentControlModuleType parental = FE.getParentalType();
		// Any other parental module type offers no parental entry.
		if (EnumParentControlModuleType.PIN.equals(parental) || EnumParentControlModuleType.MASTER_PIN.equals(parental)
				|| EnumParentControlModuleType.NO_PIN.equals(parental))
		{
			settings.add(EnumSettingType.PARENTAL);
		}
		return settings;
	}

	public int getSettingsCount()
	{
		// Rebuilt on every call, so it follows the current flight and intent.
		return getSettingsList().size();
	}

	public EnumSettingType getCurrentSettingFragment()
	{
		List<EnumSettingType> settings = getSettingsList();
		// A position outside the list, such as one kept from a longer list, falls back to LIST.
		if (currentSettingPosition > -1 && currentSettingPosition < settings.size())
		{
			return settings.get(currentSettingPosition);
		}
		return EnumSettingType.LIST;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.navigation_activity);
		super.onCreate(savedInstanceState);
		setTitle();
		// After a recreation the fragment manager restores the shown fragment, so the choice is
		// made only on a fresh start.
		if (savedInstanceState == null)
		{
			if (getCurrentSettingFragment() == EnumSettingType.LIST)
			{
				showList();
			}
			else
			{
				// Reopens the setting the static position still names.
				onSettingSelected(currentSettingPosition);
			}
		}
	}

	private void setTitle()
	{
		if (getActionBar() != null)
		{
			getActionBar().setDisplayShowTitleEnabled(true);
			getActionBar().setTitle(Html.fromHtml(Helper.getLanguageResource(this, R.string.settings_title, "settings.title")));
		}
	}

	private void show(Fragment fragment, int enterAnimation, int exitAnimation)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(enterAnimation, exitAnimation);
		// Nothing goes on the back stack; back is handled in onBackPressed.
		transaction.replace(R.id.fragment, fragment);
		transaction.commitAllowingStateLoss();
	}

	private void showList()
	{
		// Reset first, so a new instance after this opens on the list.
		currentSettingPosition = -1;
		setTitle();
		show(new SettingsListFragment(), R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
	}

	@Override
	public void onSettingSelected(int position)
	{
		// Stored before the switch, because getCurrentSettingFragment reads it.
		currentSettingPosition = position;
		Fragment fragment;
		switch (getCurrentSettingFragment())
		{
			case LANGUAGE:
				fragment = new LanguageSettingsFragment();
				break;
			case DOMAIN:
				fragment = new DomainSettingsFragment();
				break;
			case LOGIN:
				fragment = new LoggedInSettingsFragment();
				break;
			case PARENTAL:
				// Each opening of the parental fragment starts with no restriction selected.
				FE.selectedParentModelIndex = -1;
				fragment = ParentalControlFragment.newInstance();
				break;
			default:
				// LIST or an unknown type shows nothing, though the position keeps the value
				// given.
				return;
		}
		show(fragment, R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
	}

	@Override
	public void onBackPressed()
	{
		if (FE.PublicAnnouncementInProgress)
		{
			return;
		}
		// from a setting, back returns to the list first
		if (!(getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof SettingsListFragment))
		{
			showList();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.findItem(R.id.ab_menu_settings).setVisible(false);
		menu.findItem(R.id.ab_menu_filter).setVisible(false);
		return true;
	}

	/**
	 * The button of the restriction grid or of the PIN screen.
	 */
	@Override
	public void onClick(View v)
	{
		// One listener serves both screens; the shown fragment decides the action.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (fragment instanceof ParentalControlFragment)
		{
			onRestrictionChosen();
		}
		else if (fragment instanceof ParentalControlPinFragment)
		{
			ParentalControlPinFragment pinFragment = (ParentalControlPinFragment) fragment;
			String pin = pinFragment.input.getText().toString().trim();
			// The set screen adds a restriction with the PIN; the enter screen removes the
			// existing one with it.
			if (pinFragment.isSetInstance())
			{
				setRestriction(pin);
			}
			else
			{
				removeRestriction(pin);
			}
		}
	}

	/**
	 * Without a PIN the restriction is set at once; with one, an existing restriction must first be
	 * removed with its PIN before a new PIN is set.
	 */
	private void onRestrictionChosen()
	{
		// selectedParentModelIndex must index the restrictions here, so a restriction has to be
		// chosen before the button is pressed.
		FE.selectedRestrisction = UrlManager.I.Scm().parentControlModule.restrictions.get(FE.selectedParentModelIndex);
		if (EnumParentControlModuleType.NO_PIN.equals(FE.getParentalType()))
		{
			setRestriction(null);
			return;
		}
		FE.getApplicationQueue().add(new ParentalControlRequest(ParentalControlRequest.MESSAGE_PATH_STRONG_RESTRICTION_EXISTS,
				new Response.Listener<ParentalResponseModel>()
				{
					@Override
					public void onResponse(ParentalResponseModel response)
					{
						// A null response counts as no restriction, which leads to the set screen.
						boolean exists = response != null && response.isParentalRestrictionExists();
						show(exists ? ParentalControlPinFragment.newEnterInstance() : ParentalControlPinFragment.newSetInstance(),
								R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
					}
				}, new ParentalErrorListener()));
	}

	private void removeRestriction(final String pin)
	{
		FE.getApplicationQueue().add(new ParentalControlRequest(ParentalControlRequest.MESSAGE_PATH_REMOVE, pin,
				new Response.Listener<ParentalResponseModel>()
				{
					@Override
					public void onResponse(ParentalResponseModel response)
					{
						if (response != null && response.isSuccess())
						{
							// restricted catalogues load again without the restriction
							FE.resetToParentalControl();
							// the set screen starts with the PIN just given
							FE.userPin = pin;
							// Marks that the set screen follows a removal done with this PIN.
							FE.isRestrictionRemovedWithPin = true;
							show(ParentalControlPinFragment.newSetInstance(), R.anim.slide_in_right_to_left,
									R.anim.slide_out_right_to_left);
						}
						else
						{
							// A failed or empty answer shows the wrong-PIN dialog and keeps the
							// entry screen.
							showParentalWrongPinDialog();
						}
					}
				}, new ParentalErrorListener()));
	}

	private void setRestriction(String pin)
	{
		// A null PIN, from the no-PIN path, skips the check. A given PIN is checked by length
		// only: "1234" passes, while "123" and "12345" get the invalid-PIN dialog.
		if (pin != null && pin.length() != 4)
		{
			showParentalInvalidPinDialog();
			return;
		}
		RestrictionModel restriction = FE.selectedRestrisction;
		// The chosen restriction's rate list is sent with the PIN.
		FE.getApplicationQueue().add(new ParentalControlRequest(ParentalControlRequest.MESSAGE_PATH_ADD, pin, restriction.rateList,
				new Response.Listener<ParentalResponseModel>()
				{
					@Override
					public void onResponse(ParentalResponseModel response)
					{
						if (response != null && response.isSuccess())
						{
							// The selection is cleared, the catalogues reload under the new
							// restriction, and the list returns after the confirmation dialog.
							FE.selectedParentModelIndex = -1;
							// catalogues load again under the new restriction
							FE.resetToParentalControl();
							showParentalControlSetDialog();
							showList();
						}
						else
						{
							showParentalWrongPinDialog();
						}
					}
				}, new ParentalErrorListener()));
	}

	/**
	 * Network errors are only logged; the current screen stays as it is.
	 */
	private class ParentalErrorListener implements Response.ErrorListener
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			L.w(TAG, "parental control request failed: " + error);
		}
	}
}
