package de.briredex.ife.bc.model;

import android.text.TextUtils;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Navigation or content node. Children are stored as ids, which the id comparators resolve through
 * FE's cache.
 */
public class DataModel {

    private String id;                                  // id of the DataModel
    private String title;                               // title of the DataModel
    private String subTitle;                            // subtitle
    private DataModelType dataModelType;                // type of the DataModel
    private List<Link> links;                           // links available for the DataModel

    private List<String> childrenList;                  // children of the Datamodel
    private Object contentObject;                       // in case the Datamodel is a screenobject, e.g. grouped, screen

    private boolean loaded;

    private boolean mainNavigation;                     // flag, to determine, whether this model is part of the main navigation
    private boolean contentItem;                        // flag, to determine, whether this model is part of the content item
    private boolean navigation;                         // flag, to determine, whether this model is a navigation
    private boolean catalog;

    private String parentNavigationPoint;

    public DataModel() { }
    public DataModel(String id) { this.id = id; }

    public DataModel(String id, DataModelType type) {
        this.id = id;
        dataModelType = type;
    }

    /**
     * @return id of the DataModel
     */
    public String getId() {
        return id;
    }

    /**
     * @return title of the DataModel
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return subtitle of the DataModel
     */
    public String getSubTitle() {
        return subTitle;
    }

    /**
     * @return list of children of the DataModel
     */
    public List<String> getChildrenList() {
        // Never returns null; the list is created on first use.
        initChilrenList();
        return childrenList;
    }

    /**
     * Sets the content Object in case that this datamodel is a screen based object like a group or a screen
     *
     * @param object screen object
     */
    public DataModel setContentObject(Object object)
    {
        contentObject = object;
        return this;
    }

    @SuppressWarnings("all")
    public Object contentObject()
    {
        return contentObject;
    }

    /**
     * @return type ofthe DataModel
     */
    public DataModelType getDataModelType() {
        return dataModelType;
    }

    /**
     * @return class which is to be displayed
     */
    public Class<?> getModelDisplayClass() {
        // Throws NullPointerException when no type has been set, unlike getModelType.
        return dataModelType.getDisplayClass();
    }

    /**
     * @return type name of the DataModel, or null if no type is set
     */
    public String getModelType() {
        if(dataModelType != null) {
            return dataModelType.getType();
        }
        return null;
    }

    /**
     * Adds a child to the DataModel
     *
     * @param id id of the child
     */
    public void addChild(String id) {
        initChilrenList();

        // Adding an id twice has no effect; the list keeps insertion order.
        if (!childrenList.contains(id)) {
            childrenList.add(id);
        }
    }

    /**
     * Removes a child of the DataModel
     *
     * @param id id of the child
     */
    public void removeChild(String id) {
        initChilrenList();
        if (childrenList.contains(id)) {
            L.i("Removing children from list");
        }
        // Removing an id that is not present does nothing; remove(Object) deletes only the first
        // occurrence.
        childrenList.remove(id);
    }

    /**
     * Inits children list if not already initialized
     */
    protected final void initChilrenList() {
        if (childrenList == null) {
            L.i("Children list is not initialized");
            childrenList = new ArrayList<>();
        }
    }

    /**
     * Sets the id of the DataModel
     *
     * @param id id of the DataModel
     */
    public DataModel setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Sets the title of the DataModel
     *
     * @param value title of the DataModel
     */
    public DataModel setTitle(String value) {

        // A null or empty value keeps the previous title instead of clearing it.
        if (TextUtils.isEmpty(value)) {
            return this;
        }

        // Turns the bracket markup into HTML tags, e.g. "[STRONG]New[/STRONG]" becomes
        // "<b>New</b>".
        title = value.replace("[STRONG]", "<b>").replace("[/STRONG]", "</b>");
        title = title.replace("[EM]", "<i>").replace("[/EM]", "</i>");
        title = title.replace("[U]", "<u>").replace("[/U]", "</u>");
        return this;
    }

    /**
     * Sets the subtitle of the DataModel
     *
     * @param value subtitle of the DataModel
     */
    public DataModel setSubTitle(String value) {
        // Has no empty check, unlike setTitle, so a null value throws NullPointerException.
        subTitle = value.replace("[STRONG]", "<b>").replace("[/STRONG]", "</b>");
        subTitle = subTitle.replace("[EM]", "<i>").replace("[/EM]", "</i>");
        subTitle = subTitle.replace("[U]", "<u>").replace("[/U]", "</u>");
        return this;
    }

