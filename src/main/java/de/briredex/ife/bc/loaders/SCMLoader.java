/*
 * Downloads an XML configuration document from the URL held by UrlManager.I and maps it, through
 * XPath queries, onto a new Scm instance and onto static fields of Scm and FE. The loader
 * framework calls onStartLoading, which forces loadInBackground; that method issues the GET, and
 * only a 200 response reaches handleResponse. handleResponse reads each section inside its own
 * try, so a missing or malformed section leaves its fields untouched while later sections still
 * run. The domain is read first because every composed URL embeds it, and later service URLs are
 * appended to base URLs built earlier, so that order must be kept.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.text.TextUtils;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumParentControlModuleType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.ResourceFileHelper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.CardModel;
import de.briredex.ife.bc.model.LanguageModel;
import de.briredex.ife.bc.model.ParentControlModel;
import de.briredex.ife.bc.model.RestrictionModel;
import de.briredex.ife.bc.model.Scm;
import de.briredex.ife.bc.model.ThemeModel;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads an Scm on a background thread and reports outcomes through the inherited code field,
 * setExceptionMessage and setErrorMessage; it returns null whenever no document could be parsed.
 */
@Deprecated
public class SCMLoader extends BaseLoader<Scm> {

    /**
     * Passed as the tag argument to the L calls and to setErrorMessage.
     */
    protected static final String TAG = "SCMLoader";

    /**
     * Each message path is used twice: in handleResponse it selects a Settings element by its
     * messagePath attribute, and in parseGlobalSettings it chooses which key table applies.
     * Changing a value here changes both places.
     */
    private static final String MESSAGE_PATH_GLOBAL_HOST = "Global/Host";
    private static final String MESSAGE_PATH_GLOBAL_INFO = "Global/Info";
    private static final String MESSAGE_PATH_GLOBAL_FLIGHT_INFO = "Global/FlightInfo";
    /**
     * Set once in the constructor, so later changes to UrlManager.I.Scm() do not affect a loader
     * that already exists.
     */
    private String url;

    public SCMLoader(Context context) {
        super(context);
        // Ensures a Scm object exists before its atomServiceScmUrl is read; without
        // generateDefaultScm the next statement would dereference null.
        if (UrlManager.I.Scm() == null) {
            UrlManager.I.generateDefaultScm(context);
        }
        url = UrlManager.I.Scm().atomServiceScmUrl;
    }

    @Override
    protected void onStartLoading() {
        // Forces a fresh load every time loading starts; no earlier result is delivered from a
        // cache here.
        forceLoad();
    }

    @Override
    public Scm loadInBackground() {
        // Stays null if execute throws, which skips all status handling and makes the method
        // return null.
        HttpResponse response = null;

        L.d(TAG, "SCMLoader.loadInBackground");

        DefaultHttpClient client = AsiHttpRequestManager.getClient();

        // Every request failure, including an invalid URL that raises IllegalArgumentException, is
        // recorded via setExceptionMessage instead of being thrown to the caller.
        try {
            HttpGet httpGet = new HttpGet(url);

            response = client.execute(httpGet);
        } catch (ClientProtocolException e) {
            setExceptionMessage(e);
        } catch (IOException e) {
            setExceptionMessage(e);
        } catch (IllegalArgumentException e) {
            setExceptionMessage(e);
        } catch (Exception e) {
            setExceptionMessage(e);
        }

        // code is stored before the switch, so the status is available even when the body is never
        // parsed.
        if (response != null) {
            //Get Status Code
            code = response.getStatusLine().getStatusCode();

            // Read Content.
            HttpEntity entity = response.getEntity();
            // Only 200 leads to parsing. 401, 403 and 404 get dedicated messages, every other
            // status goes to default, and all of these paths end in return null.
            switch (code) {
                case HttpStatus.SC_OK:
                    try {
                        // Any exception raised while parsing is recorded, and control then falls
                        // through to return null.
                        return handleResponse(entity);
                    } catch (IllegalStateException e) {
                        setExceptionMessage(e);
                    } catch (IOException e) {
                        setExceptionMessage(e);
                    } catch (JSONException e) {
                        setExceptionMessage(e);
                    } catch (ParserConfigurationException e) {
                        setExceptionMessage(e);
                    } catch (SAXException e) {
                        setExceptionMessage(e);
                    } catch (Exception e) {
                        setExceptionMessage(e);
                    }
                    break;
                case HttpStatus.SC_UNAUTHORIZED:
                    setErrorMessage(TAG, "Oops! We need new authentication cause we get " + code + " in ContentItemLoader.");
                    break;
                case HttpStatus.SC_FORBIDDEN:
                case HttpStatus.SC_NOT_FOUND:
                    setErrorMessage(TAG, "Item is not found or restricted by platform with response code: " + code + " in ContentItemLoader.");
                    break;
                default:
                    setErrorMessage(TAG, "Oops! Something went wrong in ContentItemLoader. StatusCode is: " + code);
                    break;
            }
        }

        return null;
    }

