/*
 * Builds an AudioCollectionContentModel from the content node that
 * BaseContentLoader.parseRawContent selects for the AUDIO_COLLECTION type. Text fields and filter
 * lists are copied straight from RawDataParser, and only the runtime is converted to a number.
 */
package de.briredex.ife.bc.loaders.content;

import android.content.Context;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.content.AudioCollectionContentModel;

import org.w3c.dom.Node;

@Deprecated
public class AudioCollectionContentLoader extends BaseContentLoader<AudioCollectionContentModel> {

    /**
     * As the rest of the loaders this one also needs the application's context
     * to perform it's operations.
     *
     * @param context
     *         the application context as provided inside an activity or service
     */
    public AudioCollectionContentLoader(Context context, String contentItemId) {
        // The type is fixed here, so the base loader always looks below the content element for
        // the AUDIO_COLLECTION element name.
        super(context, contentItemId, EnumAtomType.AUDIO_COLLECTION);
    }

    @Override
    protected void parseContentParameters(Node contentNode) {
        // A new model is created on every parse, so values from an earlier load never carry over
        // into this one.
        this.model = new AudioCollectionContentModel();

        this.model.Description = RawDataParser.getContentStringByTagName(contentNode, "Description");
        this.model.ReleaseDate = RawDataParser.getContentStringByTagName(contentNode, "ReleaseDate");
        try {
            // Long.parseLong accepts only a plain decimal integer: "5400000" becomes 5400000 ms,
            // while "5400000ms" or null throws NumberFormatException. That failure is logged with
            // the item id, the runtime keeps the model's initial value, and the remaining fields
            // are still read.
            this.model.RuntimeInMilliSeconds = Long.parseLong(RawDataParser.getContentStringByTagName(contentNode, "RuntimeInMilliSeconds"));
        } catch (NumberFormatException e) {
            L.w(AudioCollectionContentLoader.class.getSimpleName(), "failed to parse RuntimeInMilliSeconds for id[" + contentItemId + "]: " + e.getMessage());
        }
        this.model.Artist = RawDataParser.getContentStringByTagName(contentNode, "Artist");
        this.model.AudienceClassification = RawDataParser.getContentStringByTagName(contentNode, "AudienceClassification");
        this.model.AudienceClassificationReason = RawDataParser.getContentStringByTagName(contentNode, "AudienceClassificationReason");
        this.model.Genres = RawDataParser.getFilterValuesByTagName(contentNode, "Genres");
        this.model.Tags = RawDataParser.getFilterValuesByTagName(contentNode, "Tags");
        this.model.AudioLanguages = RawDataParser.getFilterValuesByTagName(contentNode, "AudioLanguages");
    }

}
