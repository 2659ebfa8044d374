/*
 * Fetches the SCM manifest with a GET and turns each Country element found under any IFEApp whose
 * id contains "Payment" into a CountryConfigurationModel. All five attributes are copied as raw
 * strings, and getAttribute yields null for any attribute that is absent. The whole list is built
 * before the shared Scm from UrlManager.I is touched, and the request's result is set only after
 * the swap is done.
 */
package de.briredex.ife.bc.network;

import com.android.volley.Response;

import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.CountryConfigurationModel;
import de.briredex.ife.bc.model.Scm;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads the delivery countries of the shop from the SCM manifest, next to the other payment
 * settings: //IFEApp[contains(@id,'Payment')]/DefaultSettings/Countries/Country with the
 * attributes code, name, shippingCosts, taxPercentage and resourceId. They replace the countries
 * of the current Scm; true is delivered.
 */
public class CountryConfigurationRequest extends BaseXmlRequest<Boolean> {

    public CountryConfigurationRequest(Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Method.GET, ScmRequest.getScmUrl(), listener, errorListener);
    }

    @Override
    protected void parseResponseValues(Document response) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
        // contains() matches every IFEApp whose id includes "Payment", so countries from several
        // such apps end up in one list, in document order.
        NodeList nodes = Helper.getResultByXpath(response, "//IFEApp[contains(@id,'Payment')]/DefaultSettings/Countries/Country");

        ArrayList<CountryConfigurationModel> countries = new ArrayList<CountryConfigurationModel>();
        for (int i = 0; i < nodes.getLength(); i++) {
            NamedNodeMap attributes = nodes.item(i).getAttributes();
            CountryConfigurationModel country = new CountryConfigurationModel();
            country.code = getAttribute(attributes, "code");
            country.name = getAttribute(attributes, "name");
            country.shippingCosts = getAttribute(attributes, "shippingCosts");
            country.taxPercentage = getAttribute(attributes, "taxPercentage");
            country.resourceId = getAttribute(attributes, "resourceId");
            countries.add(country);
        }

        // Clearing happens only after the loop, so an exception from the XPath lookup leaves the
        // previous countries in place rather than an empty list.
        Scm scm = UrlManager.I.Scm();
        scm.countries.clear();
        scm.countries.addAll(countries);

        L.i(TAG, countries.size() + " countries loaded");
        // Always true when parsing gets this far; an empty country list still reports true after
        // clearing the old one.
        responseObject = true;
    }

    /**
     * Returns null both for a node without an attribute map and for a missing attribute; values
     * stay unparsed, so shippingCosts "4.50" stays the string "4.50".
     */
    private static String getAttribute(NamedNodeMap attributes, String name) {
        Node node = attributes != null ? attributes.getNamedItem(name) : null;
        return node != null ? node.getNodeValue() : null;
    }
}
