/*
 * Base for loaders whose result is the string ID of a data model. The constructors turn the id
 * into ID, URL and type before any load starts, so subclasses can read them in loadInBackground.
 * onStartLoading either delivers ID at once or forces a background load, and the helper methods
 * route model and cache access through FE.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.fragment.BaseFragment;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.DataModelType;

public abstract class AbstractLoader extends BaseLoader<String> {
	protected static final String TAG = "AbstractLoader";
	protected String ID;

	protected String URL;
	protected DataModelType type;

	@SuppressWarnings("unused")
	private AbstractLoader(Context context) {
		super(context);
	}

	public AbstractLoader(Context context, String id) {
		super(context);
		if (id != null) {
			ID = id;
			String itemTypeAndFileName = StringHelper.getTypeAndFilenameFromId(id);
			URL = UrlManager.I.getNavigationUrl(itemTypeAndFileName, StringHelper.getDynamicPrefixFromPath(id));
			this.type = getTypeById(itemTypeAndFileName);
		}

	}

	/**
	 * With fullId false the id itself is taken as type and filename and the dirty navigation URL
	 * is used; a null id leaves ID, URL and type null.
	 */
	public AbstractLoader(Context context, String id, boolean fullId) {
		super(context);
		if (id != null) {
			ID = id;
			String itemTypeAndFileName = null;
			if (fullId) {
				itemTypeAndFileName = StringHelper.getTypeAndFilenameFromId(id);
				URL = UrlManager.I.getNavigationUrl(itemTypeAndFileName, StringHelper.getDynamicPrefixFromPath(id));
			} else {
				itemTypeAndFileName = id;
				URL = UrlManager.I.getDirtyNavigationUrl(id);
			}

			this.type = getTypeById(itemTypeAndFileName);
		}

	}

	@Override
	protected void onStartLoading() {

		// an already loaded model is delivered directly, otherwise it is loaded again
		if (FE.isDataModelAlreadyLoaded(ID)) {
			// No request is made on this path, so 200 is set to let result handlers treat the
			// delivered ID as a success.
			code = 200;
			deliverResult(this.ID);
		} else {
			forceLoad();
		}
	}

	protected DataModelType getTypeById(String itemTypeAndFileName) {
		return BaseFragment.getDataModelTypeByTypeName(StringHelper.getTypeFromId(itemTypeAndFileName));
	}

	protected DataModel getModelInstanceByIdOrCreateNew(String id) {
		return FE.getModelInstanceByIdOrCreateNew(id);
	}

	protected void putModelIntoCache(DataModel model) {
		FE.putDataModelInCache(model);
	};

	protected boolean isModelInCache(String id) {
		return FE.doesDataModelCacheHasModel(id);
	}

	/**
	 * Defaults to true; AudioCollectionItemLoader overrides it to return false.
	 */
	protected boolean shouldMarkLoaded() {
		return true;
	}

}
