/*
 * Keeps per-session lists of favorites and "my media" items, plus survey progress, as JSON text in
 * the app's private files directory, with one file per enum constant. The save methods build the
 * JSON by filling String.format templates with escaped values, and they delete the old file first,
 * so an empty or null list leaves no file behind. The read methods parse with org.json; when
 * FE.isAOD() is true, they throw away a file whose stored session id differs from
 * FE.flightSessionId(). The survey methods take the session id as a parameter and update the
 * stored entries in place. Which file a method touches depends only on the constant it is called
 * on.
 */
package de.briredex.ife.bc.helper;

import android.content.Context;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumFavoriteItemType;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.FavoriteItem;
import de.briredex.ife.bc.model.MyMediaItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read/Write helper class for Json files
 */
public enum Json {

    /**
     * Each constant names one file under Context.getFilesDir(), so video and audio favorites share
     * saveFavorites and readFavorites but stay in separate files.
     */
    VIDEOFAVORITES("videofavorites"),
    AUDIOFAVORITES("audiofavorites"),
    MYMEDIA("mymedia"),
    SURVEY("survey");
    private static final String TAG = "Json";
    // Json keys
    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_COLLECTION = "collection";
    // Json objects
    private static final String JSON_OBJECT = "{\"" + KEY_SESSION_ID + "\": \"%s\", \"" + KEY_COLLECTION + "\": [%s]}";
    /**
     * Item templates end with a comma so they can be joined directly; the save methods strip the
     * final comma before the list goes inside JSON_OBJECT's brackets. Every %s sits inside quotes,
     * so a null value is written as the string "null", not as JSON null.
     */
    private static final String JSON_FAVORITE_OBJECT = "{\"index\": %d, \"id\": \"%s\", \"title\": \"%s\", \"artist\": \"%s\", \"prefix\": \"%s\", \"type\": \"%s\"},";
    /**
     * position is written unquoted with %d, so readMyMedia can read it back as a number through
     * getLong.
     */
    private static final String JSON_MYMEDIA_OBJECT = "{\"index\": %d, \"id\": \"%s\", \"title\": \"%s\", \"artist\": \"%s\", \"position\": %d, \"type\": \"%s\"},";
    /**
     * currentquestion is written quoted, as a string; getInt still reads it because org.json
     * converts numeric strings.
     */
    private static final String JSON_SURVEY_ARRAY_OBJECT = "{\"surveyid\": \"%s\", \"currentquestion\": \"%s\"}";
    private String filename;

    Json(String fileName) {
        this.filename = fileName;
    }

    public String getFileName() {
        return filename;
    }

