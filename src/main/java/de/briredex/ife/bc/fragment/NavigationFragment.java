/*
 * Shows the children of the current data model (from getDataModel) in an adapter that subclasses
 * create, keeps that list in step with the model cache and the catalog's selected filters, and
 * turns taps into new screens. On every resume, reInitCollection picks filterCollection when the
 * catalog has selected filters and initCollection otherwise. initCollection queues a
 * ContentItemRequest for each child that is not loaded yet, with this fragment as listener, so
 * onResponse refreshes the adapter and options menu, and onErrorResponse drops children answered
 * with 403 or 404. Taps go to personalOnNavigationItemClickListener unless another listener was
 * set. It opens detail or HTML app screens for content items, and for navigation points it first
 * fetches the linked list. selectedNavigationItem is the shared position: it is saved and restored
 * across recreation and reset to 0 whenever filters change.
 */
package de.briredex.ife.bc.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.FilterFragments;
import de.briredex.ife.bc.activity.HTMLAppActivity;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.activity.TextMessageDialogBase;
import de.briredex.ife.bc.adapter.AbstractAdapter;
import de.briredex.ife.bc.adapter.AdapterCoverflow;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.enums.EnumCatalogTypes;
import de.briredex.ife.bc.fragment.dialog.UnexpectedDialog;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ImageManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.FilterModel;
import de.briredex.ife.bc.model.content.NavigationModel;
import de.briredex.ife.bc.network.ContentItemError;
import de.briredex.ife.bc.network.ContentItemRequest;
import de.briredex.ife.bc.network.LinkedRequest;

import java.util.ArrayList;
import java.util.List;

public abstract class NavigationFragment extends BaseFragment implements Response.Listener<String>, Response.ErrorListener {

    /**
     * Tap callback with the same parameters as AdapterView.OnItemClickListener, so subclasses can
     * forward their list or coverflow clicks to it unchanged.
     */
    public interface OnNavigationItemClickListener {
        void OnNavigationItemClicked(AdapterView<?> parent, View view, int position, long id);
    }

    protected static final int SINGLE_ITEM_CATALOG_LOADER_ID = 2643;
    /**
     * Used both as log tag and as the tag of queued content requests, which lets onBackPressed
     * cancel them all with cancelAll(TAG).
     */
    private static final String TAG = "NavigationFragment";
    /**
     * Created by the subclass's createAdapterForType and nulled again in onDestroyView. Every
     * method except getAdapter dereferences the field directly, so it must be set before onResume
     * runs reInitCollection.
     */
    protected AbstractAdapter adapter;
    protected List<FilterModel> current_filters;
    /**
     * Made visible only when filtering leaves no child. filterCollection and initCollection hide
     * it again.
     */
    protected View filter_not_found_box;
    /**
     * Position of the current or last tapped item. It is saved under "currentPosition", restored
     * in onActivityCreated, and reset to 0 after a successful filter result or a consumed
     * FE.filterChanged flag.
     */
    protected int selectedNavigationItem = 0;
    /**
     * Falls back to personalOnNavigationItemClickListener in onResume when nothing was set. It is
     * cleared in onDestroy.
     */
    protected OnNavigationItemClickListener listener;
    /**
     * These views are looked up in onActivityCreated and may be null when the layout lacks them.
     * loadCategoryImage checks the two image views before using them.
     */
    protected View loadingInProgress;
    protected NetworkImageView categoryImage;
    protected ProgressBar imageLoading;
    

    /**
     * Receives the result of the remote background request started in loadCategoryImage. On a
     * failure, tablets fall back to the same placeholder URL used when no background exists, while
     * phones show nothing. Both paths hide the spinner.
     */
    private ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (FE.isTablet()) {
                categoryImage.setImageUrl("http://default_tablet_details_top", ImageManager.getInstance().getImageLoader());
            } else {

                categoryImage.setImageDrawable(null);

            }
            imageLoading.setVisibility(View.GONE);
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

