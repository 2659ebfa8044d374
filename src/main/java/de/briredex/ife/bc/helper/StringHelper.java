package de.briredex.ife.bc.helper;

import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Description of the StringHelper class. ... groups some static common String methods, which will be used in many
 * places. Note: The suffix "Helper" does not mean that this is a Singleton. It's just a suffix.
 */
public enum StringHelper {
	/**
	 * Enum with a single constant; every method is static, so the constant is never needed to call
	 * them.
	 */
	I;

	/**
	 * Split a string by a semicolon to separate parts of a string... and removes spaces before and after each element.
	 *
	 * @param text
	 *            string to split
	 * @return trimmed parts as array of string or null (for empty or null input string)
	 */
	public static String[] splitBySemicolon(final String text) {
		return splitBySymbol(text, ";");
	}

	/**
	 * Same as splitBySemicolon with "," as separator; null for null or empty input.
	 */
	public static String[] splitByComma(final String text) {
		return splitBySymbol(text, ",");
	}

	/**
	 * Split a string by given symbol... and removes spaces before and after each element.
	 *
	 * @return encoded string in array of string by using the given symbol or null(for empty or null input string)
	 */
	private static String[] splitBySymbol(final String origin, final String split) {
		// allows only string that has at least 1 length
		if (origin != null && origin.length() > 0) {

			// String.split takes a regular expression, so a separator like "." or "|" would match
			// wrongly; ";", "," and "/" are literal.
			// check if splitter symbol is included
			if (origin.contains(split)) {

				// splitt by splitter
				final String[] output = origin.split(split);

				// removes leading & trailing spaces - maybe this is not needed..
				for (int i = 0; i < output.length; ++i) {
					output[i] = output[i].trim();
				}

				return output;
			} else {
				// Without the separator the input comes back as one element and is not trimmed.
				return new String[] { origin };
			}
		}
		// Null comes back for both null and "" input, so callers must check before indexing.
		return null;
	}

	// Joins the strings, putting the separator between two entries.
	public static String joinStrings(Collection<String> strings, String separator) {
		StringBuilder builder = new StringBuilder();
		// Throws NullPointerException on a null collection; an empty one gives "".
		Iterator<String> i = strings.iterator();
		while (i.hasNext()) {
			builder.append(i.next());
			// The break keeps a separator from trailing the last entry: ["a","b"] with "," gives
			// "a,b".
			if (!i.hasNext()) {
				break;
			}
			builder.append(separator);
		}
		return builder.toString();
	}

	/**
	 * Returns the last two "/"-separated parts joined by "/", or the input if it has fewer than three parts.
	 *
	 * @param url
	 *            url
	 * @return string
	 */
	public static String getTypeAndFilenameFromId(final String url){
		final String[] split = splitBySymbol(url, "/");
		if (split == null) {
			throw new InvalidParameterException("input parameter[" + url + "] is null or empty");
		}

		// Example: "x/type/file.png" gives "type/file.png"; "type/file.png" comes back unchanged.
		if (split != null && split.length > 2) {
			return split[split.length - 2] + "/" + split[split.length - 1];
		}
		return url;
	}

	/**
	 * Returns the last "/"-separated part, or the input if it has no "/".
	 *
	 * @param url
	 *            url
	 * @return string
	 */
	public static String getFileNameFromUrl(final String url){
		final String[] split = splitBySymbol(url, "/");
		if (split == null) {
			throw new InvalidParameterException("input parameter[" + url + "] is null or empty");
		}

		// A single part returns the input as given, untrimmed.
		if (split != null && split.length > 1) {
			return split[split.length - 1];
		}
		return url;
	}

	/**
	 * Returns the first "/"-separated part if the path has exactly five parts, else an empty string.
	 *
	 * @param url
	 *            url
	 * @return string
	 */
	public static String getDynamicPrefixFromPath(final String url){
		final String[] split = splitBySymbol(url, "/");

		// Example: "p/a/b/c/d" gives "p"; four or six parts give "".
		if (split != null && split.length == 5) {
			return split[0];
		}
		return "";
	}

	/**
	 * Returns the second to last "/"-separated part, or null if there is none.
	 *
	 * @param url
	 *            url
	 * @return string
	 */
	public static String getTypeFromId(final String url){
		final String[] split = splitBySymbol(url, "/");

		// A path of one part, or null or empty input, gives null rather than throwing.
		if (split != null && split.length > 1) {
			return split[split.length - 2];
		}
		return null;
	}
}
