/*
 * Static helpers with no state apart from a shared Random and a per-thread XPath. The text lookups
 * all read FE.CurrentTexts first and fall back to a bundled string or a given default. The XPath
 * methods evaluate against a DOM node the caller supplies, and the remaining groups format values,
 * validate input and wrap Android services. Preference writes use commit(), so they finish on the
 * calling thread before returning.
 */
package de.briredex.ife.bc.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.AudioCollectionStateModel;
import de.briredex.ife.bc.model.BundleProductModel;
import de.briredex.ife.bc.model.Link;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helpers shared by the whole app: language texts, XPath access to the portal's XML,
 * preferences, formatting and input validation.
 */
public class Helper {

	private static final String TAG = "Helper";

	/** Format of the timestamps sent in every message to the portal (UTC). */
	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/** Number format used for prices when the instance gives no CurrencyFormat pattern. */
	private static final String DEFAULT_PRICE_FORMAT = "0.00";

	/**
	 * One Random for all callers; java.util.Random supports concurrent use, so generateRand may
	 * run on any thread.
	 */
	private static final Random mRandom = new Random();

	/** XPath objects are not thread safe, so each thread keeps its own. */
	private static final ThreadLocal<XPath> mXPath = new ThreadLocal<XPath>() {
		@Override
		protected XPath initialValue() {
			// Created the first time a thread calls mXPath.get(), then reused by every XPath
			// helper on that thread.
			return XPathFactory.newInstance().newXPath();
		}
	};

	private Helper() {
	}

	// MARK: Language

	/**
	 * The text for key from the loaded language file, or the bundled string resId when the
	 * language file has no such key.
	 */
	public static String getLanguageResource(Context context, int resId, String key) {
		// A key mapped to an empty text still wins here; getLanguageResourceIfAny is the variant
		// that treats an empty text as missing.
		String text = FE.CurrentTexts.get(key);
		if (text != null) {
			return text;
		}
		return context.getString(resId);
	}

	/**
	 * The text for key from the loaded language file, or defaultText when it has no such key.
	 */
	public static String getLanguageResource(String key, String defaultText) {
		String text = FE.CurrentTexts.get(key);
		return text != null ? text : defaultText;
	}

	/**
	 * The text for key from the loaded language file, or the key itself when it has none.
	 */
	public static String getLanguageResource(String key) {
		// A missing translation then shows up on screen as its key, e.g. "login.page.button".
		return getLanguageResource(key, key);
	}

	/**
	 * Like getLanguageResource, but an empty text in the language file counts as missing, so
	 * the bundled string is shown instead.
	 */
	public static String getLanguageResourceIfAny(Context context, int resId, String key) {
		String text = FE.CurrentTexts.get(key);
		if (!TextUtils.isEmpty(text)) {
			return text;
		}
		return context.getString(resId);
	}

	// MARK: XML

	/**
	 * All nodes matching xPath, evaluated from node. A path starting with "/" is evaluated from
	 * the document root.
	 */
	public static NodeList getResultByXpath(Node node, String xPath) throws XPathExpressionException,
			ParserConfigurationException, SAXException, IOException {
		// Uses the calling thread's XPath; the expression is compiled on every call, and a
		// malformed path throws XPathExpressionException.
		return (NodeList) mXPath.get().evaluate(xPath, node, XPathConstants.NODESET);
	}

	/**
	 * The string value of xPath evaluated from node; an empty string when nothing matches.
	 */
	public static String getResultByXpathAsString(Node node, String xPath) throws XPathExpressionException,
			ParserConfigurationException, SAXException, IOException {
		// STRING gives the text content of the first match, e.g. "Foo" for <Title>Foo</Title>, or
		// the value of an attribute path.
		return (String) mXPath.get().evaluate(xPath, node, XPathConstants.STRING);
	}

	/**
	 * The first node matching xPath, or null when nothing matches.
	 */
	public static Node getRawDataByXPath(Node node, String xPath) throws XPathExpressionException {
		return (Node) mXPath.get().evaluate(xPath, node, XPathConstants.NODE);
	}

	/**
	 * The value of the first node of the list (for text() and attribute results), or null when
	 * the list is null or empty.
	 */
	public static String getFirstItemValue(NodeList list) {
		if (list == null || list.getLength() == 0) {
			return null;
		}
		// getNodeValue is null for element nodes, so a list of elements (instead of text() or
		// attribute nodes) also yields null.
		return list.item(0).getNodeValue();
	}

