/*
 * Fetches one content item over HTTP and turns its XML into a typed model T for a loader.
 * loadInBackground requests a URL derived from contentItemId and acts on the status code. On 200
 * it hands the response to parseRawContent, which parses the XML, selects
 * /feed/entry/content/<type> and passes that node to the parseContentParameters hook that
 * subclasses override. Subclasses fill the shared model field, and whatever it holds when
 * loadInBackground ends is the load result, so it stays null when the request or parse fails
 * before a subclass assigns it.
 */
package de.briredex.ife.bc.loaders.content;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.loaders.BaseLoader;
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
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The base loader that is used for content requests.
 */
public class BaseContentLoader<T> extends BaseLoader<T> {

    /**
     * The request URL and its prefix are both derived from this id, and subclasses also use it in
     * their log messages.
     */
    protected String contentItemId;
    /**
     * Supplies the element name below content that parseRawContent selects.
     */
    protected EnumAtomType type;
    /**
     * Only the subclasses' parseContentParameters assigns this, and loadInBackground returns it as
     * is.
     */
    protected T model;

    /**
     * The default constructor of the Loader. This will set some of the needed
     * attributes based on the given Id of the content item.
     *
     * @param context
     *         the application's context to perform it's operations
     * @param contentItemId
     *         the Id of the content item
     */
    public BaseContentLoader(Context context, String contentItemId, EnumAtomType contentType) {
        super(context);
        this.contentItemId = contentItemId;
        this.type = contentType;
    }

    @Override
    protected void onStartLoading() {
        // Every start of loading forces a new load, so each start issues a fresh HTTP request with
        // no check for an earlier result.
        this.forceLoad();
    }

    @Override
    public T loadInBackground() {
        DefaultHttpClient client = AsiHttpRequestManager.getClient();
        // Stays null when building or executing the request throws; then no status handling runs
        // and the current model is returned.
        HttpResponse response = null;
        HttpGet get;

        try {
            // Both URL parts come from contentItemId through StringHelper; if either helper
            // throws, the error is recorded the same way as a network failure.
            get = new HttpGet(UrlManager.I.getNavigationUrl(StringHelper.getTypeAndFilenameFromId(contentItemId), StringHelper.getDynamicPrefixFromPath(contentItemId)));
            response = client.execute(get);
        } catch (ClientProtocolException e) {
            this.setExceptionMessage(e);
        } catch (IOException e) {
            this.setExceptionMessage(e);
        } catch (Exception e) {
            this.setExceptionMessage(e);
        }

        if (response != null) {
            // The status is kept in the inherited code field, so it can be inspected after the
            // load and is used in the error messages below.
            code = response.getStatusLine().getStatusCode();

            switch (code) {
                case 200:
                    try {
                        // Any parse failure is only recorded, and the model then holds whatever
                        // the subclass assigned before the exception, or its earlier value.
                        this.parseRawContent(response.getEntity());
                    } catch (IllegalArgumentException e) {
                        this.setExceptionMessage(e);
                    } catch (IllegalStateException e) {
                        this.setExceptionMessage(e);
                    } catch (SAXException e) {
                        this.setExceptionMessage(e);
                    } catch (IOException e) {
                        this.setExceptionMessage(e);
                    } catch (ParserConfigurationException e) {
                        this.setExceptionMessage(e);
                    } catch (XPathExpressionException e) {
                        this.setExceptionMessage(e);
                    } catch (Exception e) {
                        this.setExceptionMessage(e);
                    }
                    break;
                case 401:
                case 403:
                    this.setErrorMessage(getClass().getSimpleName(), "Oops! We need new authentication cause we get " + this.code + " in ContentItemLoader.");
                    // On 401 or 403 the loader sends a broadcast with the FE authentication action
                    // so a receiver elsewhere can renew credentials; the model is left untouched.
                    this.getContext().sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
                    break;
                default:
                    this.setErrorMessage(getClass().getSimpleName(), "Oops! Something went wrong in ContentItemLoader. StatusCode is: " + this.code);
            }
        }

        // The model is returned even after errors, so callers must check the recorded error state
        // and not rely on a non-null result alone.
        return this.model;
    }

    protected void parseRawContent(HttpEntity httpEntity) throws IllegalStateException, SAXException, IOException, ParserConfigurationException, XPathExpressionException {
        Log.i(getClass().getSimpleName(), "info page parseRawContent called");
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // reject DOCTYPE declarations so no external entities get resolved
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // the platform parser does not support this feature
        }
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        InputSource is = new InputSource(httpEntity.getContent());
        // The parse consumes the entity's content stream, so the entity body cannot be read a
        // second time.
        Document doc = documentBuilder.parse(is);
        // normalize XML and select the node below the content element
        doc.getDocumentElement().normalize();
        Node contentNode = null;
        try {
            // The path is /feed/entry/content/ followed by type.getType(). A lookup error is only
            // logged and leaves contentNode null.
            contentNode = Helper.getRawDataByXPath(doc, "/feed/entry/content/" + type.getType());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error occured during parsing content raw data", e);
        }

        // Without a matching node the subclass hook is skipped, and the model keeps its previous
        // value, which is null on a first load.
        if (contentNode != null) {
            this.parseContentParameters(contentNode);
        }
    }

    /**
     * This method has to be implemented by the specialized content item
     * loaders.
     *
     * @param contentNode
     *         the XML Node of the content. This is the first child of the
     *         <content type="'TypeName'">
     */
    protected void parseContentParameters(Node contentNode) {
    }

}
