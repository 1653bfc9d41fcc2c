/*
 * Stand-in for the vendor's com.pelmerio.commons.xml.DomUtil (not in this repository): XML text to a
 * DOM document and back, with the JDK's parser and transformer. Errors are unchecked
 * (IllegalArgumentException for text that is not XML).
 */
package com.pelmerio.commons.xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DomUtil {

	public static Document createDocument(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch(Exception ex) {
			throw new IllegalArgumentException("Invalid XML: "+ex.getMessage(), ex); //$NON-NLS-1$
		}
	}

	public static String getXMLString(Document doc) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString();
		} catch(Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
