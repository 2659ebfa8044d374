/*
 * Fetches a configuration manifest with an HTTP GET and turns its XML into an Scm object. Along
 * the way it also writes many values into static Scm fields and into FE fields, and those writes
 * outlive the returned object. The request URL comes from getScmUrl, which first asks the URL
 * manager to build a default Scm when it has none stored. parseResponseValues reads the document
 * section by section, most sections in their own try block, so a missing or malformed section is
 * logged and skipped while later sections still run. The domain and the FrontendServices base URL
 * are read early because most later URLs are built from them, and three Global settings blocks are
 * routed through parseGlobalSettings according to their messagePath.
 */
package de.briredex.ife.bc.network;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumParentControlModuleType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.ResourceFileHelper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Volley request typed to Scm. parseResponseValues overrides the base hook that receives the
 * parsed Document, and it must leave the result in responseObject.
 */
public class ScmRequest extends BaseXmlRequest<Scm> {
    protected static final String TAG = "ScmRequest";

    /**
     * Each messagePath constant is used twice: in the XPath predicate that selects a
     * GlobalSettings/Settings block, and in parseGlobalSettings to choose which keys to handle.
     * The two uses must stay identical or that block's keys are silently ignored.
     */
    private static final String MESSAGE_PATH_GLOBAL_HOST = "Global/Host";
    private static final String MESSAGE_PATH_GLOBAL_INFO = "Global/Info";
    private static final String MESSAGE_PATH_GLOBAL_FLIGHT_INFO = "Global/FlightInfo";

    public ScmRequest(Response.Listener<Scm> listener, Response.ErrorListener errorListener) {
        // getScmUrl is evaluated as an argument to the superclass constructor, so the URL is fixed
        // when the request is created; a later change to the stored Scm does not affect a request
        // that already exists.
        super(Request.Method.GET, getScmUrl(), listener, errorListener);
    }


