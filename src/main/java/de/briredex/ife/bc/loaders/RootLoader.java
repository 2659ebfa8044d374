/*
 * Builds the root navigation model. It runs the inherited item load, then follows the root model's
 * instances link and turns each entry of that feed into a cached DataModel child. For each
 * instance it also fetches a related trailer feed, whose entries become that instance's children.
 * Only parseInstances marks the root loaded, so a failed fetch or parse leaves it unloaded and a
 * later run tries again. loadInBackground always returns ROOT_ID, so callers read the outcome from
 * the cached model, code and the recorded error.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.DataModelType;
import de.briredex.ife.bc.model.InstanceConfigurationModel;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Deprecated
public class RootLoader extends ContentItemLoader {
	protected static final String TAG = "RootLoader";

	public static final String ROOT_ID = "root.xml";
	public static final String ROOT_TAG = "Root";

	/**
	 * The id argument goes to the superclass, but ID is then fixed to ROOT_ID, so every instance
	 * of this loader addresses the same root model and URL.
	 */
	public RootLoader(Context context, String id) {
		super(context, id);
		this.type = new DataModelType(ROOT_TAG, null);
		this.ID = ROOT_ID;
		this.URL = UrlManager.I.getCatalogUrl() + ID;
	}

	@Override
	public String loadInBackground() {
		// Runs the inherited load first and ignores its return value; the root model is then read
		// back by ID.
		super.loadInBackground();

		DataModel model = getModelInstanceByIdOrCreateNew(ID);

		L.i(TAG, "RootLoader.loadInBackground");

		// A root model that is already loaded skips all network work, so the instances feed is
		// fetched only while the model is unloaded.
		if (!model.isLoaded()) {

			model.setIsNavigation(true);

			L.i(TAG, "RootLoader.loadInBackground.!model.isLoaded()");

			String instanceUrl = model.getHrefByRel("instances");

			// Without an instances link there is nothing to follow; the model stays unloaded and
			// no error is recorded.
			if (TextUtils.isEmpty(instanceUrl)) {
				model.setLoaded(false);
				return ID;
			}

			// Reassigns the URL field, so from here on it names the instances feed rather than
			// root.xml.
			URL = UrlManager.I.getCatalogUrl() + instanceUrl;
			L.d(TAG, "loadInBackground url: " + URL);

			DefaultHttpClient client = AsiHttpRequestManager.getClient();

			HttpResponse httpResponse = null;
			// Only these three exception types are caught around the request; any other runtime
			// exception from execute leaves loadInBackground.
			try {
				HttpGet httpGet = new HttpGet(URL);
				httpResponse = client.execute(httpGet);

			} catch (ClientProtocolException e) {
				setExceptionMessage(e);

			} catch (IOException e) {
				setExceptionMessage(e);

			} catch (IllegalArgumentException e) {
				setExceptionMessage(e);
			}

			if (httpResponse != null) {
				code = httpResponse.getStatusLine().getStatusCode();
				switch (code) {
				case 200:
					try {
						// Parse failures are recorded, but the method still returns ID with the
						// model left unloaded.
						parseInstances(httpResponse.getEntity(), model);

					} catch (IllegalStateException e) {
						setExceptionMessage(e);
					} catch (IOException e) {
						setExceptionMessage(e);
					} catch (ParserConfigurationException e) {
						setExceptionMessage(e);
					} catch (SAXException e) {
						setExceptionMessage(e);
					} catch (Exception e) {
						setExceptionMessage(e);

					}
					break;
				case 401:
					setErrorMessage(TAG, "Oops! We need new authentication cause we get " + code + " in " + TAG + ".");
					getContext().sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
					break;
				case 403:
				case 404:
					setErrorMessage(TAG, "Item is not found or restricted by platform with response code: " + code + " in " + TAG + ".");
					break;
				default:
					setErrorMessage(TAG, "Oops! Something went wrong in " + TAG + ". StatusCode is: " + code);
				}
			}
		}

		return ID;
	}

	/**
	 * Returns false to the ContentItemLoader hook; the root's loaded flag is set only by
	 * parseInstances once the instance feed has been read.
	 */
	@Override
	protected boolean shouldMarkLoaded() {
		return false;
	}

	private void parseInstances(HttpEntity entity, DataModel model) throws IllegalStateException, SAXException,
			IOException, ParserConfigurationException, XPathExpressionException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		DocumentBuilder db;
		Document doc;

		try {

			db = dbf.newDocumentBuilder();
			doc = db.parse(new InputSource(entity.getContent()));
			doc.getDocumentElement().normalize();
		} catch (Exception e) {
			// A feed that cannot be parsed returns quietly with no error message and leaves the
			// model unloaded, so the next load retries.
			return;
		}

		NodeList entryNodes;

		try {
			entryNodes = Helper.getResultByXpath(doc, "//entry");
		} catch (Exception e) {
			return;
		}

		for (int entryIndex = 0; entryIndex < entryNodes.getLength(); entryIndex++) {
			// Each entry is handled on its own. An exception skips only the rest of that entry's
			// steps, so an entry that fails after addChild still appears in the child list.
			DataModel mInstance = new DataModel();
			try {
				mInstance.addLinks(Helper.getLinksForSpecNode(entryNodes.item(entryIndex), getContext()));

				mInstance.setId(Helper.getFirstItemValue(Helper.getResultByXpath(entryNodes.item(entryIndex), "./id/text()")));
				mInstance.setTitle(Helper.getFirstItemValue(Helper.getResultByXpath(entryNodes.item(entryIndex), "./title/text()")));

				L.d(TAG, "instance[" + mInstance.getId() + "]");

				if (EnumAtomType.INSTANCE_CONFIGURATION.getType().equals("InstanceConfiguration")) {
					InstanceConfigurationModel icm = new InstanceConfigurationModel();

					Node dataNode = null;
					try {
						// A missing or unreadable content node is only logged; the instance is
						// still added and cached, just without a content object.
						dataNode = Helper.getRawDataByXPath(entryNodes.item(entryIndex), "./content/"
								+ "InstanceConfiguration");

					} catch (Exception e) {
						L.e(TAG, "Error occured during parsing content raw data [" + e.getMessage() + "]");
					}

					if (dataNode != null) {
						icm.Languages = RawDataParser.instanceConfigurationLanguages(dataNode);
						icm.Name = RawDataParser.instanceConfigurationName(dataNode);

						icm.LoginAvailable = RawDataParser.instanceConfigurationPersonalisationEnabled(dataNode);
						icm.Pattern = RawDataParser.instanceConfigurationFormatPattern(dataNode);

						mInstance.setContentObject(icm);

					} else {
						L.e(TAG, "Instance parsing error");
					}
				}

				// The child list holds ids only and the instance is reached through the cache, so
				// both calls are needed for it to be found later.
				model.addChild(mInstance.getId());
				putModelIntoCache(mInstance);

				// Trailers are fetched synchronously, one request per instance, so load time grows
				// with the number of entries.
				loadTrailers(mInstance);
			} catch (Exception e) {

			}
		}

		L.i(TAG, "RootLoader.parseChildList.Children list size: " + model.getChildrenList().size());
		// This flag is set even when the feed has no entries. The root then has an empty child
		// list and is not fetched again.
		model.setLoaded(true);
	}

	private void loadTrailers(DataModel mInstance) {
		// The trailer feed is the link with rel related and title VideoTrailers; an instance
		// without it gets no trailer children.
		String trailerInstances = mInstance.getHrefByRelAndTitle("related", "VideoTrailers");

		if (trailerInstances != null && trailerInstances.length() > 0) {

			L.d(TAG, "trailer url[" + trailerInstances + "] for instance[" + mInstance.getId() + "]");

			DefaultHttpClient client = AsiHttpRequestManager.getClient();

			HttpResponse httpResponse = null;
			try {
				HttpGet httpGet = new HttpGet(UrlManager.I.getCatalogUrl() + trailerInstances);
				httpResponse = client.execute(httpGet);

			} catch (ClientProtocolException e) {
				L.w(TAG, "url[" + trailerInstances + "]" + e.getMessage() + " |  and response code = " + code);

			} catch (IOException e) {
				L.w(TAG, "url[" + trailerInstances + "]" + e.getMessage() + " |  and response code = " + code);

			} catch (IllegalArgumentException e) {
				L.w(TAG, "url[" + trailerInstances + "]" + e.getMessage() + " |  and response code = " + code);
			}

			if (httpResponse != null) {
				// The status is kept in a local variable, so trailer responses never overwrite the
				// loader's code field or its recorded error. Trailer failures are only logged.
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				switch (statusCode) {
				case 200:
					try {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

						DocumentBuilder db;
						Document doc;

						try {

							db = dbf.newDocumentBuilder();
							doc = db.parse(new InputSource(httpResponse.getEntity().getContent()));
							doc.getDocumentElement().normalize();
						} catch (Exception e) {
							// An unparsable trailer feed ends loadTrailers silently; the instance
							// keeps the cache entry that parseInstances already put.
							return;
						}

						NodeList entryNodes;

						try {

							entryNodes = Helper.getResultByXpath(doc, "//entry");
						} catch (Exception e) {
							return;
						}

						for (int entryIndex = 0; entryIndex < entryNodes.getLength(); entryIndex++) {
							DataModel mEntry = new DataModel();
							mEntry.addLinks(Helper.getLinksForSpecNode(entryNodes.item(entryIndex), getContext()));
							mEntry.setId(Helper.getFirstItemValue(Helper.getResultByXpath(entryNodes.item(entryIndex), "./id/text()")));
							mEntry.setTitle(Helper.getFirstItemValue(Helper.getResultByXpath(entryNodes.item(entryIndex), "./title/text()")));

							// Trailer entries become children of the instance, not of the root.
							mInstance.addChild(mEntry.getId());
							putModelIntoCache(mEntry);

							L.d(TAG, "trailer url[" + trailerInstances + "] load complete");
						}

						// Puts the instance again after its trailer children were added, so the
						// cached instance carries their ids.
						putModelIntoCache(mInstance);
					} catch (IllegalStateException e) {
						L.w(TAG, "url[" + trailerInstances + "]" + e.getMessage() + " |  and response code = " + code);
					} catch (IOException e) {
						L.w(TAG, "url[" + trailerInstances + "]" + e.getMessage() + " |  and response code = " + code);
					} catch (ParserConfigurationException e) {
						L.w(TAG, "url[" + trailerInstances + "]" + e.getMessage() + " |  and response code = " + code);
					} catch (SAXException e) {
						L.w(TAG, "url[" + trailerInstances + "]" + e.getMessage() + " |  and response code = " + code);
					} catch (Exception e) {
						L.w(TAG, "url[" + trailerInstances + "]" + e.getMessage() + " |  and response code = " + code);

					}

					break;
				case 401:
					L.e(TAG, "url[" + trailerInstances + "]" + "Oops! We need new authentication cause we get " + statusCode + " in " + TAG + ".");
					// Broadcasts the re-authentication request, while parseInstances goes on with
					// the next instance.
					getContext().sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
					break;
				case 403:
				case 404:
					L.w(TAG, "url[" + trailerInstances + "]" + "Item is not found or restricted by platform with response code: " + statusCode
							+ " in " + TAG + ".");
					break;
				default:
					L.w(TAG, "url[" + trailerInstances + "]" + "Oops! Something went wrong in " + TAG + ". StatusCode is: " + statusCode);
				}
			}
		}
	}

}
