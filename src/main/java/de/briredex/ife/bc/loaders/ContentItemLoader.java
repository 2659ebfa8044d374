/*
 * Fetches one atom entry with a blocking Apache HTTP GET and fills the shared DataModel of ID,
 * using the same static parser as the Volley path. loadInBackground looks up or creates the model
 * and attaches the optional parent. It skips the network when the model is already loaded;
 * otherwise the status code chooses between parsing, an authentication broadcast and error
 * messages. parseEntry fills the model, caches it and only then sets the loaded flag, subject to
 * shouldMarkLoaded.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.content.Intent;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.network.ContentItemRequest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads one catalog item (an atom entry) into the cached DataModel of its id: title, links and the
 * content object of its type (parsed as ContentItemRequest does). The id is returned, the HTTP
 * status is left in code. Subclasses that load more afterwards return false from
 * shouldMarkLoaded().
 */
public class ContentItemLoader extends AbstractLoader {

	protected static final String TAG = "ContentItemLoader";

	/**
	 * Set only by the three-argument constructor; when null, any parent the cached model already
	 * has is left unchanged.
	 */
	private String mParentId;

	public ContentItemLoader(Context context, String id) {
		super(context, id);
	}

	public ContentItemLoader(Context context, String id, boolean fullId) {
		super(context, id, fullId);
	}

	/**
	 * The loaded model gets parentID as its parent.
	 */
	public ContentItemLoader(Context context, String id, String parentID) {
		super(context, id);
		mParentId = parentID;
	}

	@Override
	public String loadInBackground() {
		L.i(TAG, "ContentItemLoader.loadInBackground");

		// The model comes from the shared store, so the parent id is applied even when the early
		// return below skips the download.
		DataModel model = getModelInstanceByIdOrCreateNew(ID);
		if (mParentId != null) {
			model.setParentId(mParentId);
		}

		// a loaded model is not fetched again
		if (model.isLoaded()) {
			// A cached hit reports 200, so callers treat it like a successful download.
			code = 200;
			return ID;
		}

		long startTime = System.nanoTime();
		DefaultHttpClient client = AsiHttpRequestManager.getClient();
		HttpResponse response = null;
		// A failed request is only recorded: response stays null, the switch is skipped and code
		// keeps whatever value it held before.
		try {
			response = client.execute(new HttpGet(URL));
		} catch (ClientProtocolException e) {
			setExceptionMessage(e, ID);
		} catch (IOException e) {
			setExceptionMessage(e, ID);
		} catch (Exception e) {
			setExceptionMessage(e, ID);
		}
		// Only the request itself is timed; nanoseconds are cut down to whole milliseconds, so 1
		// 500 000 ns logs as 1.
		L.d("LoadingTime", "[" + ID + "] request completed  for: " + TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS) + " milliseconds");

		if (response != null) {
			code = response.getStatusLine().getStatusCode();

			switch (code) {
			case 200:
				try {
					parseEntry(response.getEntity(), model);
				} catch (IllegalArgumentException e) {
					setExceptionMessage(e, ID);
					// Only this catch clears the flag. For the other failures it is still unset,
					// because loaded models returned early above and parseEntry sets the flag as
					// its last step.
					model.setLoaded(false);
				} catch (IllegalStateException e) {
					setExceptionMessage(e, ID);
				} catch (ParserConfigurationException e) {
					setExceptionMessage(e, ID);
				} catch (SAXException e) {
					setExceptionMessage(e, ID);
				} catch (Exception e) {
					setExceptionMessage(e, ID);
				}
				break;
			case 401:
				setErrorMessage(TAG, "Oops! We need new authentication cause we get " + code + " in ContentItemLoader.");
				// The broadcast goes out through the loader's context; the loader does not retry,
				// so the caller sees code 401 and the error message.
				getContext().sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
				break;
			case 403:
			case 404:
				setErrorMessage(TAG, "Item is not found or restricted by platform with response code: " + code + " in ContentItemLoader.");
				break;
			default:
				setErrorMessage(TAG, "Oops! Something went wrong in ContentItemLoader. StatusCode is: " + code);
				break;
			}
		}

		// The id is returned on every path, success or failure; callers tell them apart by code
		// and the error message.
		return ID;
	}

	private void parseEntry(HttpEntity entity, DataModel model) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(entity.getContent()));
		// normalize merges adjacent text nodes, so the text() XPath lookups in
		// ContentItemRequest.parseEntry see each value as one node.
		doc.getDocumentElement().normalize();

		ContentItemRequest.parseEntry(doc, model);

		// A type set on the loader replaces the model's type; without one the model keeps the type
		// it had.
		if (type != null) {
			model.setDataModelType(type);
		}
		// Caching comes before the loaded flag, so the flag is only ever set on a model already
		// put into the cache.
		putModelIntoCache(model);

		if (shouldMarkLoaded()) {
			model.setLoaded(true);
		}
	}

}
