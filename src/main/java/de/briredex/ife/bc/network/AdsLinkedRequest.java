/*
 * Volley request that parses an advertisements feed with AdsLoader's static parser and registers
 * the result under a model id given at construction. The id sits in responseObject before the
 * request runs, so BaseXmlRequest delivers it unchanged once parsing succeeds.
 */
package de.briredex.ife.bc.network;

import com.android.volley.Response;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.loaders.AdsLoader;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.AdvertisementsModel;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Loads the advertisements feed of a video and stores the sorted list with FE.putAdsForId under
 * the video's model id, which is also the delivered response (the Volley form of AdsLoader).
 */
public class AdsLinkedRequest extends BaseFeedItemRequest {

    public AdsLinkedRequest(String adsUrl, String modelId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // true makes BaseFeedItemRequest build the navigation URL from the type, file name and
        // dynamic prefix found in adsUrl.
        super(adsUrl, true, listener, errorListener);
        responseObject = modelId;
    }

    @Override
    protected void parseResponseValues(Document response) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
        List<AdvertisementsModel> advertisements = AdsLoader.parseAdvertisements(response);

        L.i(TAG, "id[" + responseObject + "] ads: " + advertisements.size());
        FE.putAdsForId(responseObject, advertisements);
    }
}
