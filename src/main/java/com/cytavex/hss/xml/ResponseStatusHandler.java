/*
 * Base SAX handler that buffers element text for its subclasses and tracks the response status;
 * the last status seen, attribute or element, overrides earlier ones.
 */
package com.cytavex.hss.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the handlers of the HSS xml responses. It keeps the text of the current element in mSb
 * and reads the response status: the text of a "status" element, or the "status" attribute of an
 * element. 0 means success; a response without status gives -1.
 */
public class ResponseStatusHandler extends DefaultHandler {

	/**
	 * Text of the current element, reset at each element start
	 */
	protected StringBuilder mSb = new StringBuilder();

	private int mResponseStatus = -1;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Cleared at every start, so at endElement mSb holds the whole text only for an element
		// without children. Subclasses must call super, or the buffer is not reset and status
		// attributes are missed.
		mSb.setLength(0);
		String status = attributes.getValue("status");
		if (status != null) {
			mResponseStatus = parseStatus(status);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Read at the end tag, because characters may deliver the text in several chunks before
		// it.
		if (localName.equals("status")) {
			mResponseStatus = parseStatus(mSb.toString().trim());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mSb.append(ch, start, length);
	}

	/**
	 * @return the response status, 0 when the request succeeded
	 */
	public int getResponseStatus() {
		return mResponseStatus;
	}

	private static int parseStatus(String value) {
		try {
			// Example: "0" gives 0 and " 12 " gives 12; text that is not an integer gives -1,
			// which also overrides an earlier good status.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}
}
