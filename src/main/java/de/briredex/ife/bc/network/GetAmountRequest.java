package de.briredex.ife.bc.network;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.network.additional.NetworkHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that calls the service (shop/inventory/getamount) for each item in the shoppingcart.
 * Contains logic to take into account what product you are about to add to the shopping cart.
 */
public class GetAmountRequest extends JsonRequest<String>
{
    public static final String OK = "OK";

    private static final String TAG = GetAmountRequest.class.getSimpleName();

    // Check if the first product in this list is the one we would actually like to check
    // the store inventory for.
    private boolean mAddExtra;
    private String  mFirstProduct;

    // Products in the shopping cart.
    private ArrayList<String> mProducts;

    // To call recursively
    private RequestFuture<String> mFuture;
    private Map<String, Integer> mCounts;
    private RequestQueue mRequestQueue;


    /**
     * Private constructor for this class.
     * @param firstId
     * @param counts
     * @param addExtra
     * @param successListener
     * @param errorListener
     */
    private GetAmountRequest(String firstId, Map<String, Integer> counts, boolean addExtra, Response.Listener<String> successListener, Response.ErrorListener errorListener)
    {
        super(Method.POST, UrlManager.I.getShopUrl(), message(firstId), successListener, errorListener);
        setShouldCache(false);

        mRequestQueue = FE.getApplicationQueue();

        mCounts = counts;
        mAddExtra = addExtra;
        mFirstProduct = firstId;
    }

    /**
     * Key order follows the map's iteration order, so which product counts as "first" depends on
     * the map type the caller passes.
     */
    private static String[] productsFromCounts(Map<String, Integer> map)
    {
        return map.keySet().toArray(new String[map.size()]);
    }

    /**
     * Private constructor for this class.
     * @param counts Maps product IDs to the currently wanted total (ordered and unordered)
     *               number in the cart. If a product is not in the map, it keeps its old
     *               value.
     * @param httpMethod
     * @param url
     * @param successListener
     * @param errorListener
     */
    private GetAmountRequest(Map<String, Integer> counts, int httpMethod, String url, Response.Listener<String> successListener, Response.ErrorListener errorListener)
    {
        // The message is built for the first valid product before createProductsList runs. Both
        // pick the same entry, because both skip invalid ids in the same order.
        super(httpMethod, url, message(
                findFirstValidProduct(productsFromCounts(counts))),
                successListener, errorListener);
        setShouldCache(false);

        mRequestQueue = FE.getApplicationQueue();

        createProductsList(productsFromCounts(counts));
        mCounts     = counts;
    }

    /**
     * Private constructor for this class.
     * @param allProducts
     * @param addExtra
     * @param httpMethod
     * @param url
     * @param successListener
     * @param errorListener
     */
    private GetAmountRequest(String[] allProducts, boolean addExtra, int httpMethod, String url, Response.Listener<String> successListener, Response.ErrorListener errorListener)
    {
        // If no id is valid, message(null) is sent. createProductsList then leaves mFirstProduct
        // null and mProducts empty.
        super(httpMethod, url, message(
                        findFirstValidProduct(allProducts)),
                successListener, errorListener);
        setShouldCache(false);

        mRequestQueue = FE.getApplicationQueue();

        createProductsList(allProducts);
        mAddExtra = addExtra;
    }

    /**
     * Separate first product from the rest of the list of products. The first product is the
     * one you are about to add to the cart, the ones in the cart are all the others.
     * Store it in {@link #mFirstProduct}
     *
     * Also deal with the special case of an empty list after the first product has been removed.
     *
     * @param allProducts All products to load.
     */
    private void createProductsList(String[] allProducts)
    {
        // Separate first product from the rest.
        ArrayList<String> others = new ArrayList<String>(Arrays.asList(allProducts));
        while (others.size() > 0 && !isValidProduct(mFirstProduct = others.remove(0)));

        mProducts     = others;

        // Only an empty remainder is checked here. When the loop stops on a valid id, the
        // remainder may still be empty, and mFirstProduct keeps that id.
        if (mProducts.size() == 0 && !isValidProduct(mFirstProduct)) {
            mFirstProduct = null;
        }
    }

    /**
     * Constructor for this class.
     * @param allProducts
     * @param addExtra
     * @param url
     * @param successListener
     * @param errorListener
     */
    public GetAmountRequest(String[] allProducts, boolean addExtra, String url, Response.Listener<String> successListener, Response.ErrorListener errorListener)
    {
        this(allProducts, addExtra, Method.POST, url, successListener, errorListener);
    }

