package de.briredex.ife.bc.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.Scm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import static de.briredex.ife.bc.FE.*;

/**
 * Builds the URLs used by the front-end from the current {@link Scm}.
 * The base urls used here are:
 *  0. ATOM_SERVICE_URL - used for authentication, search, news feeds, telemetry, settings and parental requests.
 *  1. ATOM_SERVICE_CATALOG_URL - used for navigation in the catalog.
 *  2. ATOM_SERVICE_VIDEO_URL - used for videos.
 *  3. ATOM_SERVICE_IMAGE_URL - used for images and PDF page images.
 *  4. ATOM_SERVICE_HTML_URL - used for microsites.
 *  5. ATOM_SERVICE_HTML_RESOURCES_URL - used for resource folders.
 */
public enum UrlManager {
    /**
     * Single shared instance; every getter reads the Scm last passed to setScm and returns null
     * while none is set.
     */
    I;

    /**
     * The _t value is a fresh random number on each call, so two calls never give the same URL.
     */
    private static final String SUBSCRIBE = "%sife-manager-frontend-settings-sink?_ua=" + FRONTEND_AGENT + "&_c=%s&_au=%s&_t=%s&_mo=PostBody"; // format [ATOM_SERVICE_URL, clientId, token, rand]
    private static final String TELEMETRY = "%stelemetry-sink?_ua=" + FRONTEND_AGENT + "&_c=%s&_au=%s&_t=%s&_mo=PostBody"; // format [ATOM_SERVICE_URL, clientId, token, rand]
    private static final String AUTH_NO_SEAT = "%sauth?_mo=QueryString&_m=Server/Auth&type=" + FRONTEND_TYPE + "&ua=%s&version=%s&id=%s&ac=%s"; //format [ATOM_SERVICE_URL, agent, version, clientId, airlineCode]
    private static final String AUTH_NO_SEAT_WITH_PERSONALISATION = "%sauth?_mo=QueryString&_m=Server/Auth&type=" + FRONTEND_TYPE + "&ua=%s&version=%s&id=%s&ac=%s&is=%s&seat=%s"; //format [ATOM_SERVICE_URL, agent, version, clientId, airlineCode,itenerary,seat]
    private static final String SEARCH = "%ssearch?_k=%s&_l=%s&e=100&_au=%s&_c=%s"; //format [ATOM_SERVICE_URL, query, language,token, clientId]
    private static final String PARENTAL = "parental"; // appended to ATOM_SERVICE_URL
    private static final String NEWS_FEED_URL = "%snews?_au=%s&_m=%s&_url=%s"; //format [ATOM_SERVICE_URL, authToken, method (GetFeed or GetImage), feedURL]
    private static final String AU = "?_au=%s"; // format [Token] - general token string.
    public static boolean didUrlsLoaded = false;
    private static final String HIGH_IMAGE_URL_FORMAT = "PDF-%s/page%d-2048px.png"; //format (folderName, page number)
    private static final String LOW_IMAGE_URL_FORMAT = "PDF-%s/page%d-72.png"; // format (folderName, page number)
    private static final String SHOP = "%s?_ua=" + FRONTEND_AGENT + "&_c=%s&_au=%s&_t=%s&_mo=PostBody"; // format [ATOM_SERVICE_SHOP_URL, clientId, token, rand]
    private static final String CHAT = "%s?_ua=" + FRONTEND_AGENT + "&_c=%s&_au=%s&_t=%s&_mo=PostBody"; // format [ATOM_SERVICE_CHAT_URL, clientId, token, rand]
    private static final String SETTINGS = "%sife-manager-frontend-settings-settings?_ua=" + FRONTEND_AGENT + "&_c=%s&_au=%s&_t=%s&_mo=PostBody"; // format [ATOM_SERVICE_URL, clientId, token, rand]
    
    private Scm mScm;

    public Scm Scm() {
        return mScm;
    }

    public void setScm(Scm scm) {
        this.mScm = scm;
    }

