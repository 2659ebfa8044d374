/*
 * Fetches the news feed for an id with a GET request and turns each entry element of the XML reply
 * into a NewsFeedItemModel. Each model holds an image link, title, summary, date and time. The URL
 * is built once in the constructor through UrlManager. Parsing fills responseObject with one model
 * per entry, in document order, even when some of an entry's fields fail to parse.
 */
package de.briredex.ife.bc.network;

import com.android.volley.Response;

import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.NewsFeedItemModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class NewsFeedItemRequest extends BaseXmlRequest<List<NewsFeedItemModel>>
{
   protected static final String TAG = "NewsFeedItemRequest";

   public NewsFeedItemRequest(String id, Response.Listener<List<NewsFeedItemModel>> listener,
      Response.ErrorListener errorListener)
   {
      super(Method.GET, createUrl(id), listener, errorListener);
   }

   /**
    * A null id gives a null URL, which is passed straight to the superclass; otherwise UrlManager
    * builds the feed URL for that id.
    */
   private static String createUrl(String id)
   {
      if (id != null)
      {
         return UrlManager.I.getNewsFeedUrl(id);
      }
      else
      {
         return null;
      }
   }

   @Override
   protected void parseResponseValues(Document response)
   {
      NodeList itemList;
      try
      {
         // The pattern //entry matches entry elements at any depth, not only directly under a feed
         // root.
         itemList = Helper.getResultByXpath(response, "//entry");
      }
      catch (Exception e1)
      {
         /*Error while xml parsing*/
         return;
      }
      // The list is created only after the query succeeds, so a failed query returns early and
      // leaves responseObject as it was.
      responseObject = new ArrayList<NewsFeedItemModel>();

      for (int i = 0; i < itemList.getLength(); i++)
      {
         NewsFeedItemModel item = new NewsFeedItemModel();

         // Set the Image link
         try
         {
            // Takes the first enclosure href and turns it into a full image URL. Each field group
            // has its own try block, so one bad field leaves only that field unset and the item is
            // still added.
            item.imageLink = UrlManager.I.getNewsFeedImageUrl(Helper.getFirstItemValue(
               Helper.getResultByXpath(itemList.item(i), "./link[@rel='enclosure']/@href")));
         }
         catch (Exception e)
         {
            L.w(TAG, "Error parsing item image link");
         }

         // Normal Parsing of Title & Summary
         try
         {
            item.title = Helper.getFirstItemValue(Helper.getResultByXpath(itemList.item(i), "./title/text()"));

            item.summary = Helper.getFirstItemValue(Helper.getResultByXpath(itemList.item(i), "./summary/text()"));

            // The summary is trimmed only when present and non-empty, and a null summary stays
            // null.
            if (item.summary != null)
            {
               if (item.summary.length() > 0)
               {
                  item.summary = item.summary.trim();
               }
            }
         }
         catch (Exception e)
         {
            L.w(TAG, "Error parsing item");
         }

         // Date/Time Formatting
         try
         {
            String temp = Helper.getFirstItemValue(Helper.getResultByXpath(itemList.item(i), "./updated/text()"));
            L.i(TAG, "Date string is " + temp);
            // The updated value is parsed with 'Z' as a literal character, so it is read in the
            // default time zone and formatted in the same zone. Hours and minutes therefore come
            // out as written. The date is reordered from year-month-day to day.month.year, and if
            // parsing fails neither date nor time is set.
            item.date = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new SimpleDateFormat(
               "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).parse(temp));
            item.time = new SimpleDateFormat("HH:mm", Locale.US).format(new SimpleDateFormat(
               "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).parse(temp));
         }
         catch (Exception e)
         {
            L.w(TAG, "Error parsing/formatting updated");
         }

         responseObject.add(item);
      }
   }
}
