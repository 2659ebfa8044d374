/*
 * Downloads the child feed of one navigation model and rebuilds the model's children from it.
 * loadInBackground picks the model's children link, or else its items link, which also marks the
 * model as a catalog. It requests the feed and dispatches on the HTTP status, and only a 200
 * reaches parseChildList. parseChildList reads the id, title and alternate link of every entry,
 * creates one DataModel per entry, records its id on the parent, caches it, optionally sorts, and
 * marks the parent loaded. Errors go through setExceptionMessage or setErrorMessage, and
 * loadInBackground always returns the model id.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.DataModelType;
import de.briredex.ife.bc.model.content.NavigationModel;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 
 * Navigation children loader. The loader downloads the children feed of a
 * navigation item, creates a DataModel for every entry and puts it into the
 * model cache.
 * 
 */
public class NavigationChildrenLoader extends AbstractLoader {
	
	/**
	 * String used for logging purposes.
	 */
	protected static final String TAG = "NavigationChildrenLoader";
	
	/**
	 * Default constructor with Context as parameter.
	 * 
	 * @param context
	 *          Context.
	 */
	public NavigationChildrenLoader(Context context, String id) {
		 super(context, id);
	}
	
	@Override
	protected void onStartLoading() {
		forceLoad();
	}
	
	@Override
	public String loadInBackground() {
		L.i(TAG, "NavigationChildrenLoader.loadInBackground");
		// Uses the cached model for ID, or a new one if none is cached.
		DataModel model = this.getModelInstanceByIdOrCreateNew(ID);
		//если содержит children, то отдавать как раньше
		String url = model.getHrefByRel("children");
		// The children link wins; only a model without one is checked for an items link and then
		// flagged as a catalog, which later makes its children content items.
		if (url==null){
			//если содержит  items, то делаем catalog  
			url = model.getHrefByRel("items");
			if (url!=null){
				model.setIsCatalog(true);
			}
		}
		// With neither link present, nothing is requested and the model's children are left as
		// they were.
		if (TextUtils.isEmpty(url)) {
			return ID;
		}
		
		// Cleared before the request so that a reload does not append new children to old ones; if
		// the request then fails, the list stays empty.
		if (model.getChildrenList() != null) {
			model.getChildrenList().clear();
		}
		long timeTicks = System.nanoTime();
		// The request URL is built from the type and file name in the link plus the dynamic prefix
		// of the model's own id, not from the link as given.
		URL = UrlManager.I.getNavigationUrl(StringHelper.getTypeAndFilenameFromId(url), StringHelper.getDynamicPrefixFromPath(model.getId()));
		L.i("Childeren url is: " + URL);
		HttpResponse response = null;
		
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

		// Elapsed nanoseconds are converted to whole milliseconds, dropping any remainder.
		L.d("LoadingTime", "[" + ID + "] request completed  for: " + TimeUnit.MILLISECONDS.convert((System.nanoTime() - timeTicks), TimeUnit.NANOSECONDS) + " milliseconds");

		// A null response means the request threw; the exception is already recorded and code is
		// left unchanged.
		if (response != null) {
			
			code = response.getStatusLine().getStatusCode();
			
			switch (code) {
				case HttpStatus.SC_OK:
					try {
						parseChildList(response.getEntity(), model);
						
					} catch (IllegalArgumentException e) {
						// Only an IllegalArgumentException also clears the model's loaded flag.
						setExceptionMessage(e);
						model.setLoaded(false);
					} catch (IllegalStateException e) {
						setExceptionMessage(e);
					} catch (Exception e) {
						setExceptionMessage(e);
					}
					break;
					
				case HttpStatus.SC_FORBIDDEN:
				case HttpStatus.SC_NOT_FOUND:
					setErrorMessage("NavigationChildrenLoader","Item is not found or restricted by platform with response code: " + code + " in NavigationChildrenLoader.");
					
					break;
					
				case HttpStatus.SC_UNAUTHORIZED:
					setErrorMessage("NavigationChildrenLoader","Oops! We need new authentication cause we get " + code + " in NavigationChildrenLoader.");
					// Asks the app, by broadcast, to authenticate again with a new GUID.
					getContext().sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
					
					break;
					
				default:
					setErrorMessage("NavigationChildrenLoader","Oops! Something went wrong in NavigationChildrenLoader. StatusCode is: " + code);
					break;
			}
		}
		
		L.d("LoadingTime", "[" + ID + "] request and parsing completed  for: " + TimeUnit.MILLISECONDS.convert((System.nanoTime() - timeTicks), TimeUnit.NANOSECONDS) + " milliseconds");
		return ID;
	}
	
	
	/**
	 * Parsing child list.
	 * 
	 * @param httpEntity
	 *          Response entity with the children feed.
	 * @param parent
	 *          Parent data model.
	 */
	protected void parseChildList(HttpEntity httpEntity, DataModel parent) {
		L.i(TAG, "NavigationItemLoader.parseChildList");
		DataModel child;
		
		// Create the document builder.
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// Setting the feature can fail on parsers that lack it; parsing then goes on without it.
		try {
			// The feed needs no DTD, so doctype declarations are refused
			domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder builder;
		Document doc;
		try {
			builder = domFactory.newDocumentBuilder();
			doc = builder.parse(new InputSource(httpEntity.getContent()));
			doc.getDocumentElement().normalize();
		
		} catch (Exception e) {
			// An unreadable or malformed body ends parsing before the parent is marked loaded.
			setExceptionMessage(e);
			return;
		}
		
		// Extract id, title and link of every entry.
		NodeList idNodeList;
		NodeList titleNodeList;
		NodeList linkNodeList;		
		try {
			// These three lists are matched by index only, so the nth id, title and link are
			// treated as one entry.
			idNodeList = Helper.getResultByXpath(doc, "/feed/entry/id");
			titleNodeList = Helper.getResultByXpath(doc, "/feed/entry/title");
			linkNodeList = Helper.getResultByXpath(doc, "/feed/entry/link[@rel='alternate']");
		} catch (Exception e) {
			setExceptionMessage(e);
			return;
		}
		
		// Entries are added only when all three counts match; if one entry lacks its alternate
		// link, no child is added, yet the parent is still marked loaded below.
		if(idNodeList.getLength() == titleNodeList.getLength() && linkNodeList.getLength() == idNodeList.getLength()){
			for (int i = 0; i < idNodeList.getLength(); ++i) {

				Node idNode = idNodeList.item(i);
				Node titleNode = titleNodeList.item(i);
				Node linkNode = linkNodeList.item(i);
			
				child = new DataModel();
				try {
					// Children of a catalog are content items; children of any other model are
					// navigation items.
					child.setIsContentItem(parent.isCatalog());
					child.setIsNavigation(!child.isContentItem());
					
					child.addLink(Helper.getChildLinkForSpecNode(linkNode));
					
					child.setId(idNode.getTextContent());
					
					// The type is derived from the id, so the id must be set first.
					DataModelType typeOfModel = getTypeById(child.getId());
					child.setDataModelType(typeOfModel);
					
					child.setTitle(titleNode.getTextContent());
									
					// The id is added to the parent before caching, so a failure in
					// putModelIntoCache still leaves the id in the children list.
					parent.addChild(child.getId());
					putModelIntoCache(child);
				} catch (Exception e) {
					// A bad entry is recorded with its id, and the remaining entries are still
					// processed.
					setExceptionMessage(e, child.getId());
				}
			}
		}
		
		// Inform that model was populated with items
		L.i(TAG, "id[" + ID + "] list size: " + parent.getChildrenList().size());
		
		if(parent.contentObject() instanceof NavigationModel ){
			String sortOrder = ((NavigationModel)parent.contentObject()).sortOrder;
			// Title sorts the children list with the title comparator; CmsDefined and any other
			// value keep feed order.
			if ("Title".equals(sortOrder)){
				Collections.sort(parent.getChildrenList(), DataModel.COMPARE_DATA_MODEL_BY_TITLE);
			} else if ("CmsDefined".equals(sortOrder)){
				L.i(TAG, "Sorting by CmsDefined");
			}
		}
		// Reached whenever the body parsed, including when no entries were added.
		parent.setLoaded(true);
		L.i(TAG, "NavigationItemLoader.parseChildList.Children list size: " + parent.getChildrenList().size());
	}
	
}