    /**
     * Constructor for this class.
     * @param allProducts
     * @param addExtra
     * @param successListener
     * @param errorListener
     */
    public GetAmountRequest(String[] allProducts, boolean addExtra, Response.Listener<String> successListener, Response.ErrorListener errorListener)
    {
        this(allProducts, addExtra, Method.POST, UrlManager.I.getShopUrl(), successListener, errorListener);
    }

    /**
     * Constructor for this class.
     * @param allProducts
     * @param url
     * @param successListener
     * @param errorListener
     */
    public GetAmountRequest(Map<String, Integer> allProducts, String url, Response.Listener<String> successListener, Response.ErrorListener errorListener)
    {
        this(allProducts, Method.POST, url, successListener, errorListener);
    }

    /**
     * Constructor for this class.
     * @param allProducts
     * @param successListener
     * @param errorListener
     */
    public GetAmountRequest(Map<String, Integer> allProducts, Response.Listener<String> successListener, Response.ErrorListener errorListener)
    {
        this(allProducts, Method.POST, UrlManager.I.getShopUrl(), successListener, errorListener);
    }

    /**
     * Constructor for this class.
     * @param firstProduct
     * @param addExtra
     * @param successListener
     * @param errorListener
     */
    public GetAmountRequest(String firstProduct, boolean addExtra, Response.Listener<String> successListener, Response.ErrorListener errorListener)
    {
        // A null counts map makes getCountForProduct fall back to the cart count held by the shop
        // manager.
        this(firstProduct, null, addExtra, successListener, errorListener);
    }

    /**
     * Constructs the message for a request for <paramref name="product"/>.
     */
    private static String message(String product)
    {
        JSONObject message = null;
        try {
            message = NetworkHelper.getMessage("Shop/Inventory/GetAmount", NetworkHelper.getPropertiesForGetAmountRequest(product));
        } catch (JSONException e) {
            L.w(TAG, "Cannot create message");
        }
        // Returns null when the JSON cannot be built, so the request is sent with no body.
        return message != null ? message.toString() : null;
    }

    /** Returns the first piece of data in the list that
     *  is a valid product id. Returns null if none exists.
     */
    private static String findFirstValidProduct(String[] products)
    {
        ArrayList<String> allProducts = new ArrayList<String>(Arrays.asList(products));

        while (allProducts.size() > 0) {
            String product = allProducts.remove(0);
            if (isValidProduct(product)) return product;
        }

        return null;
    }

    /**
     * Checks the given ID to see if it is actually a product.
     * @param productId The id of the item to check
     * @return True if the item is an actual product, false otherwise.
     */
    private static boolean isValidProduct(String productId)
    {
        L.i(productId + " this is the product id");
        // Coupons, videos and post-flight products have no stock to check, so ids containing these
        // path segments are skipped.
        if (productId.contains("/Coupon/") ||
                productId.contains("/Video/") ||
                productId.contains("/PostFlightProduct/"))
        {
            L.w(TAG, "id[" + productId + "] skipped");
            return false;
        }

        return true;
    }

