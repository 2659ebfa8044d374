/*
 * Downloads the resource dictionary for the selected language and copies its keyed strings into
 * FE.CurrentTexts. One GET is issued and its status stored in code; only a 200 response is parsed
 * by handleResponse. The result is true once every entry is stored, and null after any transport,
 * status or parsing failure.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.UrlManager;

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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Deprecated
public class ResourceLoader extends BaseLoader<Boolean> {
	protected static final String TAG = "ResourceLoader";

	public ResourceLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		// Forces a fresh download on every start, so each start repeats the request.
		forceLoad();
	}

	@Override
	public Boolean loadInBackground() {
		L.d(TAG, "ResourceLoader.loadInBackground");

		DefaultHttpClient client = AsiHttpRequestManager.getClient();

		HttpResponse httpResponse = null;
		try {

			// The URL is built from FE.mSelectedLanguage when the load runs. If no language is
			// selected, the dereference throws, the generic catch records it, and the loader
			// returns null.
			HttpGet httpGet = new HttpGet(UrlManager.I.getResourceFolder(FE.mSelectedLanguage.resource));

			httpResponse = client.execute(httpGet);

		} catch (ClientProtocolException e) {
			setExceptionMessage(e);
		} catch (IOException e) {
			setExceptionMessage(e);
		} catch (IllegalArgumentException e) {
			setExceptionMessage(e);
		} catch (Exception e) {
			setExceptionMessage(e);
		}

		// A null response means the request itself failed and its exception is already recorded,
		// so the method returns null without a status.
		if (httpResponse != null) {
			code = httpResponse.getStatusLine().getStatusCode();
			switch (code) {
			case 200:
				try {
					return handleResponse(httpResponse.getEntity());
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
				// Only broadcasts the re-authentication action; this loader does not retry.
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

		return null;
	}

	private Boolean handleResponse(HttpEntity httpEntity) throws IOException, SAXException, ParserConfigurationException, XPathExpressionException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new InputSource(httpEntity.getContent()));

		doc.setPrefix("http://schemas.microsoft.com/winfx/2006/xaml/presentation");
		doc.getDocumentElement().normalize();

		NodeList itemNodes = Helper.getResultByXpath(doc, "./ResourceDictionary/String[@Key]");

		for (int itemIndex = 0; itemIndex < itemNodes.getLength(); itemIndex++) {
			Node itemNode = itemNodes.item(itemIndex);
			NamedNodeMap attributes = itemNode.getAttributes();
			// If an element lacks x:Key, getNamedItem returns null and this line throws. Entries
			// stored before that point stay in FE.CurrentTexts while the loader returns null.
			String key = attributes.getNamedItem("x:Key").getNodeValue();
			String value = itemNode.getTextContent();

			// Blank or whitespace-only text is stored as an empty string, for example "   "
			// becomes "", so every key found still gets an entry.
			if (value == null || TextUtils.isEmpty(value.trim())) {
				value = "";
			}

			FE.CurrentTexts.put(key, value);
		}

		return true;
	}

}
