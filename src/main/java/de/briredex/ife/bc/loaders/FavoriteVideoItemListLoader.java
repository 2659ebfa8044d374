/*
 * Finds a playable starting video among the video favorites and collects the ids to play with it
 * into a FavoriteVideoItemListModel. loadInBackground first walks forward from the requested
 * position through checkFirstItem until one returns an id. It then scans every position with
 * checkItem and puts the start id in its own slot. checkFirstItem accepts a free video at once and
 * asks the shop over HTTP whether a priced one is ordered, reading the JSON reply through
 * processEntity; checkItem accepts only free ones. Both read FE.favorites and the model cache, and
 * only checkFirstItem writes status and error into the shared response.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.EventManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.FavoriteItem;
import de.briredex.ife.bc.model.FavoriteVideoItemListModel;
import de.briredex.ife.bc.model.content.VideoContentModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Favorite video list loader. Collects the favorite videos that are free or
 * already ordered, starting with the first playable one.
 * 
 */
public class FavoriteVideoItemListLoader extends BaseLoader<FavoriteVideoItemListModel>{
    private static final String TAG = "FavoriteVideoItemListLoader";
    
    /**
     * A new instance per load; checkFirstItem writes status and error into it, and
     * loadInBackground fills startId and list before returning it.
     */
    private FavoriteVideoItemListModel response = new FavoriteVideoItemListModel();
    /**
     * Position currently tried as the start video; loadInBackground moves it past positions that
     * give no id, and the second pass compares against it to place the start id.
     */
    private int first;
    /**
     * Requested start position, kept unchanged so that each load restarts the search from it.
     */
    private final int startFirst;

    /**
     * Default constructor with Context as parameter.
     * 
     * @param context
     *            Context.
     * @param first
     *            position of the video to start with.
     */
    public FavoriteVideoItemListLoader(Context context, int first) {
        super(context);
        this.first = first;
        this.startFirst = first;
    }

    @Override
    protected void onStartLoading() {
        // Every start runs a fresh load instead of delivering an earlier result.
        forceLoad();
    }

    @Override
    public FavoriteVideoItemListModel loadInBackground() {
        L.d(TAG, TAG + ".loadInBackground");
        response = new FavoriteVideoItemListModel();
        // Restores the search position, since an earlier load may have moved first forward.
        first = startFirst;

        String startId = null;
        // Runs once per favorite. While checkFirstItem returns null, first moves one position on;
        // once it returns an id, first stays and the remaining passes check that same position
        // again, so startId holds the last pass's result. Example: four favorites, start 1,
        // position 1 priced but not ordered, position 2 free: pass one gives null and first
        // becomes 2, and passes two to four return the id at 2.
        for(int i = 0; i < FE.favorites.videoFavorites().size(); ++i){
            startId = checkFirstItem();
            
            if(startId == null){
                ++first;
            }
        }

        // No items are available
        if(startId == null){
            // No start was found after all passes, so the empty list is returned with whatever
            // status and error checkFirstItem left.
            return response;
        } else {
            response.startId = startId;
        }

        // Second pass over all positions in favorites order, so items before the start position
        // are kept as well; in the example above it checks 0, 1 and 3 and puts the start id in
        // slot 2.
        for(int i = 0; i < FE.favorites.videoFavorites().size(); ++i){
            if(i == first){
                // The start position is not checked again here, so an ordered priced start video
                // stays in the list.
                response.list.add(startId);
            }else{
                // Null for missing, unloaded, absent or priced videos, which are then left out.
                String id = checkItem(i);

                if(id != null){
                    response.list.add(id);
                }
            }
        }

        return response;
    }

