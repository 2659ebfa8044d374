/*
 * Builds a VideoContentModel from one XML content node, as the VIDEO-typed variant of the
 * content-model request. Each video field is read through RawDataParser. Text fields are copied as
 * found, and Genres, Tags and AudioLanguages come from the filter-value reader. Runtime and price
 * are parsed into numbers, and a bad number is logged rather than thrown, so it does not drop the
 * rest of the item.
 */
package de.briredex.ife.bc.network.content;

import com.android.volley.Response;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.content.VideoContentModel;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class VideoContentRequest extends BaseContentModelRequest<VideoContentModel> {

    public VideoContentRequest(String id, Response.Listener<VideoContentModel> listener, Response.ErrorListener errorListener) {
        // Passes EnumAtomType.VIDEO so the shared base request treats this id as video content;
        // results reach the listener typed as VideoContentModel.
        super(id, EnumAtomType.VIDEO, listener, errorListener);
    }

    @Override
    protected void parseContentParameters(Node contentNode) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, InterruptedException, ExecutionException, TimeoutException {
        // A fresh model is made on each call, so any field left unset below keeps the model's own
        // default rather than a value from an earlier parse.
        model = new VideoContentModel();
        model.Description = RawDataParser.getContentStringByTagName(contentNode, "Description");
        model.ReleaseDate = RawDataParser.getContentStringByTagName(contentNode, "ReleaseDate");
        try {
            // Only NumberFormatException is caught here. A value such as "5400000" becomes
            // 5400000L, while "90 min" is logged with the id and the field keeps what the fresh
            // model set.
            model.RuntimeInMilliSeconds = Long.parseLong(RawDataParser.getContentStringByTagName(contentNode,
                    "RuntimeInMilliSeconds"));
        } catch (NumberFormatException e) {
            L.w(VideoContentRequest.class.getSimpleName(), "failed to parse RuntimeInMilliSeconds for id[" +
                    id + "]: " + e.getMessage());
        }
        model.VideoLicenseType = RawDataParser.getContentStringByTagName(contentNode, "VideoLicenseType");
        model.Directors = RawDataParser.getContentStringByTagName(contentNode, "Directors");
        model.Actors = RawDataParser.getContentStringByTagName(contentNode, "Actors");
        model.AudienceClassification = RawDataParser.getContentStringByTagName(contentNode, "AudienceClassification");
        model.AudienceClassificationReason = RawDataParser.getContentStringByTagName(contentNode,
                "AudienceClassificationReason");
        model.Genres = RawDataParser.getFilterValuesByTagName(contentNode, "Genres");
        model.Tags = RawDataParser.getFilterValuesByTagName(contentNode, "Tags");
        model.AudioLanguages = RawDataParser.getFilterValuesByTagName(contentNode, "AudioLanguages");
        try
        {
            // Catches any Exception, unlike the runtime parse, so a missing or unparsable price
            // only produces a warning and the method still completes with the other fields filled.
            model.Price = Float
                    .parseFloat(RawDataParser.getContentStringByTagName(contentNode, "Price"));
        }
        catch (Exception e)
        {
            L.w(TAG, "can't parse price for video item");
        }
    }
}
