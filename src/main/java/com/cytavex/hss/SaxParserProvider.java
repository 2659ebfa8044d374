/*
 * Lazily builds one SAXParserFactory and hands the same instance to every caller; because prepare
 * and getFactory are synchronized, concurrent first calls still create only one factory.
 */
package com.cytavex.hss;

import javax.xml.parsers.SAXParserFactory;

/**
 * Shares one namespace-aware SAXParserFactory: the handlers read localName, which is empty
 * without namespace processing.
 */
final class SaxParserProvider {

	private static SAXParserFactory sFactory = null;

	private SaxParserProvider() {
	}

	/**
	 * Creates the shared factory if needed.
	 */
	static synchronized void prepare() {
		if (sFactory == null) {
			sFactory = createFactory();
		}
	}

	/**
	 * @return the shared factory
	 */
	static synchronized SAXParserFactory getFactory() {
		prepare();
		return sFactory;
	}

	/**
	 * @return the shared factory
	 */
	static SAXParserFactory getInstance() {
		return getFactory();
	}

	/**
	 * @return a new namespace-aware factory
	 */
	static SAXParserFactory createFactory() {
		// Each call builds a new factory; only prepare stores one as the shared instance.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory;
	}
}
