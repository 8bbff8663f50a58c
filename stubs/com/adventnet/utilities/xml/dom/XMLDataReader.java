/*
 * Stand-in for the outside library com.adventnet.utilities.xml.dom, which no registry serves.
 * It holds only what CassandraCreation calls and hands the parsing on to the JDK's DOM parser.
 */
package com.adventnet.utilities.xml.dom;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class XMLDataReader {
    private final XMLNode rootNode;

    public XMLDataReader(InputStream stream) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        rootNode = new XMLNode(factory.newDocumentBuilder().parse(stream).getDocumentElement());
    }

    public XMLNode getRootNode() {
        return rootNode;
    }
}
