/*
 * Holds the metadata of one stored document: its path, title, dates, ids, thumbnail and a property
 * map. getTitle resolves the title lazily and caches it, trying the "appTitle" property first and
 * then the file name. parseProperties fills that map from an XML string, turning each child
 * element of a root element into a name/text entry. So the property only wins if parseProperties
 * runs before the first getTitle call.
 */
package com.alvomex.android.browser.database;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class JmmDocInfo {
	
	String path;
	String title;
	String updatedDate;
	String downloadDate;
	HashMap properties;
	Bitmap thumbnail;
	int id;
	int groupId;
	int generatedDate = -1;

	public final String getPath()
	{
		return path;
	}
	
	public final String getTitle()
	{
		// Once a title is found it is cached, so later changes to properties no longer affect it.
		if(title == null)
		{
			// get title from properties
			if(properties != null)
				title = (String)properties.get("appTitle");
			
			if(title == null)
			{
				// get title from filename
				String name = this.path;
				// For example "/sdcard/docs/Guide.jmm" becomes "Guide": the text after the last
				// '/' with the four-character extension cut off. Only an all-lowercase or
				// all-uppercase extension is stripped; otherwise title stays null and the lookup
				// runs again on the next call.
				if(name.endsWith(".jmm") || name.endsWith(".JMM"))
					this.title = name.substring(name.lastIndexOf('/') + 1, name.length() - 4);
			}
		}
		return title;
	}

	public final int getId()
	{
		return id;
	}

	public final void parseProperties(String propertyStr)
	{
		if(propertyStr != null && propertyStr.length() != 0)
		{
			// parse properties into an hashmap
			try {
				// getBytes uses the platform default charset to turn the string back into bytes
				// for the parser.
				ByteArrayInputStream bais = new ByteArrayInputStream(propertyStr.getBytes());
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// no DTDs or external entities in the properties
				factory.setExpandEntityReferences(false);
				try {
					// Parsers that do not know this feature throw, and parsing then goes on
					// without it.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// the parser does not support this feature
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(bais);
				if(document != null)
				{
					XPath xp = XPathFactory.newInstance().newXPath();
					// Selects every child element of any element named root, wherever it sits;
					// each child's text content, including nested text, becomes the value.
					NodeList list = (NodeList)xp.evaluate("//root/*", document, XPathConstants.NODESET);
					if(list != null)
					{
						int count = list.getLength();
						if(count > 0)
						{
							// An existing map is reused, so repeated calls merge and a duplicate
							// name overwrites the earlier value.
							if(properties == null)
								properties = new HashMap(count);
							
							Node node;
							String key;
							for(int i = 0; i < count; ++i)
							{
								node = list.item(i);
								
								if(node.getNodeType() == Node.ELEMENT_NODE)
								{
									key = node.getNodeName(); 
									properties.put(key, node.getTextContent());
								}
							}
						}
					}
				}
			} catch (SAXException e) {
				// Any failure is only printed, and properties keeps whatever it held before.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
		}
	}
}
