/* Stand-in for the Eclipse runtime's IExtensionPoint (not served for Felix); Platform implements it. */
package org.eclipse.core.runtime;

public interface IExtensionPoint {
	IExtension[] getExtensions();
}
