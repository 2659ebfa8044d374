package de.briredex.ife.bc.loaders;

import android.content.Context;

import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.model.DataModel;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 
 * Item check loader. The loader requests the item URL and keeps the response
 * status code.
 * 
 */
public class ItemCheckLoader extends AbstractLoader {

	/**
	 * String used for logging purposes.
	 */
	protected static final String TAG = "ItemCheckLoader";

	/**
	 * Default constructor with Context as parameter.
	 * 
	 * @param context
	 *            Context.
	 */
	public ItemCheckLoader(Context context, String id) {
		super(context, id);
	}

	/**
	 * Custom constructor with Context and id as parameter.
	 * 
	 * @param context
	 *            Context.
	 * @param id
	 *            model id.
	 * @param url
	 *            not used.
	 * 
	 */
	public ItemCheckLoader(Context context, String id, String url) {
		super(context, id);

	}

	/**
	 * Custom constructor with Context, id and fullId as parameters
	 * 
	 * @param context
	 *            Context
	 * @param id
	 *            model id.
	 * @param fullId
	 *            true: the URL is built from the type, file name and dynamic
	 *            prefix of the id; false: the id is appended to the catalog
	 *            URL as it is.
	 */
	public ItemCheckLoader(Context context, String id, boolean fullId) {
		super(context, id, fullId);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public String loadInBackground() {
		// The model is only used for logging; the request is made whatever its loaded state.
		DataModel model = this.getModelInstanceByIdOrCreateNew(ID);

		L.i(TAG, "ItemCheckLoader.loadInBackground");
		L.i(TAG,
				"Model id: " + ID + "; Model is loaded: " + model.isLoaded());
		L.i(TAG, "ItemCheckLoader.loadInBackground !model.isLoaded");
		HttpResponse response = null;

		// The GET goes to URL as the base class has set it; the url constructor argument is
		// ignored.
		DefaultHttpClient client = AsiHttpRequestManager.getClient();

		try {
			HttpGet httpGet = new HttpGet(URL);
			response = client.execute(httpGet);
		} catch (ClientProtocolException e) {
			setExceptionMessage(e);
		} catch (IOException e) {
			setExceptionMessage(e);
		} catch (Exception e) {
			setExceptionMessage(e);
		}

		// On any request failure code keeps its previous value and only the exception message is
		// recorded.
		if (response != null) {
			code = response.getStatusLine().getStatusCode();
		}
		// The result is always the model id; callers read code for the outcome.
		return ID;
	}

}
