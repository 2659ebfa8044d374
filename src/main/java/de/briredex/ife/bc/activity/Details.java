/*
 * Hosts the details fragment for the model the base class resolves. On a first start it builds the
 * fragment reflectively from the model type's display class, binds it to modelId and retains it
 * across recreations. When none can be built, the activity closes.
 */
package de.briredex.ife.bc.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.fragment.BaseFragment;
import de.briredex.ife.bc.logger.L;

/**
 * Shows one item: the details fragment registered for the model's type (see
 * BaseFragment.getDataModelTypeByTypeName), for the model named by the navigation id extra.
 */
public class Details extends AbstractBase
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout is set before super.onCreate, so the base class can already find the
		// container views it uses.
		setContentView(R.layout.details_activity);
		super.onCreate(savedInstanceState);

		// A retained fragment already exists after a recreation, so a new one is only built the
		// first time.
		if (getFragment() != null)
		{
			return;
		}

		BaseFragment fragment = null;
		try
		{
			// Any failure is caught and logged: a missing model or type, a display class that
			// can't be built, or one that is not a BaseFragment.
			fragment = (BaseFragment) getModel().getDataModelType().getDisplayClass().newInstance();
			fragment.setArguments(new Bundle());
			L.i("INSTANTIATED CLASS IS: " + fragment.getClass().getName());
		}
		catch (Exception e)
		{
			L.w("de.briredex.ife", "no details fragment for model[" + modelId + "]: " + e);
		}
		// With no fragment there is nothing to show, so the activity closes.
		if (fragment == null)
		{
			finish();
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		fragment.setDataModelId(modelId);
		// Being retained, the fragment is what getFragment finds after a recreation, which skips
		// this setup.
		fragment.setRetainInstance(true);
		fragment.setHasOptionsMenu(true);
		ft.add(fragmentId, fragment);
		ft.commit();
	}

	public void showChatOffMessage()
	{
		// Uses the base class's chat dialog with false.
		showChatDialog(false);
	}
}