    public String getNoSeatAuthUrl() {
        return mScm != null ? String.format(AUTH_NO_SEAT, mScm.atomServiceUrl, FRONTEND_AGENT, FRONTEND_VERSION, clientId(), FRONTEND_SUPPORTED_AIRLINE_CODE) : null;
    }

    /**
     * Null itinerary or seat is sent as an empty parameter so the format never prints the word
     * "null".
     */
    public String getNoSeatAuthUrlWithPersonalisation(String itenerary, String seat) {
    	itenerary = itenerary==null ? "" : itenerary;
        seat = seat==null ? "" : seat;
        return mScm != null ? String.format(AUTH_NO_SEAT_WITH_PERSONALISATION, mScm.atomServiceUrl, FRONTEND_AGENT, FRONTEND_VERSION,
        		clientId(), FRONTEND_SUPPORTED_AIRLINE_CODE, itenerary, seat) : null;
    }

    public String getSubscribeUrl() {
        return mScm != null ? String.format(SUBSCRIBE, mScm.atomServiceUrl, clientId(), Token(), String.valueOf(Helper.generateRand())) : null;
    }

    public String getTelemetryUrl() {
        return mScm != null ? String.format(TELEMETRY, mScm.atomServiceUrl, clientId(), Token(), String.valueOf(Helper.generateRand())) : null;
    }

    /**
     * Used for Microsites
     */
    public String getMicrositesUrl(String path) {
        return mScm != null ? mScm.atomServiceHtmlUrl + path : null;
    }

    public String getShopUrl() {
        // Unlike chat, the shop URL also needs its own base url; a missing one gives null instead
        // of a URL starting with "null".
        return mScm != null && mScm.atomServiceShopUrl != null ? String.format(SHOP, mScm.atomServiceShopUrl, clientId(), Token(), String.valueOf(Helper.generateRand())) : null;
    }

    public String getChatUrl() {
        return mScm != null ? String.format(CHAT, mScm.atomServiceChatUrl, clientId(), Token(), String.valueOf(Helper.generateRand())) : null;
    }

    public String getSettingsUrl() {
        return mScm != null ? String.format(SETTINGS, mScm.atomServiceUrl, clientId(), Token(), String.valueOf(Helper.generateRand())) : null;
    }

    /**
     * Get URL for navigation in App catalog.
     *
     * @param catalogUrl path appended after the instance name and feed language.
     * @param folder     folder placed directly after the catalog service url, may be empty.
     * @return string url
     */
    public String getNavigationUrl(String catalogUrl, String folder) {

        // Folder and instance name each add a trailing slash only when non-empty, e.g. catalog
        // "c/", folder "f", instance "i", language "en", path "x" gives "c/f/i/en/x". A null
        // folder throws.
        return mScm != null ? mScm.atomServiceCatalogUrl + (folder.isEmpty() ? "" : folder + "/") +
                (receivedInstanceName().equalsIgnoreCase("") ? "" : receivedInstanceName() + "/" + mSelectedLanguage.feedLanguage + "/") + catalogUrl + (IsAuthenticated() ? String.format(AU, Token()) : "") : null;
    }

    /**
     * Should be called for any dirty url (which not start with catalog service url) while navigating to that url.
     *
     * @param catalogUrl dirty static url for feeds which NOT starts with catalog address.
     * @return string url
     */
    public String getDirtyNavigationUrl(String catalogUrl) {
        // No folder, instance name or language is inserted; only the token is appended when
        // authenticated.
        return mScm != null ? mScm.atomServiceCatalogUrl + catalogUrl + (IsAuthenticated() ? String.format(AU, Token()) : "") : null;
    }

    public String getCatalogUrl() {
        return mScm != null ? mScm.atomServiceCatalogUrl : null;
    }

    public String getImageUrl(String path) {
        return mScm != null ? mScm.atomServiceImageUrl + path : null;
    }

