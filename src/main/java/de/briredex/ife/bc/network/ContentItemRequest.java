/*
 * Volley request and shared atom-entry parser for catalog items. parseResponseValues takes the
 * model of responseObject and fills it with the static parseEntry, which ContentItemLoader also
 * calls. It then derives a type from the id if none is set, caches the model and runs the
 * loadExtraDataForContentItem hook, whose base form marks the model loaded. Parse and network
 * failures are both rewritten into ContentItemErrors, and the queue captured in setRequestQueue
 * lets subclasses issue nested requests from the network thread.
 */
package de.briredex.ife.bc.network;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.RawDataParser;
import de.briredex.ife.bc.interfaces.ContentItemStub;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.FilterModel;
import de.briredex.ife.bc.model.content.AppContentModel;
import de.briredex.ife.bc.model.content.AudioCollectionContentModel;
import de.briredex.ife.bc.model.content.AudioContentModel;
import de.briredex.ife.bc.model.content.ContentItemModel;
import de.briredex.ife.bc.model.content.NavigationModel;
import de.briredex.ife.bc.model.content.NewsfeedContentModel;
import de.briredex.ife.bc.model.content.ProductContentModel;
import de.briredex.ife.bc.model.content.VideoContentModel;
import de.briredex.ife.bc.enums.EnumFilterType;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads one catalog item (an atom entry) into the cached DataModel of its id: title, links and the
 * content object of its type. Then loadExtraDataForContentItem runs on the network thread, where
 * subclasses may block on nested requests of getQueue(). The id is delivered; failures are
 * ContentItemErrors carrying the id.
 */
public class ContentItemRequest extends BaseFeedItemRequest implements ContentItemStub {

    /**
     * Assigned at the start of parseResponseValues and null before, so loadExtraDataForContentItem
     * must only run after it.
     */
    protected DataModel model;
    /**
     * Captured when Volley adds the request to a queue; null for a request not yet queued.
     */
    private RequestQueue mQueue;

    public ContentItemRequest(String id, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // With fullId true, the id's type, file name and dynamic prefix build the URL, and the
        // same id is both the model key and the delivered response.
        this(id, true, listener, errorListener);
    }

    /**
     * Loads the entry found at url into the model of idToLoad.
     */
    public ContentItemRequest(String url, String idToLoad, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The url is resolved as a full id while the model key is idToLoad, so the entry found at
        // one address can fill the model of another id.
        super(url, true, listener, errorListener);
        responseObject = idToLoad;
    }

