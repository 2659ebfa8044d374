/*
 * Loads the user's order history from the shop endpoint and resolves a display title for each
 * ordered item and mixture before delivering the rows. The POST body is the Shop/Order message
 * built in message(). parseNetworkResponse first turns the Orders property into OrderItemRow
 * objects. It then fills titles that are not cached by queuing an OrderHistoryLinkedRequest per
 * row and blocking on a RequestFuture in processItemLoading. The response succeeds only if the
 * server reported CommandStatus Success and none of those blocking title loads failed.
 */
package de.briredex.ife.bc.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.fragment.DetailsOrderHistoryFragment;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.network.additional.NetworkHelper;
import de.briredex.ife.bc.network.additional.NoRetryPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 *  - loads a list of orders from OrderHistory
 *  - for items not loaded yet, loads their titles with linked requests
 *
 */

public class OrderHistoryRequest extends JsonRequest<List<DetailsOrderHistoryFragment.OrderItemRow>> {

    private static final String TAG = "OrderHistoryRequest";

    /**
     * Replaced on each processItemLoading call, so it holds only the most recent linked request's
     * future.
     */
    private RequestFuture<String> mFuture;
    /**
     * Application-wide queue from FE that receives the linked title requests queued during
     * parsing.
     */
    private RequestQueue mRequestQueue;

    /**
     * Takes an explicit endpoint URL, while the other public constructor uses the shop URL from
     * UrlManager. Both send a POST with the same body.
     */
    public OrderHistoryRequest(String url, Response.Listener<List<DetailsOrderHistoryFragment.OrderItemRow>> listener, Response.ErrorListener errorListener) {

        this(Method.POST, url, listener, errorListener);

    }

    public OrderHistoryRequest(Response.Listener<List<DetailsOrderHistoryFragment.OrderItemRow>> listener, Response.ErrorListener errorListener) {

        this(Method.POST, UrlManager.I.getShopUrl(), listener, errorListener);

    }

    private OrderHistoryRequest(int method, String url, Response.Listener<List<DetailsOrderHistoryFragment.OrderItemRow>> listener, Response.ErrorListener errorListener) {

        super(method,
                url,
                message(),
                listener,
                errorListener);

        setShouldCache(false);
        mRequestQueue = FE.getApplicationQueue();
        setRetryPolicy(new NoRetryPolicy());

    }

    /**
     * Builds the body with no properties. If NetworkHelper returns null, the request body is null.
     */
    private static String message() {

        JSONObject jsonObject = NetworkHelper.getMessage("Shop/Order", null);

        return jsonObject != null ? jsonObject.toString() : null;

    }