    /**
     * Checks the first product against this response, then checks the rest one by one with
     * blocking calls. It always delivers success: either OK, or a comma-joined list of titles that
     * are short on stock.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response)
    {
        // Use a StringBuilder as we might add multiple items
        // if one fails
        StringBuilder message = new StringBuilder();

        try
        {
            // if fails return non-success response
            String product = processFirstProduct(response);
            // indexOf keeps a title from being added twice, but it also matches when the title is
            // a substring of one already listed.
            if (!product.equals(OK) && message.indexOf(product) == -1) message.append(product);
        }
        catch (Exception e)
        {
            L.w(TAG, "Exception while reading response JSON with reading status. " + e.getMessage());
            // Any failure in the first product, including a missing cart count or a missing model,
            // is reported as that product being unavailable.
            if (message.indexOf(getProductTitle(mFirstProduct)) == -1) message.append(getProductTitle(mFirstProduct));
        }

        // This runs inside parseNetworkResponse, on the network dispatcher thread, and each nested
        // request blocks until it finishes or its timeout passes. If every dispatcher thread is already waiting here,
        // the nested requests cannot run.
        if (mProducts != null && mProducts.size() > 0) processOthersItemLoading(message);

        if (message.length() == 0)
            return Response.success(OK, HttpHeaderParser.parseCacheHeaders(response));

        return Response.success(message.toString(), HttpHeaderParser.parseCacheHeaders(response));
    }

    private String processFirstProduct(NetworkResponse response) throws UnsupportedEncodingException, JSONException
    {
        String json;
        json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

        L.i(TAG, json);
        JSONObject jsonObject = new JSONObject(json);
        L.i(TAG, jsonObject.toString(2));

        if (jsonObject instanceof JSONObject) {

            JSONArray array = jsonObject.getJSONArray("Properties");

            int serverAmount = 0;
            // Iterate array properties and find amount
            for (int i = 0; i < array.length(); i++)
            {
                // opt returns null when an entry has no Key, and the equals call then throws,
                // which reports the product as unavailable. If no Amount entry exists, the server
                // amount is taken as 0.
                if (array.getJSONObject(i).opt("Key").equals("Amount"))
                {
                    serverAmount = array.getJSONObject(i).getInt("Value");
                    break;
                }
            }

            L.i(TAG, "Product: " + mFirstProduct + " server amount: " + serverAmount);

            int cartAmount = getCountForProduct(mFirstProduct);

            // addExtra counts the one unit about to be added. Example: 2 in cart plus 1 extra
            // gives 3, so a server amount of 2 fails the check.
            if (mAddExtra)
            {
                cartAmount++;
            }

            L.i(TAG, "Product: " + mFirstProduct + " cart amount: " + cartAmount);


            // Only a shortage fails. Equal amounts pass.
            if(serverAmount < cartAmount)
            {
                // check whether or not we should display the amounts in the message
                String message = "Amount in server: " + serverAmount + "; Amount in cart: " + FE.shopManager.getTotalProductCountInCart(mFirstProduct);
                if (mCounts != null && mCounts.containsKey(mFirstProduct))
                    message += "; Amount to check: " + String.valueOf(mCounts.get(mFirstProduct));

                L.i(TAG, message);

                // The amounts are only logged. The caller receives just the product title.
                return getProductTitle(mFirstProduct);
            }

            return OK;

        } else {
            return getProductTitle(mFirstProduct);
        }

    }

    /**
     * Returns the number in parameter mCounts for a productId. If it is not in there,
     * calculates the count of the product in the cart.
     * @param productId
     * @return
     */
    private int getCountForProduct(String productId)
    {
        int amount;
        // Use the amount in the map to calculate how many of the products should be in the shopping cart
        if (mCounts != null && mCounts.containsKey(productId))
            amount = mCounts.get(productId);
        else {
            L.i("Product: count was not set in the loader constructor");
            amount = FE.shopManager.getTotalProductCountInCart(productId);
        }

        return amount;
    }

    private void processOthersItemLoading(StringBuilder message)
    {
        for (String product : mProducts) {

            // Don't do anything if it is not a product id
            if (!isValidProduct(product)) continue;

            // mFuture is overwritten for each nested request, so it only refers to the latest one.
            mFuture = RequestFuture.newFuture();
            // Each nested request uses the single-product constructor, which has no remaining
            // list, so it checks only its own product and does not recurse further.
            GetAmountRequest request = new GetAmountRequest(product, mCounts, false, mFuture, mFuture);
            mRequestQueue.add(request);
            String result = null;
            try {
                result = mFuture.get(request.getTimeoutMs(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                request.cancel();
                L.i(TAG, "Exeption during processing Future for product id: " + product);
            }

            L.i(TAG, "Checking to be added xml: " + result + " ? ");
            // A failed or interrupted nested request is treated as that product being unavailable.
            if (result == null) result = getProductTitle(product);
            L.i(TAG, "Checking to be added: " + result + " ? ");

            if (!result.equals(OK) && message.indexOf(result) == -1) {
                L.i(TAG, "Title that is added: " + result + " - ");
                // Adds the ", " separator only after the first entry.
                if (message.length() != 0) result = ", " + result;
                message.append(result);
            }

        }
    }

    /**
     * Loads the content item with a blocking call when it is not cached. If the load fails, the
     * model is still missing and getTitle throws.
     */
    private String getProductTitle(String product) {
       if (FE.getDataModelFromCache(product) == null) {
           mFuture = RequestFuture.newFuture();
           ContentItemRequest request = new ContentItemRequest(product, mFuture, mFuture);
           mRequestQueue.add(request);
           try {
               mFuture.get(request.getTimeoutMs(), TimeUnit.MILLISECONDS);
           } catch (InterruptedException | ExecutionException | TimeoutException e) {
               request.cancel();
               L.i(TAG, "Exeption during getting item content: " + product);
           }
       }
       return FE.getDataModelFromCache(product).getTitle();
    }
}
