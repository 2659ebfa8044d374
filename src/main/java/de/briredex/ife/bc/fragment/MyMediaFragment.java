/*
 * Shows the user's saved media in a grid and checks for each entry whether its content can still
 * be reached. It then opens audio collections in Details or plays videos in
 * SingleVideoPlayerActivity. onActivityCreated queues one Volley request per child id of the data
 * model. Each response sets the present flag of the matching FE.myMedia item and refreshes the
 * adapter; video responses also fetch a manifest through startManifestLoading, which stores it in
 * the per-id VideoStateModel. Taps, accepted only while AVoD is on, send audio to Details and
 * videos through a price check, a shop order check and playback. Loader callbacks give a second
 * route keyed on the loader's HTTP code. A local broadcast receiver, registered in onResume and
 * removed in onPause, refreshes the grid when MusicService reports a player state change.
 */
package de.briredex.ife.bc.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.SingleVideoPlayerActivity;
import de.briredex.ife.bc.adapter.MyMediaFragmentAdapter;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.fragment.dialog.VideoNotBoughtDialog;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.loaders.AbstractLoader;
import de.briredex.ife.bc.loaders.AudioCollectionItemLoader;
import de.briredex.ife.bc.loaders.ContentItemLoader;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.ManifestModel;
import de.briredex.ife.bc.model.MyMediaItem;
import de.briredex.ife.bc.model.VideoStateModel;
import de.briredex.ife.bc.model.content.VideoContentModel;
import de.briredex.ife.bc.network.AudioCollectionItemRequest;
import de.briredex.ife.bc.network.ContentItemRequest;
import de.briredex.ife.bc.network.VideoManifestRequest;
import de.briredex.ife.bc.network.shop.ShopIsOrderedRequest;
import de.briredex.ife.bc.service.MusicService;

public class MyMediaFragment extends BaseFragment 
implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<String>
{
	public static final String CONTENT_TYPE = "MyMedia";
	
	/**
	 * Also serves as the queue tag for the per-child content requests sent from onActivityCreated.
	 */
	private static final String TAG = MyMediaFragment.class.getSimpleName();
	
	private static final int layout = R.layout.mymedia;
	
	protected static final String KEY_ID = "KEY.ID";
	
	
	private GridView myMediaList;
	private TextView myMediaEmpty;
	private ProgressBar loading;
	
	/**
	 * Kept across view recreation. onCreateView builds it only when it is still null, so presence
	 * flags already shown are not lost.
	 */
	private MyMediaFragmentAdapter adapter;
	
	/**
	 * Created lazily on the first resume and reused afterwards.
	 */
	private AudioPlayerReceiver receiver;
	
	
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		FE.myMedia.getDataModel();
		