    /**
     * Escapes a value for use inside a quoted Json string, null stays null
     */
    private static String escape(String value) {
        // Returning null lets String.format print the text null inside the quotes instead of
        // throwing here.
        if (value == null) {
            return null;
        }
        // JSONObject.quote escapes quotes, backslashes and control characters and wraps the result
        // in quotes; the substring drops those outer quotes because the templates supply their
        // own. Example: a"b becomes "a\"b", then a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Saves the favorite item to Json file
     *
     * @param context  Context
     * @param favorits List of FavoriteItems
     */
    public void saveFavorites(Context context, List<FavoriteItem> favorits) {
        L.i(TAG, "saveFavorites called");

        // prepare file
        File f = new File(context.getFilesDir(), getFileName());

        // delete existing file
        if (f.exists()) {
            // Deleting before the empty check is what clears stored favorites; readFavorites
            // relies on this by calling saveFavorites with null to remove an old session's file.
            f.delete();
        }

        // return if empty list
        if (favorits == null || favorits.size() < 1) {
            return;
        }

        // prepare data
        String content = "";
        for (FavoriteItem item : favorits) {
            // For two items, content becomes {...},{...}, and the trailing comma is removed below.
            content += String.format(JSON_FAVORITE_OBJECT, item.index, escape(item.id), escape(item.title), escape(item.artist), escape(item.prefix), item.type.type());
        }

        // delete last comma from string if needed
        String tmp = content.substring(content.length() - 1);
        // The list is non-empty here, so content holds at least one template and the substring
        // above cannot go out of range.
        if (tmp.equals(",")) {
            content = content.substring(0, content.length() - 1);
        }

        // prepare data complete
        String complete = String.format(JSON_OBJECT, FE.flightSessionId(), content);

        // write the file
        try {
            // Write failures are only logged; the old file is already deleted, so a failed write
            // leaves no favorites on disk.
            FileHelper.I.writeFile(f, complete);
        } catch (IOException e) {
            L.w(TAG, "unable to save favorites on disc with exception: " + e.getMessage());
        }
    }

    /**
     * Reads Json file and returns a List of FavoriteItems
     *
     * @param context Context
     * @return List<FavoriteItem> Liste of favorite items
     */
    public List<FavoriteItem> readFavorites(Context context) {
        L.i(TAG, "readFavorites called");

        // prepare file
        File f = new File(context.getFilesDir(), getFileName());

        // prepare content to return
        List<FavoriteItem> result = new ArrayList<FavoriteItem>();

        // read file
        if (f.exists()) {
            try {
                String input = FileHelper.I.readFileToString(f);
                L.d(TAG, input);

                // A JSONException here, or one from a missing sessionId or collection key, jumps
                // to the catch below and returns what was collected so far.
                JSONObject jsonObject = new JSONObject(input);

                // delete favorites when old session
                if (FE.isAOD() && !jsonObject.getString(KEY_SESSION_ID).equals(FE.flightSessionId())) {
                    saveFavorites(context, null);
                    return result;
                }

                JSONArray jsonArray = jsonObject.getJSONArray(KEY_COLLECTION);
                // A non-object element makes getJSONObject throw and ends the loop; items added
                // before it stay in the returned list.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo_inside = jsonArray.getJSONObject(i);
                    String type = "";
                    try {
                        // type is read first because FavoriteItem takes it at construction; when
                        // it is missing, EnumFavoriteItemType.get receives the empty string.
                        type = jo_inside.getString("type");
                    } catch (Exception e) {
                        L.w(TAG, "FavoriteItem.artist not parsed with exception: " + e.getMessage());
                    }
                    FavoriteItem item = new FavoriteItem(EnumFavoriteItemType.get(type));
                    // Each field is parsed in its own try, so a missing or malformed key leaves
                    // only that field at what the constructor set, and the item is still added.
                    try {
                        item.index = jo_inside.getInt("index");
                    } catch (Exception e) {
                        L.w(TAG, "FavoriteItem.index not parsed with exception: " + e.getMessage());
                    }
                    try {
                        item.id = jo_inside.getString("id");
                    } catch (Exception e) {
                        L.w(TAG, "FavoriteItem.id not parsed with exception: " + e.getMessage());
                    }
                    try {
                        item.title = jo_inside.getString("title");
                    } catch (Exception e) {
                        L.w(TAG, "FavoriteItem.title not parsed with exception: " + e.getMessage());
                    }
                    try {
                        item.artist = jo_inside.getString("artist");
                    } catch (Exception e) {
                        L.w(TAG, "FavoriteItem.artist not parsed with exception: " + e.getMessage());
                    }
                    try {
                        item.prefix = jo_inside.getString("prefix");
                    } catch (Exception e) {
                        L.w(TAG, "FavoriteItem.artist not parsed with exception: " + e.getMessage());
                    }
                    result.add(item);
                }
            } catch (IOException e) {
                L.i(TAG, "readFavorites failed with IOException: " + e.getMessage());
            } catch (JSONException e) {
                L.i(TAG, "readFavorites failed with JSONException: " + e.getMessage());
            }
        }

        L.i(TAG, "readed items count: " + result.size());

        return result;
    }

