/*
 * Holds two static schema flags, case sensitivity and quote allowance, both false until
 * setSchemaProps reads them from the schema root; changeCase lowercases names only while case
 * sensitivity is off.
 */
package com.talrazo.framework.cassandra;

import org.w3c.dom.Element;

public class CassandraSchemaManager {

	private static boolean caseSensitive = false;

	private static boolean allowQuotes = false;

	public static boolean isQuotesAllowed() {
		return allowQuotes;
	}

	public static boolean isCaseSensitive() {
		return caseSensitive;
	}

	public static String changeCase(String name) {
		if (null != name && !isCaseSensitive()) {
			return name.toLowerCase();
		}
		return name;
	}

	/**
	 * An absent attribute keeps the earlier value; any text but true gives false.
	 */
	protected static void setSchemaProps(Element rootNode) {

		if (rootNode.hasAttribute(InputKeyConstants.XML_CASE_SENSITIVE)) {
			caseSensitive = Boolean.parseBoolean(rootNode.getAttribute(InputKeyConstants.XML_CASE_SENSITIVE));
		}

		if (rootNode.hasAttribute(InputKeyConstants.XML_ALLOW_QUOTES)) {
			allowQuotes = Boolean.parseBoolean(rootNode.getAttribute(InputKeyConstants.XML_ALLOW_QUOTES));
		}
	}
}
