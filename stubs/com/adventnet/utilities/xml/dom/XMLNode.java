/*
 * Stand-in for the outside library com.adventnet.utilities.xml.dom, which no registry serves.
 * An element of a parsed XML document, with only the members that CassandraCreation calls.
 */
package com.adventnet.utilities.xml.dom;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLNode {
    private final Element element;

    XMLNode(Element element) {
        this.element = element;
    }

    public Object getAttribute(String name) {
        return element.getAttribute(name);
    }

    public String getNodeName() {
        return element.getNodeName();
    }

    /**
     * The element children only, in document order.
     */
    public Vector<XMLNode> getChildNodes() {
        Vector<XMLNode> children = new Vector<XMLNode>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                children.add(new XMLNode((Element) nodes.item(i)));
            }
        }
        return children;
    }

    /**
     * The first element child of that name, or null.
     */
    public XMLNode getChildNode(String name) {
        for (XMLNode child : getChildNodes()) {
            if (child.getNodeName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    public int getChildCount() {
        return getChildNodes().size();
    }

    public String getNodeValue() {
        return element.getTextContent();
    }
}
