/*
 * Loads the root item through ContentItemRequest under the fixed root.xml id. After the root model
 * is parsed, loadExtraDataForContentItem follows the model's instances link and waits for the
 * instance list. It then fetches the VideoTrailers list of each child that is already loaded in
 * the cache, one at a time. Finally it hands over to the base class's own extra loading.
 */
package de.briredex.ife.bc.network;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.DataModel;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Loads the root item, its instance list and the trailer lists of the loaded instances.
 */
public class RootRequest extends ContentItemRequest {
    public static final String TAG = "RootRequest";
    public static final String ROOT_ID = "root.xml";
    public static final String ROOT_TAG = "Root";

    /**
     * Created once with the request, so it serves only the single instances load. Trailer loads
     * make their own futures.
     */
    private RequestFuture<String> future = RequestFuture.newFuture();

    public RootRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {

        super(ROOT_ID, false, listener, errorListener);

        // The root id is also the responseObject passed to the instances request.
        responseObject = ROOT_ID;

    }

    @Override
    public void loadExtraDataForContentItem() throws InterruptedException, ExecutionException, TimeoutException {

        // load rel=instances list
        String serverListUrl = model.getHrefByRel("instances");
        // Without an instances link, the model is marked not loaded and the base class's extra
        // loading is skipped too.
        if (TextUtils.isEmpty(serverListUrl)) {
            L.w(TAG, "instances list url is empty");
            model.setLoaded(false);
            return;
        }

        // creates instances request
        InstancesRequest instancesRequest = new InstancesRequest(serverListUrl,
                responseObject,
                future,
                future);


        getQueue().add(instancesRequest);

        // Waits with no timeout. Unlike trailer failures, an ExecutionException from a failed
        // instance list is not caught here and leaves loadExtraDataForContentItem.
        String loadingResponse = future.get();


        if (TextUtils.isEmpty(loadingResponse)) {
            L.w("Future", "instance list loading failed.");

        } else {
            L.w("Future", "instance list loading finished.");

            // The children list is read after the instances request completes. Children missing
            // from the cache or not yet loaded get no trailers, only a warning.
            if(model.getChildrenList().size() > 0) {

                for(int i = 0; i < model.getChildrenList().size(); i++) {

                    String childId = model.getChildrenList().get(i);
                    DataModel child = FE.getDataModelFromCache(childId);

                    if(child != null && child.isLoaded()) {
                        loadTrailers(child);

                    } else {
                        L.w(TAG, "instance model not loaded yet. Could not start instance trailer loading for id[" + childId + "]");
                    }

                }

            }

        }

        // Runs after both branches, including when the instance list came back empty.
        super.loadExtraDataForContentItem();

    }

    private void loadTrailers(DataModel child) throws InterruptedException, ExecutionException {

        String trailerListUrl = child.getHrefByRelAndTitle("related", "VideoTrailers");
        if (TextUtils.isEmpty(trailerListUrl)) {
            return;
        }

        // each request needs its own future, a completed one returns its old result at once
        RequestFuture<String> trailerFuture = RequestFuture.newFuture();

        // creates linked request: loads the trailer list of this instance
        LinkedRequest trailerListRequest = new LinkedRequest(trailerListUrl,
                child.getId(),
                false,
                trailerFuture,
                trailerFuture);

        getQueue().add(trailerListRequest);

        String loadingResponse;
        try {
            // Waits without a timeout. A failed trailer request becomes a null result, so one
            // instance's failure does not stop the others.
            loadingResponse = trailerFuture.get();
        } catch (ExecutionException e) {
            loadingResponse = null;
        }

        if (TextUtils.isEmpty(loadingResponse)) {
            L.w("Future", "trailers for instance[" + child.getId() + "] not loaded.");

        } else {
            L.w("Future", "trailers for instance[" + child.getId() + "] loaded.");

        }


    }


}
