/*
 * Stand-in for the portal's catalogue service (replaces the aircraft's Atom catalogue and its search index). Serves the
 * Atom files of stubs/data/catalog, writing the instance and feed language of the request into their ids, and finds
 * items by title.
 */
package de.briredex.ife.stub;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Catalog {

	private static final Pattern ENTRY = Pattern.compile("<entry>(.*?)</entry>", Pattern.DOTALL);

	/** "Type/file" (or a top-level file name) -> file text, ids written as "{base}/Type/file". */
	private final Map<String, String> mFiles = new TreeMap<>();
	/** "Type/file" -> title, price, initial amount of each item entry file. */
	private final Map<String, String[]> mItems = new TreeMap<>();

	Catalog(File root) throws IOException {
		File[] dirs = root.listFiles();
		for (File d : dirs == null ? new File[0] : dirs) {
			if (d.isFile()) {
				mFiles.put(d.getName(), read(d));
				continue;
			}
			File[] files = d.listFiles();
			for (File f : files == null ? new File[0] : files) {
				String key = d.getName() + "/" + f.getName();
				String text = read(f);
				mFiles.put(key, text);
				Matcher m = ENTRY.matcher(text);
				// an item file holds one entry whose id names the file itself; list feeds hold others
				if (m.find() && tag(m.group(1), "id").endsWith(key)) {
					mItems.put(key, new String[]{tag(m.group(1), "title"), tag(m.group(1), "Price"), tag(m.group(1), "InitialAmount")});
				}
			}
		}
	}

	/**
	 * Answers a catalogue path: root.xml, or [prefix/][instance/lang/]Type/file. Ids in the file get the instance and
	 * language of the path (the current instance and "en" when the path has none).
	 */
	byte[] serve(String path, String instance) {
		String[] s = path.split("/");
		int n = s.length;
		String text = n >= 2 ? mFiles.get(s[n - 2] + "/" + s[n - 1]) : null;
		if (text == null) {
			text = mFiles.get(s[n - 1]);
		}
		if (text == null) {
			return null;
		}
		String base = n >= 4 ? s[n - 4] + "/" + s[n - 3] : instance + "/en";
		return text.replace("{base}", base).getBytes(StandardCharsets.UTF_8);
	}

	/** Items (not navigation entries) whose title contains the term, ignoring case, as [{"ID":..,"Title":..}]. */
	ArrayNode search(String term, String instance, String lang) {
		ArrayNode a = Portal.JSON.createArrayNode();
		String t = term.trim().toLowerCase(Locale.ROOT);
		for (Map.Entry<String, String[]> e : mItems.entrySet()) {
			if (!t.isEmpty() && !e.getKey().startsWith("Navigation/") && e.getValue()[0].toLowerCase(Locale.ROOT).contains(t)) {
				a.addObject().put("ID", instance + "/" + (lang == null || lang.isEmpty() ? "en" : lang) + "/" + e.getKey()).put("Title", e.getValue()[0]);
			}
		}
		return a;
	}

	/** {title, price, initialAmount} of an item given by id or "Type/file"; null when the catalogue has none. */
	String[] item(String id) {
		if (id == null) {
			return null;
		}
		String[] s = id.split("/");
		return s.length < 2 ? null : mItems.get(s[s.length - 2] + "/" + s[s.length - 1]);
	}

	Set<String> itemKeys() {
		return mItems.keySet();
	}

	/** "Type/file" of an id. */
	static String key(String id) {
		String[] s = String.valueOf(id).split("/");
		return s.length < 2 ? id : s[s.length - 2] + "/" + s[s.length - 1];
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).trim().replace("&amp;", "&").replace("&lt;", "<") : "";
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
