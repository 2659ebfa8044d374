/*
 * Loads a product content item and, before marking it loaded, synchronously preloads its mixture
 * list. The shared loading flow lives in ContentItemRequest. This subclass supplies the extra step
 * in loadExtraDataForContentItem, model lookup through FE, and type lookup from the id's type
 * part.
 */
package de.briredex.ife.bc.network;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.fragment.BaseFragment;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.DataModelType;
import de.briredex.ife.bc.model.content.ProductContentModel;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ProductRequest extends ContentItemRequest {

    private static final String TAG = "ProductRequest";

    public boolean shouldLoadSubitems = true;

    public ProductRequest(String id, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(id, listener, errorListener);
    }

    public ProductRequest(String url, String idToLoad, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, idToLoad, listener, errorListener);
    }

    public ProductRequest(String id, boolean fullId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(id, fullId, listener, errorListener);
    }

    @Override
    public void loadExtraDataForContentItem() throws InterruptedException, ExecutionException, TimeoutException {

        ProductContentModel contentObject = null;

        // Only ProductContentModel content has a mixture list. Other content types go straight to
        // being marked loaded.
        if(model.contentObject() instanceof  ProductContentModel) {
            contentObject = (ProductContentModel)model.contentObject();
        }

        // load special options
        if (contentObject != null && !TextUtils.isEmpty(contentObject.MixtureListUrl)) {
            L.i(TAG, "mixtures[" + contentObject.MixtureListUrl + "] loading started");
            loadMixtures(contentObject);
        }

        // Reached whether or not the mixture list came back non-empty. Only an exception from
        // loadMixtures, such as a timeout, prevents it.
        model.setLoaded(true);
    }

    private void loadMixtures(ProductContentModel contentObject) throws InterruptedException, ExecutionException, TimeoutException {
        // preload all mix options!
        RequestFuture<String> mFuture = RequestFuture.newFuture();

        // The linked request is tied to this request's responseObject and may be cached, so a
        // repeated mixture list URL can be served from Volley's cache.
        LinkedRequest loader = new LinkedRequest(contentObject.MixtureListUrl,
                responseObject,
                mFuture,
                mFuture);

        loader.setShouldCache(true);
        getQueue().add(loader);

        // Blocks for up to 5 seconds. A TimeoutException or ExecutionException passes out of
        // loadExtraDataForContentItem to the caller. An empty result is only logged.
        String loadingResponse = mFuture.get(5, TimeUnit.SECONDS);

        L.w(TAG, "mixtures[" + contentObject.MixtureListUrl + "] loading " + (TextUtils.isEmpty(loadingResponse) ? "failed" : "finished") + ".");
    }

    @Override
    protected void deliverResponse(String response) {
        // Forwards the response string straight to the listener.
        listener.onResponse(response);
    }

    @Override
    protected DataModel getModelInstanceByIdOrCreateNew(String id) {
        return FE.getModelInstanceByIdOrCreateNew(id);
    }

    @Override
    protected DataModelType getTypeById(String id) {
        // Maps the type part of the id to a DataModelType through BaseFragment.
        return BaseFragment.getDataModelTypeByTypeName(StringHelper.getTypeFromId(id));
    }

}
