package serviceprovider2;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import pkg2.a.A;
import pkg2.b.B;

public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		// Null registers each service without properties.
		context.registerService(A.class, new A(), null);
		context.registerService(B.class, new B(), null);
	}

	/**
	 * Left empty because the framework unregisters this bundle's services when it stops.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
	}

}
