/* Stand-in for the Eclipse runtime's IExtensionRegistry (not served for Felix); Platform implements it. */
package org.eclipse.core.runtime;

public interface IExtensionRegistry {
	IExtensionPoint getExtensionPoint(String id);
}