    @Override
    protected void parseResponseValues(Document data) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, InterruptedException, ExecutionException, TimeoutException {
        // A fresh Scm is created for each response. Values written to static Scm fields and to FE
        // below, however, persist beyond this object and overwrite what an earlier parse left
        // there.
        responseObject = new Scm();

        try {
            // The domain is read first because every host-based URL below joins a subdomain and
            // this domain. NodeList.item(0) returns null when the element is absent, so the
            // resulting exception leaves domain at its initial value.
            NodeList n = Helper.getResultByXpath(data,"//Domain/Name/text()");
            responseObject.domain = n.item(0).getNodeValue();
        } catch (Exception ex) {
            L.w("scm.domain change failed: " + ex.getMessage());
        }

        // load global settings
        try {
            // Selects the Settings element whose messagePath attribute equals the constant, for
            // example GlobalSettings/Settings[@messagePath='Global/Host']. An exception from a bad
            // Setting element ends only this block; the Info and FlightInfo blocks still run.
            Node settings = Helper.getRawDataByXPath(data,"//GlobalSettings/Settings[@messagePath='" + MESSAGE_PATH_GLOBAL_HOST + "']");
            parseGlobalSettings(settings, MESSAGE_PATH_GLOBAL_HOST);
        } catch (Exception e) {
            L.w("failed while reading " + MESSAGE_PATH_GLOBAL_HOST + " settings: " + e.getMessage());
        }

        // load global settings
        try {
            Node settings = Helper.getRawDataByXPath(data,"//GlobalSettings/Settings[@messagePath='" + MESSAGE_PATH_GLOBAL_INFO + "']");
            parseGlobalSettings(settings, MESSAGE_PATH_GLOBAL_INFO);
        } catch (Exception e) {
            L.w("failed while reading " + MESSAGE_PATH_GLOBAL_INFO + " settings: " + e.getMessage());
        }

        // load global settings
        try {
            Node settings = Helper.getRawDataByXPath(data,"//GlobalSettings/Settings[@messagePath='" + MESSAGE_PATH_GLOBAL_FLIGHT_INFO + "']");
            parseGlobalSettings(settings, MESSAGE_PATH_GLOBAL_FLIGHT_INFO);
        } catch (Exception e) {
            L.w("failed while reading " + MESSAGE_PATH_GLOBAL_FLIGHT_INFO + " settings: " + e.getMessage());
        }

        /* parse the scm now */
        try {
            // @* returns every attribute of FrontendServices. Only scheme, subdomain and port are
            // used, and any that are missing stay empty strings.
            NodeList n = Helper.getResultByXpath(data, "//Sites/FrontendServices/@*");

            String scheme = "";
            String subdomain = "";
            String port = "";
            for (int i = 0; i < n.getLength(); i++) {
                if (n.item(i).getNodeName().equals("scheme")) {
                    scheme = n.item(i).getNodeValue();
                } else
                if (n.item(i).getNodeName().equals("subdomain")) {
                    subdomain = n.item(i).getNodeValue();
                } else
                if (n.item(i).getNodeName().equals("port")) {
                    port = n.item(i).getNodeValue();
                }
            }

            responseObject.atomServiceUrl = String.format("%s%s.%s%s/",
                    scheme.equals("") ? "http://" : scheme + "://",
                    subdomain,
                    responseObject.domain,
                    port.equals("") ? "" : ":" + port
            );
        } catch (Exception ex) {
            L.w("scm.atomServiceUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList n = Helper.getResultByXpath(data, "//Sites/FrontendServices/SCMUrl/text()");
            responseObject.atomServiceScmUrl = String.format("%s%s?ac=%s", responseObject.atomServiceUrl, n.item(0).getNodeValue(), FE.FRONTEND_SUPPORTED_AIRLINE_CODE.toLowerCase(Locale.US));
        } catch (Exception ex) {
            L.w("scm.atomServiceScmUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList n = Helper.getResultByXpath(data, "//Sites/FrontendServices/TelemetryUrl/text()");
            // Telemetry, search, shop, chat, news, flight session settings and frontend settings
            // URLs all follow the same rule: base URL plus element text, with no separator added.
            // An element text with a leading slash would therefore produce a double slash after
            // the base.
            responseObject.atomServiceTelemetryUrl = String.format("%s%s", responseObject.atomServiceUrl, n.item(0).getNodeValue());

        } catch (Exception ex) {
            L.w("scm.atomServiceTelemetryUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList n = Helper.getResultByXpath(data, "//Sites/FrontendServices/SearchUrl/text()");
            responseObject.atomServiceSearchUrl = String.format("%s%s", responseObject.atomServiceUrl, n.item(0).getNodeValue());

        } catch (Exception ex) {
            L.w("scm.atomServiceSearchUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList n = Helper.getResultByXpath(data, "//Sites/FrontendServices/ShopUrl/text()");
            responseObject.atomServiceShopUrl = String.format("%s%s", responseObject.atomServiceUrl, n.item(0).getNodeValue());

        } catch (Exception ex) {
            L.w("scm.atomServiceShopUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList n = Helper.getResultByXpath(data, "//Sites/FrontendServices/ChatUrl/text()");
            responseObject.atomServiceChatUrl = String.format("%s%s", responseObject.atomServiceUrl, n.item(0).getNodeValue());

        } catch (Exception ex) {
            L.w("scm.atomServiceChatUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList n = Helper.getResultByXpath(data, "//Sites/FrontendServices/NewsUrl/text()");
            responseObject.atomServiceNewsUrl = String.format("%s%s", responseObject.atomServiceUrl, n.item(0).getNodeValue());

        } catch (Exception ex) {
            L.w("scm.atomServiceNewsUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList n = Helper.getResultByXpath(data, "//Sites/FrontendServices/FlightSessionSettingsUrl/text()");
            responseObject.atomServiceFlightSessionSettingsUrl = String.format("%s%s", responseObject.atomServiceUrl, n.item(0).getNodeValue());

        } catch (Exception ex) {
            L.w("scm.atomServiceFlightSessionSettingsUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList n = Helper.getResultByXpath(data, "//Sites/FrontendServices/FrontendSettingsUrl/text()");
            responseObject.atomServiceFrontendSettingsUrl = String.format("%s%s", responseObject.atomServiceUrl, n.item(0).getNodeValue());

        } catch (Exception ex) {
            L.w("scm.atomServiceFrontendSettingsUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList n = Helper.getResultByXpath(data, "//Sites/FrontendServices/CatalogUrl/text()");
            // Unlike the other service URLs, the catalog URL is given a trailing slash, so
            // relative catalog paths can be appended to it directly.
            responseObject.atomServiceCatalogUrl = String.format("%s%s/", responseObject.atomServiceUrl, n.item(0).getNodeValue());

        } catch (Exception ex) {
            L.w("scm.atomServiceCatalogUrl change failed: " + ex.getMessage());
        }

        try {
            // HtmlPortal is read the same way as FrontendServices, but its URL is built without a
            // trailing slash.
            NodeList n = Helper.getResultByXpath(data, "//Sites/HtmlPortal/@*");

            String scheme = "";
            String subdomain = "";
            String port = "";
            for (int i = 0; i < n.getLength(); i++) {
                if (n.item(i).getNodeName().equals("scheme")) {
                    scheme = n.item(i).getNodeValue();
                } else
                if (n.item(i).getNodeName().equals("subdomain")) {
                    subdomain = n.item(i).getNodeValue();
                } else
                if (n.item(i).getNodeName().equals("port")) {
                    port = n.item(i).getNodeValue();
                }
            }

            responseObject.atomServiceHtmlUrl = String.format("%s%s.%s%s",
                    scheme.equals("") ? "http://" : scheme + "://",
                    subdomain,
                    responseObject.domain,
                    port.equals("") ? "" : ":" + port
            );
        } catch (Exception ex) {
            L.w("scm.atomServiceHtmlUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList n = Helper.getResultByXpath(data, "//Sites/HtmlPortal/ResourcesUrl/text()");
            responseObject.atomServiceHtmlResoucesUrl = String.format("%s/%s/", responseObject.atomServiceHtmlUrl, n.item(0).getNodeValue());

        } catch (Exception ex) {
            L.w("scm.atomServiceHtmlResoucesUrl change failed: " + ex.getMessage());
        }

        // throttleUrl stays empty unless a matching Throttle element is found. It must be computed
        // before the video URL, which places it in front of the SmoothStreaming subdomain.
        String throttleUrl = "";
        try {
            // contains() is a substring test on the types attribute, so a Throttle matches
            // whenever its types text contains FE.FRONTEND_AGENT anywhere, even inside a longer
            // list.
            String throttleSubdomain = Helper.getResultByXpathAsString(data, "//Sites/SmoothStreaming/Throttle[contains(@types, '" + FE.FRONTEND_AGENT + "')]/@subdomain");
            if (throttleSubdomain != null && !throttleSubdomain.equals("")) {
                // The trailing dot joins the throttle subdomain to the stream subdomain in the
                // format below.
                throttleUrl = throttleSubdomain + ".";
            }
        } catch (Exception ex) {
            L.w("scm.atomServiceVideoUrl no Throttle found: " + ex.getMessage());
        }

        try {
            NodeList n = Helper.getResultByXpath(data, "//Sites/SmoothStreaming/@*");

            String scheme = "";
            String subdomain = "";
            String port = "";
            for (int i = 0; i < n.getLength(); i++) {
                if (n.item(i).getNodeName().equals("scheme")) {
                    scheme = n.item(i).getNodeValue();
                } else
                if (n.item(i).getNodeName().equals("subdomain")) {
                    subdomain = n.item(i).getNodeValue();
                } else
                if (n.item(i).getNodeName().equals("port")) {
                    port = n.item(i).getNodeValue();
                }
            }

            responseObject.atomServiceVideoUrl = String.format("%s%s%s.%s%s/",
                    scheme.equals("") ? "http://" : scheme + "://",
                    throttleUrl,
                    subdomain,
                    responseObject.domain,
                    port.equals("") ? "" : ":" + port
            );
        } catch (Exception ex) {
            L.w("scm.atomServiceVideoUrl change failed: " + ex.getMessage());
        }

        try {
            NodeList n = Helper.getResultByXpath(data, "//Sites/ProgressiveDownload/@*");

            String scheme = "";
            String subdomain = "";
            String port = "";
            for (int i = 0; i < n.getLength(); i++) {
                if (n.item(i).getNodeName().equals("scheme")) {
                    scheme = n.item(i).getNodeValue();
                } else
                if (n.item(i).getNodeName().equals("subdomain")) {
                    subdomain = n.item(i).getNodeValue();
                } else
                if (n.item(i).getNodeName().equals("port")) {
                    port = n.item(i).getNodeValue();
                }
            }

            // The ProgressiveDownload host is stored as the image URL. It is built with the same
            // scheme default, optional port and trailing slash as the service base URL.
            responseObject.atomServiceImageUrl = String.format("%s%s.%s%s/",
                    scheme.equals("") ? "http://" : scheme + "://",
                    subdomain,
                    responseObject.domain,
                    port.equals("") ? "" : ":" + port
            );
        } catch (Exception ex) {
            L.w("scm.atomServiceImageUrl change failed: " + ex.getMessage());
        }

        /* drm service url is either given as uri or built from its parts */
        String scheme = "";
        String subdomain = "";
        String port = "";
        String pathAndQuery = "";
        try {
            NodeList n = Helper.getResultByXpath(data, "//Sites/LicensingService/@*");
            // atomServiceDrmUrl is written only when LicensingService has at least one attribute;
            // otherwise it keeps its earlier value.
            if (n != null && n.getLength() > 0) {
                boolean urlFound = false;
                for (int i = 0; i < n.getLength(); i++) {
                    // A uri attribute is taken as-is and wins over the separate parts, whatever
                    // order the DOM reports the attributes in.
                    if (n.item(i).getNodeName().equals("uri")) {
                        responseObject.atomServiceDrmUrl = n.item(i).getNodeValue();
                        urlFound = true;
                        break;
                    }
                }

                // Without a uri, the host parts are collected the same way as for the other sites,
                // with pathAndQuery added as a fourth part.
                if (!urlFound) {
                    for (int i = 0; i < n.getLength(); i++) {
                        if (n.item(i).getNodeName().equals("scheme")) {
                            scheme = n.item(i).getNodeValue();
                        } else
                        if (n.item(i).getNodeName().equals("subdomain")) {
                            subdomain = n.item(i).getNodeValue();
                        } else
                        if (n.item(i).getNodeName().equals("port")) {
                            port = n.item(i).getNodeValue();
                        } else
                        if (n.item(i).getNodeName().equals("pathAndQuery")) {
                            pathAndQuery = n.item(i).getNodeValue();
                        }
                    }

                    responseObject.atomServiceDrmUrl = String.format("%s%s.%s%s%s",
                            scheme.equals("") ? "http://" : scheme + "://",
                            subdomain,
                            responseObject.domain,
                            port.equals("") ? "" : ":" + port,
                            pathAndQuery
                    );
                }
            }
        } catch (Exception ex) {
            L.w("scm.atomServiceImageUrl change failed: " + ex.getMessage());
        }

        // load uiLanguages
        try {
            // Each language node becomes a LanguageModel. The id attribute has no try of its own,
            // so a node without id throws into the outer catch, and that ends the loop for all
            // remaining languages as well.
            NodeList n = Helper.getResultByXpath(data, "//LanguageResources/languages/language");
            for (int i = 0; i < n.getLength(); i++) {
                NamedNodeMap attribs = n.item(i).getAttributes();

                LanguageModel language = new LanguageModel();
                language.guiLanguage = attribs.getNamedItem("id").getNodeValue();
                try{
                    // title, selectText and selectButtonText are optional. getNamedItem returns
                    // null for a missing attribute, the call on it throws, and the field keeps its
                    // default.
                    language.title = attribs.getNamedItem("title").getNodeValue();
                }catch (Exception e){
                    // optional attribute
                }
                try {
                    language.text = attribs.getNamedItem("selectText").getNodeValue();
                } catch (Exception ex) {
                    // optional attribute
                }
                try {
                    language.buttonText = attribs.getNamedItem("selectButtonText").getNodeValue();
                } catch (Exception e){
                    // optional attribute
                }
                // Selects this frontend type's resource entries for the language id and passes
                // them, with FE.FRONTEND_VERSION, to the resource helper to get the path.
                language.resource = ResourceFileHelper.I.getResourcePath(Helper.getResultByXpath(data, "//frontend[@type='" + FE.FRONTEND_AGENT + "']/resource[@language='" + language.guiLanguage + "']"), FE.FRONTEND_VERSION);

                // Only languages with a non-empty resource path are added, so the uiLanguages
                // count can be lower than the number of language nodes.
                if (!language.resource.isEmpty()) {
                    responseObject.uiLanguages.add(language);
                }

                L.i(TAG, "Language: added " + language.resource);
            }

            L.i(TAG, "Language: count " + responseObject.uiLanguages.size());
        } catch (Exception ex) {
            L.w("scm.uiLanguages change failed: " + ex.getLocalizedMessage());
        }

        try {
            NodeList n = Helper.getResultByXpath(data, "//Themes/Theme");
            for (int i = 0; i < n.getLength(); i++) {
                NamedNodeMap attribs = n.item(i).getAttributes();

                ThemeModel tm = new ThemeModel();
                // Theme id is required; a theme without id throws into the outer catch, and no
                // further themes are loaded.
                tm.id = attribs.getNamedItem("id").getNodeValue();

                // First choice is the files of this frontend type whose density attribute equals
                // FE.FRONTEND_DENSITY, resolved by the theme-path helper with FE.FRONTEND_VERSION.
                NodeList files = Helper.getResultByXpath(data, "//Themes/Theme[@id='" + tm.id + "']/files[@frontendType='" + FE.FRONTEND_AGENT + "']/file[@density='" + FE.FRONTEND_DENSITY + "']");
                L.i("theme loaded: " + files.getLength());

                tm.path = ResourceFileHelper.I.getThemePath(files, FE.FRONTEND_VERSION);
                // Fallback when no path came back: scan every file of this frontend type and take
                // the first whose text ends with a dot, the density and .zip. With density hdpi,
                // blue.hdpi.zip matches but blue.zip does not.
                if ((tm.path == null) || (tm.path.equals(""))) {
                    files = Helper.getResultByXpath(data, "//Themes/Theme[@id='" + tm.id + "']/files[@frontendType='" + FE.FRONTEND_AGENT + "']/file");
                    for (int j = 0; j < files.getLength(); j++) {
                        L.d(TAG, "theme loaded: compare prefix: " + files.item(j).getTextContent());
                        String path = files.item(j).getTextContent();
                        if (!TextUtils.isEmpty(path) && (path.endsWith("." + FE.FRONTEND_DENSITY + ".zip"))){
                            tm.path = path;
                            break;
                        }
                    }
                }

                L.d(TAG, "theme loaded: prefix: " + FE.FRONTEND_DENSITY);
                L.d(TAG, "theme loaded: " + tm.id + " / " + tm.path);
                // The theme is added even when both lookups found nothing, so a ThemeModel can
                // carry a null or empty path.
                responseObject.themes.add(tm);
            }
        } catch (Exception ex) {
            L.w(TAG, "scm.themes change failed: " + ex);
        }

        try {
            // The module attribute is compared with each enum's type string in turn. A value that
            // matches none leaves model.type at the initial value set by ParentControlModel.
            String moduleType =  Helper.getResultByXpathAsString(data, "//ParentalControl/@module");
            ParentControlModel model = new ParentControlModel();

            if (moduleType.equals(EnumParentControlModuleType.STARTING_CHOICE.getType())) {
                model.type = EnumParentControlModuleType.STARTING_CHOICE;
            } else
            if (moduleType.equals(EnumParentControlModuleType.STARTING_CODE.getType())) {
                model.type = EnumParentControlModuleType.STARTING_CODE;
            } else
            if (moduleType.equals(EnumParentControlModuleType.PIN.getType())) {
                model.type = EnumParentControlModuleType.PIN;
            } else
            if (moduleType.equals(EnumParentControlModuleType.MASTER_PIN.getType())) {
                model.type = EnumParentControlModuleType.MASTER_PIN;
            } else
            if (moduleType.equals(EnumParentControlModuleType.NO_PIN.getType())) {
                model.type = EnumParentControlModuleType.NO_PIN;
            }
            L.i("parent control type: " + model.type.getType());

            // Restrictions are read, and the model stored on responseObject, only for a recognised
            // type; for UNKNOWN, parentControlModule is not assigned here.
            if (!model.type.equals(EnumParentControlModuleType.UNKNOWN)) {
                NodeList n = Helper.getResultByXpath(data, "//ParentalControl/Restrictions/Restriction");
                for (int i = 0; i < n.getLength(); i++) {
                    NamedNodeMap attribs = n.item(i).getAttributes();

                    RestrictionModel restriction = new RestrictionModel();
                    try {
                        restriction.titleResourceId = attribs.getNamedItem("titleResourceId").getNodeValue();
                    } catch (Exception ex) {
                        // optional attribute
                    }
                    try {
                        // Spaces are stripped from rateList, so 12, 16, 18 is stored as 12,16,18.
                        restriction.rateList = attribs.getNamedItem("rateList").getNodeValue().replace(" ", "");
                    } catch (Exception ex) {
                        // optional attribute
                    }
                    try {
                        restriction.code = attribs.getNamedItem("code").getNodeValue();
                    } catch (Exception ex) {
                        // optional attribute
                    }

                    // A restriction is added even when all three of its optional attributes are
                    // missing.
                    model.restrictions.add(restriction);
                    L.i("restriction: titleResourceId=" + restriction.titleResourceId + " rateList=" + restriction.rateList + " code=" + restriction.code);
                }
                responseObject.parentControlModule = model;
            }


        } catch (Exception ex) {
            L.w("scm.parentControl change failed: " + ex.getMessage());
        }

        try {
            // Takes the token of the UserTokens entry whose id equals FE.FRONTEND_TYPE and writes
            // it straight to FE.DRMToken. Any failure is ignored, and the previous token is kept.
            FE.DRMToken = Helper.getResultByXpathAsString(data, "//UserTokens/Token[@id='" + FE.FRONTEND_TYPE + "']/@token");
        } catch (Exception ex) {
        }

        // welcomeScreenOnly is static, so it is reset before reading. Without the reset, a true
        // value from an earlier manifest would survive a manifest that lacks the setting.
        Scm.welcomeScreenOnly = false;
        try {
            Node startingApp = Helper.getRawDataByXPath(data, "//IFEApp[contains(@id,'StartingApp')]");
            if (startingApp != null){
                // Only the text true, in any letter case, turns the flag on; a missing element
                // leaves it false.
                if ("true".equalsIgnoreCase(Helper.getResultByXpathAsString(startingApp, "./DefaultSettings/WelcomeScreenOnly/text()"))){
                    Scm.welcomeScreenOnly = true;
                }
            }
        } catch (Exception ex) {
        }

        L.i("Scm loader; Scm.welcomeScreenOnly == " + Scm.welcomeScreenOnly);

        try {
            // Payment settings come from the first IFEApp whose id contains Payment. Each value is
            // parsed on its own, and a missing or unparsable one is replaced by a sentinel: -1 for
            // numbers, null for strings and lists, false for cash payment. This overwrites any
            // value left by an earlier parse.
            Node paymentApp = Helper.getRawDataByXPath(data, "//IFEApp[contains(@id,'Payment')]");
            if (paymentApp != null){
                try {
                    // Integer.parseInt throws for null or non-numeric text, so an absent or
                    // malformed CardValidationMaxTrials ends up as -1.
                    Scm.cardValidationMaxRetries = Integer.parseInt(Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/CardValidationMaxTrials/text()"));
                } catch (Exception e) {
                    Scm.cardValidationMaxRetries = -1; // use default value;
                }
                try {
                    Scm.paymentTimeout = Integer.parseInt(Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/PaymentTimeout/text()"));
                } catch (Exception e) {
                    Scm.paymentTimeout = -1; // use default value;
                }
                try {
                    Scm.paymentLimit = Double.parseDouble(Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/PaymentLimit/text()"));
                } catch (Exception e) {
                    Scm.paymentLimit = -1; // use default value;
                }
                try {
                    Scm.emailValidationRegex = Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/EmailValidationRegex/text()");
                } catch (Exception e) {
                    Scm.emailValidationRegex = null; // use default value;
                }
                try {
                    Scm.phoneValidationRegex = Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/PhoneValidationRegex/text()");
                } catch (Exception e) {
                    Scm.phoneValidationRegex = null; // use default value;
                }
                try {
                    Scm.zipValidationRegex = Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/ZipValidationRegex/text()");
                } catch (Exception e) {
                    Scm.zipValidationRegex = null; // use default value;
                }
                try {
                    // SalutationResourceIDs is read as one comma-separated text and split by
                    // StringHelper.splitByComma.
                    Scm.salutationResourceIDs = StringHelper.splitByComma(Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/SalutationResourceIDs/text()"));
                } catch (Exception e) {
                    Scm.salutationResourceIDs = null; // use default value;
                }
                try {
                    // Boolean.parseBoolean does not throw; it returns true only for the text true
                    // in any letter case, and any other text, including null, gives false.
                    Scm.payInCashEnabled = Boolean.parseBoolean(Helper.getResultByXpathAsString(paymentApp, "./DefaultSettings/PayInCashEnabled/text()"));
                } catch (Exception e) {
                    Scm.payInCashEnabled = false; // use default value;
                }

                try{
                    // Cards are parsed one at a time. A card that lacks type, validPrefixes or
                    // both length attributes, or that CardModel.instance rejects with
                    // InvalidParameterException, is skipped, and the other cards still load.
                    NodeList cards = Helper.getResultByXpath(paymentApp, "./ValidCreditCards/Card");
                    for (int idx = 0; idx < cards.getLength(); ++idx){
                        NamedNodeMap attributes = cards.item(idx).getAttributes();
                        try {
                            // validLengths is preferred; the attribute spelled validLenghts is
                            // used only when validLengths is absent.
                            responseObject.cards.add(CardModel.instance(
                                    attributes.getNamedItem("type").getNodeValue(),
                                    attributes.getNamedItem("validPrefixes").getNodeValue(),
                                    ((attributes.getNamedItem("validLengths") != null) ?
                                            attributes.getNamedItem("validLengths") :
                                            attributes.getNamedItem("validLenghts")).getNodeValue()
                            ));
                        } catch (InvalidParameterException | NullPointerException ex) {
                            // one card was not parsed correctly
                            // but we shall not fail all the cards because of one
                        }
                    }
                    // Raises Scm.maximumCardLenght to the largest length of any loaded card. It is
                    // not reset in this method, so across parses it can only grow. If lenghts()
                    // yields 13 and 16 for one card and 15 for another, it becomes 16 unless it
                    // was already higher. A non-numeric entry throws into the catch below and
                    // stops the scan.
                    for(CardModel card : responseObject.cards){
                        if ((card.validLengths != null) && (card.validLengths.length() > 0)){
                            for (String l : card.lenghts()){
                                int value = Integer.parseInt(l);
                                if (Scm.maximumCardLenght < value){
                                    Scm.maximumCardLenght = value;
                                }
                            }
                        }
                        L.i("card with type["+card.cardType+"] prefixes["+card.validPrefixes+"] lenghts["+card.validLengths+"]");
                    }
                }catch (Exception e){
                    L.w("cards parsing failed exception["+e.getClass().getSimpleName()+"]: "+e.getMessage());
                }
            }
        } catch (XPathExpressionException e) {
            L.e(TAG, "payment settings are not available in scm file.");
        }

        try {
            // Connection tuning values come from the first Host/Connection element. Each absent or
            // non-numeric value becomes -1 instead of keeping an earlier value; when the element
            // is missing entirely, no field is touched.
            Node connection = Helper.getRawDataByXPath(data, "//Host/Connection");
            if (connection != null){
                try {
                    Scm.atomServiceReceiveBufferSize = Integer.parseInt(Helper.getResultByXpathAsString(connection, "./ReceiveBufferSize/text()"));
                } catch (Exception e) {
                    Scm.atomServiceReceiveBufferSize = -1; // use default value;
                }
                try {
                    Scm.atomServiceSendBufferSize = Integer.parseInt(Helper.getResultByXpathAsString(connection, "./SendBufferSize/text()"));
                } catch (Exception e) {
                    Scm.atomServiceSendBufferSize = -1; // use default value;
                }
                try {
                    Scm.atomServiceConnectionOpenTimeout = Integer.parseInt(Helper.getResultByXpathAsString(connection, "./OpenTimeout/text()"));
                } catch (Exception e) {
                    Scm.atomServiceConnectionOpenTimeout = -1; // use default value;
                }
                try {
                    Scm.atomServiceConnectionSendTimeout = Integer.parseInt(Helper.getResultByXpathAsString(connection, "./SendTimeout/text()"));
                } catch (Exception e) {
                    Scm.atomServiceConnectionSendTimeout = -1; // use default value;
                }
                try {
                    Scm.atomServiceConnectionReceiveTimeout = Integer.parseInt(Helper.getResultByXpathAsString(connection, "./ReceiveTimeout/text()"));
                } catch (Exception e) {
                    Scm.atomServiceConnectionReceiveTimeout = -1; // use default value;
                }
                try {
                    Scm.atomServiceConnectionPingInterval = Integer.parseInt(Helper.getResultByXpathAsString(connection, "./PingInterval/text()"));
                } catch (Exception e) {
                    Scm.atomServiceConnectionPingInterval = -1; // use default value;
                }
                try {
                    Scm.atomServiceConnectionReconnectInterval = Integer.parseInt(Helper.getResultByXpathAsString(connection, "./ReconnectInterval/text()"));
                } catch (Exception e) {
                    Scm.atomServiceConnectionReconnectInterval = -1; // use default value;
                }
                try {
                    Scm.atomServiceConnectionMaxReconnectRetries = Integer.parseInt(Helper.getResultByXpathAsString(connection, "./MaxReconnectRetries/text()"));
                } catch (Exception e) {
                    Scm.atomServiceConnectionMaxReconnectRetries = -1; // use default value;
                }
                try {
                    Scm.atomServiceReconnectCycleDetectionMaxPeriod = Integer.parseInt(Helper.getResultByXpathAsString(connection, "./ReconnectCycleDetectionMaxPeriod/text()"));
                } catch (Exception e) {
                    Scm.atomServiceReconnectCycleDetectionMaxPeriod = -1; // use default value;
                }
                try {
                    Scm.atomServiceReconnectCycleDetectionMaxReconnects = Integer.parseInt(Helper.getResultByXpathAsString(connection, "./ReconnectCycleDetectionMaxReconnects/text()"));
                } catch (Exception e) {
                    Scm.atomServiceReconnectCycleDetectionMaxReconnects = -1; // use default value;
                }
            }
        } catch (XPathExpressionException e) {
            L.e(TAG, "Host/Connection settings are not available in scm file.");
        }

        try {
            // logLevel is set on the new responseObject only when DebugLevel parses; otherwise it
            // keeps the Scm default, while PostInterval falls back to -1 like the connection
            // values.
            Node telemetry = Helper.getRawDataByXPath(data, "//Host/Telemetry/DefaultSettings");
            if (telemetry != null){
                try {
                    responseObject.logLevel = Integer.parseInt(Helper.getResultByXpathAsString(telemetry, "./DebugLevel/text()"));
                    L.i(String.format(Locale.ENGLISH, "scm log level: %d", responseObject.logLevel));
                } catch (Exception ex) {
                    L.w("scm.logLevel not found: " + ex.getMessage());
                }

                try {
                    Scm.atomServiceTelemetryPostInterval = Integer.parseInt(Helper.getResultByXpathAsString(telemetry, "./PostInterval/text()"));
                } catch (Exception e) {
                    Scm.atomServiceTelemetryPostInterval = -1; // use default value;
                }
            }
        } catch (XPathExpressionException e) {
            L.e(TAG, "Telemetry defaultSettings are not available in scm file.");
        }

        try {
            Node hostSettings = Helper.getRawDataByXPath(data, "//SoftwareConfigurationManifest/Host/Settings");
            if (hostSettings != null){
                try {
                    // Volume control stays enabled for any text other than off, in any letter
                    // case. A missing element also counts as enabled, because equalsIgnoreCase
                    // with null returns false.
                    Scm.volumeControlEnabled = !"off".equalsIgnoreCase(Helper.getResultByXpathAsString(hostSettings, "./VolumeControl/text()"));
                    L.i("scm volume control " + (Scm.volumeControlEnabled ? "enabled" : "disabled"));
                } catch (Exception ex) {
                    L.w("scm.logLevel not found: " + ex.getMessage());
                    // Any exception while reading the setting falls back to enabled.
                    Scm.volumeControlEnabled = true;
                }
            }
        } catch (XPathExpressionException e) {
            L.e(TAG, "Telemetry defaultSettings are not available in scm file.");
        }

        responseObject.toString();
    }

    /**
     * Applies each Setting key/value pair of one Global settings block to FE. Both key and value
     * attributes are required: a missing one throws out of the loop, and the caller's catch then
     * skips the rest of that block. Keys not handled for the given messagePath are logged and
     * otherwise ignored.
     */
    private void parseGlobalSettings(Node settings, String messagePath) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
        NodeList settingElements = Helper.getResultByXpath(settings, "./Setting");
        if ((settingElements != null) && (settingElements.getLength() > 0)){
            for (int idx = 0; idx < settingElements.getLength(); ++idx){
                NamedNodeMap attribs = settingElements.item(idx).getAttributes();
                String attrKey = attribs.getNamedItem("key").getNodeValue();
                String attrVal = attribs.getNamedItem("value").getNodeValue();
                L.i(TAG, "setting: key[" + attrKey + "] value[" + attrVal + "]");

                if (MESSAGE_PATH_GLOBAL_HOST.equals(messagePath)) {
                    if ("CatalogInstance".equals(attrKey)){
                        // Setters are called only when the value differs from the current getter
                        // result. equals is called on that result, so the getter must not return
                        // null.
                        if (!FE.receivedInstanceName().equals(attrVal)) {
                            FE.setReceivedInstanceName(attrVal);
                        }
                        // Receiving CatalogInstance clears the wait flag and marks the instance
                        // name as received, even when the name itself is unchanged.
                        FE.waitForInstanceName = false;
                        FE.IsInstanceNameRecieved = true;
                    } else if ("SESSION-ID".equals(attrKey)) {
                        if (!FE.flightSessionId().equals(attrVal)){
                            FE.setFlightSessionId(attrVal);
                        }
                    } else if ("Shopping".equals(attrKey)){
                        // The shop timestamp is refreshed on every Shopping setting, whether or
                        // not the state changed, unlike the AVoD timestamp below.
                        FE.ShopChangeReceiveTimestamp = System.currentTimeMillis();
                        // These switches compare against On ignoring case, so On, ON and on enable
                        // the feature, and any other value, such as Off or an empty string,
                        // disables it.
                        FE.Shop_ON = "On".equalsIgnoreCase(attrVal);
                    } else if ("AC-TYPE-ID".equals(attrKey)) {
                        if (!FE.AcTypeId().equals(attrVal)) {
                            FE.setAcTypeId(attrVal);
                        }
                    } else if ("AC-TAIL-NUMBER".equals(attrKey)){
                        if (!FE.AcTileNumber().equals(attrVal)) {
                            FE.setAcTileNumber(attrVal);
                        }
                    } else if ("Chat".equals(attrKey)){
                        FE.Chat_ON = "On".equalsIgnoreCase(attrVal);
                    } else if ("BoardConnect".equals(attrKey)) {
                        FE.boardConnect_ON = "On".equalsIgnoreCase(attrVal);
                    } else if ("News".equals(attrKey)) {
                        FE.News_ON = "On".equalsIgnoreCase(attrVal);
                    } else if ("AVoD".equals(attrKey)){
                        boolean isAvodActive = "On".equalsIgnoreCase(attrVal);
                        // AvodChangeReceiveTimestamp moves only when the AVoD state actually
                        // flips, so it records the time of the last change rather than of the last
                        // message.
                        if (FE.AVoD_ON != isAvodActive) {
                            FE.AvodChangeReceiveTimestamp = System.currentTimeMillis();
                            FE.AVoD_ON = isAvodActive;
                        }
                    } else if ("PA".equals(attrKey)){
                        boolean isPA = "On".equalsIgnoreCase(attrVal);
                        // PublicAnnouncementInProgress is written only when it differs from the
                        // received state.
                        if (FE.PublicAnnouncementInProgress != isPA) {
                            FE.PublicAnnouncementInProgress = isPA;
                        }
                    } else if ("DATE".equals(attrKey)){
                        if (!FE.flightDate().equals(attrVal)){
                            FE.setFlightDate(attrVal);
                        }
                    } else if ("FLIGHT-NUMBER".equals(attrKey)){
                        if (!FE.flightNumber().equals(attrVal)){
                            FE.setFlightNumber(attrVal);
                        }
                    } else if ("Massage".equals(attrKey)){
                        FE.Massage_ON = "On".equalsIgnoreCase(attrVal);
                    }
                } else if (MESSAGE_PATH_GLOBAL_INFO.equals(messagePath)){
                    if ("ORIGIN".equals(attrKey)){
                        if (!FE.origin().equals(attrVal)){
                            FE.setOrigin(attrVal);
                        }
                    } else if ("PHASE-OF-FLIGHT".equals(attrKey)){
                        if (!FE.PhaseOfFlight().equals(attrVal)){
                            FE.setPhaseOfFlight(attrVal);
                        }
                    } else if ("DESTINATION".equals(attrKey)){
                        if (!FE.destination().equals(attrVal)){
                            FE.setDestination(attrVal);
                        }
                    }
                } else if (MESSAGE_PATH_GLOBAL_FLIGHT_INFO.equals(messagePath)){
                    if ("HasEPD".equals(attrKey)){
                        // HasEPD is compared with On case-sensitively, so on or ON set hasEPD to
                        // false. The received and wait flags are updated whatever the value.
                        FE.hasEPD = "On".equals(attrVal);
                        FE.IsHasEPDRecieved = true;
                        FE.waitForHasEPD = false;
                    }

                }
            }
        }
    }

    /**
     * Returns the atomServiceScmUrl of the URL manager's Scm. When none is stored yet,
     * generateDefaultScm is first called with the app context, so a request can be built before
     * any manifest has been parsed.
     */
    public static String getScmUrl(){
        if (UrlManager.I.Scm() == null){
            UrlManager.I.generateDefaultScm(FE.getAppContext());
        }
        return UrlManager.I.Scm().atomServiceScmUrl;
    }

}
