/*
 * Serializes one request action into XML bytes. The output has a fixed root element and an action
 * element named by the request type. Each entry of the first map becomes a param with a value
 * attribute, and each entry of the second map becomes a param whose value is wrapped in CDATA.
 */
package com.cytavex.hss;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds xml requests.
 */
final class XmlRequestBuilder
{

	/**
	 * Constructor.
	 */
	public XmlRequestBuilder()
	{
	}

	/**
	 * Build xml request.
	 *
	 * @param requestType
	 * @param params
	 * @param cdataParams
	 * @return
	 */
	static byte[] buildRequestXml(String requestType, HashMap<String, String> params, HashMap<String, String> cdataParams)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<lgyrequest module=\"CM/HSS\">");
		sb.append(String.format("\n\t<action name=\"%1$s\">", requestType));
		if (params != null)
		{
			for (Map.Entry<String, String> entry : params.entrySet())
			{
				// Entries come out in HashMap iteration order, not insertion order.
				sb.append(String.format("\n\t\t<param name=\"%1$s\" value=\"%2$s\"/>", entry.getKey(), entry.getValue()));
			}
		}
		if (cdataParams != null)
		{
			for (Map.Entry<String, String> entry : cdataParams.entrySet())
			{
				sb.append(String.format("\n\t\t<param name=\"%1$s\"><![CDATA[%2$s]]></param>", entry.getKey(), entry.getValue()));
			}
		}
		sb.append("\n\t</action>");
		sb.append("\n</lgyrequest>");
		String xml = sb.toString();

		// getBytes uses the platform default charset, which is UTF-8 on Android and so matches the
		// declaration.
		return xml.getBytes();
	}

}
