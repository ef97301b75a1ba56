/* Stand-in for the framework's XML helpers, on the JDK's parsers (external entities refused). */
package com.me.devicemanagement.framework.utils;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import java.io.ByteArrayInputStream;

public class XMLUtils {

    public static DocumentBuilder getDocumentBuilderInstance() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return factory.newDocumentBuilder();
    }

    public static Transformer getTransformerInstance() throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return factory.newTransformer();
    }

    /** Parses the bytes; throws when they are not well-formed XML. */
    public static void validateXML(byte[] data) throws Exception {
        getDocumentBuilderInstance().parse(new ByteArrayInputStream(data));
    }
}
