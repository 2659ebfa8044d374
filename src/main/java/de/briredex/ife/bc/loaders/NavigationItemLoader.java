package de.briredex.ife.bc.loaders;

import android.content.Context;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.FilterModel;
import de.briredex.ife.bc.model.content.NavigationModel;

/**
 * 
 * Navigation item loader. The loader downloads navigation information and
 * populates DataModel instance with this information.
 * 
 */
public class NavigationItemLoader extends ContentItemLoader {

  /**
   * String used for logging purposes.
   */
  protected static final String TAG = "NavigationItemLoader";

  /**
   * Default constructor with Context as parameter.
   * 
   * @param context
   *          Context.
   */
  public NavigationItemLoader(Context context, String id) {
    super(context, id);
  }

  @Override
  public String loadInBackground() {
    L.i(TAG, "NavigationItemLoader.loadInBackground");

    // The base content load runs first. Because shouldMarkLoaded returns false here, the base load
    // does not count as this loader's loaded state, and the navigation flags below still get set.
    super.loadInBackground();

    DataModel model = this.getModelInstanceByIdOrCreateNew(ID);
    L.i(TAG, "Model id: " + ID + "; Model is loaded: " + model.isLoaded());
    // Flags and filters are set only on the first load of a model, so the catalog filters are not
    // rebuilt on later calls.
    if (!model.isLoaded()) {
      model.setIsContentItem(false);
      model.setIsNavigation(true);
      if (model.getHrefByRel("children")==null){
    	  //если нет children - это catalog
    	  if (model.getHrefByRel("items")!=null){
    		  // The catalog's filter list is reset before this model's filters are added, so
    		  // repeated setup does not pile up duplicates.
    		  FE.resetFilterModelListForCatalog(model);
              model.setIsCatalog(true);
              createFilterForModel(model);
    	  }
      }
      model.setLoaded(true);
    }
    return ID;
  }

  private void createFilterForModel(DataModel model) {
    Object object = model.contentObject();
    
    if (object instanceof NavigationModel){
      NavigationModel navigationModel = (NavigationModel) model.contentObject();
      // A null or empty filter list adds nothing.
      if (navigationModel.filters!=null && navigationModel.filters.size()>0) {
        for (FilterModel filterModel : navigationModel.filters) {
          FE.addFilterModelToCache(model, filterModel);
        }
      }
    }
  }
  
  @Override
  protected boolean shouldMarkLoaded() {
	return false;
  }
  
  

}
