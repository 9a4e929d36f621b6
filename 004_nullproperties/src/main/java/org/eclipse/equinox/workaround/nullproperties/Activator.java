package org.eclipse.equinox.workaround.nullproperties;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Clears the system properties of all entries that don't have a
 * {@link java.lang.String} value when this bundle is started.
 */
public class Activator implements BundleActivator {

	public void start(BundleContext context) throws Exception {
		// Hold the properties' lock so no other thread changes them while
		// entries are being removed.
		Properties sysprops = System.getProperties();
		synchronized (sysprops) {
			Iterator<Map.Entry<Object, Object>> entries = sysprops.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<Object, Object> entry = entries.next();
				// A null value also fails instanceof and is removed. Keys are not checked, so a
				// non-String key with a String value stays.
				if (!(entry.getValue() instanceof String)) {
					// Removing through the iterator keeps the iteration valid; calling
					// sysprops.remove here would make the next step throw
					// ConcurrentModificationException.
					entries.remove();
				}
			}
		}
	}

	public void stop(BundleContext context) throws Exception {
		// nothing
	}
}
