/*
 * Loads an audio collection. After the ContentItemLoader load, a model not yet loaded is flagged
 * as a content item and its alternate audio-collection link is fetched as a track list.
 * parseTrackList turns each feed entry into a cached child model and sets the parent's loaded
 * flag. The time taken by the request, and by the request plus parsing, is logged in milliseconds.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@Deprecated
public class AudioCollectionItemLoader extends ContentItemLoader {

	protected static final String TAG = "AudioCollectionItemLoader";

	public AudioCollectionItemLoader(Context context, String id) {
		super(context, id);
	}

	public AudioCollectionItemLoader(Context context, String id, String parentId) {
		super(context, id, parentId);
	}

	@Override
	public String loadInBackground() {
		L.i(TAG, "AudioCollectionItemLoader.loadInBackground");
		// The superclass load runs first and sets code; a 403 or 404 from it ends this load before
		// the track list is looked at.
		super.loadInBackground();
		HttpResponse response = null;

		switch(this.code){
		case 403:
		case 404:
			return ID;
		}

		DataModel model = getModelInstanceByIdOrCreateNew(ID);

		if (!model.isLoaded()) {
			model.setIsNavigation(false);
			model.setIsCatalog(false);
			model.setIsContentItem(true);
			RawDataParser.parseFilterValuesForModel(model);

			String trackListHref = model.getHrefByRelAndTitle("alternate", EnumAtomType.AUDIO_COLLECTION.getType());
            // A collection without a track list link is marked loaded with no children, so this
            // loader will not fetch it again.
            if(TextUtils.isEmpty(trackListHref)) {
                model.setLoaded(true);
                return ID;
            }
            
            String itemTypeAndFileName = StringHelper.getTypeAndFilenameFromId(trackListHref);
			// Type and filename come from the track list href, but the dynamic prefix comes from
			// the model id.
			URL = UrlManager.I.getNavigationUrl(itemTypeAndFileName, StringHelper.getDynamicPrefixFromPath(model.getId()));
			long startTime = System.nanoTime();
			DefaultHttpClient httpclient = AsiHttpRequestManager.getClient();
			try {
				response = httpclient.execute(new HttpGet(URL));
			} catch (ClientProtocolException e) {
				setExceptionMessage(e);
			} catch (IOException e) {
				setExceptionMessage(e);
			} catch (Exception e) {
				setExceptionMessage(e);
			}
	        long duration = System.nanoTime() - startTime;
	        // convert truncates, so 2,700,000 ns is logged as 2 milliseconds.
	        L.d("LoadingTime", "[" + ID + "] request completed  for: " + TimeUnit.MILLISECONDS.convert(duration, TimeUnit.NANOSECONDS) + " milliseconds");
			if (response != null) {
				this.code = response.getStatusLine().getStatusCode();

				switch (this.code) {
				case 401:
					setErrorMessage(TAG, "Oops! We need new authentication cause we get " + this.code + " in ContentItemLoader.");

					// send demand of re-authorisation into the package
					getContext().sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
					break;

				case 403:
				case 404:
					setErrorMessage(TAG, "Item is not found or restricted by platform with response code: " + this.code + " in ContentItemLoader.");
					break;
				case 200:
					try {
						parseTrackList(response.getEntity(), model);
					} catch (IllegalArgumentException e) {
						setExceptionMessage(e);
						model.setLoaded(false);
					} catch (IllegalStateException e) {
						setExceptionMessage(e);
					} catch (Exception e) {
						setExceptionMessage(e);
					}
					break;
				default:
					setErrorMessage(TAG, "Oops! Something went wrong in ContentItemLoader. StatusCode is: " + this.code);
					break;
				}
			}
	        // Measured from the same startTime, this second figure covers both the request and the
	        // parsing.
	        duration = System.nanoTime() - startTime;
	        L.d("LoadingTime", "[" + ID + "] request and parsing completed  for: " + TimeUnit.MILLISECONDS.convert(duration, TimeUnit.NANOSECONDS) + " milliseconds");
		}

		return ID;
	}

	/**
	 * Failures are handled here instead of thrown: a body that cannot be parsed returns with the
	 * parent left unloaded, and an XPath failure is recorded and returns the same way.
	 */
	protected void parseTrackList(HttpEntity entity, DataModel parent) {
		L.i(TAG, "AudioCollectionItemLoader.parseChildList");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		DocumentBuilder builder;
		Document doc;
		try {
			builder = factory.newDocumentBuilder();
			doc = builder.parse(new InputSource(entity.getContent()));
			doc.getDocumentElement().normalize();
		} catch (Exception e) {
			return;
		}

		NodeList ids;
		NodeList titles;
		NodeList links;

		try {
			ids = Helper.getResultByXpath(doc, "/feed/entry/id");
			titles = Helper.getResultByXpath(doc, "/feed/entry/title");
			links = Helper.getResultByXpath(doc, "/feed/entry/link[@rel='alternate']");
		} catch (Exception e) {
			setExceptionMessage(e);
			return;
		}

		// children are only built when ids, titles and links line up
		if (ids.getLength() == titles.getLength() && links.getLength() == ids.getLength()) {

			// Entries are paired by index across the three lists; with 3 ids, 3 titles and 2 links
			// no child is built, yet the parent is still marked loaded.
			for (int i = 0; i < ids.getLength(); i++) {

				DataModel child = new DataModel();

				Node tmpEntryId = ids.item(i);
				Node tmpEntryTitle = titles.item(i);
				Node tmpEntryLink = links.item(i);

				try {

					child.setIsContentItem(true);
					child.setIsNavigation(false);
					child.setIsCatalog(false);
					// If a step here throws, the error is recorded with whatever id the child has
					// by then and the loop moves on; a child whose caching fails after addChild is
					// listed in the parent but not cached.
					child.addLink(Helper.getChildLinkForSpecNode(tmpEntryLink));
					child.setId(tmpEntryId.getTextContent());
					// The child's type is derived from its own entry id.
					child.setDataModelType(getTypeById(child.getId()));
					child.setTitle(tmpEntryTitle.getTextContent());
					parent.addChild(child.getId());
					putModelIntoCache(child);
				} catch (Exception e) {
					setExceptionMessage(e, child.getId());
				}

			}
		}
		L.i(TAG, "AudioCollectionItemLoader.parseChildList.Children list size: " + parent.getChildrenList().size());
		// The parent is marked loaded even when no children were built, so loadInBackground will
		// not fetch this track list again.
		parent.setLoaded(true);

	}

	/**
	 * Returns false where the base class returns true; this class sets the loaded flag itself, in
	 * parseTrackList or when no track list link exists.
	 */
	@Override
	protected boolean shouldMarkLoaded() {
		return false;
	}

}
