/*
 * Fills a ProductContentModel from a product's content node. Description, availability, audience
 * classification and the filter lists are copied as strings or lists, while Price and
 * InitialAmount are converted to numbers. Unlike most other loaders, the caller passes in the
 * type, so it decides which node the base loader selects.
 */
package de.briredex.ife.bc.loaders.content;

import android.content.Context;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.content.ProductContentModel;

import org.w3c.dom.Node;

@Deprecated
public class ProductContentLoader extends BaseContentLoader<ProductContentModel> {


    public ProductContentLoader(Context context, String contentItemId,
                                EnumAtomType contentType) {
        super(context, contentItemId, contentType);
    }

    @Override
    protected void parseContentParameters(Node contentNode) {

        this.model = new ProductContentModel();

        this.model.Description = RawDataParser.getContentStringByTagName(contentNode, "Description");
        L.i("productModel decription = " + this.model.Description);
        this.model.AvailabilityText = RawDataParser.getContentStringByTagName(contentNode, "AvailabilityText");

        this.model.AudienceClassification = RawDataParser.getContentStringByTagName(contentNode, "AudienceClassification");
        this.model.AudienceClassificationReason = RawDataParser.getContentStringByTagName(contentNode, "AudienceClassificationReason");
        this.model.Genres = RawDataParser.getFilterValuesByTagName(contentNode, "Genres");
        this.model.Tags = RawDataParser.getFilterValuesByTagName(contentNode, "Tags");
        this.model.AudioLanguages = RawDataParser.getFilterValuesByTagName(contentNode, "AudioLanguages");

        try {
            // Float.parseFloat("12.50") gives 12.5, but "12,50" throws NumberFormatException and
            // null throws NullPointerException. The broad catch covers both and leaves Price at
            // the model's initial value.
            this.model.Price = Float.parseFloat(RawDataParser.getContentStringByTagName(contentNode, "Price"));
        } catch (Exception e) {
            L.w("BaseLoader", "can't parse Price for video item");
        }
        try {
            // Needs a plain integer such as "3"; "3.0" or an empty value fails and is only logged.
            this.model.InitialAmount = Integer.parseInt(RawDataParser.getContentStringByTagName(contentNode, "InitialAmount"));
        } catch (Exception e) {
            L.w("BaseLoader", "can't parse InitialAmount for video item");
        }

    }
}