    public ContentItemRequest(String id, boolean fullId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(id, fullId, listener, errorListener);
        responseObject = id;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        // Volley calls this while adding the request, which is why getQueue can return the queue
        // later on the network thread.
        mQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    /**
     * The queue this request was added to, for the nested requests of loadExtraDataForContentItem.
     */
    public RequestQueue getQueue() {
        return mQueue;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // BaseXmlRequest reports parse failures as a ParseError wrapping the thrown exception;
        // that cause, when present, is rewrapped so the listener gets the original exception
        // together with the item id.
        Response<String> result = super.parseNetworkResponse(response);
        if (!result.isSuccess()) {
            Throwable cause = result.error.getCause() != null ? result.error.getCause() : result.error;
            return Response.error(new ContentItemError(cause, responseObject));
        }
        return result;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // server answers keep their response, so the status code stays readable
        if (volleyError.networkResponse != null && !(volleyError instanceof ContentItemError)) {
            return new ContentItemError(volleyError.networkResponse, responseObject);
        }
        // Errors without a server response, such as timeouts or connection failures, are wrapped
        // as the cause; one that is already a ContentItemError passes through, so it is never
        // wrapped twice.
        if (!(volleyError instanceof ContentItemError)) {
            return new ContentItemError(volleyError, responseObject);
        }
        return volleyError;
    }

    @Override
    protected void parseResponseValues(Document response) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, InterruptedException, ExecutionException, TimeoutException {
        // The model is resolved by responseObject, not by the URL, which matters for the
        // url/idToLoad constructor.
        model = getModelInstanceByIdOrCreateNew(responseObject);

        parseEntry(response, model);

        // A type the model already holds is kept; otherwise it is derived from the type name in
        // the id via getTypeById.
        if (model.getDataModelType() == null) {
            model.setDataModelType(getTypeById(model.getId()));
        }
        // Caching comes before the hook, so the parsed model is already in FE's store while a
        // subclass's nested requests run.
        FE.putDataModelInCache(model);

        // Runs inside parsing on the network thread; an exception here, such as a nested timeout,
        // turns the whole request into an error even though the model is already cached.
        loadExtraDataForContentItem();
    }

    /**
     * Nothing more to load for a plain item: it is loaded now.
     */
    @Override
    public void loadExtraDataForContentItem() throws InterruptedException, ExecutionException, TimeoutException {
        // AudioCollectionItemRequest calls this last, after its track list request has returned,
        // so for collections the flag is set only after that step.
        model.setLoaded(true);
    }

    /**
     * Fills the model from the first /feed/entry of the document: title, links, and the content
     * object of the element under content. A navigation content makes the model a navigation (a
     * catalog, whose filters are cached, when it has an "items" link but no "children" link), any
     * other content a content
     * item whose filter values are cached.
     */
    public static void parseEntry(Document doc, DataModel model) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
        // Only the first /feed/entry is read; a response without one throws, and both callers turn
        // that into their error reports.
        Node entry = Helper.getRawDataByXPath(doc, "/feed/entry");
        if (entry == null) {
            throw new NullPointerException("no entry in response for id[" + model.getId() + "]");
        }

        String title = Helper.getFirstItemValue(Helper.getResultByXpath(entry, "./title/text()"));
        // A missing or empty title keeps the title the model already had.
        if (!TextUtils.isEmpty(title)) {
            model.setTitle(title);
        }
        // Links and title go in before the content is parsed, because parseContentObject reads
        // list URLs, the audio enclosure, the track list link and the title back from the model.
        model.addLinks(Helper.getLinksForSpecNode(entry, FE.getAppContext()));

        Node content = null;
        // A failing content lookup is logged and treated like a missing content element: the model
        // keeps its new title and links, but its content object and flags stay as they were.
        try {
            content = Helper.getRawDataByXPath(entry, "./content/*");
        } catch (Exception e) {
            L.e(TAG, "Error occured during parsing content raw data for id[" + model.getId() + "]: " + e.getMessage());
        }
        if (content == null) {
            return;
        }

        ContentItemModel contentObject = parseContentObject(content, model);
        model.setContentObject(contentObject);

        if (contentObject instanceof NavigationModel) {
            model.setIsNavigation(true);
            model.setIsContentItem(false);
            // Example: with an items link and no children link the model is a catalog; with both
            // links, or only children, it is a plain navigation.
            model.setIsCatalog(model.getHrefByRel("children") == null && model.getHrefByRel("items") != null);
            if (model.isCatalog()) {
                // a catalog's filters are cached for the filter screen, as NavigationItemLoader does
                FE.resetFilterModelListForCatalog(model);
                for (FilterModel filter : ((NavigationModel) contentObject).filters) {
                    FE.addFilterModelToCache(model, filter);
                }
            }
        } else {
            // All three flags are set in both branches, so a re-parse that switches between
            // navigation and content item leaves none of the old flags behind.
            model.setIsNavigation(false);
            model.setIsCatalog(false);
            model.setIsContentItem(true);
            RawDataParser.parseFilterValuesForModel(model);
        }
    }