    /**
     * Sets the type of the DataModel
     *
     * @param type type of the DataModel
     */
    public DataModel setDataModelType(DataModelType type) {
        dataModelType = type;
        return this;
    }

    /**
     * @return list of links of a specific DataModel
     */
    public List<Link> getLinks() {
        // May return null until a link has been added.
        return links;
    }

    /**
     * adds a link to the DataModel
     *
     * @param link link to be added
     */
    public void addLink(Link link) {
        if (links == null) {
            initLinksList();
        }
        links.add(link);
    }

    /**
     * adds a list of links to the DataModel
     *
     * @param newLinks they are going to substitute current list if any
     */
    public void addLinks(List<Link> newLinks) {
        // Replaces the current links rather than appending; a null newLinks throws after the old
        // links have already been cleared.
        if (links == null) {
            initLinksList();
        }

        links.clear();
        links.addAll(newLinks);
    }

    /**
     * initialize list of links for DataModel
     */
    protected final void initLinksList() {
        if (links == null) {
            links = new ArrayList<>();
        }
    }

    /**
     * Gets a link by searching for the parameter rel
     *
     * @param rel link relation
     * @return Link
     */
    public Link getLinkByRel(String rel) {
        // Returns the first link whose Rel matches, ignoring case.
        if (links != null && links.size() > 0) {
            for (Link link : links) {
                if (link.Rel.equalsIgnoreCase(rel)) {
                    return link;
                }
            }
        }

        return null;
    }

    /**
     * Gets ref href link value by searching for the parameter rel
     *
     * @param rel link relation
     * @return Link
     */
    public String getHrefByRel(String rel) {
        Link link = getLinkByRel(rel);

        if(link != null) {
            return link.Href;
        }

        return null;
    }

    /**
     * Gets a link by searching for the parameter title
     *
     * @param linkTitle title of the link
     * @return Link
     */
    public Link getLinkByTitle(String linkTitle) {
        if (links != null && links.size() > 0) {
            for (Link link : links) {
                if (link.Title.equalsIgnoreCase(linkTitle)) {
                    return link;
                }
            }
        }

        return null;
    }

    /**
     * Gets a link by searching for both parameters, rel & title
     *
     * @param rel       link relation
     * @param linkTitle title of the link
     * @return Link
     */
    private Link getLinkByRelAndTitle(String rel, String linkTitle) {
        if (links != null && links.size() > 0) {
            for (Link link : links) {
                if (link.Rel.equalsIgnoreCase(rel) && link.Title.equalsIgnoreCase(linkTitle)) {
                    return link;
                }
            }
        }

        return null;
    }

    /**
     * Gets ref href link value by searching for both parameters, rel & title
     *
     * @param rel       link relation
     * @param linkTitle title of the link
     * @return Link
     */
    public String getHrefByRelAndTitle(String rel, String linkTitle) {
        Link link = getLinkByRelAndTitle(rel, linkTitle);

        if(link != null) {
            return link.Href;
        }

        return null;
    }

    /**
     * Gets a list of links by searching for both parameters, rel & title
     *
     * @param rel       link relation
     * @param linkTitle title of the link
     * @return List<HREF>
     */
    public List<String> getLinksByRelAndTitle(String rel, String linkTitle) {
        if (links != null && links.size() > 0) {
            List<String> list = new ArrayList<>();
            for (Link link : links) {
                if (link.Rel.equalsIgnoreCase(rel) && link.Title.equalsIgnoreCase(linkTitle)) {
                    // Links with a null or empty Href are skipped; when nothing is left, null is
                    // returned.
                    if (link.Href != null && link.Href.length() > 0) {
                        list.add(link.Href);
                    }
                }
            }
            if (list.size() > 0) {
                return list;
            }
        }

        return null;
    }


    /**
     * @return true if DataModel is loaded, false if not
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Sets DataModel status to loaded
     *
     * @param loaded DataModel status
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;

    }

    /**
     * Prints out details concerning the group
     *
     * @return data output
     */
    public String toString() {

        String result;
        String type = "";

        if (dataModelType != null) {
            type = dataModelType.getType();
        }

        // There is no separator before "Type is", so the title and type text run together.
        result = "ID is: " + id + " ;Title is: " + title + "Type is: " + type;

        return result;
    }

    public boolean isMainNavigation(){
        return mainNavigation;
    }

    public void setIsMainNavigation(boolean value){
        mainNavigation = value;
    }

