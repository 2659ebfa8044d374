/*
 * Loads the advertisement feed linked from a data model and stores the parsed ads under the model
 * ID. loadInBackground finds the model's ads link, fetches it over HTTP and records the status
 * code. On 200 it hands the body to parseAds, which builds a DOM and stores the list from
 * parseAdvertisements with FE.putAdsForId. The result is always ID, so success or failure must be
 * read from code and the error state.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.content.Intent;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.AdvertisementsModel;
import de.briredex.ife.bc.model.DataModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AdsLoader extends AbstractLoader {

	protected static final String TAG = "AdsLoader";

	public AdsLoader(Context context, String id) {
		super(context, id);
	}

	@Override
	public String loadInBackground() {

		
		HttpResponse response = null;

		DataModel model = getModelInstanceByIdOrCreateNew(ID);

		L.i(TAG, "AdsLoader.loadInBackground");
		L.i(TAG, "Model id: " + ID + "; Model is loaded: " + model.isLoaded());
		L.i(TAG, ID + ". Has ads: " + hasAds(model));

		// Without an ads link no request is made and ID is returned with code unchanged.
		if (hasAds(model)) {

			// URL is replaced here: the constructor built it from ID, but the request goes to the
			// ads href, split into type and filename plus its own dynamic prefix.
			URL = UrlManager.I.getNavigationUrl(StringHelper.getTypeAndFilenameFromId(getAdsUrl(model)), StringHelper.getDynamicPrefixFromPath(getAdsUrl(model)));

			DefaultHttpClient httpclient = AsiHttpRequestManager.getClient();

			// Any failure is only recorded; response then stays null and the status switch below
			// is skipped.
			try {
				response = httpclient.execute(new HttpGet(URL));
			} catch (ClientProtocolException e) {
				setExceptionMessage(e);
			} catch (IOException e) {
				setExceptionMessage(e);
			} catch (Exception e) {
				setExceptionMessage(e);
			}

			L.i(TAG, ID + ". Response is null: " + (response == null));

			if (response != null) {
				this.code = response.getStatusLine().getStatusCode();
				L.i(TAG, ID + ". Code is: " + this.code);

				switch (this.code) {
				// A 401 records the error and broadcasts the required-authentication action
				// through the context.
				case 401:
					setErrorMessage(TAG, "Oops! We need new authentication cause we get " + this.code + " in " + TAG + ".");

					/**
					 * send demand of re-authorisation into receiver
					 */
					getContext().sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
					break;

				case 403:
				case 404:
					setErrorMessage(TAG, "Item is not found or restricted by platform with response code: " + this.code + " in " + TAG + ".");
					break;
				case 200:
					try {
						parseAds(response.getEntity());

					} catch (IllegalArgumentException e) {
						setExceptionMessage(e);
						model.setLoaded(false);
					} catch (IllegalStateException e) {
						setExceptionMessage(e);
					} catch (SAXException e) {
						setExceptionMessage(e);
					} catch (IOException e) {
						setExceptionMessage(e);
					} catch (ParserConfigurationException e) {
						setExceptionMessage(e);
					} catch (XPathExpressionException e) {
						setExceptionMessage(e);
					} catch (Exception e) {
						setExceptionMessage(e);
					}
					break;
				default:
					setErrorMessage(TAG, "Oops! Something went wrong in " + TAG + ". StatusCode is: " + this.code );
					break;
				}
			}

		}

		return ID;
	}

	private boolean hasAds(DataModel model) {
		return model.getHrefByRelAndTitle("ads", "Advertisements") != null;
	}

	private String getAdsUrl(DataModel model) {
		return model.getHrefByRelAndTitle("ads", "Advertisements");
	}

	/**
	 * Ads already held for ID are delivered without loading; unlike the base class, code is not
	 * set to 200 on this path.
	 */
	@Override
	protected void onStartLoading() {
		if (FE.hasAdsForId(ID)) {
			deliverResult(ID);

		} else {
			forceLoad();
		}
	}

	private void parseAds(HttpEntity entity) throws IllegalStateException, SAXException, IOException, ParserConfigurationException, XPathExpressionException {
		L.i(TAG, "AdsLoader.parseAds");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document doc = builder.parse(new InputSource(entity.getContent()));
		// normalize merges adjacent text nodes, so the text() XPath queries below see each value
		// as one node.
		doc.getDocumentElement().normalize();

		FE.putAdsForId(ID, parseAdvertisements(doc));

	}

	/**
	 * The advertisements of an ads feed, sorted by type and insertion point.
	 */
	public static List<AdvertisementsModel> parseAdvertisements(Document doc) throws SAXException, IOException, ParserConfigurationException, XPathExpressionException {
		// Every entry element anywhere in the document becomes one AdvertisementsModel, even when
		// none of its fields can be read.
		List<AdvertisementsModel> advertisements = new ArrayList<AdvertisementsModel>();

		{
			NodeList entries;
			entries = Helper.getResultByXpath(doc, "//entry");

			for (int i = 0; i < entries.getLength(); i++) {
				// every field is optional, a missing value leaves it unset
				AdvertisementsModel adModel = new AdvertisementsModel();
				// Each field has its own try, so one missing or malformed value leaves only that
				// field at its default and the rest are still read.
				try {
					adModel.videoItemUrl = Helper.getFirstItemValue(Helper.getResultByXpath(entries.item(i), "./link[@rel='alternate']/@href"));
				} catch (Exception e) {
				}

				try {
					adModel.title = Helper.getFirstItemValue(Helper.getResultByXpath(entries.item(i), "./content/Advertisement/Title/text()"));
				} catch (Exception e) {
				}

				try {
					adModel.type = AdvertisementsModel.AdvertisementType.getTypeByString(Helper.getFirstItemValue(Helper.getResultByXpath(entries.item(i), "./content/Advertisement/InsertPosition/text()")));
				} catch (Exception e) {
				}

				try {
					// A non-numeric cue point such as "12.5" makes parseLong throw, so
					// insertPosition keeps its default.
					adModel.insertPosition = Long.parseLong(Helper.getFirstItemValue(Helper.getResultByXpath(entries.item(i), "./content/Advertisement/CuePointTimeInMilliSeconds/text()")));
				} catch (Exception e) {
				}

				try {
					// parseBoolean yields true only for "true" in any letter case; any other text,
					// such as "yes", gives false.
					adModel.skippable = Boolean.parseBoolean(Helper.getFirstItemValue(Helper.getResultByXpath(entries.item(i), "./content/Advertisement/Skippable/text()")));
				} catch (Exception e) {
				}
				adModel.toString();
				advertisements.add(adModel);
			}

			// The list is ordered by COMPARE_BY_TYPE_AND_INSERTIONPOINT; an empty list is returned
			// as built.
			if (advertisements.size() > 0) {
				Collections.sort(advertisements, AdvertisementsModel.COMPARE_BY_TYPE_AND_INSERTIONPOINT);
			}
		}

		return advertisements;
	}
}
