/*
 * Reads an info page's texts, header image, links and optional FAQ section from the content node
 * selected for the INFOPAGE type. Each value comes from a relative XPath under that node, and
 * almost every lookup has its own try block, so a malformed or missing part leaves its field at
 * the model's initial value while the rest is still parsed. Links become FaqLinkModel objects both
 * at page level and inside each FAQ item. FAQ parsing stops early depending on the first attribute
 * of the Faqs element.
 */
package de.briredex.ife.bc.loaders.content;

import android.content.Context;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.FaqItemModel;
import de.briredex.ife.bc.model.FaqLinkModel;
import de.briredex.ife.bc.model.FaqModel;
import de.briredex.ife.bc.model.content.InfoPageContentModel;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Deprecated
public class InfoPageContentLoader extends BaseContentLoader<InfoPageContentModel> {

    /**
     * As the rest of the loaders this one also needs the application's context
     * to perform it's operations.
     *
     * @param context
     *         the application context as provided inside an activity or service
     */
    public InfoPageContentLoader(Context context, String contentItemId) {
        // With the INFOPAGE type, the base loader selects the matching child of the content
        // element.
        super(context, contentItemId, EnumAtomType.INFOPAGE);
    }

    @Override
    protected void parseContentParameters(Node contentNode) {
        // A new model is made on every parse. Links and later Faqs.FaqItems are appended to
        // directly, so the model classes must create those lists themselves.
        model = new InfoPageContentModel();
        model.Headline = RawDataParser.getValueForNodeAtPath(contentNode, "./Content/Headline/text()");
        model.Subheadline = RawDataParser.getValueForNodeAtPath(contentNode, "./Content/Subheadline/text()");
        model.ContinuousText = RawDataParser.getValueForNodeAtPath(contentNode, "./Content/ContinuousText/text()");
        model.Template = RawDataParser.getValueForNodeAtPath(contentNode, "./Content/Template/text()");

        try {
            // Only the image format titled InfoPageContent950x200 is used and other formats of the
            // image are ignored. A failure only prints the stack trace and leaves ImageUrl unset.
            this.model.ImageUrl = Helper.getResultByXpathAsString(contentNode,
                    "./ContentImages/Image/Links/ImageFormat[@title='InfoPageContent950x200']/@href");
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
            NodeList links = Helper.getResultByXpath(contentNode, "./Links/Link");
            // Produces one FaqLinkModel per Link element, in document order.
            for (int i = 0; i < links.getLength(); i++) {
                FaqLinkModel linkModel = new FaqLinkModel();
                // Each of the three fields has its own try, so a Link without a Target is still
                // added with Headline and TargetType filled.
                try {
                    linkModel.Headline = Helper.getFirstItemValue(Helper.getResultByXpath(links.item(i), "./Headline/text()"));
                } catch (Exception e) {
                }
                try {
                    linkModel.TargetType = Helper.getFirstItemValue(Helper.getResultByXpath(links.item(i),
                            "./TargetType/text()"));
                } catch (Exception e) {
                }
                try {
                    linkModel.Target = Helper.getFirstItemValue(Helper.getResultByXpath(links.item(i), "./Target/text()"));
                } catch (Exception e) {
                }
                model.Links.add(linkModel);
            }
        } catch (Exception e1) {
            // An error in the outer lookup or loop ends link parsing but keeps the links already
            // added.
            L.e("error parsing infopage links" + e1.getMessage());
        }
        // faq part
        NodeList nodes = null;

        try {
            // Selects every attribute of Faqs, but only the first one's value is checked below.
            nodes = Helper.getResultByXpath(contentNode, "./Faqs/@*");
        } catch (XPathExpressionException e1) {
            e1.printStackTrace();
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        String faqAttributeValue = Helper.getFirstItemValue(nodes);
        if (faqAttributeValue != null && faqAttributeValue.equalsIgnoreCase("true")) {
            model.withFAQ = false;
            return;
        } else {
            model.withFAQ = true;
        }
        // A FaqModel is only created when withFAQ ends up true; otherwise Faqs keeps the model's
        // initial value.
        model.Faqs = new FaqModel();

        try {
            nodes = Helper.getResultByXpath(contentNode, "./Faqs/Title/text()");
            model.Faqs.Title = Helper.getFirstItemValue(nodes);
        } catch (Exception e) {
        }

        try {
            nodes = Helper.getResultByXpath(contentNode, "./Faqs/Description/text()");
            model.Faqs.Description = Helper.getFirstItemValue(nodes);
        } catch (Exception e) {
        }

        try {
            nodes = Helper.getResultByXpath(contentNode, "./Faqs/FaqItems/FaqItem");
            // Each FaqItem yields one FaqItemModel with its own Links list, filled the same way as
            // the page links.
            for (int i = 0; i < nodes.getLength(); i++) {
                FaqItemModel faqItemModel = new FaqItemModel();
                try {
                    faqItemModel.Question = Helper.getFirstItemValue(
                            Helper.getResultByXpath(nodes.item(i), "./Question/text()"));
                } catch (Exception e) {
                }
                try {
                    faqItemModel.Answer = Helper.getFirstItemValue(Helper.getResultByXpath(nodes.item(i), "./Answer/text()"));
                } catch (Exception e) {
                }

                // Links
                try {
                    // A failure while reading an item's links drops that item's remaining links,
                    // but the item itself is still added below.
                    NodeList linkNodes = Helper.getResultByXpath(nodes.item(i), "./Links/Link");
                    for (int j = 0; j < linkNodes.getLength(); j++) {
                        FaqLinkModel linkModel = new FaqLinkModel();
                        try {
                            linkModel.Headline = Helper.getFirstItemValue(
                                    Helper.getResultByXpath(linkNodes.item(j), "./Headline/text()"));
                        } catch (Exception e) {
                        }
                        try {
                            linkModel.TargetType = Helper.getFirstItemValue(
                                    Helper.getResultByXpath(linkNodes.item(j), "./TargetType/text()"));
                        } catch (Exception e) {
                        }
                        try {
                            linkModel.Target = Helper.getFirstItemValue(Helper.getResultByXpath(linkNodes.item(j), "./Target/text()"));
                        } catch (Exception e) {
                        }
                        faqItemModel.Links.add(linkModel);
                    }
                } catch (Exception e) {
                }

                // If the outer FaqItems lookup or loop throws, the items added so far remain and
                // the rest are skipped without any log.
                model.Faqs.FaqItems.add(faqItemModel);
            }
        } catch (Exception e) {
        }
    }
}
