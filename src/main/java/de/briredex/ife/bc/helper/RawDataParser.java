package de.briredex.ife.bc.helper;

import android.text.TextUtils;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumFilterType;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.FilterModel;
import de.briredex.ife.bc.model.FilterValueObject;
import de.briredex.ife.bc.model.content.ContentItemModel;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public enum RawDataParser {
    P;

    /**
     * Return value of node based on xPath
     *
     * @return Value of node or empty string when anything goes wrong
     */
    public static String getValueForNodeAtPath(Node rootNode, String xPath) {
        try {
            // Any of the listed parse or IO failures is logged and turned into an empty string, so
            // callers never see these exceptions.
            return Helper.getResultByXpathAsString(rootNode, xPath);
        } catch (XPathExpressionException | ParserConfigurationException | SAXException
                | IOException e) {
            L.w("RawDataParser", "getValueForNodeAtPath failed for path: " + xPath);
        }
        return "";
    }

    /**
     * Get content for languages attribute
     *
     * @return String Content for attribute, if no content is available, an empty string will be
     * returned
     */
    public static String instanceConfigurationLanguages(Node rootNode) {
        return getValueForNodeAtPath(rootNode, "./Languages/text()");
    }

    public static String instanceConfigurationFormatPattern(Node rootNode) {
        return getValueForNodeAtPath(rootNode, "./CurrencyFormat/text()");
    }

    /**
     * Get content for name attribute
     *
     * @return String Content for attribute, if no content is available, an empty string will be
     * returned
     */
    public static String instanceConfigurationName(Node rootNode) {
        return getValueForNodeAtPath(rootNode, "./Name/text()");
    }

    /**
     * Get content for loginavailable attribute
     */
    public static Boolean instanceConfigurationPersonalisationEnabled(Node rootNode) {
        try {
            // parseBoolean accepts only "true", ignoring case; an empty or unknown value gives
            // false.
            return Boolean.parseBoolean(getValueForNodeAtPath(rootNode, "./LoginAvailable/text()"));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Fill all filter objects with values
     *
     * @param dataModel Model to find filter values
     */
    public void fillFilterValues(DataModel dataModel, String childId) {
        // filters of the data model
        List<FilterModel> filterModelListFromCache = FE.getFilterModelListFromCache(dataModel);

        // get cached value
        FilterValueObject filterValueObjectForDataModel =
                FE.getFilterValueObjectForDataModel(childId);

        // With no cached values for this child, the filters are left unchanged.
        if (filterValueObjectForDataModel != null) {
            // iterate the list of filterLists

            for (FilterModel filterModel : filterModelListFromCache) {

                EnumFilterType filterType = filterModel.getFilterType();
                switch (filterType) {
                    case GENRE:
                        filterModel.addValues(filterValueObjectForDataModel.getGenres());
                        break;

                    case TAG:
                        filterModel.addValues(filterValueObjectForDataModel.getTags());
                        break;

                    case LANGUAGE:
                        filterModel.addValues(filterValueObjectForDataModel.getAudioLanguages());
                        break;

                    case ABC:
                        // For an ABC filter whose act is "subtitle", the first character of the
                        // subtitle is used; otherwise the first character of the title is used.
                        if (filterModel.getAct().equalsIgnoreCase("subtitle")) {
                            filterModel.addValue(filterValueObjectForDataModel.getSubtitle());
                        } else {
                            filterModel.addValue(filterValueObjectForDataModel.getTitle());
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Adds calculated FilterValueObject to cache
     */
    public static void parseFilterValuesForModel(DataModel model) {
        L.i("parseFilterValuesForModel with DataModel: " + model.getId());

        String firstChar = "";
        try {
            // The title is lowercased, trimmed and stripped of b and i tags before its first
            // character is taken, so "<b>Up</b>" yields "u".
            String mediatitle = model.getTitle().toLowerCase(Locale.US).trim();
            mediatitle = mediatitle.replace("<b>", "");
            mediatitle = mediatitle.replace("</b>", "");
            mediatitle = mediatitle.replace("<i>", "");
            mediatitle = mediatitle.replace("</i>", "");
            // An empty or null title throws here and is caught, leaving firstChar as an empty
            // string.
            firstChar = mediatitle.substring(0, 1);
            L.i("parseFilterValuesForModel. Model title starts with: " + firstChar);
        } catch (Exception e) {
            L.w(e.getMessage());
        }

        String firstCharAtSubtitle = "";
        try {
            String subtitle = model.getSubTitle().toLowerCase(Locale.US).trim();
            subtitle = subtitle.replace("<b>", "");
            subtitle = subtitle.replace("</b>", "");
            subtitle = subtitle.replace("<i>", "");
            subtitle = subtitle.replace("</i>", "");
            firstCharAtSubtitle = subtitle.substring(0, 1);
            L.i(
                    "parseFilterValuesForModel. Model subtitle starts with: " + firstCharAtSubtitle);
        } catch (Exception e) {
            L.w(e.getMessage());
        }

        // This null check comes after model has already been dereferenced, so a null model has
        // already thrown before reaching it.
        if (model == null || !(model.contentObject() instanceof ContentItemModel)) {
            return;
        }

        FilterValueObject filterValueObject =
                new FilterValueObject(firstChar, firstCharAtSubtitle);

        // add genres
        try {
            // Each category runs in its own try block, so a failure in one still lets the others
            // and the cache step run.
            fillPossibleValuesForFilterValueObject(filterValueObject, model,
                    ((ContentItemModel) model.contentObject()).Genres, EnumFilterType.GENRE);
        } catch (Exception e) { /**/ }

        // add tags
        try {
            fillPossibleValuesForFilterValueObject(filterValueObject, model,
                    ((ContentItemModel) model.contentObject()).Tags, EnumFilterType.TAG);
        } catch (Exception e) { /**/ }

        // add audio languages
        try {
            fillPossibleValuesForFilterValueObject(filterValueObject, model,
                    ((ContentItemModel) model.contentObject()).AudioLanguages,
                    EnumFilterType.LANGUAGE);
        } catch (Exception e) { /**/ }

        // add filter values to cache
        FE.addFilterValueObjectToCache(model, filterValueObject);
    }

    /**
     * Adds values in supplied list of values to FilterValueObject
     */
    protected static void fillPossibleValuesForFilterValueObject(
            FilterValueObject filterValueObject,
            DataModel model, String[] values,
            EnumFilterType filterType) {
        // A null or empty array adds nothing.
        if (values == null || values.length <= 0) {
            return;
        }
        // start adding values
        for (String value : values) {
            // add value to its supposed list
            switch (filterType) {
                case GENRE:
                    filterValueObject.addGenre(value);
                    break;

                case TAG:
                    filterValueObject.addTag(value);
                    break;

                case LANGUAGE:
                    filterValueObject.addAudioLanguage(value);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Parse models xml
     *
     * @param node    Node to search for contens
     * @param tagName Name of the tag
     * @return String Contents found based on the tag name
     */
    public static String getContentStringByTagName(Node node, String tagName) {

        String result = null;

        if (!TextUtils.isEmpty(tagName)) {
            String xpath = "./" + tagName + "/text()";
            String temp = getValueForNodeAtPath(node, xpath);
            if (!TextUtils.isEmpty(temp)) {
                result = temp;
            }
        }

        // An empty result from the path is turned into null.
        return result;
    }

    public static String getCatalogSortingSetting(Node rootNode) {

        String result = null;
        String xpath = "./CatalogSettings/SortOrder/text()";

        try {
            // Any failure, including a null result, is logged and leaves result null.
            result = Helper.getResultByXpathAsString(rootNode,
                    xpath).trim();
        } catch (Exception ex) {
            L.w("RawDataParser.MODEL", "Error ocured during parsing node");
        }

        return result;
    }

    /**
     * Parse models xml
     *
     * @param node    Node to search for contens
     * @param tagName Name of the tag
     * @return String Contents found based on the tag name
     */
    public static String[] getFilterValuesByTagName(Node node, String tagName) {

        String[] result = null;

        String xpath = "./" + tagName + "/text()";
        String temp = getValueForNodeAtPath(node, xpath);
        if (!TextUtils.isEmpty(temp)) {
            // Returns null when the tag is empty or missing, otherwise the semicolon-separated
            // values.
            result = StringHelper.splitBySemicolon(temp);
        }

        return result;
    }
}