    public String getLowResolutionPdfImageUrl(String folder, int currentPage, String bookCatalogId) {
        // The catalog id, when non-empty, becomes an extra path level; e.g. folder "b", page 3, id
        // "k" gives "k/PDF-b/page3-72.png". A null id throws.
        return mScm != null ? mScm.atomServiceImageUrl + (bookCatalogId.isEmpty() ? "" : bookCatalogId + "/") + String.format(LOW_IMAGE_URL_FORMAT, folder, currentPage) : null;
    }

    /**
     * @param folder           name of the folder where files located
     * @param currentPage      page number to download
     * @param bookCatalogPlace not used
     */
    public String getHighResolutionPdfImageUrl(String folder, int currentPage, String bookCatalogPlace) {
        // The third argument is ignored, so high resolution pages never carry the catalog id
        // level.
        return mScm != null ? mScm.atomServiceImageUrl + String.format(HIGH_IMAGE_URL_FORMAT, folder, currentPage) : null;
    }

    public String getVideoUrl(String path) {
        return mScm != null ? mScm.atomServiceVideoUrl + path : null;
    }

    public String getResourceFolder(String folder) {
        // The random _t value makes each resource folder URL unique.
        return mScm != null ? mScm.atomServiceHtmlResoucesUrl + folder + "?_t=" + Helper.generateRand() : null;
    }

    public String getParentalUrl() {
        return mScm != null ? mScm.atomServiceUrl + PARENTAL : null;
    }

    public String getSearchUrl(String query) {
        if (mScm != null) {

            try {
                // On failure the query stays as given and is still passed to Helper.encode below.
                query = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                L.w("unsupported encoding exception in search query: " + e.getMessage());
            }

            return String.format(SEARCH, mScm.atomServiceUrl, Helper.encode(query), mSelectedLanguage.feedLanguage, Token(), clientId());
        }
        return null;
    }

    public String getNewsFeedUrl(String query) {
        return mScm != null ? String.format(NEWS_FEED_URL, mScm.atomServiceUrl, Token(), "GetFeed", escapeNewsFeedUrl(query)) : null;
    }

    public String getNewsFeedImageUrl(String query) {
        return mScm != null ? String.format(NEWS_FEED_URL, mScm.atomServiceUrl, Token(), "GetImage", escapeNewsFeedUrl(query)) : null;
    }

    public String getTokenParameter() {
        // Empty string when not authenticated, so callers can always append the result.
        return FE.IsAuthenticated() ? String.format("?_au=%s", FE.Token()) : "";
    }

    public void generateDefaultScm(Context context) {
        // Cleared here, so URLs count as unloaded until something sets it again.
        didUrlsLoaded = false;
        Scm scm = new Scm();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default domain is stored once, so a domain saved earlier is kept and read back
        // below.
        if (!prefs.contains("de.briredex.ife.keys.pref.domain")) {
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putString("de.briredex.ife.keys.pref.domain", "boardconnect.aero");
            edit.commit();
        }
        scm.domain = PreferenceManager.getDefaultSharedPreferences(context).getString("de.briredex.ife.keys.pref.domain", "boardconnect.aero");
        scm.atomServiceUrl = String.format("http://api.%s/", scm.domain);
        // Only the base service url and the scm url are set; other base urls stay null until a
        // full Scm replaces this one.
        scm.atomServiceScmUrl = scm.atomServiceUrl + "scm?ac=" + FE.FRONTEND_SUPPORTED_AIRLINE_CODE.toLowerCase(Locale.US);
        setScm(scm);
    }

    /*
    Replaces the characters ':', '/', '*' and '?' of the feed url with '_' before it is passed as the _url parameter.
     */
    private String escapeNewsFeedUrl(String url) {
        // Null or empty input gives null, which the format writes as the text "null".
        if (url == null || url.length() == 0) {
            return null;
        }
        return url.replaceAll("\\:", "_").replaceAll("\\/", "_").replaceAll("\\*", "_").replaceAll("\\?","_");
    }
}
