/*
 * Abstract Volley XML request for catalog feeds. It resolves its URL through UrlManager at
 * construction and gives subclasses shared lookups into FE's model store and the type registry.
 */
package de.briredex.ife.bc.network;

import com.android.volley.Response;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.fragment.BaseFragment;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.DataModelType;

/**
 * Base of the catalog feed requests. The id or href given is turned into the request URL; the
 * delivered response is responseObject, a model id set by the subclass.
 */
public abstract class BaseFeedItemRequest extends BaseXmlRequest<String> {

    /**
     * @param fullId true: the navigation URL built from the type, file name and dynamic prefix of
     *               the id (as AbstractLoader with fullId); false: the catalog URL with the id
     *               appended as it is.
     */
    public BaseFeedItemRequest(String id, boolean fullId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, createUrl(id, fullId), listener, errorListener);
    }

    private static String createUrl(String id, boolean fullId) {
        // A null id yields a null URL, which is passed on to Volley unchanged.
        if (id != null) {
            if (fullId) {
                return UrlManager.I.getNavigationUrl(StringHelper.getTypeAndFilenameFromId(id), StringHelper.getDynamicPrefixFromPath(id));
            } else {
                return UrlManager.I.getDirtyNavigationUrl(id);
            }
        } else {
            return null;
        }
    }

    /**
     * Delegates to FE, the same store that ContentItemRequest later updates with
     * FE.putDataModelInCache.
     */
    protected DataModel getModelInstanceByIdOrCreateNew(String id) {
        return FE.getModelInstanceByIdOrCreateNew(id);
    }

    protected DataModelType getTypeById(String id) {
        // The type is looked up by the type name StringHelper extracts from the id, so the result
        // depends only on the id's text, not on the loaded entry.
        return BaseFragment.getDataModelTypeByTypeName(StringHelper.getTypeFromId(id));
    }

}