	/**
	 * All link children of an atom entry.
	 */
	public static List<Link> getLinksForSpecNode(Node entry, Context context) {
		List<Link> links = new ArrayList<Link>();
		NodeList children = entry.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only direct children are scanned, and text or comment nodes are skipped by the type
			// check. The name must be exactly "link", so a prefixed name such as "atom:link" does
			// not match.
			if (child.getNodeType() == Node.ELEMENT_NODE && "link".equals(child.getNodeName())) {
				links.add(getChildLinkForSpecNode(child));
			}
		}
		return links;
	}

	/**
	 * A Link from the href, rel and title attributes of an atom link element. A missing
	 * attribute gives an empty string.
	 */
	public static Link getChildLinkForSpecNode(Node linkNode) {
		// The cast needs an element node; getLinksForSpecNode passes only element children.
		Element element = (Element) linkNode;
		Link link = new Link();
		link.Href = element.getAttribute("href");
		link.Rel = element.getAttribute("rel");
		link.Title = element.getAttribute("title");
		return link;
	}

	// MARK: Preferences

	public static SharedPreferences getPref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void SetPrefValue(Context context, String key, String value) {
		// commit() writes synchronously and blocks until the value is stored; its success result
		// is dropped.
		getPref(context).edit().putString(key, value).commit();
	}

	public static void RemovePrefEntry(Context context, String key) {
		getPref(context).edit().remove(key).commit();
	}

	// MARK: Formatting

	/**
	 * A price as text, formatted with the current instance's CurrencyFormat pattern, or with
	 * two decimals when the instance gives none.
	 */
	public static String formatDouble(double value) {
		// An empty pattern and one that DecimalFormat rejects both end in the "0.00" format.
		String pattern = FE.getInstancePattern();
		if (!TextUtils.isEmpty(pattern)) {
			try {
				// DecimalFormat uses the default locale's symbols, so 3.5 with "0.00" gives "3.50"
				// or "3,50" depending on the device.
				return new DecimalFormat(pattern).format(value);
			} catch (IllegalArgumentException e) {
				L.w(TAG, "invalid currency format pattern: " + pattern);
			}
		}
		return new DecimalFormat(DEFAULT_PRICE_FORMAT).format(value);
	}

	/**
	 * A duration in milliseconds as "h:mm:ss", or "mm:ss" below one hour.
	 */
	public static String getTimeString(long millis) {
		// Integer division drops the milliseconds: 3725999 ms gives 3725 s, that is 1 h, 2 min, 5
		// s, shown as "1:02:05"; 65000 ms gives "01:05".
		long totalSeconds = millis / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	/**
	 * value as a whole percentage of max, e.g. 5 of 15 gives "33".
	 */
	public static String getPercentValue(int value, int max) {
		if (max == 0) {
			return "0";
		}
		// Float arithmetic avoids int truncation: 5 * 100 / 15 is 33.33, rounded to 33. The max ==
		// 0 check comes first because a float division would give Infinity or NaN instead of
		// throwing.
		return String.valueOf(Math.round(value * 100f / max));
	}

	/**
	 * The genres joined by ", ", each word starting with an upper-case letter.
	 */
	public static String UcwordsVideoModelGenres(String[] genres) {
		StringBuilder result = new StringBuilder();
		for (String genre : genres) {
			if (TextUtils.isEmpty(genre)) {
				continue;
			}
			if (result.length() > 0) {
				result.append(", ");
			}
			// Splitting on single spaces leaves empty words for double spaces; each adds a space
			// but no letter, so "sci  fi" becomes "Sci  Fi". Only the first letter changes, using
			// the default locale; the rest keep their case.
			String[] words = genre.trim().split(" ");
			for (int i = 0; i < words.length; i++) {
				if (i > 0) {
					result.append(' ');
				}
				if (words[i].length() > 0) {
					result.append(words[i].substring(0, 1).toUpperCase(Locale.getDefault())).append(words[i].substring(1));
				}
			}
		}
		return result.toString();
	}

	/**
	 * The titles of a bundle's products.
	 */
	public static Collection<String> gerenateCollection(List<BundleProductModel> products) {
		List<String> titles = new ArrayList<String>();
		if (products != null) {
			for (BundleProductModel product : products) {
				// A null list gives an empty collection; null titles are added as they are.
				titles.add(product.title);
			}
		}
		return titles;
	}

	/**
	 * Keeps only the printable low-ASCII characters (space to '~') of text.
	 */
	public static String filterStringForLowAscii(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// 0x20 is the space and 0x7E is '~', so tabs, line breaks and every non-ASCII letter
			// such as 'ü' are dropped.
			if (c >= 0x20 && c <= 0x7E) {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Makes an already URL-encoded query fit for a URL path or query: URLEncoder writes a
	 * space as "+", which is sent as "%20".
	 */
	public static String encode(String query) {
		// Every '+' is replaced, so a literal plus must already be encoded as "%2B", as URLEncoder
		// does, to keep its meaning.
		return query.replace("+", "%20");
	}

	/**
	 * The current time in UTC, as sent in the Timestamp fields of portal messages.
	 */
	public static String timeStamp() {
		// SimpleDateFormat keeps mutable state, so a fresh one per call lets threads call
		// timeStamp() at the same time. The quoted 'Z' is only a literal; setTimeZone is what
		// makes the digits UTC.
		SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/**
	 * A random non-negative number, used to keep URLs from being served from a cache.
	 */
	public static String generateRand() {
		// nextInt(Integer.MAX_VALUE) gives 0 to 2147483646, so no minus sign reaches the URL.
		return String.valueOf(mRandom.nextInt(Integer.MAX_VALUE));
	}

	// MARK: Validation

	public static boolean checkEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * True when the whole value matches regex. An empty or missing regex (the portal sent no
	 * rule) accepts any value.
	 */
	public static boolean makeValidation(String value, String regex) {
		if (TextUtils.isEmpty(regex)) {
			return true;
		}
		// The regex is compiled on every call, and an invalid regex throws PatternSyntaxException.
		return value != null && Pattern.compile(regex).matcher(value).matches();
	}

	/**
	 * The Luhn (mod 10) check of a card number; false for an empty number or one with
	 * non-digits.
	 */
	public static boolean isLuhn(String number) {
		if (number == null || number.length() == 0) {
			return false;
		}
		int sum = 0;
		boolean doubleDigit = false;
		// Walking from the rightmost digit, every second digit is doubled, less 9 when above 9:
		// "79927398713" sums to 70, so it passes.
		for (int i = number.length() - 1; i >= 0; i--) {
			char c = number.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
			int digit = c - '0';
			if (doubleDigit) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
			doubleDigit = !doubleDigit;
		}
		return sum % 10 == 0;
	}

	// MARK: Environment

	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean IsNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// isConnected() is false while the network is still connecting, so only a fully connected
		// active network counts.
		return info != null && info.isConnected();
	}

	/**
	 * dp converted to pixels for the display of context.
	 */
	public static int getPixelSize(Context context, int dp) {
		// applyDimension multiplies by the display density: 10 dp at density 1.5 gives 15 px, and
		// Math.round turns 7.5 into 8.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	/**
	 * The id of the resource called name, of the type named by c's simple name in lower case
	 * (String.class and R.string.class both give "string"), or -1 when there is none.
	 */
	public static int getResId(String name, Context context, Class<?> c) {
		int id = context.getResources().getIdentifier(name, c.getSimpleName().toLowerCase(Locale.US),
				context.getPackageName());
		// getIdentifier returns 0 when nothing is found; mapping it to -1 means callers must test
		// for -1, not 0.
		return id != 0 ? id : -1;
	}

	// MARK: Misc

	public static void deleteRecursive(File fileOrDirectory) {
		// Children go first because File.delete() fails on a non-empty directory; failed deletions
		// are ignored.
		if (fileOrDirectory.isDirectory()) {
			File[] children = fileOrDirectory.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child);
				}
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Turns an IFE item link such as "x@Navigation=12?a=b" into the item id
	 * "<instance>/<feed language>/Navigation/12.xml", as ChangeIfeItemLoadingActivity does for
	 * live ticker links. A value without '@' is taken as the target itself.
	 */
	public static String getIfeItemProperURI(String uri) {
		// Only the first '@' and the first '?' split the value, but every '=' becomes '/', so
		// "A=B=C" gives "A/B/C".
		String target = uri.indexOf('@') > -1 ? uri.substring(uri.indexOf('@') + 1) : uri;
		if (target.indexOf('?') > -1) {
			target = target.substring(0, target.indexOf('?'));
		}
		// Reads the instance name and the selected language at call time, so the id follows
		// whatever language is selected then.
		return FE.receivedInstanceName() + "/" + FE.mSelectedLanguage.feedLanguage + "/"
				+ target.replace('=', '/') + ".xml";
	}

	/**
	 * False when there is no state model; otherwise the model's own check.
	 */
	public static boolean isTrackPresent(AudioCollectionStateModel model, int index) {
		return model != null && model.isTrackPresent(index);
	}
}