    /**
     * Builds the content model of the content element's type; the list urls come from the links
     * the loaders follow.
     */
    private static ContentItemModel parseContentObject(Node content, DataModel model) {
        // The element's node name selects the type; an unknown name gives a null type and a bare
        // ContentItemModel.
        EnumAtomType atomType = EnumAtomType.getByType(content.getNodeName());
        ContentItemModel result;

        if (atomType == null) {
            result = new ContentItemModel();
        } else {
            switch (atomType) {
                case NAVIGATION: {
                    NavigationModel navigation = new NavigationModel();
                    String listUrl = model.getHrefByRel("children");
                    // children wins over items for the list URL, so with both links the navigation
                    // lists its children.
                    navigation.NavigationListUrl = listUrl != null ? listUrl : model.getHrefByRel("items");
                    navigation.setTypes(RawDataParser.getValueForNodeAtPath(content, "./CatalogSettings/Types/text()"));
                    navigation.sortOrder = RawDataParser.getCatalogSortingSetting(content);
                    parseFilters(content, navigation);
                    result = navigation;
                    break;
                }
                case VIDEO: {
                    VideoContentModel video = new VideoContentModel();
                    video.Description = RawDataParser.getContentStringByTagName(content, "Description");
                    video.ReleaseDate = RawDataParser.getContentStringByTagName(content, "ReleaseDate");
                    // parseLong gives 0 for missing or malformed numbers, so an absent runtime
                    // reads as 0 ms instead of failing the entry.
                    video.RuntimeInMilliSeconds = parseLong(RawDataParser.getContentStringByTagName(content, "RuntimeInMilliSeconds"));
                    video.VideoLicenseType = RawDataParser.getContentStringByTagName(content, "VideoLicenseType");
                    video.Directors = RawDataParser.getContentStringByTagName(content, "Directors");
                    video.Actors = RawDataParser.getContentStringByTagName(content, "Actors");
                    video.AudienceClassification = RawDataParser.getContentStringByTagName(content, "AudienceClassification");
                    video.AudienceClassificationReason = RawDataParser.getContentStringByTagName(content, "AudienceClassificationReason");
                    video.Price = parseDouble(RawDataParser.getContentStringByTagName(content, "Price"));
                    result = video;
                    break;
                }
                case AUDIO: {
                    AudioContentModel audio = new AudioContentModel();
                    audio.Id = model.getId();
                    audio.Title = model.getTitle();
                    audio.Artist = RawDataParser.getContentStringByTagName(content, "Artist");
                    audio.Runtime = parseLong(RawDataParser.getContentStringByTagName(content, "RuntimeInMilliSeconds"));
                    // Taken from the model's links added earlier, not from the content element.
                    audio.Url = model.getHrefByRelAndTitle("enclosure", "Media");
                    result = audio;
                    break;
                }
                case AUDIO_COLLECTION: {
                    AudioCollectionContentModel collection = new AudioCollectionContentModel();
                    collection.Title = model.getTitle();
                    collection.Description = RawDataParser.getContentStringByTagName(content, "Description");
                    collection.Artist = RawDataParser.getContentStringByTagName(content, "Artist");
                    collection.ReleaseDate = RawDataParser.getContentStringByTagName(content, "ReleaseDate");
                    collection.RuntimeInMilliSeconds = parseLong(RawDataParser.getContentStringByTagName(content, "RuntimeInMilliSeconds"));
                    collection.AudienceClassification = RawDataParser.getContentStringByTagName(content, "AudienceClassification");
                    collection.AudienceClassificationReason = RawDataParser.getContentStringByTagName(content, "AudienceClassificationReason");
                    collection.Ordering = RawDataParser.getContentStringByTagName(content, "Ordering");
                    // The same alternate link that AudioCollectionItemRequest follows to load the
                    // tracks.
                    collection.TrackListUrl = model.getHrefByRelAndTitle("alternate", EnumAtomType.AUDIO_COLLECTION.getType());
                    result = collection;
                    break;
                }
                case PRODUCT:
                case BUNDLE:
                case COUPON:
                case POSTFLIGHTPRODUCT: {
                    ProductContentModel product = new ProductContentModel();
                    product.Description = RawDataParser.getContentStringByTagName(content, "Description");
                    product.AvailabilityText = RawDataParser.getContentStringByTagName(content, "AvailabilityText");
                    product.AudienceClassification = RawDataParser.getContentStringByTagName(content, "AudienceClassification");
                    product.AudienceClassificationReason = RawDataParser.getContentStringByTagName(content, "AudienceClassificationReason");
                    product.Price = parseDouble(RawDataParser.getContentStringByTagName(content, "Price"));
                    // The cast keeps the low 32 bits of the long, so 4294967297 becomes 1, and a
                    // missing value becomes 0.
                    product.InitialAmount = (int) parseLong(RawDataParser.getContentStringByTagName(content, "InitialAmount"));
                    // Mixture and product lists are told apart only by the title of their related
                    // link: PRODUCT's type names the mixture list, BUNDLE's type the bundle's
                    // product list.
                    product.MixtureListUrl = model.getHrefByRelAndTitle("related", EnumAtomType.PRODUCT.getType());
                    product.ProductListUrl = model.getHrefByRelAndTitle("related", EnumAtomType.BUNDLE.getType());
                    result = product;
                    break;
                }
                case HTMLAPP: {
                    AppContentModel app = new AppContentModel();
                    app.Description = RawDataParser.getContentStringByTagName(content, "Description");
                    app.AppType = RawDataParser.getContentStringByTagName(content, "AppType");
                    app.Parameter = RawDataParser.getContentStringByTagName(content, "Parameter");
                    app.Orientation = RawDataParser.getContentStringByTagName(content, "Orientation");
                    result = app;
                    break;
                }
                case NEWS_FEED: {
                    NewsfeedContentModel news = new NewsfeedContentModel();
                    news.FeedUrl = RawDataParser.getContentStringByTagName(content, "FeedUrl");
                    result = news;
                    break;
                }
                default:
                    // the details screens of the other types load their content themselves
                    result = new ContentItemModel();
                    break;
            }
        }

        // These filter lists are read for every branch, including the unknown-type fallback.
        result.Genres = RawDataParser.getFilterValuesByTagName(content, "Genres");
        result.Tags = RawDataParser.getFilterValuesByTagName(content, "Tags");
        result.AudioLanguages = RawDataParser.getFilterValuesByTagName(content, "AudioLanguages");
        return result;
    }

