/*
 * SAX handler that builds a list of Lib objects from the lib elements of a response, on top of the
 * status handling inherited from ResponseStatusHandler. startElement creates a Lib from the
 * attributes of a lib element. endElement then sets its URL from the element text and appends it
 * to the list. The text of a cert element is passed to SecurityManager.
 */
package com.cytavex.hss;

import android.text.TextUtils;

import com.cytavex.hss.data.Lib;
import com.cytavex.hss.xml.ResponseStatusHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetLibsHandler extends ResponseStatusHandler {
	private List<Lib> libs = new ArrayList<Lib>();
	private Lib currentLib = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// A libs element replaces the list, so only lib entries that come after the last libs tag
		// are returned.
		if (localName.equals("libs")) {
			// init list
			libs = new ArrayList<Lib>();
		} else if (localName.equals("lib")) {
			// A lib element with no name or an empty name creates no currentLib, so endElement
			// skips it.
			if (!TextUtils.isEmpty(attributes.getValue("name"))) {
				currentLib = new Lib(-1);
				if (attributes.getValue("id") != null)
					currentLib.setId(Integer.parseInt(attributes.getValue("id")));
				if (attributes.getValue("type") != null)
					currentLib.setType(Integer.parseInt(attributes.getValue("type")));
				if (attributes.getValue("encrypted") != null)
					currentLib.setEncrypted(attributes.getValue("encrypted").equals("true"));
				if (attributes.getValue("name") != null)
					currentLib.setName(attributes.getValue("name"));
				if (attributes.getValue("md5") != null)
					currentLib.setMd5(attributes.getValue("md5"));
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals("lib")) {
			if (currentLib != null) {
				// The text is trimmed. Blank content leaves the URL and the always-same-URL flag
				// unset.
				if (!TextUtils.isEmpty(mSb.toString().trim())) {
					currentLib.setUrl(mSb.toString().trim());
					// pour les libs envoyées depuis le serveur, on tient compte de la valeur de base de la balise
					currentLib.setHasAlwaysSameUrl(true);
				}
				libs.add(currentLib);
				// Cleared so that a later lib element without a name cannot reuse this Lib.
				currentLib = null;
			}
		} else if (localName.equals("cert")) {
			// stockage clé publique du serveur
			SecurityManager.getInstance().storeServerPublicKey(mSb.toString());
		}
	}
	
	public List<Lib> getLibs() { return libs; }
}
