/*
 * SAX handler that reduces the response to three outcomes: authorized, not authorized, or unknown.
 */
package com.cytavex.hss.xml;

import org.xml.sax.SAXException;

/**
 * Reads the answer to an "isAuthorizedNetwork" request: the "confirmed" element, true or false.
 */
public class IsAuthorizedNetworkHandler extends ResponseStatusHandler {

	private Boolean mConfirmed = null;

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// super runs first so that a status element is still read.
		super.endElement(uri, localName, qName);
		if (localName.equals("confirmed")) {
			String value = mSb.toString().trim();
			// Words match in any case and digits match exactly; any other text leaves the earlier
			// value, and the last recognized confirmed element wins.
			if (value.equalsIgnoreCase("true") || value.equals("1")) {
				mConfirmed = Boolean.TRUE;
			} else if (value.equalsIgnoreCase("false") || value.equals("0")) {
				mConfirmed = Boolean.FALSE;
			}
		}
	}

	/**
	 * @return whether the network is authorized, or null if the response did not tell
	 */
	public Boolean isConfirmed() {
		return mConfirmed;
	}
}
