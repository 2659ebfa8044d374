/*
 * Builds an AudioCollectionContentModel from the content node that the base request finds for the
 * AUDIO_COLLECTION atom type. The constructor only fixes that type. The base class fetches and
 * parses the XML, then calls parseContentParameters, and the model that method assigns becomes the
 * Volley response.
 */
package de.briredex.ife.bc.network.content;

import com.android.volley.Response;

import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.content.AudioCollectionContentModel;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class AudioCollectionContentRequest extends BaseContentModelRequest<AudioCollectionContentModel> {

    public AudioCollectionContentRequest(String id, Response.Listener<AudioCollectionContentModel> listener, Response.ErrorListener errorListener) {
        super(id, EnumAtomType.AUDIO_COLLECTION, listener, errorListener);
    }

    @Override
    protected void parseContentParameters(Node content) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, InterruptedException, ExecutionException, TimeoutException {
        // The model is assigned before any field is read, which is what lets the base request
        // report success. Every field below is filled onto this instance.
        model = new AudioCollectionContentModel();

        model.Description = RawDataParser.getContentStringByTagName(content, "Description");
        model.ReleaseDate = RawDataParser.getContentStringByTagName(content, "ReleaseDate");
        // A runtime that fails to parse, such as "12s", is logged with the request id and leaves
        // RuntimeInMilliSeconds at its previous value. The remaining fields are still read and the
        // request still succeeds.
        try {
            model.RuntimeInMilliSeconds = Long.parseLong(RawDataParser.getContentStringByTagName(content, "RuntimeInMilliSeconds"));
        } catch (NumberFormatException e) {
            L.w(AudioCollectionContentRequest.class.getSimpleName(), "failed to parse RuntimeInMilliSeconds for id[" + id + "]: " + e.getMessage());
        }
        model.Artist = RawDataParser.getContentStringByTagName(content, "Artist");
        model.AudienceClassification = RawDataParser.getContentStringByTagName(content, "AudienceClassification");
        model.AudienceClassificationReason = RawDataParser.getContentStringByTagName(content, "AudienceClassificationReason");
        // Genres, Tags and AudioLanguages are read as filter value collections rather than single
        // strings.
        model.Genres = RawDataParser.getFilterValuesByTagName(content, "Genres");
        model.Tags = RawDataParser.getFilterValuesByTagName(content, "Tags");
        model.AudioLanguages = RawDataParser.getFilterValuesByTagName(content, "AudioLanguages");

    }

}
