/* Stand-in for the Eclipse runtime's IExtension (not served for Felix); Platform implements it. */
package org.eclipse.core.runtime;

public interface IExtension {
	IConfigurationElement[] getConfigurationElements();
}
