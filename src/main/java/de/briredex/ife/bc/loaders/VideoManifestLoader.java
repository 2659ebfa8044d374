/*
 * Fetches an XML Smooth Streaming manifest from the URL given at construction and turns it into a
 * ManifestModel. loadInBackground issues the GET and maps the status code, as the other loaders
 * do. On a 200, processResponse parses the document and collects one StreamModel per StreamIndex
 * element. It also records whether a ProtectionHeader is present, along with its SystemID and
 * text. Any failure yields null after a message is recorded.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.content.Intent;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.model.ManifestModel;
import de.briredex.ife.bc.model.StreamModel;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads the manifest for videos
 */
@Deprecated
public class VideoManifestLoader extends BaseLoader<ManifestModel> {
	
	protected static final String TAG = "VideoManifestLoader";
	public static final String KEY = "video.manifest.url";
	
	/**
	 * Between construction and loading this model carries only the URL. processResponse swaps in a
	 * new instance that keeps just that URL.
	 */
	private ManifestModel model;

	public VideoManifestLoader(Context context, String url) {
		super(context);
		
		if (null == model) {
			model = new ManifestModel();
		}
		
		model.Url = url;
	}

	@Override
	public ManifestModel loadInBackground() {
		
		DefaultHttpClient httpclient = AsiHttpRequestManager.getClient();
		HttpUriRequest request = new HttpGet(model.Url);
		
		HttpResponse response = null;

		// Only these three exception types are caught here; any other runtime exception from
		// execute propagates out of loadInBackground.
		try {
			response = httpclient.execute(request);

		} catch (ClientProtocolException e) {
			setExceptionMessage(e);
		} catch (IOException e) {
			setExceptionMessage(e);
		} catch (IllegalArgumentException e) {
			setExceptionMessage(e);
		}

		if (null != response) {
			
			code = response.getStatusLine().getStatusCode();
			
			switch (code) {
			case 200:
				try {
					// processResponse can itself return null when an XPath lookup fails, so null
					// may follow a 200 as well.
					return processResponse(response);
				} catch (IllegalStateException e) {
					setExceptionMessage(e);
				} catch (IOException e) {
					setExceptionMessage(e);
				} catch (Exception e) {
					setExceptionMessage(e);
				}
				break;
			case 403:
			case 404:
				setErrorMessage(TAG, "Item is not found or restricted by platform with response code: " + code + " in VideoManifestLoader.");
				break;
			case 401:
				setErrorMessage(TAG, "Oops! We need new authentication cause we get " + code + " in VideoManifestLoader.");
				getContext().sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
				break;
			default:
				setErrorMessage(TAG, "Oops! Something went wrong in VideoManifestLoader. StatusCode is: " + code);
				break;
			}
		}
		
		return null;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	private ManifestModel processResponse(HttpResponse response) throws ParserConfigurationException, IllegalStateException, SAXException, IOException, XPathExpressionException {

		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		try {
			// With this feature set, any document that declares a DOCTYPE is rejected. If the
			// parser does not support it, parsing goes ahead without it.
			documentFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// parser does not support this feature
		}
		DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

		Document doc = documentBuilder.parse(new InputSource(response.getEntity().getContent()));
		// Merges adjacent text nodes, so the ProtectionHeader text read below comes back as a
		// single node.
		doc.getDocumentElement().normalize();

		NodeList list = null;

		// Besides the stream list, IsProtected and the DRM fields also start at their defaults on
		// each load.
		ManifestModel fresh = new ManifestModel();
		fresh.Url = model.Url;
		model = fresh;

		// Load Streams
		try {
			// The double slash matches SmoothStreamingMedia at any depth, and each StreamIndex
			// child becomes one StreamModel, in document order.
			list = Helper.getResultByXpath(doc, "//SmoothStreamingMedia/StreamIndex");

			if (null != list && list.getLength() > 0) {
				
				for (int i = 0; i < list.getLength(); i++) {

					StreamModel streamModel = new StreamModel();
					
					NamedNodeMap nodeMap = list.item(i).getAttributes();
					
					// Each attribute is read in its own try. A missing attribute gives a null
					// Node, and the resulting exception is swallowed, which leaves that field at
					// its default while the other attributes are still read.
					try {
						Node type = nodeMap.getNamedItem("Type");
						streamModel.StreamType = type.getNodeValue();
					} catch (Exception e) {
					}
					
					try {
						Node name = nodeMap.getNamedItem("Name");
						streamModel.Name = name.getNodeValue();
					} catch (Exception e) {
					}
					
					try {
						Node lang = nodeMap.getNamedItem("Language");
						streamModel.Language = lang.getNodeValue();
					} catch (Exception e) {
					}
					
					// Streams are appended to a model created fresh for each load, so a
					// second load on the same instance starts from an empty list.
					model.Streams.add(streamModel);
				}
			}
		} catch (Exception e) {
			setExceptionMessage(e);
			return null;
		}

		// Load Protection
		try {
			list = Helper.getResultByXpath(doc, "//SmoothStreamingMedia/Protection/ProtectionHeader");
			// True when at least one ProtectionHeader exists; only the first one supplies the
			// SystemID attribute as DRMToken and its text as DRMData.
			model.IsProtected = null != list && list.getLength() > 0;
			if (model.IsProtected) {
				model.DRMToken = Helper.getResultByXpathAsString(list.item(0), "./@SystemID");
				model.DRMData = Helper.getResultByXpathAsString(list.item(0), "./text()");
			}
		} catch (Exception e) {
			setExceptionMessage(e);
			return null;
		}
		
		model.toString();
		
		return model;
	}
}
