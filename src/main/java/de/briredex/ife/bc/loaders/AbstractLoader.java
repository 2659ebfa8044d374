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

	public AbstractLoader(Context context, String i_nId) {
		super(context);
		if (i_nId != null) {
			ID = i_nId;
			String itemTypeAndFileName = StringHelper.getTypeAndFilenameFromId(i_nId);
			URL = UrlManager.I.getNavigationUrl(itemTypeAndFileName, StringHelper.getDynamicPrefixFromPath(i_nId));
			this.type = getTypeById(itemTypeAndFileName);
		}

	}

	public AbstractLoader(Context context, String i_nId, boolean fullId) {
		super(context);
		if (i_nId != null) {
			ID = i_nId;
			String itemTypeAndFileName = null;
			if (fullId) {
				itemTypeAndFileName = StringHelper.getTypeAndFilenameFromId(i_nId);
				URL = UrlManager.I.getNavigationUrl(itemTypeAndFileName, StringHelper.getDynamicPrefixFromPath(i_nId));
			} else {
				itemTypeAndFileName = i_nId;
				URL = UrlManager.I.getDirtyNavigationUrl(i_nId);
			}

			this.type = getTypeById(itemTypeAndFileName);
		}

	}

	@Override
	protected void onStartLoading() {

		// an already loaded model is delivered directly, otherwise it is loaded again
		if (FE.isDataModelAlreadyLoaded(ID)) {
			code = 200;
			deliverResult(this.ID);
		} else {
			forceLoad();
		}
	}

	protected DataModelType getTypeById(String i_nItemTypeAndFileName) {
		return BaseFragment.getDataModelTypeByTypeName(StringHelper.getTypeFromId(i_nItemTypeAndFileName));
	}

	protected DataModel getModelInstanceByIdOrCreateNew(String i_Id) {
		return FE.getModelInstanceByIdOrCreateNew(i_Id);
	}

	protected void putModelIntoCache(DataModel i_Model) {
		FE.putDataModelInCache(i_Model);
	};

	protected boolean isModelInCache(String i_Id) {
		return FE.doesDataModelCacheHasModel(i_Id);
	}

	protected boolean setLoaded() {
		return true;
	}

}
