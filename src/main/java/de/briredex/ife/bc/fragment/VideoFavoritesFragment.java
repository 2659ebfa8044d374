/*
 * Shows the user's video favorites as a reorderable list, loads each item's content and video
 * manifest before revealing it, and starts favorites playback. onActivityCreated walks
 * collection() and either reuses a cached DataModel or queues a ContentItemRequest. checkResponse
 * then resolves the video URL and either uses a manifest already held in the item's
 * VideoStateModel or calls startManifestLoading; each finished item is added to the adapter at its
 * original index. hideLoading swaps the progress bar for the list only once allItemsLoaded finds
 * every present favorite ready. Playback from a row click or the play-all button first runs a
 * purchase check for priced items, then startPlaybackFromFavorites builds the ordered id list for
 * the player.
 */
package de.briredex.ife.bc.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.FavoritesActivity;
import de.briredex.ife.bc.activity.FavoritesVideoPlayerActivity;
import de.briredex.ife.bc.adapter.FavoritesCollecionFragmentAdapter;
import de.briredex.ife.bc.fragment.dialog.AvodDialog;
import de.briredex.ife.bc.fragment.dialog.VideoNotBoughtDialog;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.library.listview.DynamicListView;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.FavoriteItem;
import de.briredex.ife.bc.model.FavoriteVideoItemListModel;
import de.briredex.ife.bc.model.ManifestModel;
import de.briredex.ife.bc.model.VideoStateModel;
import de.briredex.ife.bc.model.content.VideoContentModel;
import de.briredex.ife.bc.network.ContentItemRequest;
import de.briredex.ife.bc.network.FavoriteVideoItemListRequest;
import de.briredex.ife.bc.network.VideoManifestRequest;
import de.briredex.ife.bc.service.MusicService;

/**
 * Handles row clicks and selection on the list and clicks on the play-all button; adapter,
 * callback and collection() are inherited and shared by every method here.
 */
