/* Stand-in for the Eclipse runtime's IConfigurationElement (not served for Felix); Platform implements it. */
package org.eclipse.core.runtime;

public interface IConfigurationElement {
	/** The attribute, its %key translated for the default locale. */
	String getAttribute(String name);

	/** The attribute, its %key translated from plugin_<locale>, plugin_<language> or plugin.properties. */
	String getAttribute(String name, String locale);

	IConfigurationElement[] getChildren();

	/** An instance of the class that the attribute names, loaded from the contributing bundle. */
	Object createExecutableExtension(String name) throws Exception;
}
