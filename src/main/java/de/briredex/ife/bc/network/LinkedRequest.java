/*
 * Turns an XML feed into child models of one parent model held in the cache. parseResponseValues
 * looks the parent up by the id stored in responseObject and empties its children. It reads the
 * entry ids, titles and alternate links by XPath and pairs them by position. For each entry it
 * fills a cached or new model, links it to the parent by id and writes it back to the cache.
 * Children may then be sorted by title, and the parent is flagged loaded on each return path.
 */
package de.briredex.ife.bc.network;

import com.android.volley.Response;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.content.NavigationModel;

import java.io.IOException;
import java.util.Collections;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses a feed whose entries become children of the cached model named by parentId, then marks
 * that model loaded whatever the outcome.
 */
public class LinkedRequest extends BaseFeedItemRequest {


    /**
     * Shorthand for the full constructor with fullId set to true.
     */
    public LinkedRequest(String listUrl, String parentId, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        this(listUrl
                , parentId
                , true, listener, errorListener);
    }

    /**
     * parentId is kept in responseObject and later used as the cache key of the parent model.
     */
    public LinkedRequest(String listUrl, String parentId, boolean fullId,
                         Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(listUrl, fullId, listener, errorListener);
            responseObject = parentId;
    }

    @Override
    protected void parseResponseValues(Document response) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
        NodeList ids;
        NodeList titles;
        NodeList alternateLinks;
        // The parent has to be in the cache under responseObject. Its children are emptied first,
        // so a reload replaces the previous list instead of appending to it.
        DataModel linked = FE.getDataModelFromCache(responseObject);
        if (!linked.getChildrenList().isEmpty()){
            linked.getChildrenList().clear();
        }
        // If any XPath query throws, the parent is still flagged loaded and keeps no children,
        // because the list was already cleared above.
        try
        {
             /*Getting nodes lists by xpath*/
             ids = Helper.getResultByXpath(response, "/feed/entry/id");
             titles = Helper.getResultByXpath(response, "/feed/entry/title");
             alternateLinks = Helper.getResultByXpath(response, "/feed/entry/link[@rel='alternate']");
        }catch (Exception e){
            L.e(TAG, "Linked list parsing failed for id[" + responseObject + "]");
            linked.setLoaded(true);
            return;
        }

        int idSize = 0;
        // All three lists are needed to build an entry, so a null list ends parsing the same way
        // as a failed query.
        if (ids!= null && titles != null && alternateLinks != null)
            idSize = ids.getLength();
        else {
            L.e(TAG, "Linked list empty for id[" + responseObject + "]");
            linked.setLoaded(true);
            return;
        }
         /*Do nothing with nod lists in case at least one has invalid size*/
        if (ids.getLength() == titles.getLength() && alternateLinks.getLength() == ids.getLength()){
             /*Now right amount of nodes, so ok*/
            for (int i = 0; i< idSize; i++) {
                 /*Get each item from corresponded lists*/
                Node idNode = ids.item(i);
                Node titleNode = titles.item(i);
                Node alternateNode = alternateLinks.item(i);
                 /*Parsing each item as usual*/
                try{
                    /*Either get model from cache or create new model*/
                    DataModel model = FE.getModelInstanceByIdOrCreateNew(idNode.getTextContent());
                    // Each entry reaching this point is marked as a plain content item, not
                    // navigation or catalog, whether the model came from the cache or is new.
                    model.setIsContentItem(true);
                    model.setIsNavigation(false);
                    model.setIsCatalog(false);
                    model.addLink(Helper.getChildLinkForSpecNode(alternateNode));
                    model.setDataModelType(getTypeById(model.getId()));
                    model.setTitle(titleNode.getTextContent());
                    // The parent keeps only the child's id, and the filled model is written back
                    // to the cache.
                    linked.addChild(model.getId());
                    FE.putDataModelInCache(model);
                }catch (Exception e){
                    L.w(TAG, "Linked list parsing for id[" + responseObject + "] failed with error: " + e.getMessage());
                }
            }
        }

        L.i(TAG, "id[" + linked.getId()
                + "] list size: " + linked.getChildrenList().size());

        // Sorting applies only when the parent's content object is a NavigationModel. "Title"
        // sorts the children with the title comparator. "CmsDefined" only logs and keeps feed
        // order, and null or any other value also keeps feed order.
        if (linked.contentObject() instanceof NavigationModel){
            String sortOrder = ((NavigationModel)linked.contentObject()).sortOrder;
            if (sortOrder != null){
                if ("Title".equals(sortOrder)){
                    Collections.sort(linked.getChildrenList(), DataModel.COMPARE_DATA_MODEL_BY_TITLE);
                }else if ("CmsDefined".equals(sortOrder)){
                    L.i(TAG, "Sorting by CmsDefined");
                }
            }
        }

        L.i(TAG, "id[" + linked.getId()
                + "]. Children list size: " + linked.getChildrenList().size());
        linked.setLoaded(true);
    }
}