    @Override
    protected Response<List<DetailsOrderHistoryFragment.OrderItemRow>> parseNetworkResponse(NetworkResponse response) {

        List<DetailsOrderHistoryFragment.OrderItemRow> orderItemList = new ArrayList<DetailsOrderHistoryFragment.OrderItemRow>();

        // Starts false, so a reply without CommandStatus Success fails even when every title
        // loads. Later title failures can only clear it.
        boolean allSuccess = false;

        try {

            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            
            L.i(TAG, json);
            JSONObject jsonObject = new JSONObject(json);
            L.i(TAG, jsonObject.toString(2));

            L.i(TAG, "response" + jsonObject.toString(2));

            // A missing or empty Properties array skips all parsing and falls through to the Error
            // reading properties result.
            JSONArray jsonArray = jsonObject.optJSONArray("Properties");

            if (jsonArray != null && jsonArray.length() > 0) {

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.optJSONObject(i);

                    // checks if the request was success
                    if (jsonObj.optString("Key").equals("CommandStatus")
                            && jsonObj.optString("Value").equals("Success")) {
                        allSuccess = true;
                    }

                    if (jsonObj.optString("Key").equals("Orders")) {

                        // The Orders Value is a JSON string, not a nested object, so it is parsed
                        // again. Invalid JSON here throws, and the outer catch returns a
                        // ParseError.
                        JSONObject orders = new JSONObject(jsonObj.optString("Value"));

                        JSONArray orderItemArray = orders.optJSONArray("OrderItems");

                        if (orderItemArray != null) {
                            for (int k = 0; k < orderItemArray.length(); k++) {

                                JSONObject orderObj = orderItemArray.optJSONObject(k);
                                DetailsOrderHistoryFragment.OrderItemRow orderItem = new DetailsOrderHistoryFragment.OrderItemRow();
                                orderItem.id = orderObj.optString("ItemID");
                                orderItem.productType = orderObj.optInt("ItemType");
                                orderItem.count = orderObj.optInt("Amount");
                                orderItem.price = orderObj.optDouble("ItemPrice");

                                // Each order item needs both Mixtures and Products arrays.
                                // optJSONArray returns null when one is absent, the length call
                                // then throws, and the whole response becomes a ParseError.
                                // Entries with an empty ItemID are skipped.
                                JSONArray mixtures = orderObj.optJSONArray("Mixtures");
                                for (int l = 0; l < mixtures.length(); l++) {
                                    if (mixtures.optJSONObject(l).optString("ItemID") != null
                                            && mixtures.optJSONObject(l).optString("ItemID").length() > 0) {

                                        DetailsOrderHistoryFragment.OrderItemRow mixItem = new DetailsOrderHistoryFragment.OrderItemRow();
                                        mixItem.id = mixtures.optJSONObject(l).optString("ItemID");
                                        orderItem.mixtures.add(mixItem);

                                    }
                                }

                                JSONArray products = orderObj.optJSONArray("Products");
                                for (int m = 0; m < products.length(); m++) {
                                    if (products.optJSONObject(m).optString("ItemID")
                                            != null && products.optJSONObject(m).optString("ItemID").length() > 0) {

                                        DetailsOrderHistoryFragment.OrderItemRow productItem = new DetailsOrderHistoryFragment.OrderItemRow();
                                        productItem.id = products.optJSONObject(m).optString("ItemID");

                                        try {
                                            // Product titles come only from the cache and are
                                            // never loaded over the network. Any exception while
                                            // reading the cached title, for example from a null
                                            // cache result, leaves an empty title and does not
                                            // fail the response.
                                            productItem.title = FE.getDataModelFromCache(productItem.id).getTitle();

                                        } catch (Exception e) {
                                            productItem.title = "";
                                            e.printStackTrace();

                                        }

                                        orderItem.products.add(productItem);

                                    }
                                }

                                L.d(TAG, "history entry: " + orderItem.id
                                        + " | " + orderItem.count
                                        + " | " + orderItem.price
                                        + " | " + orderItem.productType
                                        + " | " + orderItem.mixtures.size()
                                        + " | " + orderItem.products.size());

                                orderItemList.add(orderItem);

                            }
                        }

                    }

                }


                // This second pass runs after all rows exist, so titles are resolved in list
                // order, each missing one by its own sequential blocking request. Example: two
                // order items, each with one uncached mixture, cause four linked requests one
                // after another, each allowed up to its own timeout.
                for(int i = 0; i < orderItemList.size(); i++) {

                    DetailsOrderHistoryFragment.OrderItemRow item = orderItemList.get(i);
                    DataModel itemModel = FE.getDataModelFromCache(item.id);

                    if(itemModel != null && itemModel.isLoaded()) {
                        item.title = itemModel.getTitle();

                    } else {

                        // Blocks this thread until the linked request ends or times out; one empty title fails
                        // the whole response, yet the rest are still loaded.
                        boolean loadSuccess = processItemLoading(item);
                        if (!loadSuccess) {
                            allSuccess = false;
                        }

                    }

                    // Mixture titles follow the same rule as the item's own title. Product titles
                    // were already set from the cache in the first pass.
                    for(int a = 0; a < item.mixtures.size(); a++) {

                        DetailsOrderHistoryFragment.OrderItemRow mix = item.mixtures.get(a);
                        DataModel mixDataModel = FE.getDataModelFromCache(mix.id);

                        if (mixDataModel != null && mixDataModel.isLoaded()) {
                            item.mixtures.get(a).title = mixDataModel.getTitle();

                        } else {

                            boolean loadSuccess = processItemLoading(mix);
                            if (!loadSuccess) {
                                allSuccess = false;
                            }

                        }

                    }

                }

                // Requires both the server's CommandStatus Success and that no title load failed.
                // On error, the rows built so far are discarded.
                if(allSuccess) {
                    return Response.success(orderItemList, HttpHeaderParser.parseCacheHeaders(response));

                } else {
                    return Response.error(new VolleyError(TAG + ": Something went wrong."));
                }

            }

            L.w(TAG, "Error reading properties.");
            return Response.error(new VolleyError("Error reading properties."));

        } catch (Exception e) {
            // Reached for any exception during parsing, including ExecutionException and
            // InterruptedException from processItemLoading and runtime errors from absent arrays.
            // All of them become a ParseError.
            L.w(TAG, "Exception while reading response JSON with reading status. " + e.getMessage());
            return Response.error(new ParseError(e));
        }

    }

    /**
     * Waits up to the linked request's timeout; a new future is made per call because a finished one returns its old
     * result at once. An error result throws ExecutionException, which the parse turns into a
     * ParseError.
     */
    private boolean processItemLoading(DetailsOrderHistoryFragment.OrderItemRow item) throws InterruptedException, ExecutionException {

        mFuture = RequestFuture.newFuture();
        OrderHistoryLinkedRequest orderHistoryLinkedRequest = new OrderHistoryLinkedRequest(item.id, mFuture, mFuture);
        mRequestQueue.add(orderHistoryLinkedRequest);

        String title;
        try {
            // parseNetworkResponse runs on a Volley network dispatcher thread. This wait holds
            // that thread while the linked request needs another dispatcher of the same queue to
            // complete.
            title = mFuture.get(orderHistoryLinkedRequest.getTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Cancelling means a late reply is not delivered to the abandoned future. The item's
            // title stays unset.
            orderHistoryLinkedRequest.cancel();
            return false;
        }
        // A request that completes without a title counts as a failure, just like a timeout, and
        // leaves the item's title unset.
        if (title == null || title.length() == 0) {
            return false;
        }

        item.title = title;
        return true;
    }
}
