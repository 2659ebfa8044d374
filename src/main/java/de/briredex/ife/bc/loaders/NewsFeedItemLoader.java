/*
 * Fetches a news feed from the URL given at construction and turns each entry into a FeedItem.
 * loadInBackground sends a GET, stores the status in code and, for 200, returns what
 * handleResponse builds. Other statuses record an error, a 401 also broadcasts a re-authentication
 * request, and every failure path returns null. handleResponse parses the body as XML, finds
 * entries by XPath and fills the image link, title, summary, date and time of each, keeping an
 * entry even when some of its fields fail.
 */
package de.briredex.ife.bc.loaders;

import android.content.Context;
import android.content.Intent;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.fragment.DetailsNewsFragment.FeedItem;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;
import de.briredex.ife.bc.manager.UrlManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@Deprecated
public class NewsFeedItemLoader extends BaseLoader<List<FeedItem>> {
	
    private static final String TAG = "NewsFeedItemLoader";
    /**
     * Target of the request; the one-argument constructor leaves it unset.
     */
    private String URL;
    
    public NewsFeedItemLoader(Context context) {
        super(context);
    }
    
    public NewsFeedItemLoader(Context context, String url){
        this(context);
        this.URL = url;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<FeedItem> loadInBackground() {
    	L.d(TAG, TAG + ".loadInBackground");

        HttpResponse response = null;

        DefaultHttpClient client = AsiHttpRequestManager.getClient();

        // Any failure is recorded through setExceptionMessage and leaves response null, so the
        // method returns null.
        try {
            HttpGet httpGet = new HttpGet(URL);
            response = client.execute(httpGet);
        } catch (ClientProtocolException e) {
        	setExceptionMessage(e);
        } catch (IOException e) {
        	setExceptionMessage(e);
        } catch (Exception e) {
        	setExceptionMessage(e);
        }
        
        if (response != null) {
            code = response.getStatusLine().getStatusCode();
            
            switch (code) {
            case HttpStatus.SC_OK:
                try {
                    // Returns the list directly; if handleResponse throws, control falls to the
                    // break and null is returned.
                    return handleResponse(response.getEntity());
                } catch (IllegalStateException e) {
                	setExceptionMessage(e);
                } catch (Exception e) {
                	setExceptionMessage(e);
                }
                
                break;
                
            case HttpStatus.SC_FORBIDDEN:
            case HttpStatus.SC_NOT_FOUND:
            	setErrorMessage("NewsFeedItemLoader", "Item is not found or restricted by platform with response code: " + code + " in NewsFeedItemLoader.");
            	break;
            	
            case HttpStatus.SC_UNAUTHORIZED:
            	setErrorMessage("NewsFeedItemLoader", "Oops! We need new authentication cause we get " + code + " in NewsFeedItemLoader.");
                getContext().sendBroadcast(new Intent(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID));
                
                break;
            	
            default:
            	setErrorMessage("NewsFeedItemLoader", "Oops! Something went wrong in NewsFeedItemLoader. StatusCode is: " + code);
            	break;
            }
        }
        
        // Reached for every non-200 status and for failed requests, so callers must handle null as
        // well as an empty list.
        return null;
    }
    
    protected List<FeedItem> handleResponse(HttpEntity httpEntity){
    	final List<FeedItem> resultList = new ArrayList<FeedItem>();
    	
        // Create the document builder.
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        try {
            // The feed needs no DTD, so doctype declarations are refused
            domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        DocumentBuilder builder;
        Document doc;
        try {
            builder = domFactory.newDocumentBuilder();
            doc = builder.parse(new InputSource(httpEntity.getContent()));
            doc.getDocumentElement().normalize();
            
        } catch (Exception e) {
            // A body that does not parse yields null rather than an empty list, and
            // loadInBackground passes it on unchanged.
            return null;
        }
        
        NodeList entryList;
        try {
            // The double slash matches entry elements at any depth, not only under the root.
            entryList = Helper.getResultByXpath(doc, "//entry");
        } catch (Exception e) {
            return null;
        }
        
        // Parse each entry of the feed.
        for(int counter = 0; counter < entryList.getLength(); ++counter){
        	// Each field is read in its own try block, so a failure leaves that field unset while
        	// the others are still filled and the item is still added.
        	final FeedItem item = new FeedItem();
        	
        	try{
        		// The enclosure href goes through UrlManager to form the image URL.
        		String imageUrl = Helper.getFirstItemValue(Helper.getResultByXpath(entryList.item(counter), "./link[@rel='enclosure']/@href"));
        		item.imageLink = UrlManager.I.getNewsFeedImageUrl(imageUrl);
        	} catch(Exception e){
        		L.w(TAG, "Error parsing item image link");
        	}
        	
        	try{
        		item.title = Helper.getFirstItemValue(Helper.getResultByXpath(entryList.item(counter), "./title/text()"));
        		item.summary = Helper.getFirstItemValue(Helper.getResultByXpath(entryList.item(counter), "./summary/text()"));
        		
        		// Summary whitespace is trimmed; an empty or missing summary is kept as it came.
        		if(item.summary != null && item.summary.length() > 0){
        			item.summary = item.summary.trim();
        		}
        		
        	} catch(Exception e){
        		L.w(TAG, "Error parsing item");
        	}
        	
        	try{
        		String dateText = Helper.getFirstItemValue(Helper.getResultByXpath(entryList.item(counter), "./updated/text()"));
        		// Parses the feed timestamp once for each output and formats it twice:
        		// day.month.year for date and 24-hour hours:minutes for time.
        		final SimpleDateFormat newFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        		// HH is the 24-hour field. The Z is matched as literal text, so the time is shown
        		// as written in the feed (UTC), as NewsFeedItemRequest does.
        		final SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        		
        		L.i(TAG, "Date string is " + dateText);
        		
        		item.date = newFormat.format(oldFormat.parse(dateText));
        		
        		item.time = new SimpleDateFormat("HH:mm", Locale.US).format(oldFormat.parse(dateText));
        		
        	} catch(Exception e){
        		// A missing or unparsable updated value leaves date and time unset.
        		L.w(TAG, "Error parsing/formatting updated");
        	}
        	
        	resultList.add(item);
        }
        
        // Entries keep feed order, and a feed with no entries gives an empty list.
        return resultList;
    }
    
}
