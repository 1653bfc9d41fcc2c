/*
 * Stand-in for the vendor's com.pelmerio.commons.platform.beans.impl.AbstractXmlBeanExtension (not in
 * this repository): a ManagedBeansExtension whose beans come from XML documents that the subclass
 * adds in initFactories(). The format (any root element, e.g. <beans>):
 *   <beans>
 *     <bean>
 *       <type>pelmerio/jsondb</type>            (optional)
 *       <name>localdb</name>
 *       <class>fully.qualified.ClassName</class>
 *       <scope>global</scope>                   (optional: global (default) or none)
 *       <property><name>x</name><value>text</value></property>   (set by setX(String))
 *     </bean>
 *   </beans>
 * When two beans have the same type and name, the first one added wins.
 */
package com.pelmerio.commons.platform.beans.impl;

import com.pelmerio.commons.platform.beans.ManagedBeansExtension;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.xml.DomUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractXmlBeanExtension implements ManagedBeansExtension {

	private List<Bean> beans;

	/** Adds the bean documents of this extension (addFactoriesFromFile, addFactories). */
	protected abstract boolean initFactories();

	/** The class loader of the bean classes. */
	public ClassLoader getClassLoader() {
		return getClass().getClassLoader();
	}

	@Override
	public synchronized List<Bean> getBeans() {
		if(beans==null) {
			beans = new ArrayList<Bean>();
			initFactories();
		}
		return Collections.unmodifiableList(beans);
	}

	/** Adds the beans of that XML file; a missing file adds nothing. */
	protected void addFactoriesFromFile(File file) throws Exception {
		if(file.isFile()) {
			addFactories(DomUtil.createDocument(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
		}
	}

	protected void addFactories(Document doc) {
		for(Element e : children(doc.getDocumentElement(), "bean")) { //$NON-NLS-1$
			String type = text(e, "type"); //$NON-NLS-1$
			String name = text(e, "name"); //$NON-NLS-1$
			if(StringUtil.isEmpty(name) || find(type, name)!=null) {
				continue;
			}
			String scope = text(e, "scope"); //$NON-NLS-1$
			Bean bean = new Bean(type, name, text(e, "class"), StringUtil.isEmpty(scope) ? "global" : scope, getClassLoader()); //$NON-NLS-1$ //$NON-NLS-2$
			for(Element p : children(e, "property")) { //$NON-NLS-1$
				bean.properties.put(text(p, "name"), text(p, "value")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			beans.add(bean);
		}
	}

	private Bean find(String type, String name) {
		for(Bean b : beans) {
			if(StringUtil.equals(b.type, type) && b.name.equals(name)) {
				return b;
			}
		}
		return null;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for(Node n = parent.getFirstChild(); n!=null; n = n.getNextSibling()) {
			if(n instanceof Element && name.equals(n.getNodeName())) {
				result.add((Element)n);
			}
		}
		return result;
	}

	private static String text(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0).getTextContent().trim();
	}
}