            // Volley calls onResponse once immediately with a null bitmap when the image is not
            // cached, so the else branch runs first and the spinner is hidden before the real
            // bitmap arrives. A later call with the bitmap stores it under its request URL and
            // hands that URL to the view.
            if (response.getBitmap() != null) {
                ImageManager.getInstance().putDefaultImageForKey(response.getRequestUrl(), response.getBitmap());
                categoryImage.setImageUrl(response.getRequestUrl(), ImageManager.getInstance().getImageLoader());

            } else {
                categoryImage.setImageUrl(null, ImageManager.getInstance().getImageLoader());
            }

            imageLoading.setVisibility(View.GONE);

        }
    };

    /**
     * Queues a request only when the model is cached with a known type and the fragment is still
     * attached. Otherwise nothing happens, and neither callback is ever invoked. The request is
     * tagged with TAG, so leaving via onBackPressed cancels it.
     */
    private void loadSingleCatalogItem(final String modelId, Response.Listener<String> fillParentCallback, Response.ErrorListener fillParentErrorCallback) {

        DataModel model = FE.getDataModelFromCache(modelId);
        if (model != null && model.getModelType() != null && getActivity() != null) {
            L.i(model.getId() + "///" + model.getModelType());

            ContentItemRequest request = new ContentItemRequest(modelId, fillParentCallback, fillParentErrorCallback);
            FE.addRequestToQueueWithTag(FE.getApplicationQueue(), request, TAG);

        }
    }

    /**
     * Removes the children not allowed by the selected filters of the current model
     * and rebuilds the adapter with the remaining ones.
     */
    protected void filterCollection() {
        List<FilterModel> filters;

        // The copy keeps iteration independent of the removals from result, and it leaves the
        // model's own children list untouched.
        List<String> originalCopy = new ArrayList<String>(getDataModel().getChildrenList());
        final List<String> result = new ArrayList<String>(originalCopy);

        // Filters are cached per catalog id. Unselected filters are skipped inside the loop, so
        // they never remove anything.
        filters = FE.getFilterModelListFromCache(getDataModel().getId());

        L.i("originalCopy size is: " + originalCopy.size());
        L.i("result size is: " + result.size());
        L.i("filters size is: " + filters.size());
        
        
            // A child is dropped when any selected filter disallows it. Example: children [a, b,
            // c] with one selected filter rejecting b gives result [a, c]. The sizes 3 and 2
            // differ, so the adapter is rebuilt below.
            for (String entry : originalCopy) {
              
                for (FilterModel filterModel : filters) {
                    L.i("Filter " + filterModel.getLabel());
                    if (filterModel.isSelected()) {
                        L.i("Filter " + filterModel.getLabel() + " is selected");
                        if (filterModel.valueNotAllowed(entry)) {
                            L.i("Filter " + filterModel.getLabel() + "; Values is not allowed: " + entry);
                            result.remove(entry);
                        }
                    }
                }

            }

        L.i("originalCopy size is: " + originalCopy.size());
        L.i("result size is: " + result.size());
        // Equal sizes mean no entry was removed; if the adapter already holds every entry, it
        // keeps its items and is only refreshed.
        if (result.size() == originalCopy.size() && (adapter instanceof AdapterCoverflow ? ((AdapterCoverflow) adapter).getRealCount() : adapter.getCount()) == result.size()) {
            L.i("Result site is the same as original size");
            adapter.notifyDataSetChanged();
        } else {

            if (result.size() > 0) {
            	
            	filter_not_found_box.setVisibility(View.GONE);

                // FE.filterChanged is a global one-shot flag. The first rebuild after a filter
                // change starts again at item 0 and clears it.
                if (FE.filterChanged) {
                    selectedNavigationItem = 0;
                    FE.filterChanged = false;
                }

                setCurrentItem(selectedNavigationItem);

                showItemController();
                adapter.clear();

                // The index passed is the position in the filtered list, not the original one. For
                // [a, c], c gets 1 although it was child 2. Because indexOf returns the first
                // match, duplicate ids all get the index of their first occurrence.
                for (String newEntry : result) {
                    adapter.addItem(newEntry, result.indexOf(newEntry));
                }

                adapter.notifyDataSetChanged();

            } else { // FILTER NOT FOUND

                // Every child was filtered out: the item controller is hidden, the adapter is
                // emptied and the not-found box is shown instead.
                hideItemController();
                adapter.clear();
                adapter.notifyDataSetChanged();
                filter_not_found_box.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Must assign the adapter field, because getAdapter returns the field right after calling
     * this.
     */
    protected abstract void createAdapterForType();

    /**
     * Initialization of adapter for specific catalog type
     *
     * @param context android context
     */
    public abstract void setupAdapter(Context context);

    /**
     * Initialization of adapter for specific catalog type
     *
     * @param context android context
     * @param items list of child items
     */
    public abstract void setupAdapter(Context context, List<Object> items);

    public void setCurrentItem(int i) {
        selectedNavigationItem = i;

    }

    public void setOnNavigationItemClickListener(OnNavigationItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * @return Adapter for every collection type, created on demand
     */
    protected BaseAdapter getAdapter() {

        // Lazy creation also covers the case after onDestroyView nulled the adapter while the
        // retained fragment instance lives on.
        if (adapter == null) {
            // adapter not created yet, create it now
            L.d("getAdapter called with adapter not created yet");
            createAdapterForType();
        }

        return adapter;
    }

    /**
     * Reads the "layout" fragment argument. Bundle.getInt yields 0 when the key is absent.
     */
    protected int getLayout() {
        return getArguments().getInt("layout");
    }

    /**
     * Maps the raw "type" argument string to its enum constant through EnumCatalogTypes.
     */
    protected EnumCatalogTypes getType() {
        return EnumCatalogTypes.getEnumByType(getArguments().getString("type"));
    }

    protected void hideLoadingInProgress() {

        if (loadingInProgress != null && loadingInProgress.getVisibility() != View.GONE) {
            loadingInProgress.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds the adapter from scratch in child order, passing each child's original index.
     * Children that are not loaded are queued and still added at once. Each response later
     * triggers a refresh through onResponse.
     */
    protected void initCollection() {

        // A previous filtering may have left the not-found box showing; clearing it also brings
        // the item controller back.
        if (filter_not_found_box != null && filter_not_found_box.getVisibility() == View.VISIBLE) {
            filter_not_found_box.setVisibility(View.GONE);
            showItemController();
        }

        adapter.clear();
        adapter.notifyDataSetChanged();

        // With no children the adapter stays empty and the loading indicator is not hidden here.
        if (getDataModel().getChildrenList().size() > 0) {

            int index = -1;
            for (String modelId : getDataModel().getChildrenList()) {
                index++;
                if (!FE.isDataModelAlreadyLoaded(modelId)) {
                    loadSingleCatalogItem(modelId, this, this);
                }

                // Only catalogs collect filter values, and only from children whose data is
                // already loaded. Children that are still loading feed their values in onResponse.
                if (getDataModel() != null && getDataModel().isCatalog() && FE.isDataModelAlreadyLoaded(modelId)) {
                    RawDataParser.P.fillFilterValues(getDataModel(), modelId);
                }

                adapter.addItem(modelId, index);
            }

            adapter.notifyDataSetChanged();
            hideLoadingInProgress();

        }

    }

    protected boolean isFiltered() {
        return FE.doesCatalogHasSelectedFilters(getDataModel());
    }

    /**
     * Compares the raw "type" argument with the enum's type string, so that argument must be set.
     */
    public boolean isSameType(EnumCatalogTypes type) {
        return this.getArguments().getString("type").equals(type.getType());
    }

    /**
     * Load background image for non-main navigation point
     * for ID specified by dataModelId field
     */
    protected void loadCategoryImage() {
        // The main navigation point has no category background, so nothing is loaded for it.
        if (getDataModel() == null || getDataModel().isMainNavigation()) {
            return;
        }

        String bgUrl = null;

        if (categoryImage == null || imageLoading == null) {
            L.e(TAG, "categoryImage[" + (categoryImage != null ? categoryImage.toString() : "null") + "]  || imageLoading[" + (imageLoading != null ? imageLoading.toString() : "null")
                    + "] is null. Background loading failed for id[" + dataModelId + "]");
            return;
        }

        categoryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The tablet placeholder bitmap is taken from the theme and stored in ImageManager once,
        // when no image is stored under that key yet.
        if (FE.isTablet() && ImageManager.getInstance().getDefaultImageForKey("default_tablet_details_top") == null) {
            ImageManager.getInstance().putDefaultImageForKey("default_tablet_details_top", ThemeManager.getBitmap("default_tablet_details_top"));
        }

        // dataModelId is the fragment's current model id. The lookup may find the URL on an
        // ancestor instead.
        bgUrl = getBackgroundUrlFromDataModel(dataModelId);

        // No background anywhere up the chain: tablets show the placeholder, backed by the theme
        // drawable as error image, and phones clear the view. The spinner is hidden directly
        // because no request is made.
        if (TextUtils.isEmpty(bgUrl)) {
            if (FE.isTablet()) {
                categoryImage.setErrorImageResId(R.drawable.theme_default_tablet_details_top);
                categoryImage.setImageUrl("http://default_tablet_details_top", ImageManager.getInstance().getImageLoader());
            } else {
                categoryImage.setImageUrl(null, ImageManager.getInstance().getImageLoader());
            }
            imageLoading.setVisibility(View.GONE);

        } else {
            // The URL is resolved through UrlManager and loaded asynchronously. imageListener sets
            // the view and hides the spinner.
            ImageManager.getInstance().getImageLoader().get(UrlManager.I.getImageUrl(bgUrl), imageListener);
        }
    }

    /**
     * Returns the background image url of the given navigation point, walking up
     * through its parents until one is found. The image is taken from the enclosure
     * link with the title given by the navigation_background_image_format string.
     *
     * @param modelId navigation model Id, where the walk to the root starts
     * @return image url as string or null
     */
    private String getBackgroundUrlFromDataModel(String modelId) {

        DataModel model = null;
        String currentModelId = modelId;
        String imageUrl;
        // Counts visited points for logging only. A value of 0 means the start model had the
        // image.
        int iterator = -1;

        do {
            model = FE.getDataModelFromCache(currentModelId);
            iterator++;

            // The walk stops at the first point that is not cached or not loaded, and then returns
            // null.
            if (model != null && model.isLoaded()) {

                imageUrl = model.getHrefByRelAndTitle("enclosure", getResources().getString(R.string.navigation_background_image_format));

                // No matching enclosure link here, so the parent becomes the next point to
                // inspect.
                if (imageUrl == null) {
                    currentModelId = model.getParentId();
                } else {
                    L.i(TAG + ".BACKGROUND", "image url[" + imageUrl + "] found in navigation point[" + currentModelId + "] with initial navigation id[" + modelId
                            + "] total iterations before image wes found[" + iterator + "]");
                    return imageUrl;
                }

            } else {
                L.w(TAG + ".BACKGROUND", "parent navigation point with id[" + currentModelId + "] not in cache or not loaded.");
                break;
            }
        } while (model == null || (model != null && !model.isMainNavigation()));
        L.w(TAG + ".BACKGROUND", "image url not found in current and all parental navigation points, total iterations[" + iterator + "] done with no result");
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views must be found before loadCategoryImage runs, since it reads categoryImage and
        // imageLoading.
        loadingInProgress = getView().findViewById(R.id.loading_in_progress);
        categoryImage = (NetworkImageView) getView().findViewById(R.id.category_image);
        imageLoading = (ProgressBar) getView().findViewById(R.id.bg_loading);
        filter_not_found_box = getView().findViewById(R.id.filter_not_found_box);
        loadCategoryImage();

        if (savedInstanceState != null) {
            selectedNavigationItem = savedInstanceState.getInt("currentPosition", 0);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        L.i("onActivityResult with request: " + requestCode);

        // The same request code is used when starting FilterFragments in onOptionsItemSelected.
        if (requestCode == Navigation.FILTER_REQUEST_CODE) {
            L.i("onActivityResult with proper request to filter items");

            if (resultCode == Activity.RESULT_OK) {
                L.i("onActivityResult with result ok to filter items");
                // A confirmed filter restarts at the first item and lets the subclass update its
                // count display.
                selectedNavigationItem = 0;
                updateItemsCount();
            } else {
                L.w("onActivityResult with result: " + resultCode);
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps fields such as the listener and selected position across
        // configuration changes. The adapter is still dropped with the view.
        setRetainInstance(true);

        // mark every cached child model of the current model as not loaded,
        // they are reloaded in initCollection()
        if (getDataModel() != null && getDataModel().getChildrenList() != null && getDataModel().getChildrenList().size() > 0) {

            for (int i = 0; i < getDataModel().getChildrenList().size(); i++) {
                // The cache check comes first because getDataModelFromCache can return null for
                // ids that were never cached.
                if (FE.doesDataModelCacheHasModel(getDataModel().getChildrenList().get(i))) {
                    FE.getDataModelFromCache(getDataModel().getChildrenList().get(i)).setLoaded(false);
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        L.i("NavigationFragment.onPrepareOptionsMenu");

        // Runs on every menu preparation, including each invalidateOptionsMenu issued from
        // onResponse.
        changeFilterState(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        L.i("onOptionsItemSelected.NavigationFragment.java with item: " + item.getTitle());

        switch (item.getItemId()) {

            case R.id.ab_menu_filter:
                L.i("onOptionsItemSelected with filter button");

                Intent intent = new Intent();
                intent.setClass(getActivity().getApplicationContext(), de.briredex.ife.bc.activity.FilterFragments.class);

                // The activity starts the filter screen, using the request code that
                // onActivityResult checks.
                getActivity().startActivityForResult(intent, Navigation.FILTER_REQUEST_CODE);

                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        L.i("onResume. Listener is null?: " + Boolean.toString(listener == null));

        if (listener == null) {
            listener = personalOnNavigationItemClickListener;
        }

        // Runs on every resume, so coming back from details or filters re-syncs the list with the
        // current filter state.
        this.reInitCollection();

    }

    /**
     * When the model or its children list is null, neither branch runs and the adapter keeps its
     * items. The filtered branch hides the loading indicator itself, because filterCollection
     * never does.
     */
    public void reInitCollection() {
        if (isFiltered()) {
            L.i("onResume.isFiltered");
            hideLoadingInProgress();
            filterCollection();
        } else if (getDataModel() != null && getDataModel().getChildrenList() != null) {
            L.i("onResume.initCollection");
            initCollection();
        }

        if (adapter.getCount() > 0) {

            updateItemsCount();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back as "currentPosition" in onActivityCreated.
        outState.putInt("currentPosition", selectedNavigationItem);

    }

    /**
     * Hook called after filter results, collection rebuilds and child responses, but only when the
     * adapter has items.
     */
    protected void updateItemsCount() {
        // override in subclasses
    }

    public abstract void reloadItems();

    /**
     * Default navigation item click listener, used when no other listener was set.
     */
    protected OnNavigationItemClickListener personalOnNavigationItemClickListener = new OnNavigationItemClickListener() {

        @Override
        public void OnNavigationItemClicked(AdapterView<?> parent, View view, final int position, long id) {

            // ignore while a public announcement is in progress
            if (FE.PublicAnnouncementInProgress) {
                return;
            }

            L.i("Navigation item click");
            // The position is recorded even when the tapped model turns out to be unusable.
            selectedNavigationItem = position;

            // only react on cached and loaded models
            DataModel model = FE.getDataModelFromCache((String) adapter.getItem(position));
            if (model != null && (model == null || model.isLoaded())) {

                // Content items whose type matches HTMLAPP, compared case-insensitively, open
                // HTMLAppActivity. All other content items open Details. Both receive the model id
                // and the current catalog's title.
                if (model.isContentItem()) {

                    Intent i = new Intent();

                    L.i("Type " + model.getModelType().toString());

                    if (EnumAtomType.HTMLAPP.getType().equalsIgnoreCase(model.getModelType())) {

                        i.setClass(getActivity().getApplicationContext(), HTMLAppActivity.class);
                    } else {
                        i.setClass(getActivity().getApplicationContext(), Details.class);
                    }

                    i.putExtra(FE.KEY_EXTRA_NAVIGATION_ID, model.getId());
                    i.putExtra(FE.KEY_EXTRA_CURRENT_CATALOG_NAME, getDataModel().getTitle());

                    L.i(model.getId() + " was put into stack");

                    getActivity().startActivity(i);
                } else if (model.isNavigation()) {

                    // Only taps on the main navigation record the tapped title as the parental
                    // catalog name.
                    if (getDataModel().isMainNavigation()) {
                        FE.setParentalNavigationCatalogName(model.getTitle());
                    }

                    ((AbstractAdapter) getAdapter()).setSelectedIndex(position);
                    getAdapter().notifyDataSetChanged();

                    // The model's content object must be a NavigationModel, since its list URL is
                    // fetched with the tapped model's id.
                    NavigationModel m = (NavigationModel) model.contentObject();

                    FE.addRequestToQueueWithTag(FE.getApplicationQueue(), new LinkedRequest(m.NavigationListUrl, model.getId(), new Response.Listener<String>() {

                        @Override
                        public void onResponse(String id) {

                            ((AbstractAdapter) getAdapter()).setSelectedIndex(-1);
                            getAdapter().notifyDataSetChanged();

                            DataModel linkModel = FE.getDataModelFromCache(id);

                            // Catalogs with exactly one child skip the list screen. Every other
                            // case opens a Navigation screen for the linked id, including zero or
                            // several children, non-catalogs or an uncached id.
                            if (linkModel != null && linkModel.isCatalog()
                                    && linkModel.getChildrenList() != null
                                    && linkModel.getChildrenList().size() == 1) {
                                
                                // Captured as a final local so the inner listener can pass it on
                                // after the request finishes.
                                final String parentTitle = linkModel.getTitle();

                                // a catalog with only one child opens that item directly
                                loadSingleCatalogItem(linkModel.getChildrenList().get(0), new Response.Listener<String>() {
                                    
                                    @Override
                                    public void onResponse(String result) {

                                        Intent intent = new Intent();

                                        L.w("singleItemCatalogLoaderCallbackImplementer onloadfinished");
                                        DataModel model = FE.getDataModelFromCache(result);
                                        if (EnumAtomType.HTMLAPP.getType().equalsIgnoreCase(model.getModelType())) {
                                            intent.setClass(getActivity().getApplicationContext(), HTMLAppActivity.class);
                                        } else {
                                        intent.setClass(getActivity().getApplicationContext(), Details.class);
                                        }

                                        intent.putExtra(FE.KEY_EXTRA_NAVIGATION_ID, result);
                                        L.w("singleItemCatalogLoaderCallbackImplementer KEY_EXTRA_NAVIGATION_ID = " + FE.KEY_EXTRA_NAVIGATION_ID + " Result  = " + result);

                                        // The catalog title is passed only when it is non-empty.
                                        if (!TextUtils.isEmpty(parentTitle)) {
                                            intent.putExtra(FE.KEY_EXTRA_CURRENT_CATALOG_NAME, parentTitle);
                                            L.w("singleItemCatalogLoaderCallbackImplementer FE.KEY_EXTRA_CURRENT_CATALOG_NAME = " + FE.KEY_EXTRA_CURRENT_CATALOG_NAME + " Title  = " + parentTitle);
                                        }

                                        getActivity().startActivity(intent);
                                    }
                                }, new Response.ErrorListener() {
                                    
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        L.w(TAG, "error while loading single content item");
                                        // A failed single-item load is only logged, so no screen
                                        // opens for that tap.
                                        error.fillInStackTrace();
                                    }
                                });

                            } else {
                                Intent intent = new Intent();
                                intent.setClass(getActivity().getApplicationContext(), Navigation.class);
                                intent.putExtra(FE.KEY_EXTRA_NAVIGATION_ID, id);
                                L.w("singleItemCatalogLoaderCallbackImplementer  actually greater that 1 items gets FE.KEY_EXTRA_NAVIGATION_ID = " + FE.KEY_EXTRA_NAVIGATION_ID + " Result  = " + id);
                                getActivity().startActivity(intent);
                            }

                        }
                    }, new Response.ErrorListener() {
                        
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            L.w(TAG, "error while loading linked list for content item");
                            error.fillInStackTrace();
                        }
                    }), true);

                } else {
                    // A loaded model that is neither a content item nor a navigation point is only
                    // logged.
                    L.e("Check out for a model with ID: " + model.getId());
                }

            }
        }
    };

    @Override
    public boolean onBackPressed() {
        L.i("onBackPressed. Datamodel is null: " + Boolean.toString(getDataModel() == null));

        if (getDataModel() != null) {
            L.i("onBackPressed. Datamodel is catalog: " + Boolean.toString(getDataModel().isCatalog()));
            L.i("onBackPressed. Datamodel children is null: " + Boolean.toString(getDataModel().getChildrenList() == null));

            if (getDataModel().getChildrenList() != null) {
                L.i("onBackPressed. Datamodel children size is : " + getDataModel().getChildrenList().size());
            }

        }

        // Cancels every request queued with TAG, including pending child loads and single-item
        // loads, so their callbacks no longer arrive.
        FE.getApplicationQueue().cancelAll(TAG);

        // The catalog's filter selection is cleared, so returning to it later starts unfiltered.
        FE.clearCatalogFilterSelection(getDataModel());

        return true;
    }

    public abstract View getLoadingForItem(int position);

    /**
     * Updates the filter menu item according to the filter state of the collection.
     */
    protected void changeFilterState(Menu menu) {
        // Filtered: the item is enabled and checked and gets the selected icon.
        if (isFiltered()) {
            L.i("changeFilterState. Collection is filtered.");
            if (menu != null && menu.findItem(R.id.ab_menu_filter) != null) {
                L.i("changeFilterState. Collection is filtered. Will change icon state.");
                menu.findItem(R.id.ab_menu_filter).setEnabled(true);
                menu.findItem(R.id.ab_menu_filter).setChecked(true);
                menu.findItem(R.id.ab_menu_filter).setIcon(
                        ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_ab_filter_selected, "ab_filter_selected", R.drawable.theme_ab_filter_selected_pressed,
                                "ab_filter_selected_pressed"));
            }
        } else {
            L.i("changeFilterState. Collection is not filtered.");
            if (menu != null && menu.findItem(R.id.ab_menu_filter) != null) {
                L.i("changeFilterState. Collection is not filtered. Will change icon state.");
                // Not filtered: the item starts disabled and unchecked, and the check below
                // enables it again. Example: 5 children with only 3 in the adapter leaves it
                // disabled. Coverflow adapters are compared by their real count.
                menu.findItem(R.id.ab_menu_filter).setEnabled(false);
                menu.findItem(R.id.ab_menu_filter).setChecked(false);
                menu.findItem(R.id.ab_menu_filter).setIcon(
                        ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_ab_filter, "ab_filter", R.drawable.theme_ab_filter_pressed, "ab_filter_pressed"));
            }

            int count = adapter instanceof AdapterCoverflow ? ((AdapterCoverflow) adapter).getRealCount() : adapter.getCount();
            // enable the filter item again when the adapter shows all children of the current model
            if (getDataModel() != null && getDataModel().getChildrenList() != null && count == getDataModel().getChildrenList().size()) {
                if (menu != null && menu.findItem(R.id.ab_menu_filter) != null) {
                    menu.findItem(R.id.ab_menu_filter).setEnabled(true);
                }
            }
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        super.onDialogPositiveClick(dialog);
        // UnexpectedDialog is shown from onErrorResponse once no child is left, so confirming it
        // leaves the screen.
        if (dialog instanceof UnexpectedDialog) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The adapter goes with the view. The retained fragment gets a new one through getAdapter.
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
    }

    @Override
    public void onDestroy() {
        if (listener != null) {
            listener = null;
        }

        super.onDestroy();
    }

    /**
     * Success callback for the child requests queued in initCollection; id names the loaded child.
     * Responses that arrive after the fragment detached, the adapter was dropped or the model left
     * the cache are ignored.
     */
    @Override
    public void onResponse(String id) {
        if (getDataModel() == null || FE.getDataModelFromCache(id) == null || adapter == null || getActivity() == null)
            return;

        // Loaded children contribute their values to the catalog's filter options.
        if (FE.getDataModelFromCache(id).isLoaded()) {
            RawDataParser.P.fillFilterValues(getDataModel(), id);
        }

        L.i(TAG, "Model id: " + id + "; Model is loaded: " + FE.getDataModelFromCache(id).isLoaded());

        if (adapter.getCount() > 0) {
            updateItemsCount();
        }
        // Redraws the list so the loaded child replaces its placeholder.
        adapter.notifyDataSetChanged();
        // refresh the options menu
        getActivity().invalidateOptionsMenu();

    }

    /**
     * Called by filterCollection when the filter result is empty, and hideItemController is paired
     * with showItemController when items come back.
     */
    public abstract void	hideItemController();
    
    public abstract void showItemController();
    
    @Override
    public void onErrorResponse(VolleyError error) {

        int statusCode;
        try {
            // Volley leaves networkResponse null for errors without an HTTP answer, such as
            // timeouts or no connection. The resulting exception is caught, and those errors are
            // only logged.
            statusCode = error.networkResponse.statusCode;
        } catch (Exception e) {
            L.w(TAG, "Oops! No network response in onErrorResponse with error: " + error.getMessage());
            return;
        }

        switch (statusCode) {

            case 401:
                // 401 asks for new authentication by broadcasting an intent from the hosting
                // activity.
                L.w(TAG, "Oops! We need new authentication cause we get " + error.networkResponse.statusCode + " in " + TAG + ".");
                if (getActivity() != null) {
                    getActivity().sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
                }
                break;

            case 403:
            case 404:

                if (getDataModel() == null) {
                    break;
                }

                // Only ContentItemError carries the failing child's id. That child is removed from
                // the model's children list, so it is not requested again on the next rebuild.
                if (error instanceof ContentItemError) {
                    final String id = ((ContentItemError) error).getId();
                    if (!TextUtils.isEmpty(id) && getDataModel().getChildrenList() != null && getDataModel().getChildrenList().contains(id)) {
                        getDataModel().getChildrenList().remove(id);
                    }
                }

                // With at least one child remaining, the screen stays as it is.
                if (getDataModel().getChildrenList() != null && getDataModel().getChildrenList().size() >= 1) {
                    // items left, show them
                    break;
                }

                if (getActivity() != null) {
                    ((TextMessageDialogBase) getActivity()).showUnexpectedErrorDialog();
                }
                break;
            // Other status codes are ignored.
            default:
                // NONE
                break;
        }
    }
}
