/*
 * Content item request for audio collections. After the collection entry is parsed, it loads the
 * track list synchronously on the network thread through a LinkedRequest on the same queue, and
 * only then lets the base class mark the model loaded.
 */
package de.briredex.ife.bc.network;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.logger.L;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Loads an audio collection and then its track list from the collection's alternate
 * AudioCollection link, as AudioCollectionItemLoader does.
 */
public class AudioCollectionItemRequest extends ContentItemRequest {

    private static final String TAG = "AudioCollectionItemRequest";

    public AudioCollectionItemRequest(String id, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(id, listener, errorListener);
    }

    @Override
    public void loadExtraDataForContentItem() throws InterruptedException, ExecutionException, TimeoutException {

        String trackListUrl = model.getHrefByRelAndTitle("alternate", EnumAtomType.AUDIO_COLLECTION.getType());
        if (!TextUtils.isEmpty(trackListUrl)) {
            // The future serves as both listener and error listener, so get returns the delivered
            // response or throws ExecutionException on a Volley error.
            RequestFuture<String> future = RequestFuture.newFuture();

            // the tracks become the children of this collection
            LinkedRequest trackListRequest = new LinkedRequest(trackListUrl,
                    responseObject,
                    future,
                    future);
            getQueue().add(trackListRequest);

            // Waits at most five seconds. A timeout or execution failure leaves before super is
            // called, so the collection stays unmarked and the error propagates out of
            // parseResponseValues as a failed request.
            String loadingResponse = future.get(5, TimeUnit.SECONDS);

            L.w(TAG, "tracks[" + trackListUrl + "] loading " + (TextUtils.isEmpty(loadingResponse) ? "failed" : "finished") + ".");
        }

        super.loadExtraDataForContentItem();
    }

}
