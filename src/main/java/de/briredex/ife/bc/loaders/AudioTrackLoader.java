/*
 * Checks that a track's enclosure Media href answers an HTTP HEAD request and records only the
 * status code in code; the result is always ID.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.text.TextUtils;

import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.UrlManager;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class AudioTrackLoader extends ContentItemLoader {
	
	private static String TAG = "AudioTrackLoader";
	
	public AudioTrackLoader(Context context, String id) {
		super(context, id);
	}
	
	@Override
	public String loadInBackground() {
		HttpResponse response = null;
		DefaultHttpClient httpclient;
		
		String albumArt = null;
		// Any exception while reading the href is only logged and leaves albumArt null; a null or
		// empty href returns ID with no request and code unchanged.
		try{
			albumArt = getModelInstanceByIdOrCreateNew(ID).getHrefByRelAndTitle("enclosure", "Media");
		}catch (Exception e) {
			L.w(TAG, "media url not present: " + e.getMessage());
		}
		
		if (TextUtils.isEmpty(albumArt) ){
			return ID;
		}
		
		httpclient = AsiHttpRequestManager.getClient();

        // only the status code of a HEAD request is needed
        try {
            response = httpclient.execute(new HttpHead(UrlManager.I.getImageUrl(albumArt)));
        } catch (ClientProtocolException e) {
			setExceptionMessage(e);
        } catch (IOException e) {
			setExceptionMessage(e);
        } catch (Exception e) {
			setExceptionMessage(e);
        }
        
        // When the request fails, response stays null and code keeps its earlier value.
        if (response != null) {
			this.code = response.getStatusLine().getStatusCode();
		}
		
		L.i(TAG, code + "ATTENTION");
		
		return ID;
		
	}
	
	@Override
	protected void onStartLoading() {
		// Always forces a load and skips the base class's early delivery, so each start sends a
		// new HEAD request.
		forceLoad();
	}

}