    /**
     * Builds a DOM from the response stream and fills an Scm from it. The method throws only when
     * the document itself cannot be built or parsed, or when a lookup outside a catch-all block
     * fails; errors inside individual value reads are caught per section.
     */
    private Scm handleResponse(HttpEntity entity) throws IllegalStateException, IOException, JSONException, ParserConfigurationException, SAXException {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Turns off external general and parameter entities before building the parser. If the
        // factory rejects these features, it keeps its defaults and parsing proceeds.
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features; keep its defaults
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(new InputSource(entity.getContent()));
        // normalize merges adjacent text nodes, so each text() query below returns the whole value
        // in item(0).
        doc.getDocumentElement().normalize();

        // tmp is scratch storage shared by many sections; each use assigns it before reading.
        String tmp = "";
        Scm scm = new Scm();

        // When the Name element is absent, item(0) returns null and the call throws. scm.domain
        // then keeps its initial value, and that value appears inside every URL composed below.
        try {
            NodeList nodes = Helper.getResultByXpath(doc, "//Domain/Name/text()");
            scm.domain = nodes.item(0).getNodeValue();
        } catch (Exception ex) {
            L.w("scm.domain change failed: " + ex.getMessage());
        }

        // global settings (tail number, flight session id etc.) are read first
        try {
            // Each Settings block is located by its messagePath and passed to parseGlobalSettings
            // with the same constant. A failure in one block does not stop the next.
            Node host = Helper.getRawDataByXPath(doc, "//GlobalSettings/Settings[@messagePath='" + MESSAGE_PATH_GLOBAL_HOST + "']");
            parseGlobalSettings(host, MESSAGE_PATH_GLOBAL_HOST);
        } catch (Exception ex) {
            L.w("failed while reading " + MESSAGE_PATH_GLOBAL_HOST + " settings: " + ex.getMessage());
        }

        try {
            // The Info block is parsed after Host, but the two write disjoint FE fields, so their
            // relative order does not change the results.
            Node Info = Helper.getRawDataByXPath(doc, "//GlobalSettings/Settings[@messagePath='" + MESSAGE_PATH_GLOBAL_INFO + "']");
            parseGlobalSettings(Info, MESSAGE_PATH_GLOBAL_INFO);
        } catch (Exception ex) {
            L.w("failed while reading " + MESSAGE_PATH_GLOBAL_INFO + " settings: " + ex.getMessage());
        }

        try {
            Node FlightInfo = Helper.getRawDataByXPath(doc, "//GlobalSettings/Settings[@messagePath='" + MESSAGE_PATH_GLOBAL_FLIGHT_INFO + "']");
            parseGlobalSettings(FlightInfo, MESSAGE_PATH_GLOBAL_FLIGHT_INFO);
        } catch (Exception ex) {
            L.w("failed while reading " + MESSAGE_PATH_GLOBAL_FLIGHT_INFO + " settings: " + ex.getMessage());
        }

        try {
            // Collects every attribute of FrontendServices and keeps only scheme, subdomain and
            // port; a missing attribute stays empty.
            NodeList nodes = Helper.getResultByXpath(doc, "//Sites/FrontendServices/@*");
            String subdomain = "";
            String port = "";
            String scheme = "";

            for (int i = 0; i < nodes.getLength(); ++i) {
                if (nodes.item(i).getNodeName().equals("scheme")) {
                    scheme = nodes.item(i).getNodeValue();
                } else if (nodes.item(i).getNodeName().equals("subdomain")) {
                    subdomain = nodes.item(i).getNodeValue();
                } else if (nodes.item(i).getNodeName().equals("port")) {
                    port = nodes.item(i).getNodeValue();
                }
            }

            if (scheme.equals("")) {
                scheme = "http://";
            } else {
                scheme += "://";
            }
            if (!port.equals("")) {
                port = ":" + port;
            }
            scm.atomServiceUrl = String.format("%s%s.%s%s/", scheme, subdomain, scm.domain, port);
        } catch (Exception ex) {
            L.w("scm.atomServiceUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList nodes = Helper.getResultByXpath(doc, "//Sites/FrontendServices/SCMUrl/text()");
            tmp = nodes.item(0).getNodeValue();
            scm.atomServiceScmUrl = String.format("%s%s?ac=%s", scm.atomServiceUrl, tmp, FE.FRONTEND_SUPPORTED_AIRLINE_CODE.toLowerCase(Locale.US));
        } catch (Exception ex) {
            L.w("scm.atomServiceScmUrl change failed: " + ex.getMessage());
        }

        // Each service path is appended to atomServiceUrl without inserting a slash, so a value
        // that starts with "/" yields a double slash. If atomServiceUrl was not built, its
        // previous value is used as the prefix.
        try {
            NodeList nodes = Helper.getResultByXpath(doc, "//Sites/FrontendServices/TelemetryUrl/text()");
            tmp = nodes.item(0).getNodeValue();
            scm.atomServiceTelemetryUrl = String.format("%s%s", scm.atomServiceUrl, tmp);
        } catch (Exception ex) {
            L.w("scm.atomServiceTelemetryUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList nodes = Helper.getResultByXpath(doc, "//Sites/FrontendServices/SearchUrl/text()");
            tmp = nodes.item(0).getNodeValue();
            scm.atomServiceSearchUrl = String.format("%s%s", scm.atomServiceUrl, tmp);
        } catch (Exception ex) {
            L.w("scm.atomServiceSearchUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList nodes = Helper.getResultByXpath(doc, "//Sites/FrontendServices/ShopUrl/text()");
            tmp = nodes.item(0).getNodeValue();
            scm.atomServiceShopUrl = String.format("%s%s", scm.atomServiceUrl, tmp);
        } catch (Exception ex) {
            L.w("scm.atomServiceShopUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList nodes = Helper.getResultByXpath(doc, "//Sites/FrontendServices/ChatUrl/text()");
            tmp = nodes.item(0).getNodeValue();
            scm.atomServiceChatUrl = String.format("%s%s", scm.atomServiceUrl, tmp);
        } catch (Exception ex) {
            L.w("scm.atomServiceChatUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList nodes = Helper.getResultByXpath(doc, "//Sites/FrontendServices/NewsUrl/text()");
            tmp = nodes.item(0).getNodeValue();
            scm.atomServiceNewsUrl = String.format("%s%s", scm.atomServiceUrl, tmp);
        } catch (Exception ex) {
            L.w("scm.atomServiceNewsUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList nodes = Helper.getResultByXpath(doc, "//Sites/FrontendServices/FlightSessionSettingsUrl/text()");
            tmp = nodes.item(0).getNodeValue();
            scm.atomServiceFlightSessionSettingsUrl = String.format("%s%s", scm.atomServiceUrl, tmp);
        } catch (Exception ex) {
            L.w("scm.atomServiceFlightSessionSettingsUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList nodes = Helper.getResultByXpath(doc, "//Sites/FrontendServices/FrontendSettingsUrl/text()");
            tmp = nodes.item(0).getNodeValue();
            scm.atomServiceFrontendSettingsUrl = String.format("%s%s", scm.atomServiceUrl, tmp);
        } catch (Exception ex) {
            L.w("scm.atomServiceFrontendSettingsUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList nodes = Helper.getResultByXpath(doc, "//Sites/FrontendServices/CatalogUrl/text()");
            tmp = nodes.item(0).getNodeValue();
            // Unlike the other service URLs, the catalog URL gets a trailing "/".
            scm.atomServiceCatalogUrl = String.format("%s%s/", scm.atomServiceUrl, tmp);
        } catch (Exception ex) {
            L.w("scm.atomServiceCatalogUrl change failed: " + ex.getMessage());
        }

        // Uses the same attribute assembly as FrontendServices, but the portal URL ends without a
        // slash. For that reason ResourcesUrl below inserts a slash on each side.
        try {
            NodeList nodes = Helper.getResultByXpath(doc, "//Sites/HtmlPortal/@*");
            String subdomain = "";
            String port = "";
            String scheme = "";

            for (int i = 0; i < nodes.getLength(); ++i) {
                if (nodes.item(i).getNodeName().equals("scheme")) {
                    scheme = nodes.item(i).getNodeValue();
                } else if (nodes.item(i).getNodeName().equals("subdomain")) {
                    subdomain = nodes.item(i).getNodeValue();
                } else if (nodes.item(i).getNodeName().equals("port")) {
                    port = nodes.item(i).getNodeValue();
                }
            }

            if (scheme.equals("")) {
                scheme = "http://";
            } else {
                scheme += "://";
            }
            if (!port.equals("")) {
                port = ":" + port;
            }
            scm.atomServiceHtmlUrl = String.format("%s%s.%s%s", scheme, subdomain, scm.domain, port);
        } catch (Exception ex) {
            L.w("scm.atomServiceHtmlUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList nodes = Helper.getResultByXpath(doc, "//Sites/HtmlPortal/ResourcesUrl/text()");
            tmp = nodes.item(0).getNodeValue();
            scm.atomServiceHtmlResoucesUrl = String.format("%s/%s/", scm.atomServiceHtmlUrl, tmp);
        } catch (Exception ex) {
            L.w("scm.atomServiceHtmlResoucesUrl change failed: " + ex.getMessage());
        }

        // Stays empty unless a Throttle whose types attribute contains FE.FRONTEND_AGENT exists.
        // This is a substring test, so the agent name also matches inside a longer type name.
        String videoThrottle = "";
        try {
            // find the designated Throttle subdomain for this frontend agent
            videoThrottle = Helper.getResultByXpathAsString(doc, "//Sites/SmoothStreaming/Throttle[contains(@types, '" + FE.FRONTEND_AGENT + "')]/@subdomain");
        } catch (Exception ex) {
            L.w("scm.atomServiceVideoUrl no Throttle found: " + ex.getMessage());
        }
        // if we get a Throttle sub domain we add that before the normal one
        if (videoThrottle == null || videoThrottle.equals(""))
            videoThrottle = "";
        else
            videoThrottle = videoThrottle + ".";

        try {
            NodeList nodes = Helper.getResultByXpath(doc, "//Sites/SmoothStreaming/@*");
            String subdomain = "";
            String port = "";
            String scheme = "";

            for (int i = 0; i < nodes.getLength(); ++i) {
                if (nodes.item(i).getNodeName().equals("scheme")) {
                    scheme = nodes.item(i).getNodeValue();
                } else if (nodes.item(i).getNodeName().equals("subdomain")) {
                    subdomain = nodes.item(i).getNodeValue();
                } else if (nodes.item(i).getNodeName().equals("port")) {
                    port = nodes.item(i).getNodeValue();
                }
            }

            if (scheme.equals("")) {
                scheme = "http://";
            } else {
                scheme += "://";
            }
            if (!port.equals("")) {
                port = ":" + port;
            }
            // scheme://videoThrottle.subdomain.domain:port/
            scm.atomServiceVideoUrl = String.format("%s%s%s.%s%s/", scheme, videoThrottle, subdomain, scm.domain, port);
        } catch (Exception ex) {
            L.w("scm.atomServiceVideoUrl change failed: " + ex.getMessage());
        }

        try {
            // ProgressiveDownload attributes build atomServiceImageUrl in the same way, with a
            // trailing slash and no throttle prefix.
            NodeList nodes = Helper.getResultByXpath(doc, "//Sites/ProgressiveDownload/@*");
            String subdomain = "";
            String port = "";
            String scheme = "";

            for (int i = 0; i < nodes.getLength(); ++i) {
                if (nodes.item(i).getNodeName().equals("scheme")) {
                    scheme = nodes.item(i).getNodeValue();
                } else if (nodes.item(i).getNodeName().equals("subdomain")) {
                    subdomain = nodes.item(i).getNodeValue();
                } else if (nodes.item(i).getNodeName().equals("port")) {
                    port = nodes.item(i).getNodeValue();
                }
            }

            if (scheme.equals("")) {
                scheme = "http://";
            } else {
                scheme += "://";
            }
            if (!port.equals("")) {
                port = ":" + port;
            }
            scm.atomServiceImageUrl = String.format("%s%s.%s%s/", scheme, subdomain, scm.domain, port);
        } catch (Exception ex) {
            L.w("scm.atomServiceImageUrl change failed: " + ex.getMessage());
        }

        try {
            // A uri attribute is used verbatim, and the first one found ends the search. Otherwise
            // the URL is composed from its parts. No field is set when LicensingService has no
            // attributes.
            NodeList nodesDRM = Helper.getResultByXpath(doc, "//Sites/LicensingService/@*");

            if (nodesDRM != null && nodesDRM.getLength() > 0) {

                boolean urlFound = false;
                // a complete uri attribute takes precedence
                for (int i = 0; i < nodesDRM.getLength(); ++i) {
                    if (nodesDRM.item(i).getNodeName().equals("uri")) {
                        scm.atomServiceDrmUrl = nodesDRM.item(i).getNodeValue();
                        urlFound = true;
                        break;
                    }
                }

                if (!urlFound) {
                    String drmDomain = "";
                    String drmPort = "";
                    String drmScheme = "";
                    String drmPathAndQuery = "";

                    for (int i = 0; i < nodesDRM.getLength(); ++i) {
                        if (nodesDRM.item(i).getNodeName().equals("scheme")) {
                            drmScheme = nodesDRM.item(i).getNodeValue();
                        } else if (nodesDRM.item(i).getNodeName().equals("subdomain")) {
                            drmDomain = nodesDRM.item(i).getNodeValue();
                        } else if (nodesDRM.item(i).getNodeName().equals("port")) {
                            drmPort = nodesDRM.item(i).getNodeValue();
                        } else if (nodesDRM.item(i).getNodeName().equals("pathAndQuery")) {
                            drmPathAndQuery = nodesDRM.item(i).getNodeValue();
                        }
                    }

                    // scheme://subdomain.domain:port pathAndQuery
                    if (drmScheme.equals("")) {
                        drmScheme = "http://";
                    } else {
                        drmScheme += "://";
                    }
                    if (!drmPort.equals("")) {
                        drmPort = ":" + drmPort;
                    }
                    scm.atomServiceDrmUrl = String.format("%s%s.%s%s%s", drmScheme, drmDomain, scm.domain, drmPort, drmPathAndQuery);
                }
            }
        } catch (Exception ex) {
            L.w("scm.atomServiceImageUrl change failed: " + ex.getMessage());
        }

        try {
            // The id attribute is required: a missing id throws and ends the whole loop, which
            // skips all remaining languages. title, selectText and selectButtonText are optional
            // and are simply left unset when absent.
            NodeList nodes = Helper.getResultByXpath(doc, "//LanguageResources/languages/language");
            for (int i = 0; i < nodes.getLength(); ++i) {
                NamedNodeMap attr = nodes.item(i).getAttributes();
                LanguageModel current = new LanguageModel();
                current.guiLanguage = attr.getNamedItem("id").getNodeValue();

                try {
                    current.title = attr.getNamedItem("title").getNodeValue();
                } catch (Exception ex) {
                }

                try {
                    current.text = attr.getNamedItem("selectText").getNodeValue();
                } catch (Exception ex) {
                }

                try {
                    current.buttonText = attr.getNamedItem("selectButtonText").getNodeValue();
                } catch (Exception ex) {
                }

                // The resource element is matched by FE.FRONTEND_AGENT and the language id, and
                // ResourceFileHelper.I resolves a path for FE.FRONTEND_VERSION. A language is
                // added only when that path is non-empty.
                tmp = "//frontend[@type='" + FE.FRONTEND_AGENT + "']/resource[@language='" + current.guiLanguage + "']";
                current.resource = ResourceFileHelper.I.getResourcePath(Helper.getResultByXpath(doc, tmp),
                        FE.FRONTEND_VERSION);
                if (!current.resource.isEmpty()) {
                    scm.uiLanguages.add(current);
                }
                L.i(TAG, "Language: added " + current.resource);
            }
            L.i(TAG, "Language: count " + scm.uiLanguages.size());
        } catch (Exception ex) {
            L.w("scm.uiLanguages change failed: " + ex.getLocalizedMessage());
        }

        try {
            // Every theme is added, even when no file path is found for it. A theme without an id
            // attribute throws and stops the remaining themes.
            NodeList nodes = Helper.getResultByXpath(doc, "//Themes/Theme");
            for (int i = 0; i < nodes.getLength(); ++i) {
                NamedNodeMap a = nodes.item(i).getAttributes();
                ThemeModel current = new ThemeModel();
                current.id = a.getNamedItem("id").getNodeValue();
                // First choice is the file entry matching both FE.FRONTEND_AGENT and
                // FE.FRONTEND_DENSITY, which getThemePath resolves for FE.FRONTEND_VERSION.
                NodeList rs = Helper.getResultByXpath(doc, "//Themes/Theme[@id='" + current.id + "']/files[@frontendType='"
                        + FE.FRONTEND_AGENT + "']/file[@density='" + FE.FRONTEND_DENSITY + "']");
                L.i("theme loaded: " + rs.getLength());

                current.path = ResourceFileHelper.I.getThemePath(rs, FE.FRONTEND_VERSION);

                // fallback: any theme file whose name ends with the density suffix
                if (current.path == null || current.path.equals("")) {
                    // The fallback takes the first file text that ends in ".<density>.zip". With
                    // density "hdpi", "dark.hdpi.zip" matches but "dark.xhdpi.zip" does not,
                    // because the dot before the density is part of the test.
                    rs = Helper.getResultByXpath(doc, "//Themes/Theme[@id='" + current.id + "']/files[@frontendType='"
                            + FE.FRONTEND_AGENT + "']/file");
                    for (int j = 0; j < rs.getLength(); ++j) {
                        L.d(TAG, "theme loaded: compare prefix: " + rs.item(j).getTextContent());
                        String path = rs.item(j).getTextContent();
                        if (!TextUtils.isEmpty(path) && path.endsWith("." + FE.FRONTEND_DENSITY + ".zip")) {
                            current.path = path;
                            break;
                        }
                    }
                }

                L.d(TAG, "theme loaded: prefix: " + FE.FRONTEND_DENSITY);

                L.d(TAG, "theme loaded: " + current.id + " / " + current.path);
                scm.themes.add(current);
            }
        } catch (Exception ex) {
            L.w(TAG, "scm.themes change failed: " + ex);
        }

        try {
            // The module attribute is compared against each enum type string in turn. Without a
            // match, parent.type keeps whatever value ParentControlModel starts with.
            tmp = Helper.getResultByXpathAsString(doc, "//ParentalControl/@module");

            ParentControlModel parent = new ParentControlModel();
            if (tmp.equals(EnumParentControlModuleType.STARTING_CHOICE.getType()))
                parent.type = EnumParentControlModuleType.STARTING_CHOICE;
            else if (tmp.equals(EnumParentControlModuleType.STARTING_CODE.getType()))
                parent.type = EnumParentControlModuleType.STARTING_CODE;
            else if (tmp.equals(EnumParentControlModuleType.PIN.getType()))
                parent.type = EnumParentControlModuleType.PIN;
            else if (tmp.equals(EnumParentControlModuleType.MASTER_PIN.getType()))
                parent.type = EnumParentControlModuleType.MASTER_PIN;
            else if (tmp.equals(EnumParentControlModuleType.NO_PIN.getType()))
                parent.type = EnumParentControlModuleType.NO_PIN;
            L.i("parent control type: " + parent.type.getType());

            // Restrictions are read, and the model is stored on scm, only when the type is not
            // UNKNOWN; otherwise scm.parentControlModule is left unset.
            if (!parent.type.equals(EnumParentControlModuleType.UNKNOWN)) {
                NodeList nodes = Helper.getResultByXpath(doc, "//ParentalControl/Restrictions/Restriction");
                for (int i = 0; i < nodes.getLength(); ++i) {
                    NamedNodeMap a = nodes.item(i).getAttributes();
                    RestrictionModel current = new RestrictionModel();

                    // Each restriction attribute is optional. A missing one leaves its field
                    // unset, and the restriction is still added.
                    try {
                        current.titleResourceId = a.getNamedItem("titleResourceId").getNodeValue();
                    } catch (Exception ex) {
                    }

                    try {
                        // Spaces are removed, so "PG, 12, 16" becomes "PG,12,16".
                        current.rateList = a.getNamedItem("rateList").getNodeValue().replace(" ", "");
                    } catch (Exception ex) {
                    }

                    try {
                        current.code = a.getNamedItem("code").getNodeValue();
                    } catch (Exception ex) {
                    }

                    parent.restrictions.add(current);
                    L.i("restriction: titleResourceId=" + current.titleResourceId + " rateList=" + current.rateList + " code=" + current.code);
                }

                scm.parentControlModule = parent;
            }
        } catch (Exception ex) {
            L.w("scm.parentControl change failed: " + ex.getMessage());
        }

        try {
            // Reads the token of the Token element whose id equals FE.FRONTEND_TYPE. If the lookup
            // throws, FE.DRMToken is left unchanged.
            FE.DRMToken = Helper.getResultByXpathAsString(doc, "//UserTokens/Token[@id='" + FE.FRONTEND_TYPE + "']/@token");
        } catch (Exception ex) {
        }

        // Reset before each parse so that a true from an earlier document does not survive. Only
        // the text "true", in any letter case, sets it again.
        Scm.welcomeScreenOnly = false;
        try {
            Node rawData = Helper.getRawDataByXPath(doc, "//IFEApp[contains(@id,'StartingApp')]");
            if (rawData != null) {
                tmp = Helper.getResultByXpathAsString(rawData, "./DefaultSettings/WelcomeScreenOnly/text()");
                if ("true".equalsIgnoreCase(tmp))
                    Scm.welcomeScreenOnly = true;
            }
        } catch (Exception ex) {
        }
        L.i("Scm loader; Scm.welcomeScreenOnly == " + Scm.welcomeScreenOnly);

        try {
            // Only XPathExpressionException is caught around the Payment lookup. Other exceptions
            // from getRawDataByXPath leave handleResponse and are recorded by loadInBackground,
            // which then returns null. When no Payment app exists, every payment static keeps its
            // previous value.
            Node paymentApp = Helper.getRawDataByXPath(doc, "//IFEApp[contains(@id,'Payment')]");
            if (paymentApp != null) {
                try {
                    tmp = Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/CardValidationMaxTrials/text()");
                    // A missing or non-numeric value, such as "abc", makes parseInt throw, and the
                    // setting becomes -1. The timeout and limit below follow the same rule.
                    Scm.cardValidationMaxRetries = Integer.parseInt(tmp);
                } catch (Exception ex) {
                    Scm.cardValidationMaxRetries = -1;
                }

                try {
                    tmp = Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/PaymentTimeout/text()");
                    Scm.paymentTimeout = Integer.parseInt(tmp);
                } catch (Exception ex) {
                    Scm.paymentTimeout = -1;
                }
                try {
                    tmp = Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/PaymentLimit/text()");
                    Scm.paymentLimit = Double.parseDouble(tmp);
                } catch (Exception ex) {
                    Scm.paymentLimit = -1;
                }
                try {
                    tmp = Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/EmailValidationRegex/text()");
                    // The regex texts are stored unchecked. They are set to null only when the
                    // lookup itself throws.
                    Scm.emailValidationRegex = tmp;
                } catch (Exception ex) {
                    Scm.emailValidationRegex = null;
                }
                try {
                    tmp = Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/PhoneValidationRegex/text()");
                    Scm.phoneValidationRegex = tmp;
                } catch (Exception ex) {
                    Scm.phoneValidationRegex = null;
                }
                try {
                    tmp = Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/ZipValidationRegex/text()");
                    Scm.zipValidationRegex = tmp;
                } catch (Exception ex) {
                    Scm.zipValidationRegex = null;
                }

                try {
                    tmp = Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/SalutationResourceIDs/text()");
                    // The raw text is split by StringHelper.splitByComma, and the field becomes
                    // null when the lookup throws.
                    Scm.salutationResourceIDs = StringHelper.splitByComma(tmp);
                } catch (Exception ex) {
                    Scm.salutationResourceIDs = null;
                }

                try {
                    tmp = Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/PayInCashEnabled/text()");
                    // Boolean.parseBoolean returns true only for "true", ignoring case, and
                    // returns false for anything else, including null.
                    Scm.payInCashEnabled = Boolean.parseBoolean(tmp);
                } catch (Exception ex) {
                    Scm.payInCashEnabled = false;
                }

                // Cards
                try {
                    // type and validPrefixes must be present. validLengths is read from the
                    // attribute of that name, or from "validLenghts" when it is absent. A card
                    // rejected by CardModel.instance with InvalidParameterException is skipped on
                    // its own, but a missing attribute throws NullPointerException and ends card
                    // parsing for all the rest.
                    NodeList cards = Helper.getResultByXpath(paymentApp, "./ValidCreditCards/Card");
                    for (int i = 0; i < cards.getLength(); ++i) {
                        NamedNodeMap attr = cards.item(i).getAttributes();
                        try {
                            CardModel card = CardModel.instance(
                                    attr.getNamedItem("type").getNodeValue(),
                                    attr.getNamedItem("validPrefixes").getNodeValue(),
                                    (attr.getNamedItem("validLengths") != null ? attr.getNamedItem("validLengths") : attr.getNamedItem("validLenghts")).getNodeValue());
                            scm.cards.add(card);
                        } catch (InvalidParameterException ex) {
                        }
                    }

                    // Scm.maximumCardLenght is only ever raised here, never reset, so it holds the
                    // largest length seen across all parses. For example, lengths 13 and 16 with a
                    // prior value of 0 leave 16. A non-numeric length throws and ends this loop.
                    for (CardModel card : scm.cards) {
                        if (card.validLengths != null && card.validLengths.length() > 0) {
                            for (String lenght : card.lenghts()) {
                                int current = Integer.parseInt(lenght);
                                if (Scm.maximumCardLenght < current) {
                                    Scm.maximumCardLenght = current;
                                }
                            }
                        }

                        L.i("card with type[" + card.cardType + "] prefixes[" + card.validPrefixes + "] lenghts[" + card.validLengths + "]");
                    }

                } catch (Exception ex) {
                    L.w("cards parsing failed exception[" + ex.getClass().getSimpleName() + "]: " + ex.getMessage());
                }
            }
        } catch (XPathExpressionException ex) {
            L.e(TAG, "payment settings are not available in scm file.");
        }

        try {
            // Each connection setting is parsed independently and set to -1 when missing or not an
            // integer. When the lookup yields null, the whole block is skipped and earlier values
            // remain.
            Node rawData = Helper.getRawDataByXPath(doc, "//Host/Connection");
            if (rawData != null) {
                try {
                    tmp = Helper.getResultByXpathAsString(rawData, "./ReceiveBufferSize/text()");
                    Scm.atomServiceReceiveBufferSize = Integer.parseInt(tmp);
                } catch (Exception ex) {
                    Scm.atomServiceReceiveBufferSize = -1;
                }

                try {
                    tmp = Helper.getResultByXpathAsString(rawData, "./SendBufferSize/text()");
                    Scm.atomServiceSendBufferSize = Integer.parseInt(tmp);
                } catch (Exception ex) {
                    Scm.atomServiceSendBufferSize = -1;
                }

                try {
                    tmp = Helper.getResultByXpathAsString(rawData, "./OpenTimeout/text()");
                    Scm.atomServiceConnectionOpenTimeout = Integer.parseInt(tmp);
                } catch (Exception ex) {
                    Scm.atomServiceConnectionOpenTimeout = -1;
                }
                try {
                    tmp = Helper.getResultByXpathAsString(rawData, "./SendTimeout/text()");
                    Scm.atomServiceConnectionSendTimeout = Integer.parseInt(tmp);
                } catch (Exception ex) {
                    Scm.atomServiceConnectionSendTimeout = -1;
                }
                try {
                    tmp = Helper.getResultByXpathAsString(rawData, "./ReceiveTimeout/text()");
                    Scm.atomServiceConnectionReceiveTimeout = Integer.parseInt(tmp);
                } catch (Exception ex) {
                    Scm.atomServiceConnectionReceiveTimeout = -1;
                }
                try {
                    tmp = Helper.getResultByXpathAsString(rawData, "./PingInterval/text()");
                    Scm.atomServiceConnectionPingInterval = Integer.parseInt(tmp);
                } catch (Exception ex) {
                    Scm.atomServiceConnectionPingInterval = -1;
                }
                try {
                    tmp = Helper.getResultByXpathAsString(rawData, "./ReconnectInterval/text()");
                    Scm.atomServiceConnectionReconnectInterval = Integer.parseInt(tmp);
                } catch (Exception ex) {
                    Scm.atomServiceConnectionReconnectInterval = -1;
                }
                try {
                    tmp = Helper.getResultByXpathAsString(rawData, "./MaxReconnectRetries/text()");
                    Scm.atomServiceConnectionMaxReconnectRetries = Integer.parseInt(tmp);
                } catch (Exception ex) {
                    Scm.atomServiceConnectionMaxReconnectRetries = -1;
                }
                try {
                    tmp = Helper.getResultByXpathAsString(rawData, "./ReconnectCycleDetectionMaxPeriod/text()");
                    Scm.atomServiceReconnectCycleDetectionMaxPeriod = Integer.parseInt(tmp);
                } catch (Exception ex) {
                    Scm.atomServiceReconnectCycleDetectionMaxPeriod = -1;
                }
                try {
                    tmp = Helper.getResultByXpathAsString(rawData, "./ReconnectCycleDetectionMaxReconnects/text()");
                    Scm.atomServiceReconnectCycleDetectionMaxReconnects = Integer.parseInt(tmp);
                } catch (Exception ex) {
                    Scm.atomServiceReconnectCycleDetectionMaxReconnects = -1;
                }

            }
        } catch (XPathExpressionException ex) {
            L.e(TAG, "Host/Connection settings are not available in scm file.");
        }

        try {
            // Handled the same way as Host/Connection: a null node skips the block and leaves
            // earlier values.
            Node rawData = Helper.getRawDataByXPath(doc, "//Host/Telemetry/DefaultSettings");
            if (rawData != null) {

                try {
                    tmp = Helper.getResultByXpathAsString(rawData, "./DebugLevel/text()");
                    // Unlike the other numeric settings, a missing or invalid DebugLevel leaves
                    // scm.logLevel unchanged instead of setting -1.
                    scm.logLevel = Integer.parseInt(tmp);
                    L.i(String.format(Locale.ENGLISH, "scm log level: %d", scm.logLevel));
                } catch (Exception ex) {
                    L.w("scm.logLevel not found: " + ex.getMessage());
                }

                try {
                    tmp = Helper.getResultByXpathAsString(rawData, "./PostInterval/text()");
                    Scm.atomServiceTelemetryPostInterval = Integer.parseInt(tmp);
                } catch (Exception ex) {
                    Scm.atomServiceTelemetryPostInterval = -1;
                }
            }
        } catch (XPathExpressionException ex) {
            L.e(TAG, "Telemetry defaultSettings are not available in scm file.");
        }

        // scm flag that controls whether the standard android volume control is enabled
        try {
            // A null Settings node leaves Scm.volumeControlEnabled at its previous value.
            Node rawData = Helper.getRawDataByXPath(doc, "//SoftwareConfigurationManifest/Host/Settings");
            if (rawData != null) {

                try {
                    tmp = Helper.getResultByXpathAsString(rawData, "./VolumeControl/text()");
                    // Volume control stays on for any value other than "off" in any letter case,
                    // including an empty or null value. If the lookup throws, it is forced on.
                    Scm.volumeControlEnabled = !"off".equalsIgnoreCase(tmp);
                    L.i("scm volume control " + (Scm.volumeControlEnabled ?  "enabled" : "disabled") );
                } catch (Exception ex) {
                    L.w("scm.logLevel not found: " + ex.getMessage());
                    Scm.volumeControlEnabled = true;
                }
            }
        } catch (XPathExpressionException ex) {
            L.e(TAG, "Telemetry defaultSettings are not available in scm file.");
        }

        scm.toString();

        // Returned whenever the document parsed, even if every section failed, so callers may
        // receive a partly filled Scm instead of null.
        return scm;

    }

    /**
     * Get the settings from the "Setting" child elements of a "Settings" node.
     *
     * @param settings MessagePath element in scm.xml.
     */
    private void parseGlobalSettings(Node settings, String messagePath) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {

        // Each Setting child must carry both key and value attributes. A missing attribute throws
        // out of this method, and the caller's catch then skips the rest of that block.
        NodeList list = Helper.getResultByXpath(settings, "./Setting");

        if (list == null || list.getLength() <= 0)
            return;

        for (int i = 0; i < list.getLength(); ++i) {
            NamedNodeMap nodeMap = list.item(i).getAttributes();
            String key = nodeMap.getNamedItem("key").getNodeValue();
            String value = nodeMap.getNamedItem("value").getNodeValue();

            L.i(TAG, "setting: key[" + key + "] value[" + value + "]");

            // The messagePath selects which key table applies, and unknown keys are ignored.
            // String values are written through their setters only when they differ from what FE
            // already holds.
            if (MESSAGE_PATH_GLOBAL_HOST.equals(messagePath)) {
                // CatalogInstance also clears FE.waitForInstanceName and sets
                // FE.IsInstanceNameRecieved, even when the value equals the current one.
                if ("CatalogInstance".equals(key)) {
                    if (!FE.receivedInstanceName().equals(value))
                        FE.setReceivedInstanceName(value);
                    FE.waitForInstanceName = false;
                    FE.IsInstanceNameRecieved = true;
                } else if ("SESSION-ID".equals(key)) {
                    if (!FE.flightSessionId().equals(value))
                        FE.setFlightSessionId(value);
                } else if ("Shopping".equals(key)) {
                    // The shopping timestamp is refreshed on every receipt, whereas the AVoD
                    // timestamp below changes only when the flag actually flips.
                    FE.ShopChangeReceiveTimestamp = System.currentTimeMillis();
                    FE.Shop_ON = "On".equalsIgnoreCase(value);
                } else if ("AC-TYPE-ID".equals(key)) {
                    if (!FE.AcTypeId().equals(value))
                        FE.setAcTypeId(value);
                } else if ("AC-TAIL-NUMBER".equals(key)) {
                    if (!FE.AcTileNumber().equals(value))
                        FE.setAcTileNumber(value);
                } else if ("Chat".equals(key)) {
                    // These switches compare "On" ignoring case, so "on" and "ON" enable them and
                    // any other value disables them.
                    FE.Chat_ON = "On".equalsIgnoreCase(value);
                } else if ("BoardConnect".equals(key)) {
                    FE.boardConnect_ON = "On".equalsIgnoreCase(value);
                } else if ("News".equals(key)) {
                    FE.News_ON = "On".equalsIgnoreCase(value);
                } else if ("AVoD".equals(key)) {
                    // Comparing before writing keeps FE.AvodChangeReceiveTimestamp at the time of
                    // the last real change, so repeated "On" messages leave it untouched.
                    boolean newAvodOn = "On".equalsIgnoreCase(value);
                    if (FE.AVoD_ON != newAvodOn) {
                        FE.AvodChangeReceiveTimestamp = System.currentTimeMillis();
                        FE.AVoD_ON = newAvodOn;
                    }
                } else if ("PA".equals(key)) {
                    boolean newPaOn = "On".equalsIgnoreCase(value);
                    if (FE.PublicAnnouncementInProgress != newPaOn) {
                        FE.PublicAnnouncementInProgress = newPaOn;
                    }
                } else if ("DATE".equals(key)) {
                    if (!FE.flightDate().equals(value))
                        FE.setFlightDate(value);
                } else if ("FLIGHT-NUMBER".equals(key)) {
                    if (!FE.flightNumber().equals(value))
                        FE.setFlightNumber(value);
                } else if ("Massage".equals(key)) {
                    FE.Massage_ON = "On".equalsIgnoreCase(value);
                }
            } else if (MESSAGE_PATH_GLOBAL_INFO.equals(messagePath)) {

                if ("ORIGIN".equals(key)) {
                    if (!FE.origin().equals(value))
                        FE.setOrigin(value);
                } else if ("PHASE-OF-FLIGHT".equals(key)) {
                    if (!FE.PhaseOfFlight().equals(value))
                        FE.setPhaseOfFlight(value);
                } else if ("DESTINATION".equals(key)) {
                    if (!FE.destination().equals(value))
                        FE.setDestination(value);
                }
            } else if (MESSAGE_PATH_GLOBAL_FLIGHT_INFO.equals(messagePath)) {
                // HasEPD compares "On" case-sensitively, unlike the Host switches, so "on" sets
                // FE.hasEPD to false. The received and wait flags are updated whatever the value
                // is.
                if ("HasEPD".equals(key)) {
                    FE.hasEPD = "On".equals(value);
                    FE.IsHasEPDRecieved = true;
                    FE.waitForHasEPD = false;
                }
            }
        }
    }

}
