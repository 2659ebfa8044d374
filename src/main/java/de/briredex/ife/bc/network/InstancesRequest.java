/*
 * Fills the children of one cached parent DataModel from an XML feed. parseResponseValues receives
 * the parsed document and clears the parent's child list. It then builds a DataModel for every
 * entry element, with links, id, title and an InstanceConfigurationModel read from
 * content/InstanceConfiguration. Each model is registered as a child id of the parent, marked
 * loaded and stored in the FE cache.
 */
package de.briredex.ife.bc.network;

import com.android.volley.Response;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.InstanceConfigurationModel;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InstancesRequest extends BaseFeedItemRequest
{
	public InstancesRequest(String requestUrl, String responseObject, Response.Listener<String> listener, Response.ErrorListener errorListener)
    {
        super(requestUrl,false, listener, errorListener);
        // responseObject is the cache key of the parent model whose children this feed replaces.
        this.responseObject = responseObject;
    }

    @Override
    protected void parseResponseValues(Document xmlDocument)
            throws XPathExpressionException, ParserConfigurationException,
            SAXException, IOException
    {
        // The parent must already be in the cache under responseObject before the reply is parsed.
        DataModel dataModel = FE.getDataModelFromCache(responseObject);

        // Clearing first keeps a repeated load from adding the same child ids twice.
        if (!dataModel.getChildrenList().isEmpty())
        {
            dataModel.getChildrenList().clear();
        }

        NodeList entries;
        try
        {
            entries = Helper.getResultByXpath(xmlDocument, "//entry");
        }
        catch (Exception e)
        {
            // If the entry query fails, the parent is left with an empty child list.
            return;
        }

        for (int j = 0; j < entries.getLength(); j++)
        {
            DataModel model = new DataModel();
            // Each entry has its own try, and the catch below is empty. A failure before addChild
            // drops only that entry, which is then neither a child nor cached, while later entries
            // are still parsed.
            try
            {
                model.addLinks(Helper.getLinksForSpecNode(entries.item(j), FE.getAppContext()));
                model.setId(Helper.getFirstItemValue(Helper.getResultByXpath(entries.item(j), "./id/text()")));
                model.setTitle(Helper.getFirstItemValue(Helper.getResultByXpath(entries.item(j), "./title/text()")));
                L.d(TAG, "instance[" + model.getId() + "]");

                // Content
                InstanceConfigurationModel instanceConfiguration = new InstanceConfigurationModel();

                Node nodeInstanceConfiguration = null;

                try
                {
                    nodeInstanceConfiguration = Helper.getRawDataByXPath(entries.item(j),
                            "./content/InstanceConfiguration");
                }
                catch (Exception e)
                {
                    L.e(TAG ,"Error occured during parsing content raw data [" + e.getMessage() + "]");
                }

                // Without an InstanceConfiguration node, the model is still added and cached, just
                // with no content object.
                if (nodeInstanceConfiguration != null)
                {
                    instanceConfiguration.Languages = RawDataParser.instanceConfigurationLanguages(nodeInstanceConfiguration);
                    instanceConfiguration.Name = RawDataParser.instanceConfigurationName(nodeInstanceConfiguration);
                    instanceConfiguration.LoginAvailable = RawDataParser.instanceConfigurationPersonalisationEnabled(nodeInstanceConfiguration);
                    instanceConfiguration.Pattern  = RawDataParser.instanceConfigurationFormatPattern(nodeInstanceConfiguration);

                    model.setContentObject(instanceConfiguration);
                }
                else
                {
                    L.e(TAG, "Instance parsing error");
                }

                // The child id is recorded on the parent, then the model is flagged loaded and
                // cached under its own id.
                dataModel.addChild(model.getId());
                model.setLoaded(true);
                FE.putDataModelInCache(model);
            }
            catch (Exception e)
            {
            }
        }
    }
}