    /**
     * Saves the MyMedia items to Json file
     *
     * @param context Context
     * @param myMedia List of MyMediaItems
     */
    public void saveMyMedia(Context context, List<MyMediaItem> myMedia) {

        L.i(TAG, "saveMyMedia called");

        // prepare file
        File f = new File(context.getFilesDir(), getFileName());

        // delete existing file
        if (f.exists()) {
            f.delete();
        }

        // return if empty list
        if (myMedia == null || myMedia.size() < 1) {
            return;
        }

        // prepare data
        String content = "";
        for (MyMediaItem item : myMedia) {
            // Same layout as favorites, except that position is a number and type is an escaped
            // string rather than an enum value.
            content += String.format(JSON_MYMEDIA_OBJECT, item.index, escape(item.id), escape(item.title), escape(item.artist), item.position, escape(item.type));
        }

        // delete last comma from string if needed
        String tmp = content.substring(content.length() - 1);
        if (tmp.equals(",")) {
            content = content.substring(0, content.length() - 1);
        }

        // prepare data complete
        String complete = String.format(JSON_OBJECT, FE.flightSessionId(), content);

        // write the file
        try {
            FileHelper.I.writeFile(f, complete);
        } catch (IOException e) {
            L.w(TAG, "unable to save favorites on disc with exception: " + e.getMessage());
        }
    }

    /**
     * Reads MyMedia items from Json file
     *
     * @param context Context
     * @return List<MyMediaItem> List of MyMedia items
     */
    public List<MyMediaItem> readMyMedia(Context context) {
        L.i(TAG, "readMyMedia called");

        // prepare file
        File f = new File(context.getFilesDir(), getFileName());

        // prepare content to return
        List<MyMediaItem> result = new ArrayList<MyMediaItem>();

        // read file
        if (f.exists()) {
            try {
                String input = FileHelper.I.readFileToString(f);
                L.d(TAG, input);

                JSONObject jsonObject = new JSONObject(input);

                // delete items when old session
                if (FE.isAOD() && !jsonObject.getString(KEY_SESSION_ID).equals(FE.flightSessionId())) {
                    // As in readFavorites, passing null deletes the file of the constant this is
                    // called on and writes nothing.
                    saveMyMedia(context, null);
                    return result;
                }

                JSONArray jsonArray = jsonObject.getJSONArray(KEY_COLLECTION);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo_inside = jsonArray.getJSONObject(i);
                    MyMediaItem item = new MyMediaItem();
                    try {
                        item.index = jo_inside.getInt("index");
                    } catch (Exception e) {
                        L.w(TAG, "MyMediaItem.index not parsed with exception: " + e.getMessage());
                    }
                    try {
                        item.id = jo_inside.getString("id");
                    } catch (Exception e) {
                        L.w(TAG, "MyMediaItem.id not parsed with exception: " + e.getMessage());
                    }
                    try {
                        item.title = jo_inside.getString("title");
                    } catch (Exception e) {
                        L.w(TAG, "MyMediaItem.title not parsed with exception: " + e.getMessage());
                    }
                    try {
                        item.artist = jo_inside.getString("artist");
                    } catch (Exception e) {
                        L.w(TAG, "MyMediaItem.artist not parsed with exception: " + e.getMessage());
                    }
                    try {
                        // getLong matches the unquoted %d value written by saveMyMedia.
                        item.position = jo_inside.getLong("position");
                    } catch (Exception e) {
                        L.w(TAG, "MyMediaItem.position not parsed with exception: " + e.getMessage());
                    }
                    try {
                        item.type = jo_inside.getString("type");
                    } catch (Exception e) {
                        L.w(TAG, "MyMediaItem.type not parsed with exception: " + e.getMessage());
                    }
                    result.add(item);
                }
            } catch (IOException e) {
                L.i(TAG, "readFavorites failed with IOException: " + e.getMessage());
            } catch (JSONException e) {
                L.i(TAG, "readFavorites failed with JSONException: " + e.getMessage());
            }
        }

        L.i(TAG, "readed items count: " + result.size());

