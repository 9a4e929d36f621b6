/* Stand-in for the Eclipse help system's AbstractHelpDisplay (not served for Felix). */
package org.eclipse.help.base;

public abstract class AbstractHelpDisplay {
	/** The URL of the help home on the given host and port. */
	public abstract String getHelpHome(String hostname, int port, String tab);
}
