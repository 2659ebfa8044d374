/*
 * Builds a ProductContentModel from a content node: text fields, filter value lists, a price and
 * an initial amount. The atom type defaults to PRODUCT. The second constructor lets a caller pass
 * another type, which changes the element the base request selects under /feed/entry/content.
 */
package de.briredex.ife.bc.network.content;

import com.android.volley.Response;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.content.ProductContentModel;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ProductContentRequest extends BaseContentModelRequest<ProductContentModel> {

    public ProductContentRequest(String id, Response.Listener<ProductContentModel> listener, Response.ErrorListener errorListener) {
        super(id, EnumAtomType.PRODUCT, listener, errorListener);
    }

    public ProductContentRequest(String id, EnumAtomType type, Response.Listener<ProductContentModel> listener, Response.ErrorListener errorListener) {
        super(id, type, listener, errorListener);
    }

    @Override
    protected void parseContentParameters(Node content) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, InterruptedException, ExecutionException, TimeoutException {

        model = new ProductContentModel();
        model.Description = RawDataParser.getContentStringByTagName(content, "Description");
        L.i("productModel decription = " + model.Description);
        model.AvailabilityText = RawDataParser.getContentStringByTagName(content, "AvailabilityText");
        model.AudienceClassification = RawDataParser.getContentStringByTagName(content, "AudienceClassification");
        model.AudienceClassificationReason = RawDataParser.getContentStringByTagName(content, "AudienceClassificationReason");
        // Genres, Tags and AudioLanguages come back as filter value collections rather than single
        // strings.
        model.Genres = RawDataParser.getFilterValuesByTagName(content, "Genres");
        model.Tags = RawDataParser.getFilterValuesByTagName(content, "Tags");
        model.AudioLanguages = RawDataParser.getFilterValuesByTagName(content, "AudioLanguages");
        // Any exception is only logged, including a missing tag or a value with a comma such as
        // "9,99". Price then keeps its default and the rest of the model is still delivered.
        try{
            model.Price = Float.parseFloat(RawDataParser.getContentStringByTagName(content, "Price"));
        }catch (Exception e){
            L.w(TAG, "can't parse Price for video item");
        }
        // InitialAmount follows the same rule; a decimal value such as "2.5" also fails
        // Integer.parseInt and is only logged.
        try{
            model.InitialAmount = Integer.parseInt(RawDataParser.getContentStringByTagName(content, "InitialAmount"));
        }catch (Exception e){
            L.w(TAG, "can't parse InitialAmount for video item");
        }

    }
}
