/*
 * Bundle activator that prints the bundle to standard output when the OSGi framework starts it.
 */
package test.dynamic.privateimport;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

  public void start(final BundleContext context) throws Exception {
    System.out.println("Starting: " + context.getBundle());
  }

  /**
   * Nothing to release when stopped.
   */
  public void stop(final BundleContext context) throws Exception {}

}
