/*
 * Stand-in for the maker's XML services, which no registry serves: loads an XML file and selects
 * elements by XPath with the JDK's XML APIs.
 */
package com.tinet.comun.xml;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class XmlServices {

	private Document document;

	public void loadXMLfromFile(String path) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		document = factory.newDocumentBuilder().parse(new File(path));
	}

	/**
	 * @return one Hashtable of attribute name to value for each element the expression selects
	 */
	public Vector getSubElementsSelectedWithAttributes(String xpath) throws Exception {
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
				.evaluate(xpath, document, XPathConstants.NODESET);
		Vector<Hashtable<String, String>> elements = new Vector<Hashtable<String, String>>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Hashtable<String, String> attributes = new Hashtable<String, String>();
			NamedNodeMap map = nodes.item(i).getAttributes();
			for (int j = 0; j < map.getLength(); j++) {
				attributes.put(map.item(j).getNodeName(), map.item(j).getNodeValue());
			}
			elements.add(attributes);
		}
		return elements;
	}
}
