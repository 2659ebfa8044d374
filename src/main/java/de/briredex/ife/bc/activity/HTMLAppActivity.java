/*
 * Shows one details fragment for the current model. onCreate creates the model's display class by
 * reflection, gives it the inherited model id and adds it to the inherited container; if the
 * fragment cannot be created, the activity finishes. The forced-video flow brackets the fragment's
 * VPA state: handleForcedVideo switches it on before the base class handles the video, and the
 * matching activity result switches it off. On phones, landscape is forced only when the display
 * class is DetailsHTMLAppFragment and its AppContentModel asks for landscape.
 */
package de.briredex.ife.bc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.fragment.BaseFragment;
import de.briredex.ife.bc.fragment.DetailsHTMLAppFragment;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.content.AppContentModel;

public class HTMLAppActivity extends AbstractBase
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.details_activity);
		super.onCreate(savedInstanceState);
		L.i("HTMLAppActivity");
		
		BaseFragment fragment = null;
		
		try
		{
			// Any failure here is only logged and leaves fragment null. That includes a class
			// without an accessible no-arg constructor, and a null model, whose
			// NullPointerException the generic catch takes. The empty Bundle means the fragment's
			// arguments are never null.
			fragment = (BaseFragment) getModel().getModelDisplayClass().newInstance();
			fragment.setArguments(new Bundle());
			L.i("INSTANTIATED CLASS IS: " + fragment.getClass().getName());
		}
		catch (InstantiationException e)
		{
			L.w("de.briredex.ife", e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			L.w("de.briredex.ife", e.getMessage());
		}
		catch (Exception e)
		{
			L.w("de.briredex.ife", e.getMessage());
		}
		// Without a fragment there is nothing to show, so the activity closes before it touches
		// the fragment manager.
		if (fragment == null)
		{
			finish();
			return;
		}
		// A retained fragment restored into the container is kept as it is.
		if (getSupportFragmentManager().findFragmentById(fragmentId) != null)
		{
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		fragment.setDataModelId(modelId);
		// Retaining the instance lets it survive recreation, which is why the container check
		// above can find it again.
		fragment.setRetainInstance(true);
       	fragment.setHasOptionsMenu(true);
		// fragmentId and modelId are inherited fields; the fragment is added only when the
		// container holds none yet.
		ft.add(fragmentId, fragment	);
		ft.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for FORCED_VIDEO_REQUEST_CODE switch the fragment's VPA off; other results
		// go to the base class alone.
		if (requestCode == FORCED_VIDEO_REQUEST_CODE)
		{
			DetailsHTMLAppFragment fragment = (DetailsHTMLAppFragment) getFragment();
			if (fragment != null)
			{
				fragment.VPA_OFF();
			}
		}
	}
	
	public void showChatOffMessage()
	{
		showChatDialog(false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * The fragment's VPA is switched on before the base class handles the forced video.
	 * onActivityResult switches it off again when the FORCED_VIDEO_REQUEST_CODE result comes back.
	 */
	@Override
	protected void handleForcedVideo()
	{
		DetailsHTMLAppFragment fragment = (DetailsHTMLAppFragment) getFragment();
		if (fragment != null)
		{
			fragment.VPA_ON();
		}
		
		super.handleForcedVideo();
	}
	
	/**
	 * Determines the orientation of the activity (only on phones!)
	 * 
	 * @return true if the landscape orientation is forced
	 */
	@Override
	protected boolean shouldHaveOrientationLandscapeOnPhone()
	{
		// The class check uses identity, so a subclass of DetailsHTMLAppFragment does not match.
		// With no model, another display class, or any exception, the decision falls back to the
		// base class.
		if(getModel()!=null){
			try
			{
				L.i("DetailsHTMLAppFragment.class = " + DetailsHTMLAppFragment.class
						+ "; getModel().getModelDisplayClass() = " + getModel().getModelDisplayClass());
				@SuppressWarnings("rawtypes")
				Class cls = getModel().getModelDisplayClass();
				if (DetailsHTMLAppFragment.class == cls)
				{
					return shouldSetOrientationToLandscape();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}else{
			L.i("GetModel() is null");
		}
	
		return super.shouldHaveOrientationLandscapeOnPhone();
	}
	
	private boolean shouldSetOrientationToLandscape()
	{
		if (getModel().contentObject() instanceof AppContentModel)
        {
        	AppContentModel model = (AppContentModel) getModel().contentObject();
        	L.i("shouldSetOrientationToLandscape  RawDataParser.getHTMLAppOrientation(getModel()) == " + model.Orientation);
    		// The comparison ignores case, so "Landscape" also forces landscape. Because the
    		// literal is the receiver, a null Orientation simply yields false.
    		if ("landscape".equalsIgnoreCase(model.Orientation))
    		{
    			return true;
    		}
        }
		return false;
	}
}
