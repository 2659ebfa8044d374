/*
 * Fetches a video manifest XML and fills a ManifestModel with its stream entries and protection
 * data. It overrides parseResponse with an XmlPullParser, so the Document-based
 * parseResponseValues has an empty body. The constructor ensures a model exists, stores the url in
 * it and sets a NoRetryPolicy(15000). parseResponse walks the parser events, tracks the open
 * element in currentTag, builds one StreamModel per StreamIndex element and records the SystemID
 * and header text from ProtectionHeader.
 */
package de.briredex.ife.bc.network;

import android.util.Xml;

import com.android.volley.Response;

import de.briredex.ife.bc.model.ManifestModel;
import de.briredex.ife.bc.model.StreamModel;
import de.briredex.ife.bc.network.additional.NoRetryPolicy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoManifestRequest extends BaseXmlRequest<ManifestModel> {

    protected static final String TAG = VideoManifestRequest.class.getSimpleName();

    public VideoManifestRequest(String url, Response.Listener<ManifestModel> listener,
                                Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);

        // responseObject belongs to BaseXmlRequest; a ManifestModel is created here if it is still
        // null, so the url can be stored on it before any response arrives.
        if (null == responseObject) {
            responseObject = new ManifestModel();
        }

        ((ManifestModel) responseObject).Url = url;

        //Everything is migrated to parseResponse. Please see "parseResponse" for detailed information.
        setRetryPolicy(new NoRetryPolicy(15000));
    }

    /**
     * Holds the name of the latest start tag and is reset on each end tag other than c, so text is
     * used only while directly inside the element that opened last.
     */
    String currentTag = EMPTY;

    /**
     * In order to parse the response, XMLPullParser is being used. <c> elements are skipped.
     */
    @Override
    protected void parseResponse(byte[] response) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException, InterruptedException, ExecutionException, TimeoutException, XmlPullParserException {
        if (null == response || response.length == 0){
            // A missing or zero-length body fails with NullPointerException before any parser is
            // created.
            throw new NullPointerException("response is empty");
        }
        final XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, getName returns the raw tag name, which is compared
        // case-sensitively with the constants below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new ByteArrayInputStream(response), null);

        // Placeholder until the first StreamIndex start tag replaces it.
        StreamModel streamData = new StreamModel();
        // Each pass reads the current event and advances with next at the end, so the first pass
        // sees START_DOCUMENT, which the switch ignores.
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            //END_TAG: 3
            //START_TAG: 2
            //END_DOCUMENT: 1
            //START_DOCUMENT: 0
            //TEXT: 4


            int eventType = parser.getEventType();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = parser.getName();

                    // c elements set currentTag but nothing else; their end tag skips the reset,
                    // so text after a c element stays ignored.
                    if (C.equals(currentTag)){
                        // skip chunk elements
                        break;
                    }

                    if (STREAM_INDEX.equals(currentTag)) {
                        streamData = new StreamModel();
                        // Only the Type, Name and Language attributes are read; others are
                        // ignored.
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String attname = parser.getAttributeName(i);
                            String attvalue = parser.getAttributeValue(i);

                            if (TYPE.equals(attname)) {
                                streamData.StreamType = attvalue;
                            } else if (NAME.equals(attname)) {
                                streamData.Name = attvalue;
                            } else if (LANGUAGE.equals(attname)) {
                                streamData.Language = attvalue;
                            }
                        }
                    } else if(PROTECTION_HEADER.equals(currentTag)){
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String attname = parser.getAttributeName(i);
                            // Stops at the first SystemID attribute; IsProtected is set even when
                            // none is present.
                            if ("SystemID".equals(attname)){
                                ((ManifestModel) responseObject).DRMToken = parser.getAttributeValue(i);
                                break;
                            }
                        }
                        ((ManifestModel) responseObject).IsProtected = true;
                    }
                    break;
                case XmlPullParser.TEXT:
                    if (currentTag.equals(EMPTY)||currentTag.equals(C)) break;

                    String content = parser.getText();

                    // Example: for <ProtectionHeader SystemID="x">abc</ProtectionHeader> the text
                    // event stores abc in DRMData; if the text arrives as several events, the last
                    // one wins.
                    if (PROTECTION_HEADER.equals(currentTag)) {
                        ((ManifestModel) responseObject).DRMData = content;
                    }
                    break;
                case XmlPullParser.END_TAG:

                    if (C.equals(parser.getName())){
                        // skip chunk elements
                        break;
                    }
                    else if (STREAM_INDEX.equals(parser.getName())) {
                        ((ManifestModel) responseObject).Streams.add(streamData);
                    }
                    currentTag = EMPTY;
                    break;
            }
            parser.next();
        }
        responseObject.toString();
    }

    @Override
    protected void parseResponseValues(Document doc) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, InterruptedException, ExecutionException, TimeoutException {
        // not used
    }


    /**
     * Element and attribute names matched against parser output in parseResponse.
     */
    public static final String STREAM_INDEX = "StreamIndex";
    public static final String PROTECTION_HEADER = "ProtectionHeader";
    public static final String LANGUAGE = "Language";
    public static final String TYPE = "Type";
    public static final String NAME = "Name";
    public static final String C = "c";
    public static final String EMPTY = "";
    public static final String VIDEO = "video";



}
