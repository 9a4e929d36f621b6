/* Stand-in for the IBM help framework's Preferences (not served): framework or system properties. */
package com.ibm.ut.common.prefs;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class Preferences {
	/** The framework property, else the system property, named plugin/key; null when unset. */
	public static String get(String plugin, String key) {
		Bundle bundle = FrameworkUtil.getBundle(Preferences.class);
		String name = plugin + "/" + key;
		return bundle != null && bundle.getBundleContext() != null ? bundle.getBundleContext().getProperty(name)
				: System.getProperty(name);
	}
}
