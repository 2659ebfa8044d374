package de.briredex.ife.bc.model;

import de.briredex.ife.bc.logger.L;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Common fields for catalog items; Links starts empty, so the link lookups never meet a null list.
 */
public class BaseModel {

    public String Id;                               // id
    public List<Link> Links = new ArrayList<>();    // available links
    public String Title;
    public String Subtitle;
    public String Description;
    public String Keywords;
    public String Genres;
    public String Tags;
    public String AudioLanguages;

    // compare by title
    public static Comparator<Object> COMPARE_BY_TITLE = new Comparator<Object>() {
        // Casts without a check, so passing anything other than a BaseModel throws
        // ClassCastException.
        public int compare(Object object1, Object object2) {
            BaseModel basemodel1 = (BaseModel) object1;
            if (basemodel1.Title != null) {
                BaseModel basemodel2 = (BaseModel) object2;
                if (basemodel2.Title != null) {
                    return basemodel1.Title.compareToIgnoreCase(basemodel2.Title);
                }
            }
            return (basemodel1.Title == null ? 0 : 1) - (((BaseModel) object2).Title == null ? 0 : 1);
        }
    };

    // compare by subtitle
    public static Comparator<Object> COMPARE_BY_SUBTITLE = new Comparator<Object>() {
        public int compare(Object object1, Object object2) {
            BaseModel basemodel1 = (BaseModel) object1;
            if (basemodel1.Subtitle != null) {
                BaseModel basemodel2 = (BaseModel) object2;
                if (basemodel2.Subtitle != null) {
                    return basemodel1.Subtitle.compareToIgnoreCase(basemodel2.Subtitle);
                }
            }
            return (basemodel1.Subtitle == null ? 0 : 1) - (((BaseModel) object2).Subtitle == null ? 0 : 1);
        }
    };

    /**
     * Gets a link by searching for the parameter rel
     * @param rel link relation
     * @return Link
     */
    public Link getLinkByRel(String rel) {
        // Returns the first match only; a link with a null Rel throws NullPointerException.
        if (Links.size() > 0) {
            for (Link link : Links) {
                if (link.Rel.equalsIgnoreCase(rel)) {
                    return link;
                }
            }
        }
        return null;
    }

    /**
     * Gets a link by searching for the parameter title
     * @param linkTitle title of the link
     * @return Link
     */
    public Link getLinkByTitle(String linkTitle) {
        // A link with a null Title throws NullPointerException.
        if (Links.size() > 0) {
            for (Link link : Links) {
                if (link.Title.equalsIgnoreCase(linkTitle)) {
                    return link;
                }
            }
        }
        return null;
    }

    /**
     * Gets a link by searching for both parameters, rel & title
     * @param rel link relation
     * @param linkTitle title of the link
     * @return Link
     */
    public Link getLinkByRelAndTitle(String rel, String linkTitle) {
        if (Links.size() > 0) {
            for (Link link : Links) {
                if (link.Rel.equalsIgnoreCase(rel) && link.Title.equalsIgnoreCase(linkTitle)) {
                    return link;
                }
            }
        }
        return null;
    }

    /**
     * Gets a list of links by searching for both parameters, rel & title
     * @param rel link relation
     * @param linkTitle title of the link
     * @return List<Link> of the links
     */
    public List<Link> getLinksByRelAndTitle(String rel, String linkTitle) {
        // Returns null rather than an empty list when nothing matches, so callers must check for
        // null.
        if (Links.size() > 0) {
            List<Link> links = new ArrayList<>();
            for (Link link : Links) {
                if (link.Rel.equalsIgnoreCase(rel) && link.Title.equalsIgnoreCase(linkTitle)) {
                        links.add(link);
                }
            }
            if (links.size() > 0) {
                return links;
            }
        }

        return null;
    }

    /**
     * Prints out details concerning a base model
     *
     * @return data output
     */
    public String toString()
    {
        L.d("BaseModelOutput:");
        L.d("Id: " + Id);
        L.d("Title: " + Title);
        L.d("SubTitle: " + Subtitle);
        L.d("Keywords: " + Keywords);
        return super.toString();
    }
}