    public boolean isContentItem(){
        return contentItem;
    }

    public void setIsContentItem(boolean value){
        contentItem = value;
    }

    public boolean isNavigation(){
        return navigation;
    }

    public void setIsNavigation(boolean value){
        navigation = value;
    }

    public boolean isCatalog(){
        return catalog;

    }

    public void setIsCatalog(boolean catalog) {
        this.catalog = catalog;
    }

    public String getParentId(){
        return parentNavigationPoint;
    }

    public void setParentId(String id){
        parentNavigationPoint = id;
    }

    // compare by title
    public static Comparator<Object> COMPARE_BY_TITLE = new Comparator<Object>() {
        public int compare(Object object1, Object object2) {
            DataModel datamodel1 = (DataModel) object1;
            DataModel datamodel2 = (DataModel) object2;
            if ((datamodel1 == null || datamodel1.getTitle() == null) && (datamodel2 == null || datamodel2.getTitle() == null)) {
                return 0;
            } else if (datamodel1 == null || datamodel1.getTitle() == null) {
                return 1;
            } else if (datamodel2 == null || datamodel2.getTitle() == null) {
                return -1;
            } else {
                return datamodel1.getTitle().compareToIgnoreCase(datamodel2.getTitle());
            }
        }
    };

    // compare by subtitle
    public static Comparator<Object> COMPARE_BY_SUBTITLE = new Comparator<Object>() {
        public int compare(Object object1, Object object2) {
            DataModel datamodel1 = (DataModel) object1;
            DataModel datamodel2 = (DataModel) object2;
            if ((datamodel1 == null || datamodel1.getSubTitle() == null) && (datamodel2 == null || datamodel2.getSubTitle() == null)) {
                return 0;
            } else if (datamodel1 == null || datamodel1.getSubTitle() == null) {
                return -1;
            } else if (datamodel2 == null || datamodel2.getSubTitle() == null) {
                return 1;
            } else {
                return datamodel1.getSubTitle().compareToIgnoreCase(datamodel2.getSubTitle());
            }
        }
    };

    // compare by type
    public static Comparator<Object> COMPARE_BY_TYPE = new Comparator<Object>() {
        public int compare(Object object1, Object object2) {
            DataModel datamodel1 = (DataModel) object1;
            DataModel datamodel2 = (DataModel) object2;
            if ((datamodel1 == null || datamodel1.getModelType() == null) && (datamodel2 == null || datamodel2.getModelType() == null)) {
                return 0;
            } else if (datamodel1 == null || datamodel1.getModelType() == null) {
                return -1;
            } else if (datamodel2 == null || datamodel2.getModelType() == null) {
                return 1;
            } else {
                return datamodel1.getModelType().compareToIgnoreCase(datamodel2.getModelType());
            }
        }
    };

    // compare by TITLE with id
    public static Comparator<Object> COMPARE_DATA_MODEL_BY_TITLE = new Comparator<Object>() {
        public int compare(Object object1, Object object2) {
            DataModel datamodel1 = FE.getDataModelFromCache((String) object1);
            DataModel datamodel2 = FE.getDataModelFromCache((String) object2);
            if ((datamodel1 == null || datamodel1.getTitle() == null) && (datamodel2 == null || datamodel2.getTitle() == null)) {
                return 0;
            } else if (datamodel1 == null || datamodel1.getTitle() == null) {
                return -1;
            } else if (datamodel2 == null || datamodel2.getTitle() == null) {
                return 1;
            } else {
                return datamodel1.getTitle().compareToIgnoreCase(datamodel2.getTitle());
            }
        }
    };

    // compare by SUBTITLE with id
    public static Comparator<Object> COMPARE_DATA_MODEL_BY_SUBTITLE = new Comparator<Object>() {
        public int compare(Object object1, Object object2) {
            DataModel datamodel1 = FE.getDataModelFromCache((String) object1);
            DataModel datamodel2 = FE.getDataModelFromCache((String) object2);
            if ((datamodel1 == null || datamodel1.getSubTitle() == null) && (datamodel2 == null || datamodel2.getSubTitle() == null)) {
                return 0;
            } else if (datamodel1 == null || datamodel1.getSubTitle() == null) {
                return -1;
            } else if (datamodel2 == null || datamodel2.getSubTitle() == null) {
                return 1;
            } else {
                return datamodel1.getSubTitle().compareToIgnoreCase(datamodel2.getSubTitle());
            }
        }
    };

}