		// With no saved media the grid and spinner are hidden and the empty message is shown. No
		// requests are sent.
		if (!FE.myMedia.notEmpty())
		{
			loading.setVisibility(View.GONE);
			myMediaList.setVisibility(View.GONE);
			myMediaEmpty.setVisibility(View.VISIBLE);
			myMediaEmpty.setText(Helper.getLanguageResource(getActivity(), R.string.mymedia_empty, "mymedia.empty"));
			myMediaEmpty.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text));
		}
		else if (getDataModel() != null && getDataModel().getChildrenList() != null)
		{
			L.d(TAG, TAG + ".onActivityCreated");
			L.d(TAG, "child cound: " + getDataModel().getChildrenList().size());
			
			loading.setVisibility(View.GONE);
			myMediaList.setVisibility(View.VISIBLE);
			
			
			// start one request per child item
			for (final String id : getDataModel().getChildrenList())
			{
				L.d(CONTENT_TYPE, "id " + id + " start loader.");
				
				ContentItemRequest request = null;
				
				// An id that contains the audio collection's type marker is checked with
				// AudioCollectionItemRequest. Any other id is treated as a content item, which may
				// be a video.
				if (id.contains(EnumAtomType.AUDIO_COLLECTION.getTypeForContains()))
				{
					L.i("AudioCollectionLoader created with itemid: " + id);
					request = new AudioCollectionItemRequest(id, 
							new Response.Listener<String>()
							{
								@Override
								public void onResponse(String response)
								{
									// Any successful audio collection response marks the item
									// reachable; its body is not inspected.
									FE.myMedia.getById(id).present = true;
									adapter.notifyDataSetChanged();
								}
							}, 
							new Response.ErrorListener()
							{
								@Override
								public void onErrorResponse(VolleyError error)
								{
									L.w(getClass().getSimpleName(), "Search failed.");
									FE.myMedia.getById(id).present = false;
									adapter.notifyDataSetChanged();
								}
							}
					);
				}
				else
				{
					L.i("ContentItemLoader created with itemid: " + id);
					request = new ContentItemRequest(id, 
							new Response.Listener<String>()
							{
								@Override
								public void onResponse(String response)
								{
									DataModel model = null;
									// The response string is not used. The listener reads the
									// parsed model from FE's cache by id, and a cache miss marks
									// the item absent.
									if ((model = FE.getDataModelFromCache(id)) != null)
									{
										String url = null;
										
										try
										{
											// A URL is built only from a non-empty "enclosure"
											// link titled "SL". Any exception while building it
											// leaves url null.
											String videoHref = model.getHrefByRelAndTitle("enclosure", "SL");
											if (videoHref != null && videoHref.length() > 0)
												url = UrlManager.I.getVideoUrl(videoHref);
										}
										catch (Exception e)
										{
											
										}
										
										if (url != null)
											FE.myMedia.getById(id).present = true;
										else
											FE.myMedia.getById(id).present = false;
										
										// check=true means the manifest response only caches the
										// manifest and updates presence; playback is not started
										// from this background check.
										startManifestLoading(url, id, true);
									}
									else
										FE.myMedia.getById(id).present = false;
									
									adapter.notifyDataSetChanged();
								}
							}, 
							new Response.ErrorListener()
							{
								@Override
								public void onErrorResponse(VolleyError error)
								{
									L.w(getClass().getSimpleName(), "Search failed.");
									FE.myMedia.getById(id).present = false;
									adapter.notifyDataSetChanged();
								}
							}
					);
				}
				
				// All child requests share the fragment's TAG in the application queue.
				FE.addRequestToQueueWithTag(FE.getApplicationQueue(), request, TAG);
			}
		}
	}

	
	
	
	@Override
	public void onPause() 
	{
		// Unregistering here mirrors the registration in onResume, so the receiver is never left
		// registered while the fragment is paused.
		if (receiver != null)
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
		
		super.onPause();
	}
	
	
	

	@Override
	public void onStop() 
	{
		L.i("MyMedia onStop - cancel all requests");
		// Cancels the queued requests tagged with VideoManifestRequest's simple name when the
		// fragment leaves the screen.
		FE.clearRequestByTag(FE.getApplicationQueue(), VideoManifestRequest.class.getSimpleName());
		
		super.onStop();
	}




	@Override
	public void onResume() 
	{
		super.onResume();
		
		// The same receiver instance is registered on every resume and unregistered on every
		// pause, so it holds at most one registration.
		if (receiver == null)
			receiver = new AudioPlayerReceiver();
		
		IntentFilter filter = new IntentFilter(MusicService.INFO_PLAYER_STATE_CHANGED);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, filter);
		
		// Applies the current AVoD state on each resume, as AVOD_ON and AVOD_OFF do when it
		// changes. A disabled grid is dimmed to half opacity and ignores taps.
		if (FE.AVoD_ON)
    	{
			myMediaList.setOnItemClickListener(this);
			myMediaList.setAlpha(1.0f);
    	}
		else
		{
			myMediaList.setOnItemClickListener(null);
			myMediaList.setAlpha(0.5f);
		}
		
		// Redraws the grid so presence flags changed while the fragment was paused become visible.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}




	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	L.i(TAG, "onCreateView");
    	
    	View v = inflater.inflate(layout, container, false);
    	
    	loading = (ProgressBar) v.findViewById(R.id.loading_in_progress);
        myMediaEmpty = (TextView) v.findViewById(R.id.mymedia_empty);
		myMediaList = (GridView) v.findViewById(R.id.mymedia_items_list);
		
		// Set unconditionally here; onResume then replaces or removes it according to AVoD_ON.
		myMediaList.setOnItemClickListener(this);
		
    	if (adapter == null)
			adapter = new MyMediaFragmentAdapter(getActivity());
    	
		myMediaList.setAdapter(adapter);
		
		
		// The themed background image is applied only on tablets.
		if (FE.isTablet())
        {
            final ImageView bg = (ImageView) v.findViewById(R.id.mymedia_items_bg);
            ThemeManager.setImageViewDrawable(getResources(), bg, "mymedia", R.drawable.theme_mymedia);
        }
		
		return v;
    }
    
    
    
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
	{
		// Taps are ignored while AVoD is off, even if a listener is still attached.
		if (FE.AVoD_ON)
		{
			// The grid position indexes the data model's children list, so the adapter's order
			// must match that list.
			final String childId = (String) getDataModel().getChildrenList().get(position);
			MyMediaItem item = FE.myMedia.addOrReturnItemForId(childId);
			
			// A missing item, or one whose present flag is false, does nothing when tapped.
			if (item != null && item.present)
			{
    			final Intent intent = new Intent();
    			
    			if (EnumAtomType.AUDIO_COLLECTION.equalTo(item.type))
    			{
    				intent.setClass(getActivity().getApplicationContext(), Details.class);
					intent.putExtra("de.briredex.ife.keys.extra.navigation.id", item.getCurrentId());
					intent.putExtra("de.briredex.ife.keys.extra.omit.parent.title", true);
					intent.putExtra("de.briredex.ife.keys.extra.audio.collection.from.mymedia", true);
					L.i(TAG, item.getCurrentId() + " was put into stack");
					getActivity().startActivity(intent);
    			}
    			else if (EnumAtomType.VIDEO.equalTo(item.type))
    			{
    				DataModel model = FE.getDataModelFromCache(childId);
    				
    				// The price comes from the cached model's content object. Any failure, such as
    				// a missing model or a content object that is not a video, shows the
    				// unexpected-error dialog and stops here.
    				final double price;
    	    		try
					{
    	    			VideoContentModel videoContentModel = (VideoContentModel) model.contentObject();
						price = videoContentModel.Price;
					} 
    	    		catch (Exception e) 
					{
						((AbstractBase) getActivity()).showUnexpectedErrorDialog();
						L.e(TAG, "Error parsing price for id: " + childId);
						return;
					}
    	    		L.i(TAG, "Video price is: " + price);
    	    		// A video priced at 0 or less plays directly. A paid one first asks the shop
    	    		// whether it was ordered.
    	    		if (price > 0.0d)
    	    		{
    	    			FE.getApplicationQueue().add(new ShopIsOrderedRequest(childId,
									    			new Response.Listener<Boolean>() 
														    			{
																			@Override
																			public void onResponse(Boolean isOrdered) 
																			{
																				// The shop answer can arrive after the fragment has
																				// detached; in that case it is dropped.
																				if (getActivity() == null)
																					return;
																				// true resumes playback. false, like a failed
																				// request below, shows the not-bought dialog through
																				// onItemAlreadyOrdered.
																				if (isOrdered.booleanValue())
																					resumeVideoPlayback(childId);
																				else
																					onItemAlreadyOrdered(position);
																			}
																		}, 
																		new Response.ErrorListener()
																		{
																			@Override
																			public void onErrorResponse(VolleyError error)
																			{
																				onItemAlreadyOrdered(position);
																			}
																		}));
    	    		}
    	    		else
    	    			resumeVideoPlayback(childId);
    			}
			}
		}
	}
	
	
	
	/**
	 * Posts to AbstractBase's shared handler, so the dialog is shown in a later message rather
	 * than inside the Volley callback. The activity is looked up again when the runnable runs,
	 * because the fragment may have detached in the meantime. The grid position is handed to the
	 * dialog and read back in onDialogPositiveClick.
	 */
	private void onItemAlreadyOrdered(final int position)
	{
		AbstractBase.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AbstractBase activity = (AbstractBase) getActivity();
				if (activity != null)
					activity.showVideoNotBoughtDialog(position);
			}
		});
	}




	/**
	 * Resolves the video URL from the cached model. With a cached manifest playback starts at
	 * once. Otherwise the manifest is loaded with check=false, so playback starts when it arrives.
	 * A missing model or URL marks the item absent.
	 */
	private void resumeVideoPlayback(String childId)
	{
		DataModel model = FE.getDataModelFromCache(childId);
		
		if (model != null)
		{
			String url = null;
			
			try
			{
				String videoHref = model.getHrefByRelAndTitle("enclosure", "SL");
				if (videoHref != null && videoHref.length() > 0)
					url = UrlManager.I.getVideoUrl(videoHref);
			}
			catch (Exception e)
			{
				
			}
			
			if (url != null)
			{
				if (FE.getVideoStateModelForId(childId).videoPlayerManifest != null)
					resumePlayingVideo(url, model.getId());
				else
					startManifestLoading(url, childId, false);
			}
			else
				FE.myMedia.addOrReturnItemForId(childId).present = false;
		}
		else
			FE.myMedia.addOrReturnItemForId(childId).present = false;
		
		adapter.notifyDataSetChanged();
	}
	
	
	
	
	/**
	 * Fetches the playback manifest for url and stores it under videoId. check=true only records
	 * the manifest and marks the item present. check=false also starts playback. An error response
	 * marks the item absent.
	 */
	private void startManifestLoading(final String url, final String videoId, final boolean check) 
	{
		L.i("startManifestLoading");
		final VideoManifestRequest videoManifestRequest = 
				new VideoManifestRequest(	url, 
											new Response.Listener<ManifestModel>() 
											{
												@Override
												public void onResponse(ManifestModel response) 
												{
													L.i(TAG, "onResponse. Manifest is null: " + Boolean.toString(response == null));
													
													// The response is stored even when it is null, as
													// the log line above allows for.
													FE.getVideoStateModelForId(videoId).videoPlayerManifest = response;
													FE.myMedia.getById(videoId).present = true;
													
													if (!check)
														resumePlayingVideo(url, videoId);
													
													adapter.notifyDataSetChanged();
												}
											}, 
											new Response.ErrorListener() 
											{
												@Override
												public void onErrorResponse(VolleyError error) 
												{
													// networkResponse can be null for errors that had no
													// HTTP reply. Logging is wrapped so that such an
													// exception cannot stop the presence update below.
													try
													{
														L.i(TAG, "Manifest.onErrorResponse exception: " + error.getMessage());
														L.i(TAG, "Manifest.onErrorResponse code: " + error.networkResponse.statusCode);
													}
													catch (Exception e)
													{
														
													}
													
													FE.myMedia.getById(videoId).present = false;
													adapter.notifyDataSetChanged();
												}
											});

		FE.addRequestToQueueWithTag(FE.getApplicationQueue(), videoManifestRequest, true);
	}




	/**
	 * Chooses the loader from the saved item's type, using the id under the navigation-id key of
	 * the bundle. It returns null when the id matches no item or the item has no type.
	 */
	@Override
	public Loader<String> onCreateLoader(int id, Bundle bundle) 
	{
		MyMediaItem item = FE.myMedia.getById(bundle.getString("de.briredex.ife.keys.extra.navigation.id"));
		if (item == null || item.type == null)
			return null;

		L.i(TAG, item.getCurrentId() + "///" + item.type);
		
		if (EnumAtomType.AUDIO_COLLECTION.equalToIgnoreCase(item.type)) 
			return new AudioCollectionItemLoader(getActivity().getApplicationContext(), bundle.getString("de.briredex.ife.keys.extra.navigation.id"));
		else
			return new ContentItemLoader(getActivity().getApplicationContext(), bundle.getString("de.briredex.ife.keys.extra.navigation.id"));
	}




	@Override
	public void onLoadFinished(Loader<String> loader, String id) 
	{
		// The loader's result string is used as the media item id.
		startActivity(loader, id);
		adapter.notifyDataSetChanged();
	}
	
	
	
	
	/**
	 * Expects a manifest already stored for id, because its IsProtected flag is read without a
	 * check. Protected manifests add the DRM token and data to the player extras. The player is
	 * started through the activity with request code 3321, so the result goes to the activity's
	 * onActivityResult.
	 */
	protected void resumePlayingVideo(String url, String id)
	{
		VideoStateModel state = FE.getVideoStateModelForId(id);
		
		final Intent intent = new Intent();
		intent.putExtra("de.briredex.ife.keys.extra.video.url", url);
		intent.putExtra("de.briredex.ife.keys.extra.navigation.id", id);
		intent.putExtra("de.briredex.ife.keys.extra.omit.parent.title", true);
		intent.putExtra("de.briredex.ife.keys.extra.video.from.mymedia", true);
		
		// extend if protected
		if (state.videoPlayerManifest.IsProtected)
		{
			intent.putExtra("de.briredex.ife.keys.extra.video.is.protected", true);
			intent.putExtra("de.briredex.ife.keys.extra.video.drm.token", state.videoPlayerManifest.DRMToken);
			intent.putExtra("de.briredex.ife.keys.extra.video.drm.data", state.videoPlayerManifest.DRMData);
		}
		
		intent.setClass(getActivity(), SingleVideoPlayerActivity.class);
		
		getActivity().startActivityForResult(intent, 3321);
	}




	/**
	 * Acts on an AbstractLoader's HTTP code. 404 falls through to 403, and both mark the item
	 * absent. 200 opens the item as onItemClick does, but without the price check. Other codes,
	 * and loaders of other types, only refresh the grid.
	 */
	private void startActivity(Loader<String> loader, String id)
	{
		if (loader instanceof AbstractLoader)
		{
			MyMediaItem item = FE.myMedia.addOrReturnItemForId(id);
			
			L.d(TAG, "response code: " + ((AbstractLoader)loader).code);
			switch (((AbstractLoader)loader).code) 
			{
				// item not found
				case 404:
					
				case 403:
					FE.myMedia.addOrReturnItemForId(id).present = false;
					break;
				
				// item found
				case 200:
	    			final Intent intent = new Intent();

					if (item != null) 
					{
		    			if (EnumAtomType.AUDIO_COLLECTION.equalTo(item.type))
		    			{
		    				intent.setClass(getActivity().getApplicationContext(), Details.class);
							intent.putExtra("de.briredex.ife.keys.extra.navigation.id", item.getCurrentId());
							intent.putExtra("de.briredex.ife.keys.extra.omit.parent.title", true);
							intent.putExtra("de.briredex.ife.keys.extra.audio.collection.from.mymedia", true);
							L.i(TAG, item.getCurrentId() + " was put into stack");
							getActivity().startActivity(intent);
		    			}
		    			else if (EnumAtomType.VIDEO.equalTo(item.type))
		    			{
		    				String url = null;
		    				DataModel model = FE.getDataModelFromCache(id);
		    				
		    				if (model != null)
		    				{
		    					try
		    					{
		    						String videoHref = model.getHrefByRelAndTitle("enclosure", "SL");
									if (videoHref != null && videoHref.length() > 0)
										url = UrlManager.I.getVideoUrl(videoHref);
								}
								catch (Exception e) 
								{
									
								}
		    					
		    					if (url != null)
		    					{
		    						// manifest is already loaded, resume playback
		    						if (FE.getVideoStateModelForId(id).videoPlayerManifest != null)
		    							resumePlayingVideo(url, model.getId());
		    						else
		    							// start loading manifest, playback is started when loading is finished
		    							startManifestLoading(url, id, false);
		    					}
		    					else
		    						FE.myMedia.addOrReturnItemForId(id).present = false;
		    				}
		    				else
		    					FE.myMedia.addOrReturnItemForId(id).present = false;
		    			}
					}
					break;
			}
		}
		adapter.notifyDataSetChanged();
	}




	@Override
	public void onLoaderReset(Loader<String> loader) 
	{
		
	}




	/**
	 * Re-enables taps and full opacity, matching onResume's enabled branch.
	 */
	@Override
	public void AVOD_ON() 
	{
		myMediaList.setOnItemClickListener(this);
		myMediaList.setAlpha(1.0f);
	}




	/**
	 * Disables taps and dims the grid to half opacity, matching onResume's disabled branch.
	 */
	@Override
	public void AVOD_OFF() 
	{
		myMediaList.setOnItemClickListener(null);
		myMediaList.setAlpha(0.5f);
	}




	@Override
	public void onDialogPositiveClick(DialogFragment dialog)
	{
		super.onDialogPositiveClick(dialog);
		
		if (dialog instanceof VideoNotBoughtDialog)
		{
			// The dialog's position comes from the grid tap and is used here as an index into
			// FE.myMedia, not into the data model's children list.
			MyMediaItem item = FE.myMedia.getAtIndex(((VideoNotBoughtDialog)dialog).getPosition());
			Intent intent = new Intent();
			intent.setClass(getActivity(), Details.class);
			intent.putExtra("de.briredex.ife.keys.extra.navigation.id", item.getCurrentId());
			intent.putExtra("de.briredex.ife.keys.extra.omit.parent.title", true);
			getActivity().startActivity(intent);
		}
	}




	private class AudioPlayerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Every player state change from MusicService redraws the grid, so the item views
			// reflect the current audio state.
			if (intent.getAction().equals(MusicService.INFO_PLAYER_STATE_CHANGED))
				adapter.notifyDataSetChanged();
		}
	}
}
