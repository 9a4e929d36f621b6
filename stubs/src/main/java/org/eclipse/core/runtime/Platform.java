/*
 * Stand-in for the Eclipse runtime's Platform (not served for Felix): its extension registry is
 * read from the plugin.xml of the installed bundles.
 */
package org.eclipse.core.runtime;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Platform {

	/** The registry of the bundles installed now; an extension point that no plugin.xml declares is null. */
	public static IExtensionRegistry getExtensionRegistry() {
		Bundle[] bundles = FrameworkUtil.getBundle(Platform.class).getBundleContext().getBundles();
		// Each lookup rereads every plugin.xml of the bundles captured above, so bundles installed
		// later go unseen, whereas Eclipse's registry follows bundles as they are added and
		// removed.
		return id -> {
			boolean declared = false;
			List<IExtension> extensions = new ArrayList<>();
			for (Bundle bundle : bundles) {
				URL url = bundle.getEntry("plugin.xml");
				if (url == null)
					continue;
				for (ConfigurationElement e : new ConfigurationElement(bundle, parse(url)).getChildren()) {
					String tag = e.element.getTagName();
					if (tag.equals("extension-point") && id.equals(e.getAttribute("id")))
						declared = true;
					if (tag.equals("extension") && id.equals(e.getAttribute("point"))) {
						IConfigurationElement[] elements = e.getChildren();
						extensions.add(() -> elements);
					}
				}
			}
			IExtension[] found = extensions.toArray(new IExtension[0]);
			return declared ? () -> found : null;
		};
	}

	private static Element parse(URL url) {
		try (InputStream in = url.openStream()) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + url, e);
		}
	}

	private static class ConfigurationElement implements IConfigurationElement {
		final Bundle bundle;
		final Element element;

		ConfigurationElement(Bundle bundle, Element element) {
			this.bundle = bundle;
			this.element = element;
		}

		public String getAttribute(String name) {
			return getAttribute(name, Locale.getDefault().toString());
		}

		public String getAttribute(String name, String locale) {
			String value = element.hasAttribute(name) ? element.getAttribute(name) : null;
			if (value == null || !value.startsWith("%"))
				return value;
			for (String suffix : new String[] { "_" + locale, "_" + locale.split("_")[0], "" }) {
				URL url = bundle.getEntry("plugin" + suffix + ".properties");
				if (url == null)
					continue;
				Properties properties = new Properties();
				try (InputStream in = url.openStream()) {
					properties.load(in);
				} catch (Exception e) {
					continue;
				}
				if (properties.containsKey(value.substring(1)))
					return properties.getProperty(value.substring(1));
			}
			return value;
		}

		public ConfigurationElement[] getChildren() {
			List<ConfigurationElement> children = new ArrayList<>();
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					children.add(new ConfigurationElement(bundle, (Element) n));
			return children.toArray(new ConfigurationElement[0]);
		}

		public Object createExecutableExtension(String name) throws Exception {
			// The whole attribute is taken as a class name and built with its no-argument
			// constructor; Eclipse also accepts a class:data form and initializes
			// IExecutableExtension implementers.
			return bundle.loadClass(getAttribute(name)).getDeclaredConstructor().newInstance();
		}
	}
}