    /**
     * Reads ./CatalogSettings/Filters/Filter elements with the children Type (ABC, Genre, Tag or
     * Language), Label, Act and EnableOn.
     */
    private static void parseFilters(Node content, NavigationModel navigation) {
        NodeList filters;
        try {
            // A failing query skips filter parsing entirely.
            filters = Helper.getResultByXpath(content, "./CatalogSettings/Filters/Filter");
        } catch (Exception e) {
            return;
        }
        for (int i = 0; filters != null && i < filters.getLength(); i++) {
            Node node = filters.item(i);
            try {
                FilterModel filter = new FilterModel();
                // Example: a Type text of " genre " becomes GENRE before valueOf. Upper-casing
                // with Locale.US keeps the result independent of the device language; a name
                // outside EnumFilterType, or a missing Type, throws and only this filter is
                // skipped.
                filter.setFilterType(EnumFilterType.valueOf(RawDataParser.getContentStringByTagName(node, "Type").trim().toUpperCase(Locale.US)));
                filter.setLabel(RawDataParser.getContentStringByTagName(node, "Label"));
                filter.setAct(RawDataParser.getContentStringByTagName(node, "Act"));
                String enableOn = RawDataParser.getContentStringByTagName(node, "EnableOn");
                if (enableOn != null) {
                    // A non-numeric EnableOn throws too and drops the filter, while a missing one
                    // just leaves it unset.
                    filter.setEnableOn(Integer.valueOf(enableOn.trim()));
                }
                navigation.filters.add(filter);
            } catch (Exception e) {
                L.w(TAG, "filter " + i + " not parsed: " + e.getMessage());
            }
        }
    }

    private static long parseLong(String value) {
        try {
            // A null value lands in the catch as well, since trim on null throws, so missing text
            // also yields 0.
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static double parseDouble(String value) {
        try {
            // Same rule as parseLong: missing or malformed text reads as 0.0.
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

}