    private String checkFirstItem(){
        // A null favorite at this position makes the position count as unplayable.
        final FavoriteItem fi = FE.favorites.getVideoAtPosition(first);

        if(fi == null){
            return null;
        }

        final DataModel model = FE.getDataModelFromCache(fi.getCurrentId());

        // Only a cached, loaded model whose favorite is marked present qualifies; anything else
        // returns null without setting a status.
        if(model != null && model.isLoaded() && fi.present){
            double price;

            // A content object that is not a VideoContentModel, or is null, ends here with status
            // -1 and an error text for the caller.
            try{
                VideoContentModel vcm = (VideoContentModel) model.contentObject();
                price = vcm.Price;
            } catch(Exception e){
                response.status = -1;
                L.e(getClass().getSimpleName(), "Error parsing price for id: " + fi.getCurrentId());
                response.error = "Error parsing price for id: " + fi.getCurrentId();
                return null;
            }

            L.i(getClass().getSimpleName(), "Video price is: " + price);

            // A price of zero or less counts as free and returns the id without a shop request.
            if(price > 0.0d){
                // Builds the IsOrdered message for the shop: the recipient is this client, with a
                // single ItemID property naming the video.
                JSONObject jsonobj = new JSONObject();

                try{
                    jsonobj.put("Recipients", FE.clientId());
                    jsonobj.put("MessagePath", "Shop/Order/IsOrdered");
                    jsonobj.put("CreatorTimestamp", Helper.timeStamp());
                    jsonobj.put("ID", EventManager.getId());

                    JSONArray props = new JSONArray();

                    JSONObject item = new JSONObject();
                    item.put("Key", "ItemID");
                    item.put("Value", fi.getCurrentId());

                    props.put(item);

                    jsonobj.put("Properties", props);

                    L.i(TAG, jsonobj.toString(2));
                } catch(JSONException je){
                    // A failed put only logs, and the request is still sent with the fields added
                    // so far.
                    L.w(TAG, "Json Fail: " + je.getMessage());
                }

                DefaultHttpClient client = AsiHttpRequestManager.getClient();

                try{
                    HttpPost post = new HttpPost(UrlManager.I.getShopUrl());
                    post.setHeader("Content-Type", "application/json");

                    ByteArrayEntity entity = new ByteArrayEntity(jsonobj.toString().getBytes("UTF8"));
                    post.setEntity(entity);

                    HttpResponse httpResponse = client.execute(post);

                    // processEntity returns null unless the status is 200 and the body is a JSON
                    // object; a null result leads to status -2 below.
                    JSONObject jsonObject = (JSONObject) processEntity(httpResponse.getEntity(), httpResponse
                            .getStatusLine().getStatusCode());

                    if(jsonObject instanceof JSONObject){
                        L.i(TAG, "Response is: " + ((JSONObject) jsonObject).toString(2));

                        JSONArray props = ((JSONObject) jsonObject).getJSONArray("Properties");

                        // Only the first CommandStatus property decides: Success yields the id,
                        // and any other value sets status -2. A reply without that key returns
                        // null with the status untouched.
                        for(int i = 0; i < props.length(); ++i){
                            if(props.getJSONObject(i).opt("Key").equals("CommandStatus")){
                                if(props.getJSONObject(i).opt("Value").equals("Success")){
                                    return fi.getCurrentId();
                                }else{
                                    response.status = -2;
                                    return null;
                                }
                            }
                        }
                    }else{
                        response.status = -2;
                    }
                } catch(Exception e){
                    // Network and parse errors only log, and the position is then treated as
                    // unplayable without a status.
                    L.w(TAG, "Request Fail: " + e.getMessage());
                }

                return null;
            }else{
                return fi.getCurrentId();
            }
        }

        return null;
    }

    /**
     * Checks if item can be added to the returned list.
     * 
     * @param pos
     *            position of the favorite video.
     */
    private String checkItem(int pos) {
        // Unlike checkFirstItem, there is no null check on the favorite, so pos must lie within
        // the favorites list.
        final FavoriteItem fi = FE.favorites.getVideoAtPosition(pos);
        final DataModel model = FE.getDataModelFromCache(fi.getCurrentId());

        if(model != null && model.isLoaded() && fi.present){
            double price;

            try{
                VideoContentModel vcm = (VideoContentModel) model.contentObject();
                price = vcm.Price;
            } catch(Exception e){
                L.e(getClass().getSimpleName(), "Error parsing price for id: " + fi.getCurrentId());
                return null;
            }

            L.i(getClass().getSimpleName(), "Video price is: " + price);

            // Only an exact price of zero is accepted; priced videos are not checked against the
            // shop here and are left out.
            if(price == 0.0d){
                return fi.getCurrentId();
            }
        }

        return null;
    }
    
    /**
     * Reads the body only for status 200, joining its lines without separators, and returns the
     * parsed JSONObject; any other status or unparsable text yields null.
     */
    private Object processEntity(HttpEntity httpEntity, int statusCode) throws IllegalStateException, IOException {

        Object object = null;

        if (statusCode == HttpStatus.SC_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
            String line, result = "";
            while ((line = reader.readLine()) != null) {
                result += line;
            }

            try{
                object = new JSONObject(result);
            }catch (JSONException jsonex) {
                L.w(TAG, "Response Parsing Fail: " + result);
                L.w(TAG, jsonex.getMessage());
                object = null;
            }
        }else{
            L.w(TAG, "Request Fail: " + statusCode);
        }

        return object;
    }
}
