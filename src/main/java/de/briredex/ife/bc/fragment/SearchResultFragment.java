/*
 * Shows search hits as a grid of model ids, narrowed by the category selected in the shared FE
 * state. filterCategory rebuilds filtredSearchModels from FE.searchResult through
 * createFilteredList and filterArray, refills the adapter with those ids in the same order and
 * makes the grid visible. onCreateView, onResume and reloadItems all run it. A click reads the id
 * at the same index in filtredSearchModels, so that list and the adapter must stay in step; it
 * then opens HTMLAppActivity or Details for a loaded model. onPause detaches the click listener
 * and stores the selected position, and onResume attaches the listener again.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.HTMLAppActivity;
import de.briredex.ife.bc.activity.SearchFragments;
import de.briredex.ife.bc.adapter.AdapterCategoryTypes;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.enums.EnumCatalogTypes;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.DataModel;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends NavigationFragment implements AdapterView.OnItemClickListener {

    /**
     * The tag carries the simple name of SearchFragments, not of this class.
     */
    protected static final String TAG = SearchFragments.class.getSimpleName();
    private GridView itemsController;
    /**
     * Ids of the hits now shown, in grid order; index i is grid position i, which onItemClick
     * depends on.
     */
    private List<String> filtredSearchModels = new ArrayList<String>();

    /**
     * Tablets get the LIST catalog type and other devices get IMAGETEXT; the type string and
     * layout id are stored in the arguments under "type" and "layout". setRetainInstance keeps the
     * instance across configuration changes.
     */
    public static SearchResultFragment getInstance() {
        final SearchResultFragment fragment = new SearchResultFragment();
        fragment.setRetainInstance(true);
        final Bundle args = new Bundle();
        final EnumCatalogTypes type = FE.isTablet() ? EnumCatalogTypes.LIST : EnumCatalogTypes.IMAGETEXT;
        args.putString("type", type.getType());
        args.putInt("layout", R.layout.search_result_fragment);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inserts into the adapter only and refreshes the grid; filtredSearchModels is not changed
     * here.
     */
    public void addItemToAdapter(final String modelId, final int position) {
            ((AdapterCategoryTypes) getAdapter()).addItem(modelId, position);
            getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void createAdapterForType() {
        L.d("createAdapterForType called with activity == null: " + (getActivity() == null) + " item size: " + filtredSearchModels.size() + " type: " + getType());
        // With no attached activity there is no context, so the current adapter is kept as is.
        if (getActivity() != null) {
            this.adapter = new AdapterCategoryTypes(getActivity(), getType());
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true and does nothing else.
        return true;
    }

    private void createFilteredList() {
        // The list is cleared first, so an out-of-range filter index leaves it empty. For example,
        // with three categories and searchFilterIndex 3, the size check returns and the grid shows
        // nothing.
        filtredSearchModels.clear();
        if (FE.searchCategories.size() <= FE.searchFilterIndex) {
            return;
        }
        // The chosen category's position picks the filter: 0 and any value above 14 keep every
        // hit, and 1 to 14 each keep only ids containing one atom type's marker.
        switch (FE.searchCategories.get(FE.searchFilterIndex).position) {
            case 0:
                filtredSearchModels.addAll(FE.searchResult);
                break;
            case 1:
                filtredSearchModels.addAll(filterArray(EnumAtomType.AUDIO_COLLECTION.getTypeForContains()));
                break;
            case 2:
                filtredSearchModels.addAll(filterArray(EnumAtomType.DOCUMENT_READER.getTypeForContains()));
                break;
            case 3:
                filtredSearchModels.addAll(filterArray(EnumAtomType.INFOPAGE.getTypeForContains()));
                break;
            case 4:
                filtredSearchModels.addAll(filterArray(EnumAtomType.SURVEY.getTypeForContains()));
                break;
            case 5:
                filtredSearchModels.addAll(filterArray(EnumAtomType.VIDEO.getTypeForContains()));
                break;
            case 6:
                filtredSearchModels.addAll(filterArray(EnumAtomType.EBOOK.getTypeForContains()));
                break;
            case 7:
                filtredSearchModels.addAll(filterArray(EnumAtomType.HTMLAPP.getTypeForContains()));
                break;
            case 8:
                filtredSearchModels.addAll(filterArray(EnumAtomType.PRODUCT.getTypeForContains()));
                break;
            case 9:
                filtredSearchModels.addAll(filterArray(EnumAtomType.POSTFLIGHTPRODUCT.getTypeForContains()));
                break;
            case 10:
                filtredSearchModels.addAll(filterArray(EnumAtomType.COUPON.getTypeForContains()));
                break;
            case 11:
                filtredSearchModels.addAll(filterArray(EnumAtomType.BUNDLE.getTypeForContains()));
                break;
            case 12:
                filtredSearchModels.addAll(filterArray(EnumAtomType.NEWS_FEED.getTypeForContains()));
                break;
            case 13:
                filtredSearchModels.addAll(filterArray(EnumAtomType.ORDER_HISTORY.getTypeForContains()));
                break;
            case 14:
                filtredSearchModels.addAll(filterArray(EnumAtomType.CHAT_ROOM.getTypeForContains()));
                break;
            default:
                filtredSearchModels.addAll(FE.searchResult);
                break;
        }
    }

    /**
     * Substring match that keeps the order of FE.searchResult and skips null ids. For example, ids
     * ["a1", null, "b2"] with filter "a" give ["a1"].
     */
    private List<String> filterArray(final String filter) {
        final List<String> filteredStringsArray = new ArrayList<String>();
        for (final String modelId : FE.searchResult) {
            if ((modelId != null) && (modelId.contains(filter))) {
                filteredStringsArray.add(modelId);
            }
        }
        return filteredStringsArray;
    }

    /**
     * Casts the adapter to AdapterCategoryTypes, so an adapter of that class must already exist
     * when this runs.
     */
    protected void filterCategory() {
        createFilteredList();
        L.d("filterCategory called with activity == null: " + (getActivity() == null) + " item size: " + filtredSearchModels.size() + " type: " + getType());
        ((AdapterCategoryTypes) getAdapter()).clear();
        // Starts at -1 so the pre-increment gives position 0 to the first id, keeping adapter
        // positions equal to list indices.
        int index = -1;

        for (final String modelID : filtredSearchModels) {
            ((AdapterCategoryTypes) getAdapter()).addItem(modelID, ++index);
        }
        getAdapter().notifyDataSetChanged();
        showItemController();
    }

    @Override
    public View getLoadingForItem(final int index) {
        View loading = null;
        try {
            // getChildAt indexes the grid's attached child views, which is not the same as an
            // adapter position once the grid has scrolled.
            loading = itemsController.getChildAt(index).findViewById(R.id.loading);
        } catch (final Exception e) {
            // The child view may be missing; no loading view is returned then
        }
        return loading;
    }

    @Override
    public void hideItemController() {
        if (itemsController != null) {
            itemsController.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupAdapter(final Context context) {
    }

    @Override
    public void setupAdapter(final Context context, final List<Object> items) {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With no container there is nothing to attach to. No view is built, itemsController stays
        // unset, and the null checks in the other methods cover that case.
        if (container == null) {
            return null;
        }
        L.d("LIFECICLE", "SearchResultFragment.onCreateView called");

        final View view = inflater.inflate(getLayout(), container, false);
        itemsController = (GridView) view.findViewById(R.id.itemsController);

        // Fills the adapter before it is attached, so the grid starts with the current results.
        this.filterCategory();
        itemsController.setAdapter(getAdapter());
        itemsController.setOnItemClickListener(this);
        showItemController();

        return view;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The grid position indexes filtredSearchModels directly.
        final String modelId = filtredSearchModels.get(position);

        if (modelId == null) {
            return;
        }

        // Clicks on models that are not yet loaded are ignored.
        if (!FE.isModelLoaded(modelId)) {
            return;
        }

        L.i("Clicked item model id is: " + modelId + "which is loaded: " + Boolean.toString(FE.isDataModelAlreadyLoaded(modelId)));
        final Intent intent = new Intent();

        final DataModel dm = FE.getDataModelFromCache(modelId);

        // The model type is compared case-insensitively with the HTMLAPP type. HTML apps open in
        // HTMLAppActivity and every other type opens in Details.
        if (EnumAtomType.HTMLAPP.getType().equalsIgnoreCase(dm.getModelType())) {
            intent.setClass(getActivity().getApplicationContext(), HTMLAppActivity.class);
        } else {
            intent.setClass(getActivity().getApplicationContext(), Details.class);
        }

        intent.putExtra("de.briredex.ife.keys.extra.omit.parent.title", true);
        // The clicked id goes to the started activity as its navigation id.
        intent.putExtra("de.briredex.ife.keys.extra.navigation.id", modelId);
        getActivity().startActivity(intent);
    }

    @Override
    public void onPause() {
        L.d("LIFECICLE", "SearchResultFragment.onPause called");
        super.onPause();
        if (itemsController != null) {
            // Without the listener, clicks made while paused start no activity; the position is
            // saved in the inherited selectedNavigationItem.
            itemsController.setOnItemClickListener(null);
            selectedNavigationItem = itemsController.getSelectedItemPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d("LIFECICLE", "SearchResultFragment.onResume called");
        // Rebuilds the list on each resume, so changes to the FE search state since the last view
        // are shown.
        this.filterCategory();
        showItemController();

        if (itemsController != null) {
            itemsController.setOnItemClickListener(this);
        }
    }

    @Override
    public void reloadItems() {
        this.filterCategory();
    }

    @Override
    public void showItemController() {
        if (itemsController != null) {
            itemsController.setVisibility(View.VISIBLE);
        }
    }
}
