/*
 * Loads a content item and then, through two more feed requests, the lists linked to it.
 * loadInBackground lets the inherited loader run first. For a model not yet marked loaded, it
 * flags the model as a content item and calls loadProducts, then loadMixtures. loadProducts
 * follows the related link titled with the bundle type and registers id/title pairs through
 * FE.addProductListForBundleId. loadMixtures follows the link titled with the product type and
 * attaches cached child models. Both share the inherited URL, code and model cache.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.BundleProductModel;
import de.briredex.ife.bc.model.DataModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ProductLoader extends ContentItemLoader {

	protected static final String TAG = "ProductLoader";
	/**
	 * Both flags default to true. Only the four-argument constructor changes them, so the parentID
	 * constructor keeps both lists enabled.
	 */
	private boolean shouldLoadMixtureList = true;
	private boolean shouldLoadProductList = true;

	public ProductLoader(Context context, String id) {
		this(context, id, true, true);
	}
	
	public ProductLoader(Context context, String id, boolean shouldLoadMixtureList, boolean shouldLoadProducts) {
		super(context,id);
		this.shouldLoadMixtureList = shouldLoadMixtureList;
		this.shouldLoadProductList = shouldLoadProducts;
	}

	public ProductLoader(Context context, String id, String parentID) {
		super(context, id, parentID);
	}

	@Override
	public String loadInBackground() {
		L.i(TAG, "loadInBackground");
		super.loadInBackground();

		// ID is the inherited item id and the cached model instance is reused, so a model already
		// marked loaded skips both list requests.
		DataModel model = getModelInstanceByIdOrCreateNew(ID);
		if (!model.isLoaded()) {
			model.setIsNavigation(false);
			model.setIsCatalog(false);
			model.setIsContentItem(true);
			
			L.i(TAG, TAG + ".loadInBackground.!model.isLoaded()");
			// now load the product list for this bundle's id
			loadProducts(model);
			loadMixtures(model);
		}
		return ID;
	}
	
	private void loadMixtures(DataModel model)
	{
		String href = model.getHrefByRelAndTitle("related", EnumAtomType.PRODUCT.getType());
		if(href != null && href.length() != 0 && shouldLoadMixtureList)
		{
			// Cleared before the request so that a failed fetch, a non-200 status or an unparsable
			// body leave the model not loaded. Only a completed parseMixtureList sets it back to
			// true.
			model.setLoaded(false);
			String id = StringHelper.getTypeAndFilenameFromId(href);
			L.i(TAG, "cleaned url: "+id);
			// Overwrites the inherited URL field; after a full load it holds the last request
			// made.
			URL = UrlManager.I.getNavigationUrl(id, StringHelper.getDynamicPrefixFromPath(href));
			DefaultHttpClient client = AsiHttpRequestManager.getClient();
			HttpResponse reply = null;
			try {
				HttpGet get = new HttpGet(URL);
				reply = client.execute(get);
			} catch (ClientProtocolException e) {
				setExceptionMessage(e);
			} catch (IOException e) {
				setExceptionMessage(e);
			} catch (Exception e) {
				setExceptionMessage(e);
			}

			if (reply != null) {
				code = reply.getStatusLine().getStatusCode();

				switch (code) {
				case HttpStatus.SC_OK:
					try {
						parseMixtureList(reply.getEntity(),model);
					} catch (IllegalArgumentException e) {
						setExceptionMessage(e);
						model.setLoaded(false);
					} catch (IllegalStateException e) {
						setExceptionMessage(e);
					} catch (Exception e) {
						setExceptionMessage(e);
					}
					break;
				case HttpStatus.SC_NOT_FOUND:
				case HttpStatus.SC_FORBIDDEN:
					setErrorMessage(TAG, "Item is not found or restricted by platform with response code: "
							+ code + " in ContentItemLoader.");
					break;
				case HttpStatus.SC_UNAUTHORIZED:
					setErrorMessage(TAG, "Oops! We need new authentication cause we get "
							+ code + " in ContentItemLoader.");
					getContext().sendBroadcast(
							new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
					break;
				default:
					setErrorMessage(TAG, "Oops! Something went wrong in ContentItemLoader. StatusCode is: "
							+ code);
					break;
				}
			}
		}else
		{
			// Reached when the link is null or empty or mixture loading is disabled. The model
			// then counts as loaded with no children fetched.
			L.i(TAG, "There is no children");
			model.setLoaded(true);
		}
	}
	
	private void loadProducts(DataModel model)
	{
		String href = model.getHrefByRelAndTitle("related", EnumAtomType.BUNDLE.getType());
		if(!TextUtils.isEmpty(href) && shouldLoadProductList)
		{
			String id = StringHelper.getTypeAndFilenameFromId(href);
			L.i(TAG, "cleaned url: "+id);
			URL = UrlManager.I.getNavigationUrl(id, StringHelper.getDynamicPrefixFromPath(href));
			DefaultHttpClient client = AsiHttpRequestManager.getClient();
			HttpResponse reply = null;
			try {
				HttpGet get = new HttpGet(URL);
				reply = client.execute(get);
			} catch (ClientProtocolException e) {
				setExceptionMessage(e);
			} catch (IOException e) {
				setExceptionMessage(e);
			} catch (Exception e) {
				setExceptionMessage(e);
			}

			if (reply != null) {
				code = reply.getStatusLine().getStatusCode();

				switch (code) {
				case HttpStatus.SC_OK:
					try {
						parseProductList(reply.getEntity(),model);
					} catch (IllegalArgumentException e) {
						setExceptionMessage(e);
						model.setLoaded(false);
					} catch (IllegalStateException e) {
						setExceptionMessage(e);
					} catch (Exception e) {
						setExceptionMessage(e);
					}
					break;
				case HttpStatus.SC_NOT_FOUND:
				case HttpStatus.SC_FORBIDDEN:
					setErrorMessage(TAG, "Item is not found or restricted by platform with response code: "
							+ code + " in ContentItemLoader.");
					break;
				case HttpStatus.SC_UNAUTHORIZED:
					setErrorMessage(TAG, "Oops! We need new authentication cause we get "
							+ code + " in ContentItemLoader.");
					getContext().sendBroadcast(
							new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
					break;
				default:
					setErrorMessage(TAG, "Oops! Something went wrong in ContentItemLoader. StatusCode is: "
							+ code);
					break;
				}
			}
		}else
		{
			L.i(TAG, "There is no children");
			// This value is rewritten afterwards by loadMixtures, which runs after this method.
			model.setLoaded(true);
		}
	}

	protected void parseMixtureList(HttpEntity entity, DataModel model) {

		L.i(TAG, "parseMixtureList");
		Document doc = null;
		NodeList listOfChildren;
		DataModel childDataModel;
		
		// parse the response into an XML document
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// If the parser does not support the feature, the exception is ignored and parsing
		// continues with default settings.
		try {
			// reject document type declarations (external entities) where the parser supports it
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		// Any parse failure returns early without calling setLoaded, leaving the model not loaded
		// as loadMixtures set it.
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(new InputSource(entity.getContent()));
			doc.getDocumentElement().normalize();
		} catch (Exception e1) {
			return;
		}
		try {
			listOfChildren = Helper.getResultByXpath(doc, "//entry");
		} catch (Exception e) {
			return;
		}

		// Each entry is handled on its own, and an entry whose id, title or model setup throws is
		// skipped. The child model comes from the cache or is created, is typed from its id, is
		// added to the parent's child ids and is put back in the cache.
		for (int i = 0; i < listOfChildren.getLength(); i++) {
			try {
				String childId = Helper.getFirstItemValue(Helper.getResultByXpath(listOfChildren.item(i),"./id/text()"));
				childDataModel = getModelInstanceByIdOrCreateNew(childId);
				childDataModel.setIsContentItem(true);
				childDataModel.setIsNavigation(false);
	            childDataModel.setIsCatalog(false);
	            childDataModel.setDataModelType(getTypeById(childDataModel.getId()));
	            childDataModel.setTitle(Helper.getFirstItemValue(Helper.getResultByXpath(listOfChildren.item(i),"./title/text()")));
				
	            model.addChild(childDataModel.getId());
	            
				putModelIntoCache(childDataModel);
			} catch (Exception e) {
			}
		}
		
		L.i(TAG, "parseMixtureList.Children list size: "
				+ model.getChildrenList().size());
		// Set even when no entries were found, so an empty feed still counts as loaded with zero
		// children.
		model.setLoaded(true);
	}

	protected void parseProductList(HttpEntity entity, DataModel model) {

		L.i(TAG, "parseProductList");
		Document doc = null;
		NodeList listOfChildren;
		
		// parse the response into an XML document
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// reject document type declarations (external entities) where the parser supports it
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(new InputSource(entity.getContent()));
			doc.getDocumentElement().normalize();
		} catch (Exception e1) {
			return;
		}
		
		try {
			listOfChildren = Helper.getResultByXpath(doc, "//entry");
		} catch (Exception e) {
			return;
		}
		
		// With no entries, nothing is registered for this bundle id. With at least one entry a
		// list is registered even if some entries fail; for example, 3 entries with one failing
		// register a list of 2.
		if(listOfChildren.getLength() > 0){
			
			List<BundleProductModel> productList = new ArrayList<BundleProductModel>();

			for (int i = 0; i < listOfChildren.getLength(); i++) {
				try {
					BundleProductModel productModel = new BundleProductModel();
					productModel.id = Helper.getFirstItemValue(Helper.getResultByXpath(listOfChildren.item(i),"./id/text()"));
					productModel.title = Helper.getFirstItemValue(Helper.getResultByXpath(listOfChildren.item(i),"./title/text()"));
					productList.add(productModel);
				} catch (Exception e) {
				}
			}
			
			// Keyed by the parent model id, so the product list is kept through FE rather than on
			// the model itself.
			FE.addProductListForBundleId(model.getId(), productList);
			
			L.i(TAG, "parseProductList.Children list size: "
					+ productList.size());
		}
	}

	/**
	 * Answers false to the inherited hook. In this class the loaded flag is written only by
	 * loadProducts, loadMixtures and parseMixtureList.
	 */
	@Override
	protected boolean shouldMarkLoaded() {
		return false;
	}

}
