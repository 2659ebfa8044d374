/*
 * Maps three fixed request category ids to RequestCategory objects built once in the constructor,
 * and answers the request layer's lookups by id from that map. Only the movie category's thread
 * count is configurable; an unknown id gives a null name, a thread count of 0 or a null category
 * rather than an error.
 */
package com.cytavex.hss;

import com.cytavex.tools.requests.RequestCategory;
import com.cytavex.tools.requests.handlers.RequestCategoryHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class HSSRequestCategoryHandler extends RequestCategoryHandler {

    public static final int CATEGORY_DEFAULT = 0;
    public static final int CATEGORY_XML = 1;
    public static final int CATEGORY_MOVIE = 2;

    private HashMap<Integer, RequestCategory> categories = null;


    public HSSRequestCategoryHandler(int numberOfThreadsForDownloads) {


        categories = new HashMap<>();

        //category default
        RequestCategory cat = new RequestCategory(CATEGORY_DEFAULT, "images", 1);
        categories.put(CATEGORY_DEFAULT, cat);

        //category xml
        cat = new RequestCategory(CATEGORY_XML, "xml");
        // The XML category uses the two-argument RequestCategory constructor, so its thread count
        // is whatever that class sets by default.
        categories.put(CATEGORY_XML, cat);

        //category movie
        cat = new RequestCategory(CATEGORY_MOVIE, "Movies", numberOfThreadsForDownloads);
        categories.put(CATEGORY_MOVIE, cat);
    }


    @Override
    public RequestCategory getCategoryWithId(int categoryId) {
        return categories.get(categoryId);
    }

    @Override
    public int getDefaultCategoryId() {
        // return the default category for requests, not dedicated categories
        return CATEGORY_DEFAULT;
    }

    @Override
    public String getNameOfCategory(int categoryId) {
        if (categories.containsKey(categoryId)) {
            return categories.get(categoryId).getName();
        }
        return null;
    }

    @Override
    public int getNumberOfThreadsForCategory(int categoryId) {
        if (categories.containsKey(categoryId)) {
            return categories.get(categoryId).getThreadNumber();
        }
        return 0;
    }

    @Override
    public ArrayList<RequestCategory> getCategories() {
        // Returns a fresh list, so callers can change it without touching the map; its order
        // follows HashMap iteration, not category id.
        return new ArrayList<>(categories.values());
    }
}
