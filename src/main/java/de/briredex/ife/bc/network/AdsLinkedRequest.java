package de.briredex.ife.bc.network;

import com.android.volley.Response;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.AdvertisementsModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads the advertisements feed of a video and stores the sorted list with FE.putAdsForId under
 * the video's model id, which is also the delivered response (the Volley form of AdsLoader).
 */
public class AdsLinkedRequest extends BaseFeedItemRequest {

    public AdsLinkedRequest(String adsUrl, String modelId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(adsUrl, true, listener, errorListener);
        responseObject = modelId;
    }

    @Override
    protected void parseResponseValues(Document response) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
        List<AdvertisementsModel> advertisements = new ArrayList<AdvertisementsModel>();

        NodeList entries = Helper.getResultByXpath(response, "//entry");

        for (int i = 0; i < entries.getLength(); i++) {
            // every field is optional, a missing value leaves it unset
            AdvertisementsModel adModel = new AdvertisementsModel();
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
                adModel.insertPosition = Long.parseLong(Helper.getFirstItemValue(Helper.getResultByXpath(entries.item(i), "./content/Advertisement/CuePointTimeInMilliSeconds/text()")));
            } catch (Exception e) {
            }

            try {
                adModel.skippable = Boolean.parseBoolean(Helper.getFirstItemValue(Helper.getResultByXpath(entries.item(i), "./content/Advertisement/Skippable/text()")));
            } catch (Exception e) {
            }
            advertisements.add(adModel);
        }

        if (advertisements.size() > 0) {
            Collections.sort(advertisements, AdvertisementsModel.COMPARE_BY_TYPE_AND_INSERTIONPOINT);
        }

        L.i(TAG, "id[" + responseObject + "] ads: " + advertisements.size());
        FE.putAdsForId(responseObject, advertisements);
    }
}
