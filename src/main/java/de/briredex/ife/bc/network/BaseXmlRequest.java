/*
 * Volley base for XML endpoints, whose whole parse runs on a network thread inside
 * parseNetworkResponse. Subclasses can preset responseObject in their constructor and use the
 * document only for side effects such as caching; whatever responseObject holds afterwards becomes
 * the success value, with Volley's cache headers. Every exception thrown while parsing, including
 * those of nested blocking requests, is turned into one ParseError.
 */
package de.briredex.ife.bc.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.briredex.ife.bc.logger.L;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the XML requests: parses the body into a DOM document, lets the subclass fill
 * responseObject from it and delivers responseObject (which may be null) to the listener.
 */
public abstract class BaseXmlRequest<T> extends Request<T> {

    protected static final String TAG = BaseXmlRequest.class.getSimpleName();
    protected final Response.Listener<T> listener;
    /**
     * Preset by a subclass constructor or written during parsing; its value after
     * parseResponseValues is the delivered response.
     */
    protected T responseObject;
    /**
     * Taken in the constructor, so the logged total covers queueing and network time as well as
     * parsing.
     */
    private long startTime;

    public BaseXmlRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        startTime = System.nanoTime();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            final long startTimeParse = System.nanoTime();
            parseResponse(response.data);

            L.d("LoadingTime", "[" + getUrl() + "] completed" + "\nafter: " + TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS) + " milliseconds"
                    + " with parsing time: " + TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTimeParse, TimeUnit.NANOSECONDS) + " milliseconds");

            return Response.success(responseObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // The original exception stays the cause of the ParseError; ContentItemRequest takes
            // it back out from there.
            L.w(TAG, getClass().getSimpleName() + " parsing failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Builds the DOM document of the body and hands it to parseResponseValues. An empty body is an
     * error.
     */
    protected void parseResponse(byte[] data) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException, InterruptedException, ExecutionException, TimeoutException, XmlPullParserException {

        if (data == null || data.length == 0) {
            // An empty body is signalled with a NullPointerException, which the catch in
            // parseNetworkResponse turns into a ParseError like any other parse failure.
            throw new NullPointerException("response is empty");
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        // normalize document
        Document doc = builder.parse(new InputSource(new ByteArrayInputStream(data)));
        // Merging adjacent text nodes lets the subclasses' text() XPath queries return each value
        // as a single node.
        doc.getDocumentElement().normalize();

        parseResponseValues(doc);
    }

    /**
     * May block, as the concurrency exceptions show, because subclasses run nested requests from
     * here.
     */
    protected abstract void parseResponseValues(Document response) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, InterruptedException, ExecutionException, TimeoutException;

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

}
