/*
 * Fills a VideoContentModel from the VIDEO content node. Text fields and filter lists are copied
 * through RawDataParser, and runtime and price are converted to numbers, with failures logged
 * instead of thrown. Every field after a failed conversion is still read, so a bad runtime never
 * hides the rest of the metadata.
 */
package de.briredex.ife.bc.loaders.content;

import android.content.Context;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.content.VideoContentModel;

import org.w3c.dom.Node;

@Deprecated
public class VideoContentLoader extends BaseContentLoader<VideoContentModel> {

    /**
     * As the rest of the loaders this one also needs the application's context
     * to perform it's operations.
     *
     * @param context
     *         the application context as provided inside an activity or service
     */
    public VideoContentLoader(Context context, String contentItemId) {
        // Fixing the type to VIDEO makes the base loader select that element under content.
        super(context, contentItemId, EnumAtomType.VIDEO);
    }

    @Override
    protected void parseContentParameters(Node contentNode) {
        this.model = new VideoContentModel();

        this.model.Description = RawDataParser.getContentStringByTagName(contentNode, "Description");
        this.model.ReleaseDate = RawDataParser.getContentStringByTagName(contentNode, "ReleaseDate");
        try {
            // Only a plain integer such as "7200000" parses. A decimal or suffixed value throws
            // NumberFormatException, which is logged with the item id, and the runtime keeps its
            // initial value.
            this.model.RuntimeInMilliSeconds = Long.parseLong(RawDataParser.getContentStringByTagName(contentNode, "RuntimeInMilliSeconds"));
        } catch (NumberFormatException e) {
            L.w(VideoContentLoader.class.getSimpleName(), "failed to parse RuntimeInMilliSeconds for id[" + contentItemId + "]: " + e.getMessage());
        }
        this.model.VideoLicenseType = RawDataParser.getContentStringByTagName(contentNode, "VideoLicenseType");
        this.model.Directors = RawDataParser.getContentStringByTagName(contentNode, "Directors");
        this.model.Actors = RawDataParser.getContentStringByTagName(contentNode, "Actors");
        this.model.AudienceClassification = RawDataParser.getContentStringByTagName(contentNode, "AudienceClassification");
        this.model.AudienceClassificationReason = RawDataParser.getContentStringByTagName(contentNode, "AudienceClassificationReason");
        this.model.Genres = RawDataParser.getFilterValuesByTagName(contentNode, "Genres");
        this.model.Tags = RawDataParser.getFilterValuesByTagName(contentNode, "Tags");
        this.model.AudioLanguages = RawDataParser.getFilterValuesByTagName(contentNode, "AudioLanguages");

        try {
            // Catches Exception and not just NumberFormatException because Float.parseFloat throws
            // NullPointerException when the tag yields null. For example, "4.99" becomes 4.99f.
            this.model.Price = Float.parseFloat(RawDataParser.getContentStringByTagName(contentNode, "Price"));
        } catch (Exception e) {
            L.w("BaseLoader", "can't parse price for video item");
        }
    }

}