        return result;
    }

    /**
     * Reads the current question of a survey; the file is deleted when it belongs to another session
     *
     * @param context   Context
     * @param sessionid Session the stored data must belong to
     * @param surveyid  Id of the survey
     * @return Current question of the survey, 0 if none is stored
     */
    public int getCurrentQuestionForSurvey(Context context, String sessionid, String surveyid) {

        // prepare file
        File f = new File(context.getFilesDir(), getFileName());

        // prepare content to return
        int result = 0;

        // read file
        if (f.exists() && f.isFile() && f.canRead()) {
            try {
                String input = FileHelper.I.readFileToString(f);
                // An empty file returns 0 without parsing, because new JSONObject throws on empty
                // input.
                if (input == null || input.length() <= 0) return result;

                JSONObject jsonObject = new JSONObject(input);

                // delete file when old session
                String json_sessiondid = jsonObject.getString(KEY_SESSION_ID);
                // Unlike the read methods above, the session is always compared against the
                // caller's sessionid, and a mismatch deletes the file directly.
                if (!json_sessiondid.equals(sessionid)) {
                    f.delete();
                    return result;
                }

                JSONArray jsonArray = jsonObject.getJSONArray(KEY_COLLECTION);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo_inside = jsonArray.getJSONObject(i);
                    String json_surveyid = jo_inside.getString("surveyid");
                    // The first entry with a matching surveyid wins; getInt accepts both the
                    // quoted value written when the entry is created and the number stored after
                    // an update.
                    if (json_surveyid.equals(surveyid)) {
                        return jo_inside.getInt("currentquestion");
                    }
                }
            } catch (IOException e) {
                L.w(TAG, e.getMessage());
            } catch (JSONException e) {
                L.w(TAG, e.getMessage());
            }
        }

        // 0 also covers a missing file, an unknown survey and any read or parse error.
        return result;
    }

    /**
     * Stores the current question of a survey; data of another session is overwritten
     *
     * @param context         Context
     * @param sessionid       Session the data belongs to
     * @param surveyid        Id of the survey
     * @param currentquestion Current question of the survey
     */
    public void writeCurrentQuestionForSurvey(Context context, String sessionid, String surveyid, int currentquestion) {

        // prepare file
        File f = new File(context.getFilesDir(), getFileName());

        try {
            // A new file starts with one entry for this survey under the given session.
            if (!f.exists()) /* if files does not exists */ {
                String json_item = String.format(JSON_SURVEY_ARRAY_OBJECT, surveyid, Integer.toString(currentquestion));
                String json = String.format(JSON_OBJECT, sessionid, json_item);

                FileHelper.I.writeFile(f, json);

                return;
            }

            String input = FileHelper.I.readFileToString(f);
            JSONObject jsonObject = new JSONObject(input);

            // Existiert ein Eintrag?
            String json_sessiondid = jsonObject.getString(KEY_SESSION_ID);
            // Same session: the existing document is edited in memory and written back only if
            // something changed.
            if (json_sessiondid.equals(sessionid))        // Existiert Eintrag ?
            {
                boolean modified = false;
                boolean exists = false;
                JSONArray jsonArray = jsonObject.getJSONArray(KEY_COLLECTION);
                // The loop does not stop at the first match, so duplicate entries for the same
                // survey all get the new value. Example: with "2" stored and 3 passed in, getInt
                // gives 2, the values differ, put stores the number 3 and the file is rewritten.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo_inside = jsonArray.getJSONObject(i);
                    String json_surveyid = jo_inside.getString("surveyid");
                    if (json_surveyid.equals(surveyid) == false) continue;

                    exists = true;
                    int json_currentquestion = jo_inside.getInt("currentquestion");
                    if (json_currentquestion != currentquestion) {
                        jo_inside.put("currentquestion", currentquestion);
                        modified = true;
                    }
                }

                // An unknown survey is appended, so several surveys of one session share the file.
                if (exists == false) {
                    String json_item = String.format(JSON_SURVEY_ARRAY_OBJECT, surveyid, Integer.toString(currentquestion));
                    JSONObject json_object = new JSONObject(json_item);
                    jsonArray.put(json_object);
                    modified = true;
                }

                // When the stored value already equals currentquestion, the file is left
                // untouched.
                if (modified == true)
                    FileHelper.I.writeFile(f, jsonObject.toString());

                return;
            } else {
                // Datei überschreiben
                String json_item = String.format(JSON_SURVEY_ARRAY_OBJECT, surveyid, Integer.toString(currentquestion));
                // Data of another session is replaced entirely by a file holding only this
                // survey's entry.
                String json = String.format(JSON_OBJECT, sessionid, json_item);
                FileHelper.I.writeFile(f, json);

                return;
            }
        } catch (IOException e) {
            // Errors are only logged, so the caller gets no signal that the value was not stored.
            L.w(TAG, e.getMessage());
        } catch (JSONException e) {
            L.w(TAG, e.getMessage());
        }
    }
}