public class VideoFavoritesFragment extends BaseFavoriteFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnClickListener {
	public static final String TAG = VideoFavoritesFragment.class.getSimpleName();
	private ProgressBar loading;
	private Button playAll;
	private TextView   title;
	private DynamicListView videoCollection;
	private int disabledVideos = 0;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);    	
        // With a null or empty collection nothing is requested, and the list stays hidden because
        // onCreateView sets it GONE.
        if ( collection() != null && collection().size() > 0) {
        	L.d(getClass().getSimpleName(), getClass().getSimpleName() + ".onActivityCreated");	
        	L.d(getClass().getSimpleName(), "child count: " + collection().size());
        	// Controls stay disabled until checkResponse or a manifest response re-enables them,
        	// and that happens only when FE.AVoD_ON is set.
        	showLoading();
        	disableControls();
        	// Starting at -1 and incrementing at the top of the loop gives every item its position
        	// in collection(), including cached items that leave through continue; the third item
        	// gets index 2.
        	int i = -1;
        	for(final FavoriteItem item : collection()) {
        		i++;
        		L.i("Favorites requesting video with url=" + item.getCurrentId());
        		DataModel model = FE.getDataModelFromCache(item.getCurrentId());
        		// A cached, loaded model needs no network call, so checkResponse runs at once with
        		// the item id, which it looks up in the cache again.
        		if(model != null && model.isLoaded()){
        			checkResponse(item.getCurrentId(), i);        			
        			continue;
        		}
        		// The anonymous listener can only capture a final variable, so the current value
        		// of i is copied here.
        		final int index = i;        		
        		// The response string goes straight to checkResponse, which uses it as the cache
        		// key for the model.
        		FE.getApplicationQueue().add( new ContentItemRequest(item.getCurrentId(), new Response.Listener<String>() {
					public void onResponse(String response) {
						checkResponse(response, index);
					}
				}, new Response.ErrorListener() {
   					public void onErrorResponse(VolleyError error) {
   						L.i("Favorites requesting video ends up in ErrorListener");
   						// A failed content request marks the video not present by its id and lets
   						// hideLoading re-check whether loading is over.
   						FE.favorites.setVideoPresentAtId(item.id, false);
   						hideLoading();   						
   					}
   				}
   			   )
        	  );  
        	};
        	// The label is set only when there are favorites, using the localized text for the
        	// "play.all" key with R.string.play_all as its resource.
        	playAll.setText( Helper.getLanguageResource(getActivity(), R.string.play_all, "play.all") );

        }
	}
    
    /**
     * Does nothing when the model is not cached and loaded, or when no video URL can be built; in
     * those cases no row is added and hideLoading is not called from here.
     */
    protected void checkResponse(String response, int index) {
		DataModel model = FE.getDataModelFromCache(response);
		if(model!= null && model.isLoaded()){			
			String movieUrl = null;
			try{
				// The video link is the href with rel "enclosure" and title "SL"; any exception
				// while reading it or building the URL leaves movieUrl null, so the item is
				// skipped.
				String url = model.getHrefByRelAndTitle("enclosure", "SL");
    			if (url != null && url.length() > 0){
    				movieUrl = UrlManager.I.getVideoUrl(url);
    				L.d(getClass().getSimpleName(), "movie url [" + movieUrl + "]");
    			}
			}
			catch(Exception e){
				L.w(getClass().getSimpleName(), "get video url for item [" + model.getId() + "] failed with exception[" + e.getClass().getSimpleName() + "]: "+ e.getMessage());
			}
			if ( movieUrl != null ) {
				// The per-id VideoStateModel keeps the manifest between screens; when it is
				// already there, no manifest request is made and the row is added right away.
				VideoStateModel vsm = FE.getVideoStateModelForId(model.getId());
				if ( vsm.videoPlayerManifest != null ) {
					L.d(getClass().getSimpleName(), "video state with id[" + model.getId() + "] have manifest loaded with url[" + vsm.videoPlayerManifest.Url + "]" );
					FE.favorites.setVideoPresentAtId(model.getId(), true);
					if (FE.AVoD_ON) enableControls();
					L.i("Adding item to adapter:  response == " + response + "; index == " + index );
					// addItem receives the item's position in collection(), so rows keep favorites
					// order even though responses finish in any order.
					adapter.addItem(response, index);
					hideLoading();
				}
				else {
					L.d(getClass().getSimpleName(), "video state with id[" + model.getId() + "] have no manifest will start manifest loader for url[" + movieUrl + "]" );
					startManifestLoading(index, model.getId(), movieUrl);						
				}
			}			
		}		
	}

	/**
	 * Stores a loaded manifest in the id's VideoStateModel, where checkResponse and allItemsLoaded
	 * look for it later; the request is queued under TAG.
	 */
	private void startManifestLoading(final int index, final String id, String manifestRequestUrl) {
		VideoManifestRequest manifestRequest = new VideoManifestRequest(manifestRequestUrl, new Response.Listener<ManifestModel>() {
			public void onResponse(ManifestModel response) {
				L.i(TAG, "onResponse. Manifest is null: " + Boolean.toString((response == null)));
				// A null manifest still adds the row and calls hideLoading, but nothing is stored
				// and the item is not marked present.
				if (response != null) {
					L.d(VideoFavoritesFragment.this.getClass().getSimpleName(), "video manifest[" + response.Url + "]");
    				VideoStateModel videoStateModel = FE.getVideoStateModelForId(id);  			
    				videoStateModel.videoPlayerManifest = response;
    				FE.favorites.setVideoPresentAtId(id, true);
    				if (FE.AVoD_ON) enableControls();
				}
				L.i("Adding item to adapter:  response == " + id + "; index == " + index );
				adapter.addItem(id, index);
				hideLoading();
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// The try absorbs exceptions thrown while logging, for example when Volley
				// delivers an error without a networkResponse, such as a timeout.
				try 
				{
					L.i(TAG,"Manifest.onErrorResponse exception: " + error.getMessage());
					L.i(TAG,"Manifest.onErrorResponse code: " + error.networkResponse.statusCode);
				}catch(Exception e){}
				// Handled like a failed content request: not present, then a loading re-check.
				FE.favorites.setVideoPresentAtId(id, false);
				hideLoading();
			}
		});
		FE.addRequestToQueueWithTag(FE.getApplicationQueue(), manifestRequest, TAG);		
	}

	/**
	 * Called after every response; only the call made once the last item is ready actually reveals
	 * the list.
	 */
	protected void hideLoading() {
		if ( allItemsLoaded() ) {
			loading.setVisibility(View.GONE);
			videoCollection.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Counts items that are either not present or present with a loaded model and a manifest.
	 * Three favorites, one not present and two with manifests, give count 3 and i 3, so true; if
	 * one present item lacks its manifest, i is 2 and the result is false. An empty collection
	 * returns true.
	 */
	private boolean allItemsLoaded(){
		int count = 0;
		int i= 0;
		for (FavoriteItem item : collection()) {
			if(!item.present){
				i++;
			}
			else{
				DataModel m = FE.getDataModelFromCache(item.getCurrentId());
    			if(m != null && m.isLoaded()){
    				VideoStateModel vsm = FE.getVideoStateModelForId(m.getId());
    				if(vsm!= null && vsm.videoPlayerManifest != null){
    					i++;
    				}
    			}
    		}
			count++;			
		}
		return count == i;
	}
	
	protected void showLoading() {
		loading.setVisibility( View.VISIBLE );
		videoCollection.setVisibility( View.GONE );
	}
	
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,   
        Bundle savedInstanceState) {  
        // Runs before onActivityCreated, so the adapter exists before any content response calls
        // addItem on it.
        View view = inflater.inflate(R.layout.video_favorites, container, false);  
        loading        = (ProgressBar)view.findViewById(R.id.loading_in_progress); 
        playAll     = (Button)view.findViewById(R.id.play_all);
        ThemeManager.setBackground(getResources(), playAll, "button.9", R.drawable.theme_button);
        playAll.setTextColor(ThemeManager.getColor(getResources(),"color.base.light.text", R.color.color_base_light_text));
        videoCollection = (DynamicListView)view.findViewById(R.id.collection);  
        // The fragment receives the DynamicListView's swap events for reordering rows.
        videoCollection.setOnSwapListener(this);
    	adapter = new FavoritesCollecionFragmentAdapter(getActivity(), this);
        videoCollection.setAdapter(adapter);
      
        videoCollection.setOnItemClickListener(this); 
        videoCollection.setOnItemSelectedListener(this);
        // Hidden until allItemsLoaded lets hideLoading show it.
        videoCollection.setVisibility(View.GONE);
        ImageView bg = (ImageView) view.findViewById(R.id.bg);
        ThemeManager.setImageViewDrawable(getResources(), bg, "favorites", R.drawable.theme_favorites );
        ThemeManager.setBackground(getResources(), view.findViewById(R.id.detail_ribbon), "detail_ribbon", R.drawable.theme_detail_ribbon);
        title = (TextView)view.findViewById(R.id.title);  
        title.setText(Helper.getLanguageResource(getActivity(), R.string.video_favorites, "video.favorites"));
        title.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text));
        ThemeManager.setThemeSizeToTextView(title, "detail.title.text.size");
        
        return view;  
    }
    
    @Override
    public void onResume() {
        L.i("super8", "OnResume called" + (!FE.AVoD_ON));
        // Restores the listener that onPause removed; disableControls below removes it again while
        // AVoD is off.
        playAll.setOnClickListener(this);
        if(adapter != null)
        	adapter.notifyDataSetChanged();
        if(!FE.AVoD_ON){
        	disableControls();
        }
    	IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_SCREEN_OFF);
	    filter.addAction(Intent.ACTION_USER_PRESENT);
	    // Makes onPrepareOptionsMenu run again so the playback and favorites items match the
	    // current state.
	    getActivity().invalidateOptionsMenu();
        super.onResume();
    }
    
    @Override
    public void onPause() {
        L.i(getClass().getSimpleName(),"OnPause called");
        // Play-all clicks are ignored while the fragment is paused.
        playAll.setOnClickListener(null);   
        disabledVideos = 0;
        super.onPause();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      	menu.findItem(de.briredex.ife.bc.R.id.ab_menu_filter).setVisible(false);	
		super.onCreateOptionsMenu(menu, inflater);
    }
    
    /* 
     * @see android.support.v4.app.Fragment#onPrepareOptionsMenu(android.view.Menu)
     */
   @Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The playback item is visible only while the audio player is playing or paused, and the
		// favorites item only while favorites exist.
		menu.findItem(de.briredex.ife.bc.R.id.ab_menu_playback).setVisible(FE.audioPlayerState() == MusicService.State.Playing ||
																			FE.audioPlayerState() == MusicService.State.Paused );
		menu.findItem(de.briredex.ife.bc.R.id.ab_menu_favorites).setVisible(FE.favorites.notEmpty());
		super.onPrepareOptionsMenu(menu);		
	}

	public void onNothingSelected(AdapterView<?> parent) {
		L.d(getClass().getSimpleName(),"onNothingSelected no item selected. 0 will be selected");
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int index,	long id) { 
	}
	
	 /**
	  * A priced video plays only after FavoriteVideoItemListRequest answers true; an error shows
	  * the not-bought dialog for this position, and a false answer does nothing. If reading the
	  * price throws, for a missing model or non-video content, price stays 0 and playback starts
	  * directly.
	  */
	 public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		 	DataModel model = FE.getDataModelFromCache(collection().get(position).getCurrentId());
		 	double price = 0.0;
		 	try{
		 		VideoContentModel m = (VideoContentModel)model.contentObject();
		 		price = m.Price;
		 	}
			catch(Exception e){
			}
		 	if(price>0){
		 		FE.getApplicationQueue().add( new FavoriteVideoItemListRequest(collection().get(position).getCurrentId(), new Response.Listener<Boolean>() {
					public void onResponse(Boolean response) {
						if (response && getActivity() != null){
							 startPlaybackFromFavorites(collection().get(position).getCurrentId());
						}
					}

				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						// The dialog is posted to AbstractBase.handler, and the activity is
						// re-read inside the runnable because the fragment may have been detached
						// by then.
						AbstractBase.handler.post(new Runnable() {             	  
				  			public void run() {
				  				AbstractBase ab = (AbstractBase)getActivity();
				  				if (ab != null) ab.showVideoNotBoughtDialog(position) ;
				  	     	  }
				  		});
					}
				}));
		 	}
		 	else{
		 		startPlaybackFromFavorites(collection().get(position).getCurrentId());
		 	}
	        L.d(getClass().getSimpleName(),"onItemClick item clicked at index: " + position);  
	    }

	/**
	 * The list holds every free, present, loaded video plus the chosen one even when priced. With
	 * favorites A free, B priced and C free, clicking B gives A, B, C with current index 1;
	 * clicking A gives A, C with index 0. An empty list starts nothing.
	 */
	private void startPlaybackFromFavorites(String id) {		
		FavoriteVideoItemListModel model = new FavoriteVideoItemListModel();
        for(int i = 0; i < FE.favorites.videoFavorites().size(); i++){
        	String item = checkItem(i, id);
        	if(item != null){
        		L.i("Adding item to favorites list: "+ item);
        		model.list.add(item);
        	}
        }
        model.startId=id;
        if(model.list.size() > 0){
        	String ids[]= new String[model.list.size()];
			Intent intent = new Intent();
			intent.putExtra("de.briredex.ife.keys.extra.navigation.ids", model.list.toArray(ids));
			// The current index is found by case-insensitive match; if the start id was not added,
			// the extra is left out.
			for(int i= 0; i < ids.length; i++){
				if(ids[i].equalsIgnoreCase(model.startId)){
					intent.putExtra("de.briredex.ife.keys.extra.current.index", i);
					break;
				}
			}
			//reset position for all states. 
			resetPositionsForStates(ids);
			intent.putExtra("de.briredex.ife.keys.extra.omit.parent.title", true);
		    intent.setClass(getActivity(), FavoritesVideoPlayerActivity.class);
		    // The result goes to the activity, not to this fragment; resumePlayingVideo uses the
		    // same request code 3321.
		    getActivity().startActivityForResult(intent, 3321);
        }
	}
	
	/**
	 * Ids without a VideoStateModel are skipped.
	 */
	private void resetPositionsForStates(String ids[]){
		for(int i = 0; i < ids.length; i++){
			VideoStateModel vsm = FE.getVideoStateModelForId(ids[i]);
			if(vsm != null){
				vsm.videoPosition = 0;	
			}
		}
	}
	
	/**
	 * Acts only on the play-all button and only after allItemsLoaded; it always starts at the
	 * first item of collection(), with the same purchase check as onItemClick.
	 */
	public void onClick(View v) {
   		L.d("click on id:" + v.getId());
   		if ( allItemsLoaded() && v.getId() == de.briredex.ife.bc.R.id.play_all){
   			L.d("click on audio_collection_play:" + v.getId());
   			L.i("Feed id is: " + FE.favorites.videoFavorites().get(0).id);
   			DataModel model = FE.getDataModelFromCache(collection().get(0).getCurrentId());
   			double price = 0.0;
   		 	try{
   		 		VideoContentModel m = (VideoContentModel)model.contentObject();
   		 		price = m.Price;
   		 	}
   			catch(Exception e){
   			}
   		 	
   		 	if(price>0){
   		 		FE.getApplicationQueue().add( new FavoriteVideoItemListRequest(collection().get(0).getCurrentId(), new Response.Listener<Boolean>() {
					public void onResponse(Boolean response) {
						if (response && getActivity() != null){
							startPlaybackFromFavorites(collection().get(0).getCurrentId());
						}
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						AbstractBase.handler.post(new Runnable() {             	  
				  			public void run() {
				  				AbstractBase ab = (AbstractBase)getActivity();
				  				if (ab != null) ab.showVideoNotBoughtDialog(0) ;
				  	     	  }
				  		});    						
					}
				}));
   		 	}
   		 	else{	
   		 		startPlaybackFromFavorites(collection().get(0).getCurrentId());
			}  			
   		}

    }
    
    /**
     * Reads the favorite at index and returns its id when it is present, loaded and free, or when
     * it is priced but is the requested id. It returns null otherwise, including when the content
     * object cannot be read as a VideoContentModel.
     */
    private String checkItem(int index, String id){
    	String result = null;
    	FavoriteItem item = FE.favorites.getVideoAtPosition(index);
		DataModel model = FE.getDataModelFromCache(item.getCurrentId());
	 	if(model==null || !model.isLoaded() || !item.present){
	 		return result;
	 	}
		double price = 0;
		try{
			VideoContentModel m = (VideoContentModel)model.contentObject();
			price = m.Price;
		}
		catch(Exception e){
			return result;
		}
		L.i(getClass().getSimpleName(), "Video price is: "+ price);
		if(price == 0){
			result = item.getCurrentId();
		}
		else if(id.equals(item.getCurrentId())){
			L.i(getClass().getSimpleName(), "Bought video is added to the list id: "+ item.getCurrentId());
			result = item.getCurrentId();
		}
    	return result;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		L.i( "onOptionsItemSelected.DetailsAudio.java with item: " + item.getTitle() );
		// The home item is not handled here, so every selection falls through to the superclass.
		switch (item.getItemId()) {
		   case android.R.id.home:
	            break;
		}
		return super.onOptionsItemSelected(item);
    }
    
   	@Override
   	public void AVOD_ON() {
   		// Both callbacks share handleAVOD, so the current FE.AVoD_ON value decides the outcome,
   		// not which callback fired.
   		handleAVOD();
   	}

   	@Override
   	public void AVOD_OFF() {
   		handleAVOD();
   	}
   	
   	private void handleAVOD(){
   		if(FE.AVoD_ON){
   			enableControls();
   		}
   		else{
   			disableControls();
   		}
   		// Turning AVoD off also shows the AVoD-off dialog; with no activity attached, only a
   		// warning is logged.
   		if(!FE.AVoD_ON){
   			AbstractBase ab = (AbstractBase) getActivity();
		    if (ab != null){
		    	ab.showAvodOffDialog();
		    }
		    else{
		    	L.w(getClass().getSimpleName(), "activity null, can't show error alert");
		    }
   		}
   	}
   	
   	/**
   	 * Removing both list listeners blocks row clicks, and the half alpha marks the button as
   	 * disabled; notifyDataSetChanged lets the adapter redraw rows for the new state.
   	 */
   	private void disableControls(){
   		L.i("Favorites requesting video disableControls");
   		playAll.setOnClickListener(null);
   		playAll.setEnabled(false);
		playAll.setAlpha(0.5f);
		videoCollection.setOnItemClickListener(null);
   		videoCollection.setOnItemSelectedListener(null);
	 	adapter.notifyDataSetChanged();   		
   	}
   	
   	private void enableControls(){
   		L.i("Favorites requesting video enableControls");
		playAll.setOnClickListener(this);
   		playAll.setEnabled(true);
		playAll.setAlpha(1f);
		videoCollection.setOnItemClickListener(this);
   		videoCollection.setOnItemSelectedListener(this);
	 	adapter.notifyDataSetChanged();  
   	}   
   	
   	/**
   	 * For an AvodDialog the timestamp is reset to -1, and unless it was the AVoD-on alert the user
   	 * is sent to main navigation. For a VideoNotBoughtDialog, Details opens for the favorite at
   	 * the dialog's position.
   	 */
   	public void onDialogPositiveClick(DialogFragment dialog) {
   		// User touched the dialog's positive button
   		if (dialog instanceof AvodDialog){
   			FE.AvodChangeReceiveTimestamp = -1;
   			if (!((AvodDialog)dialog).isAvodOnAlert()){
   				((AbstractBase) getActivity()).goToMainNavigation();
   			}
	    }
	    else if (dialog instanceof VideoNotBoughtDialog){
	    	FavoriteItem item = FE.favorites.getVideoAtPosition(((VideoNotBoughtDialog)dialog).getPosition());
			 Intent intent = new Intent();
			 intent.setClass(getActivity(), Details.class);
			 intent.putExtra("de.briredex.ife.keys.extra.navigation.id", item.getCurrentId());
			 intent.putExtra("de.briredex.ife.keys.extra.omit.parent.title", true);
			 getActivity().startActivity(intent);
	    }
	}

    /**
     * Launches the player for a single video from its stored manifest; it expects a
     * VideoStateModel with a loaded manifest for selectedId.
     */
    protected void resumePlayingVideo(String selectedId) {        
        VideoStateModel videoState = FE.getVideoStateModelForId(selectedId);
        L.d(getClass().getSimpleName(), "video item [" + selectedId+ "] with url[" + (videoState != null && videoState.videoPlayerManifest != null ? videoState.videoPlayerManifest.Url: "null") + "]" );
                
        Intent intent = new Intent();
        intent.putExtra( "de.briredex.ife.keys.extra.video.url", videoState.videoPlayerManifest.Url );
        intent.putExtra( "de.briredex.ife.keys.extra.navigation.id", selectedId);
        intent.putExtra("de.briredex.ife.keys.extra.omit.parent.title", true);
        // The DRM token and data are sent only for protected manifests.
        if ( videoState.videoPlayerManifest.IsProtected ) {
        	intent.putExtra("de.briredex.ife.keys.extra.video.is.protected", true);
        	intent.putExtra( "de.briredex.ife.keys.extra.video.drm.token", videoState.videoPlayerManifest.DRMToken);
        	intent.putExtra( "de.briredex.ife.keys.extra.video.drm.data", videoState.videoPlayerManifest.DRMData);
        }

        intent.setClass(getActivity(), FavoritesVideoPlayerActivity.class);
        getActivity().startActivityForResult(intent, 3321);        
    }
    
    @Override
	public void OnFavoriteRemovedAtPosition(String itemId) {
		L.d(getClass().getSimpleName(), "OnFavoriteRemovedAtPosition called with id: " + itemId);
		FE.favorites.removeVideoFromFavorites(itemId);
		if ( FE.favorites.hasVideoFavorites() ) {
			adapter.notifyDataSetChanged();
		}
		else if ( FE.favorites.hasAudioFavorites() ) {
			//if video item is removed and empty, audio tab should be shown.
			FavoritesActivity.selectedFavorites = 0;
			if ( callback != null )
				callback.onFavoriteChanged();
		}
		else {
			L.d(getClass().getSimpleName(), "OnFavoriteRemovedAtPosition remove last item from favorites. Favorite screen should be closed now.");	
			FavoritesActivity.selectedFavorites = -1;
			getActivity().onBackPressed();			
		}
	}    
}
