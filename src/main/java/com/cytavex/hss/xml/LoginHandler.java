/*
 * SAX handler that collects the named keys of a login response into a map, together with its
 * external id; nothing is reset, so one instance serves one parse.
 */
package com.cytavex.hss.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.HashMap;

/**
 * Reads the answer to a "login" request: one "key" element per key (its "name" attribute and its
 * text) and the "externalId" element.
 */
public class LoginHandler extends ResponseStatusHandler {

	private HashMap<String, String> mKeys = new HashMap<String, String>();
	private String mExternalId = null;
	private String mCurrentKeyName = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("key")) {
			// Kept until the matching end tag, because the key's text is only complete there; null
			// when the attribute is missing.
			mCurrentKeyName = attributes.getValue("name");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals("key")) {
			// A key without a name is dropped, and a repeated name keeps the last text.
			if (mCurrentKeyName != null) {
				mKeys.put(mCurrentKeyName, mSb.toString().trim());
			}
			// Cleared so that a later key without a name cannot reuse this one.
			mCurrentKeyName = null;
		} else if (localName.equals("externalId")) {
			mExternalId = mSb.toString().trim();
		}
	}

	public HashMap<String, String> getKeys() {
		// Returns the live map, not a copy.
		return mKeys;
	}

	public String getExternalId() {
		return mExternalId;
	}
}
