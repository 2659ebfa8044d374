/*
 * Loads the text resources for the selected language and stores them in the shared FE.CurrentTexts
 * map. A GET fetches the XAML resource dictionary of FE.mSelectedLanguage, and every String
 * element with a Key attribute becomes a key/text pair. The result delivered to the listener is
 * true.
 */
package de.briredex.ife.bc.network;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LanguageResourceRequest extends BaseXmlRequest<Boolean>
{
    public LanguageResourceRequest(Response.Listener<Boolean> listener, Response.ErrorListener errorListener)
    {
        // The URL is fixed when the request is built, so a later language change does not redirect
        // this request.
        super(Request.Method.GET , UrlManager.I.getResourceFolder(FE.mSelectedLanguage.resource), listener, errorListener);
    }

    @Override
    protected void parseResponseValues(Document xmlDocument)
            throws XPathExpressionException, ParserConfigurationException,
            SAXException, IOException, InterruptedException,
            ExecutionException, TimeoutException
    {
        // init
        xmlDocument.setPrefix("http://schemas.microsoft.com/winfx/2006/xaml/presentation");
        // normalize merges adjacent text nodes and drops empty ones before the entries are read.
        xmlDocument.getDocumentElement().normalize();

        NodeList entries = Helper.getResultByXpath(xmlDocument, "./ResourceDictionary/String[@Key]");
        for (int j = 0; j < entries.getLength(); j++)
        {
            Node node = entries.item(j);

            String key = node.getAttributes().getNamedItem("x:Key").getNodeValue();
            String value = node.getTextContent();

            // Null or whitespace-only text is stored as "", so a text of "  " becomes "".
            if(value == null || TextUtils.isEmpty(value.trim()))
            {
                value = "";
            }

            // A duplicate key overwrites the earlier value. Keys from a previously loaded language
            // that are absent here stay in the map.
            FE.CurrentTexts.put(key, value);
        }

        L.i(TAG, FE.CurrentTexts.size() + " language translations loaded from " + FE.mSelectedLanguage.resource);

        // Setting responseObject to true makes it the result delivered to the listener.
        responseObject = true;
    }
}
