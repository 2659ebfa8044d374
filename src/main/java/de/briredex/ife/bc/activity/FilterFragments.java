/*
 * Lets the user choose a filter of the current catalog and edit its values. The static catalogId
 * and selectedFilter hold the state: initCatalog ties catalogId to FE.getCurrentNavigation and
 * resets selectedFilter when the catalog changes, and getCurrentFilter looks the filter up in FE's
 * cached filter list. On tablets the layout declares the list and the filter fragment side by
 * side. On phones one R.id.filter_fragment container switches between FilterListFragment and
 * FilterFragment: onFilterSelected moves forward and onBackPressed moves back. Leaving with back
 * sets RESULT_OK.
 */
package de.briredex.ife.bc.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.fragment.FilterFragment;
import de.briredex.ife.bc.fragment.FilterListFragment;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.FilterModel;

public class FilterFragments extends AbstractBase implements FilterListFragment.OnFilterSelectedListener {


    public static final String INTENT_CATALOG_ID = "INTENT_CATALOG_ID";
    public static final String RESULT_FILTER_INDEX = "RESULT_FILTER_INDEX";
    public static final String RESULT_FILTER_VALUE_KEY = "RESULT_FILTER_VALUE_KEY";
    /**
     * Index into the cached filter list of catalogId; static, so it persists across instances
     * until initCatalog sees a different catalog and resets it to 0.
     */
    public static int selectedFilter = 0;
    public static String catalogId;


    @Override
    public void goToMainNavigation() {
        // Reset the filter selection of the current catalog.
        FE.clearCatalogFilterSelection(catalogId);
        super.goToMainNavigation();
    }

    /**
     * Any exception in the lookup, such as an index out of range or a missing cached list, is
     * logged and turns into a null result, so callers must allow for null.
     */
    public FilterModel getCurrentFilter() {
        FilterModel currentFilter = null;
        try {
            currentFilter = FE.getFilterModelListFromCache(catalogId).get(selectedFilter);
        } catch (Exception e) {
            L.e("getCurrentFilter Error with catalog: " + catalogId + " and selectedFilter: " + selectedFilter);
        }
        return currentFilter;
    }

    protected void initCatalog() {
        String currentLevelId = FE.getCurrentNavigation();
        // Reinitialises when either id is null or blank or they differ; e.g. catalogId "A" with
        // current level "B" becomes "B" with selectedFilter 0, while a null or blank current level
        // cancels and finishes.
        if ((currentLevelId == null) || (catalogId == null) || (catalogId.trim().length() == 0) || !catalogId.equals(currentLevelId)) {
            if (currentLevelId != null && currentLevelId.trim().length() != 0) {
                catalogId = currentLevelId;
                selectedFilter = 0;
            } else {
                catalogId = null;
                setResult(RESULT_CANCELED);
                L.e("No model found for current navigation level");
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // During a public announcement back does nothing at all.
        if(!FE.PublicAnnouncementInProgress) {
            // On phones, back first swaps the list back in with the plain title and stays on
            // screen; only when the list is already shown does it set RESULT_OK and leave.
            if (!FE.isTablet()) {
                getActionBar().setTitle(Html.fromHtml(Helper.getLanguageResource(getApplicationContext(), R.string.filter_title, "filter.title")));
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.filter_fragment);

                if (fragment == null || !(fragment instanceof FilterListFragment)) {
                    Fragment filterListFragment = new FilterListFragment();
                    ((FilterListFragment) filterListFragment).setOnFilterSelectedListener(this);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
                    transaction.replace(R.id.filter_fragment, filterListFragment);
                    transaction.commit();
                    return;
                }
            }

            L.d("onBackPressed called and result set to setResult(RESULT_OK)");
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initCatalog runs first; finish() does not end onCreate, so the layout is still set even
        // when no catalog is found.
        initCatalog();
        setContentView(R.layout.filter);
        setupPublicAnnouncementView();

        if (Helper.isHoneycomb()) {
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setTitle(Html.fromHtml(Helper.getLanguageResource(getApplicationContext(), R.string.filter_title, "filter.title")));
        }

        if (FE.isTablet()) {
            FilterListFragment filterListFragment = ((FilterListFragment) getSupportFragmentManager().findFragmentById(R.id.filter_list_fragment));
            // Only a list fragment declared in the tablet layout gets this activity as listener.
            if (filterListFragment != null && filterListFragment.isInLayout()) {
                filterListFragment.setOnFilterSelectedListener(this);
            }

            FilterFragment filterFragment = ((FilterFragment) getSupportFragmentManager().findFragmentById(R.id.filter_fragment));
            if (filterFragment != null) {
                filterFragment.isInLayout();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.ab_menu_search);
        item.setVisible(false);

        item = menu.findItem(R.id.ab_menu_filter);
        item.setVisible(false);

        item = menu.findItem(R.id.ab_menu_settings);
        item.setVisible(false);


        item = menu.findItem(R.id.ab_menu_favorites);
        item.setVisible(false);

        item = menu.findItem(R.id.ab_menu_mymedia);
        item.setVisible(false);

        item = menu.findItem(R.id.ab_menu_playback);
        item.setVisible(false);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.ab_menu_favorites);
        item.setVisible(false);

        item = menu.findItem(R.id.ab_menu_mymedia);
        item.setVisible(false);

        item = menu.findItem(R.id.ab_menu_playback);
        item.setVisible(false);

        return prepared;
    }

    @Override
    public void onFilterSelected(int position) {
        // Stored first so that the tablet filter fragment, told to refresh through
        // setSelectedFilter, and getCurrentFilter on phones both see the new index.
        FilterFragments.selectedFilter = position;

        if (FE.isTablet()) {
            FilterFragment filterFragment = (FilterFragment) getSupportFragmentManager().findFragmentById(R.id.filter_fragment);
            if (filterFragment != null && filterFragment.isInLayout()) {
                filterFragment.setSelectedFilter();
            }
        } else {

            // On phones the title becomes the filter title, " | " and the filter's label, then a
            // new FilterFragment replaces the list with a right-to-left slide.
            FilterModel fm = getCurrentFilter();
            String currentFilterTitle = fm.getLabel();
            getActionBar().setTitle(Html.fromHtml(Helper.getLanguageResource(this, R.string.filter_title, "filter.title") + " | " + currentFilterTitle));

            getSupportFragmentManager().findFragmentById(R.id.filter_fragment);

            Fragment currentFilterFragment = new FilterFragment();
            // setRetainInstance(true) keeps this fragment instance across configuration changes.
            currentFilterFragment.setRetainInstance(true);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
            transaction.replace(R.id.filter_fragment, currentFilterFragment);
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On phones, every resume shows the list unless it is already in the container, so a
        // FilterFragment opened before the activity paused is replaced by the list on resume.
        if (!FE.isTablet()) {
            Fragment filterFragments = getSupportFragmentManager().findFragmentById(R.id.filter_fragment);

            if (filterFragments == null || !(filterFragments instanceof FilterListFragment)) {
                Fragment filterListFragment = new FilterListFragment();
                filterListFragment.setRetainInstance(true);
                ((FilterListFragment) filterListFragment).setOnFilterSelectedListener(this);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
                transaction.replace(R.id.filter_fragment, filterListFragment);
                transaction.commit();

            }
        }

    }
}
