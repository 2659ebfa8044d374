/*
 * Builds an InfoPageContentModel from an INFOPAGE content node: headline texts and template, a
 * header image URL, a list of links and an optional FAQ block. Each part is read inside its own
 * try, so a failing lookup leaves only that part unset. The model is assigned first, so the base
 * request reports success even when every lookup fails. FAQ items are built the same way as the
 * top-level links, each with its own nested link list.
 */
package de.briredex.ife.bc.network.content;

import com.android.volley.Response;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.FaqItemModel;
import de.briredex.ife.bc.model.FaqLinkModel;
import de.briredex.ife.bc.model.FaqModel;
import de.briredex.ife.bc.model.content.InfoPageContentModel;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InfoPageContentRequest extends BaseContentModelRequest<InfoPageContentModel> {

    public InfoPageContentRequest(String id, Response.Listener<InfoPageContentModel> listener, Response.ErrorListener errorListener) {
        super(id, EnumAtomType.INFOPAGE, listener, errorListener);
    }

    @Override
    protected void parseContentParameters(Node content) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, InterruptedException, ExecutionException, TimeoutException {

        model = new InfoPageContentModel();
        // Each text value comes from the text() node at its own path under ./Content.
        model.Headline = RawDataParser.getValueForNodeAtPath(content, "./Content/Headline/text()");
        model.Subheadline = RawDataParser.getValueForNodeAtPath(content, "./Content/Subheadline/text()");
        model.ContinuousText = RawDataParser.getValueForNodeAtPath(content, "./Content/ContinuousText/text()");
        model.Template = RawDataParser.getValueForNodeAtPath(content, "./Content/Template/text()");

        try {
            // Only the href of the ImageFormat titled InfoPageContent950x200 is taken. On any of
            // the caught exceptions, the stack trace is printed and ImageUrl keeps its initial
            // value.
            model.ImageUrl = Helper.getResultByXpathAsString(content, "./ContentImages/Image/Links/ImageFormat[@title='InfoPageContent950x200']/@href");
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {

            // Each Link element becomes one FaqLinkModel. A field whose lookup throws stays unset,
            // but the link is still added, so model.Links keeps the same count and order as the
            // XML.
            NodeList linksNodes = Helper.getResultByXpath(content, "./Links/Link");
            for (int i = 0; i < linksNodes.getLength(); i++) {
                FaqLinkModel linkItem = new FaqLinkModel();

                try {
                    linkItem.Headline = Helper.getFirstItemValue(Helper.getResultByXpath(linksNodes.item(i), "./Headline/text()"));
                } catch (Exception e) {
                }

                try {
                    linkItem.TargetType = Helper.getFirstItemValue(Helper.getResultByXpath(linksNodes.item(i), "./TargetType/text()"));
                } catch (Exception e) {
                }

                try {
                    linkItem.Target = Helper.getFirstItemValue(Helper.getResultByXpath(linksNodes.item(i), "./Target/text()"));
                } catch (Exception e) {
                }
                model.Links.add(linkItem);
            }
        } catch (Exception e) {
            // Reached when the Link lookup itself fails; links added before the failure stay in
            // the list.
            L.e("error parsing infopage links" + e.getMessage());
        }

        NodeList faqsResultNode = null;

        try {
            // Selects every attribute of the Faqs element whatever its name, and only the first
            // one's value is used below.
            faqsResultNode = Helper.getResultByXpath(content, "./Faqs/@*");
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String hsaFaqs = Helper.getFirstItemValue(faqsResultNode);

        // When that attribute value equals "true" in any case, such as "TRUE", withFAQ is set
        // false and Faqs stays unassigned. Any other value, or no attribute at all, sets withFAQ
        // true and builds a FaqModel.
        if (hsaFaqs != null && hsaFaqs.equalsIgnoreCase("true")) {
            model.withFAQ = false;
        } else {

            model.withFAQ = true;
            // Faqs is created before the lookups so that Title, Description and FaqItems can be
            // filled independently; a failed lookup leaves only that member unset.
            model.Faqs = new FaqModel();

            try {
                NodeList faqsTitleNode = Helper.getResultByXpath(content, "./Faqs/Title/text()");
                model.Faqs.Title = Helper.getFirstItemValue(faqsTitleNode);
            } catch (Exception e) {
            }

            try {
                NodeList faqsDescriptionNode = Helper.getResultByXpath(content, "./Faqs/Description/text()");
                model.Faqs.Description = Helper.getFirstItemValue(faqsDescriptionNode);
            } catch (Exception e) {
            }

            try {
                // Each FaqItem yields one FaqItemModel with Question, Answer and its own
                // ./Links/Link list, and the item is added even if all three lookups fail. If the
                // FaqItem lookup itself fails, the list stays as built so far.
                NodeList faqItemsNode = Helper.getResultByXpath(content, "./Faqs/FaqItems/FaqItem");

                for (int i = 0; i < faqItemsNode.getLength(); i++) {

                    FaqItemModel faqItem = new FaqItemModel();

                    try {
                        faqItem.Question = Helper.getFirstItemValue(Helper.getResultByXpath(faqItemsNode.item(i), "./Question/text()"));
                    } catch (Exception e) {
                    }

                    try {
                        faqItem.Answer = Helper.getFirstItemValue(Helper.getResultByXpath(faqItemsNode.item(i), "./Answer/text()"));
                    } catch (Exception e) {
                    }

                    try {
                        // The inner loop uses j so that the outer index i still refers to the
                        // current FaqItem.
                        NodeList linksNodes = Helper.getResultByXpath(faqItemsNode.item(i), "./Links/Link");
                        for (int j = 0; j < linksNodes.getLength(); j++) {
                            FaqLinkModel linkItem = new FaqLinkModel();

                            try {
                                linkItem.Headline = Helper.getFirstItemValue(Helper.getResultByXpath(linksNodes.item(j), "./Headline/text()"));
                            } catch (Exception e) {
                            }

                            try {
                                linkItem.TargetType = Helper.getFirstItemValue(Helper.getResultByXpath(linksNodes.item(j), "./TargetType/text()"));
                            } catch (Exception e) {
                            }

                            try {
                                linkItem.Target = Helper.getFirstItemValue(Helper.getResultByXpath(linksNodes.item(j), "./Target/text()"));
                            } catch (Exception e) {
                            }
                            faqItem.Links.add(linkItem);
                        }
                    } catch (Exception e) {
                    }
                    model.Faqs.FaqItems.add(faqItem);
                }
            } catch (Exception e) {
            }
        }

    }
}
