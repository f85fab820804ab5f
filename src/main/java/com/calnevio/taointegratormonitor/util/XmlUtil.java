/*
 * Turns an XML string into a PrimeFaces tree for display. getTreeNode parses the string with JDOM
 * and creates an unnamed, expanded holder node with one child named after the root element.
 * addChild then adds descendants recursively, keeping document order.
 */
package com.calnevio.taointegratormonitor.util;

import com.calnevio.taointegratormonitor.exception.MonitorException;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

public final class XmlUtil {

	public static TreeNode getTreeNode(String xml) throws MonitorException {

		// Null or empty input returns an empty tree instead of being parsed.
		if (xml == null || xml.isEmpty())
			return new DefaultTreeNode();

		SAXBuilder saxBuilder = new SAXBuilder();
		// External entities are not resolved
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			Document doc = saxBuilder.build(new StringReader(xml));

			Element root = doc.getRootElement();
			TreeNode nodePartent = new DefaultTreeNode();
			nodePartent.setExpanded(true);
			TreeNode node = new DefaultTreeNode(root.getName(), nodePartent);
			node.setExpanded(true);
			XmlUtil.addChild(node, root);
			// The unnamed holder node is returned, not the root element's node. The root element
			// is the holder's only child.
			return nodePartent;
		} catch (JDOMException e) {
			// Both parse and read errors become the same MonitorException code, so callers cannot
			// tell them apart.
			throw new MonitorException("REFERENCE_ERR_01");
		} catch (IOException e) {
			throw new MonitorException("REFERENCE_ERR_01");
		}
	}

	private static void addChild(TreeNode node, Element root) {
		List<Element> children = root.getChildren();
		if (children != null && children.size() > 0) {
			for (Element element : children) {
				String name = "";
				// Only a childless element with non-empty text shows its value. For example,
				// <a><b>1</b><c/></a> gives "a", then "b: 1" and "c".
				if(element.getValue() != null && !element.getValue().isEmpty() && element.getChildren().size() == 0) {
					name = element.getName() + ": " + element.getValue();
				}else {
					name = element.getName();
				}
				TreeNode child = new DefaultTreeNode(name, node);
				child.setExpanded(true);
				XmlUtil.addChild(child, element);
			}
		}
	}

	private XmlUtil() {
	}
}
