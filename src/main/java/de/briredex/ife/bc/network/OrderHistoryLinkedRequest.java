/*
 * Fetches one navigation XML document for an order-history entry and yields only its title.
 * StringHelper splits the combined type-and-filename id into the type and filename and a dynamic
 * prefix, and the URL is built from those. Caching is off, so every call reaches the server.
 * OrderHistoryRequest waits on this request and counts a null or empty title as a failed load.
 */
package de.briredex.ife.bc.network;

import com.android.volley.Response;

import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class OrderHistoryLinkedRequest extends BaseXmlRequest<String> {

    public OrderHistoryLinkedRequest(String typeAndFileName, Response.Listener<String> listener,
                                     Response.ErrorListener errorListener) {

        super(Method.GET,
                UrlManager.I.getNavigationUrl(StringHelper.getTypeAndFilenameFromId(typeAndFileName),
                        StringHelper.getDynamicPrefixFromPath(typeAndFileName)),
                listener,
                errorListener);

        setShouldCache(false);

    }

    @Override
    protected void parseResponseValues(Document doc) throws XPathExpressionException, ParserConfigurationException,
            SAXException, IOException, InterruptedException, ExecutionException, TimeoutException {

        String title = null;

        try {

            // The entry/title path is tried first. Only an exception from it falls back to a Title
            // element anywhere in the document, and a second exception leaves title null.
            title = Helper.getFirstItemValue(Helper.getResultByXpath(doc, "//entry/title/text()"));

        } catch (Exception e) {

            try {
                title = Helper.getFirstItemValue(Helper.getResultByXpath(doc, "//Title/text()"));

            } catch (Exception e2) {
                // no title found, keep null
            }

        }


        L.i("OrderHistoryLinkedRequest response for title: " + title);
        responseObject = title;

    }

}
