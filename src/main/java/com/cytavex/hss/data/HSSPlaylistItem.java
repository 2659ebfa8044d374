/*
 * Describes one playable entry: a content source plus its DRM, header, subtitle and playback
 * options. Each factory creates a fresh item and sets only its own source fields, whether token,
 * URL, URL with license data, or download id. Everything else keeps the constructor defaults until
 * a setter changes it. Getters return the stored maps and lists themselves, not copies, so
 * changing them changes the item.
 */
package com.cytavex.hss.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HSSPlaylistItem
{
    private int bonusDRMTime;
    private boolean canSeek;
    private ArrayList<Integer> drmPreferences;
    private long downloadId;
    private boolean forceLocalMode;
    private ArrayList<String> headers;
    private String licenseCustomData;
    private HashMap<String, String> licenseHeaders;
    private String licenseUrl;
    private String marlinLicenseToken;
    private long maxVideoBitrate;
    private String playreadyLicenseCustomData;
    private String playreadyLicenseUrl;
    private HashMap<String, String> playerParameters;
    private int startPosition;
    private boolean subtitlesOptional;
    private String subtitlesUrl;
    private String token;
    private String url;
    private String userAgent;
    private String widevineCustomData;
    private String widevineLicenseUrl;

    /**
     * Private so that items are made only through the factories. Fields not assigned here, such as
     * subtitlesOptional and drmPreferences, keep Java defaults (false and null).
     */
    private HSSPlaylistItem() {
        super();
        this.token = null;
        this.url = null;
        this.licenseUrl = null;
        this.licenseCustomData = null;
        this.subtitlesUrl = null;
        this.widevineLicenseUrl = null;
        this.widevineCustomData = null;
        this.playreadyLicenseUrl = null;
        this.playreadyLicenseCustomData = null;
        this.marlinLicenseToken = null;
        // Both maps start empty and non-null, so addLicenseHeader and getLicenseHeader work
        // straight away. setPlayerParameters(null) would later make getPlayerParameters return
        // null.
        this.licenseHeaders = new HashMap<String, String>();
        this.playerParameters = new HashMap<String, String>();
        this.headers = null;
        // -1 stays in place for items not created by createWithDownloadId.
        this.downloadId = -1L;
        this.canSeek = true;
        this.startPosition = 0;
        // Returned by getBonusDRMTime unless setBonusDRMTime overrides it.
        this.bonusDRMTime = 86400000;
        this.forceLocalMode = false;
        this.maxVideoBitrate = 0L;
        this.userAgent = null;
    }

    public static HSSPlaylistItem createWithToken(final String token) {
        final HSSPlaylistItem hssPlaylistItem = new HSSPlaylistItem();
        hssPlaylistItem.token = token;
        return hssPlaylistItem;
    }

    public static HSSPlaylistItem createWithUrl(final String url) {
        final HSSPlaylistItem hssPlaylistItem = new HSSPlaylistItem();
        hssPlaylistItem.url = url;
        return hssPlaylistItem;
    }

    /**
     * Sets the generic license URL and custom data. The Widevine and PlayReady fields remain null
     * and have their own setters.
     */
    public static HSSPlaylistItem createWithUrls(final String url, final String licenseUrl, final String licenseCustomData) {
        final HSSPlaylistItem hssPlaylistItem = new HSSPlaylistItem();
        hssPlaylistItem.url = url;
        hssPlaylistItem.licenseUrl = licenseUrl;
        hssPlaylistItem.licenseCustomData = licenseCustomData;
        return hssPlaylistItem;
    }

    public static HSSPlaylistItem createWithDownloadId(final long downloadId) {
        final HSSPlaylistItem hssPlaylistItem = new HSSPlaylistItem();
        hssPlaylistItem.downloadId = downloadId;
        return hssPlaylistItem;
    }

    /**
     * Replaces the map rather than merging into it, and keeps the caller's instance.
     */
    public void setPlayerParameters(final HashMap<String, String> playerParameters) {
        this.playerParameters = playerParameters;
    }

    public HashMap<String, String> getPlayerParameters() {
        return this.playerParameters;
    }

    public String token() {
        return this.token;
    }

    public String url() {
        return this.url;
    }

    public void setWidevineLicenseUrl(final String widevineLicenseUrl) {
        this.widevineLicenseUrl = widevineLicenseUrl;
    }

    public void setWidevineCustomData(final String widevineCustomData) {
        this.widevineCustomData = widevineCustomData;
    }

    public String getWidevineCustomData() {
        return this.widevineCustomData;
    }

    public void setPlayreadyLicenseUrlAndCustomData(final String playreadyLicenseUrl, final String playreadyLicenseCustomData) {
        this.playreadyLicenseUrl = playreadyLicenseUrl;
        this.playreadyLicenseCustomData = playreadyLicenseCustomData;
    }

    public String getPlayreadyLicenseUrl() {
        return this.playreadyLicenseUrl;
    }

    public String getPlayreadyLicenseCustomData() {
        return this.playreadyLicenseCustomData;
    }

    public String getWidevineLicenseUrl() {
        return this.widevineLicenseUrl;
    }

    public void setMarlinLicenseToken(final String marlinLicenseToken) {
        this.marlinLicenseToken = marlinLicenseToken;
    }

    public String getMarlinLicenseToken() {
        return this.marlinLicenseToken;
    }

    public void setSubtitlesUrl(final String subtitlesUrl) {
        this.subtitlesUrl = subtitlesUrl;
    }

    public String getSubtitlesUrl() {
        return this.subtitlesUrl;
    }

    public boolean areSubtitlesOptional() {
        return this.subtitlesOptional;
    }

    public void setSubtitlesOptional(final boolean subtitlesOptional) {
        this.subtitlesOptional = subtitlesOptional;
    }

    public String licenseUrl() {
        return this.licenseUrl;
    }

    public String licenseCustomData() {
        return this.licenseCustomData;
    }

    public long downloadId() {
        return this.downloadId;
    }

    public boolean canSeek() {
        return this.canSeek;
    }

    public void setCanSeek(final boolean canSeek) {
        this.canSeek = canSeek;
    }

    /**
     * Same field that getStartPosition and startPosition both return.
     */
    public void setStartPosition(final int startPosition) {
        this.startPosition = startPosition;
    }

    public int getStartPosition() {
        return this.startPosition;
    }

    public void setBonusDRMTime(final int bonusDRMTime) {
        this.bonusDRMTime = bonusDRMTime;
    }

    public int getBonusDRMTime() {
        return this.bonusDRMTime;
    }

    public int startPosition() {
        return this.startPosition;
    }

    /**
     * A repeated name replaces the earlier value, since entries go into a HashMap.
     */
    public void addLicenseHeader(final String s, final String s2) {
        this.licenseHeaders.put(s, s2);
    }

    /**
     * Stored separately from licenseHeaders; allHeaders does not include these.
     */
    public void setFilteredHeaders(final ArrayList<String> headers) {
        this.headers = headers;
    }

    public String getLicenseHeader(final String s) {
        return this.licenseHeaders.get(s);
    }

    public HashMap<String, String> getLicenseHeaders() {
        return this.licenseHeaders;
    }

    public ArrayList<String> getFilteredHeaders() {
        return this.headers;
    }

    /**
     * Returns the same license-header map as getLicenseHeaders, seen as a Map.
     */
    public Map<String, String> allHeaders() { return this.licenseHeaders; }

    public void setDRMPreferences(final ArrayList<Integer> drmPreferences) {
        this.drmPreferences = drmPreferences;
    }

    /**
     * Null until setDRMPreferences is called, and callers must handle that.
     */
    public List<Integer> getDRMPreferences() {
        return this.drmPreferences;
    }

    public boolean forceLocalMode() {
        return this.forceLocalMode;
    }

    public void setForceLocalMode(final boolean forceLocalMode) {
        this.forceLocalMode = forceLocalMode;
    }

    public long getMaxVideoBitrate() {
        return this.maxVideoBitrate;
    }

    /**
     * Defaults to 0 in the constructor.
     */
    public void setMaxVideoBitrate(final long maxVideoBitrate) {
        this.maxVideoBitrate = maxVideoBitrate;
    }

    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return this.userAgent;
    }
}
