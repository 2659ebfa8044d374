/*
 * SAX handler keeping the url and md5 text of a library response alongside its status. Each value
 * is the trimmed text of the last matching element: null if there is none, empty if the element is
 * empty.
 */
package com.cytavex.hss.xml;

import org.xml.sax.SAXException;

/**
 * Reads the answer to a "getLibUrl" request: the "url" and "md5" elements.
 */
public class URLHandler extends ResponseStatusHandler {

	private String mUrl = null;
	private String mMD5 = null;

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals("url")) {
			mUrl = mSb.toString().trim();
		} else if (localName.equals("md5")) {
			mMD5 = mSb.toString().trim();
		}
	}

	public String getUrl() {
		return mUrl;
	}

	public String getMD5() {
		return mMD5;
	}
}
