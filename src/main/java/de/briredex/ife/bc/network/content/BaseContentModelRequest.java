/*
 * Runs a Volley GET for one content entry and turns the XML body into a typed model. The
 * constructor derives the URL from the id and records a start time. On a worker thread,
 * parseNetworkResponse calls parseResponse, which parses the bytes into a DOM, selects
 * /feed/entry/content/<atom type> and passes that node to the subclass's parseContentParameters.
 * The subclass stores its result in the shared model field. A non-null model becomes the success
 * response, and any other outcome becomes a ContentItemError carrying the id; deliverResponse then
 * hands the model to the listener.
 */
package de.briredex.ife.bc.network.content;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.fragment.BaseFragment;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.DataModelType;
import de.briredex.ife.bc.network.ContentItemError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class BaseContentModelRequest<T> extends com.android.volley.Request<T> {

    protected static final String TAG = BaseContentModelRequest.class.getSimpleName();
    protected final Map<String, String> headers;
    protected final Response.Listener<T> listener;
    protected final String id;
    protected final EnumAtomType type;
    /**
     * Only a subclass's parseContentParameters writes this field; parseNetworkResponse reads it
     * after parsing to choose between success and error.
     */
    protected T model;
    /**
     * Set at construction, so the logged total includes time spent waiting in the queue as well as
     * the network call.
     */
    private long startTime;

    public BaseContentModelRequest(String id, EnumAtomType type, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(id, true, headers, type, listener, errorListener);
    }

    public BaseContentModelRequest(String id, EnumAtomType type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(id, true, null, type, listener, errorListener);
    }

    /**
     * Both public constructors pass fullId true; with false, the id goes unchanged to the dirty
     * navigation URL. The URL comes from a static helper because it must be ready for the super
     * call, before any field is set.
     */
    protected BaseContentModelRequest(String id, boolean fullId, Map<String, String> headers, EnumAtomType type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, createUrl(id, fullId), errorListener);
        this.headers = headers;
        this.listener = listener;
        this.id = id;
        this.type = type;
        startTime = System.nanoTime();
    }

    private static String createUrl(String id, boolean fullId) {
        // A null id yields a null URL rather than an exception.
        if (id != null) {
            if (fullId) {
                return UrlManager.I.getNavigationUrl(StringHelper.getTypeAndFilenameFromId(id), StringHelper.getDynamicPrefixFromPath(id));
            } else {
                return UrlManager.I.getDirtyNavigationUrl(id);
            }
        } else {
            return null;
        }
    }

    /**
     * Headers given to the constructor replace Volley's default headers entirely; when none were
     * given, the default set is used.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (headers != null) ? headers : super.getHeaders();
    }

    /**
     * Timing is logged only when parsing finishes without an exception. A null model, for example
     * when no content node exists for the type, is reported as an error instead of being delivered
     * as null.
     */
    @Override
    protected com.android.volley.Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            final long startTimeParse = System.nanoTime();
            parseResponse(response.data);

            L.d("LoadingTime", "[" + id + "] completed" + "\nafter: " + TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS) + " milliseconds"
                    + " with parsing time: " + TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTimeParse, TimeUnit.NANOSECONDS) + " milliseconds");

            if (model != null) {
                return com.android.volley.Response.success(model, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                return com.android.volley.Response.error(new ContentItemError("Parsing was not complete successfully. Model is null.", id));
            }
        } catch (UnsupportedEncodingException ex) {
            return com.android.volley.Response.error(new ContentItemError(ex, id));
        } catch (NullPointerException e) {
            return com.android.volley.Response.error(new ContentItemError(e.getClass().getSimpleName() + ": " + e.getMessage(), id));
        } catch (Exception e) {
            return com.android.volley.Response.error(new ContentItemError(e.getClass().getSimpleName() + ": " + e.getMessage(), id));
        }
    }

    protected void parseResponse(byte[] data) throws ParserConfigurationException, UnsupportedEncodingException, SAXException, IOException, XPathExpressionException, InterruptedException, ExecutionException, TimeoutException {

        // Null or zero-length bodies stop here, before the XML parser sees them.
        if (data == null || data.length == 0) {
            throw new NullPointerException("response is empty");
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        builder = factory.newDocumentBuilder();

        // normalize document
        Document doc = builder.parse(new InputSource(new ByteArrayInputStream(data)));
        // Normalizing merges adjacent text nodes, so tag lookups in subclasses see each value as a
        // single text node.
        doc.getDocumentElement().normalize();

        Node node = null;
        try {
            // A type whose getType() returns "X" selects /feed/entry/content/X. A lookup failure
            // is only logged and leaves node null, which skips the subclass and ends in the
            // null-model error.
            node = Helper.getRawDataByXPath(doc, "/feed/entry/content/" + type.getType());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error occured during parsing content raw data", e);
        }

        if (node != null) {
            parseContentParameters(node);
        }

    }

    protected abstract void parseContentParameters(Node content) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, InterruptedException, ExecutionException, TimeoutException;

    /**
     * HIGH lets Volley take these requests ahead of lower-priority ones waiting in its queue.
     */
    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    /**
     * Helpers for subclasses; both resolve by the id passed in, not by this request's own id.
     */
    protected DataModel getModelInstanceByIdOrCreateNew(String id) {
        return FE.getModelInstanceByIdOrCreateNew(id);
    }

    protected DataModelType getTypeById(String id) {
        return BaseFragment.getDataModelTypeByTypeName(StringHelper.getTypeFromId(id));
    }

}
