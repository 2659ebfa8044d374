/*
 * Volley request that turns each entry of a bundle's product feed into a BundleProductModel
 * holding only id and title. The list is registered under the bundle id set at construction.
 */
package de.briredex.ife.bc.network;

import com.android.volley.Response;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.BundleProductModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads the product list of a bundle and stores it with FE.addProductListForBundleId under the
 * bundle id, which is also the delivered response (the Volley form of ProductLoader.loadProducts).
 */
public class BundleLinkedRequest extends BaseFeedItemRequest {

    public BundleLinkedRequest(String productListUrl, String bundleId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(productListUrl, true, listener, errorListener);
        responseObject = bundleId;
    }

    @Override
    protected void parseResponseValues(Document response) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
        // //entry matches entry elements at any depth, not only direct children of the feed root.
        NodeList entries = Helper.getResultByXpath(response, "//entry");

        // With no entries, nothing is registered for the bundle id, so an earlier list stays in
        // place.
        if (entries.getLength() > 0) {
            List<BundleProductModel> productList = new ArrayList<BundleProductModel>();

            for (int i = 0; i < entries.getLength(); i++) {
                // An entry whose lookup throws is dropped without logging, so the stored list can
                // hold fewer items than the feed has entries.
                try {
                    BundleProductModel productModel = new BundleProductModel();
                    productModel.id = Helper.getFirstItemValue(Helper.getResultByXpath(entries.item(i), "./id/text()"));
                    productModel.title = Helper.getFirstItemValue(Helper.getResultByXpath(entries.item(i), "./title/text()"));
                    productList.add(productModel);
                } catch (Exception e) {
                }
            }

            // The list is built locally and handed over once, after the loop has finished.
            FE.addProductListForBundleId(responseObject, productList);

            L.i(TAG, "bundle[" + responseObject + "] product list size: " + productList.size());
        }
    }
}
