/*
 * Builds an Axis2 configuration for one bundle. getAxisConfiguration reads /OSGI-INF/axis2.xml
 * from the bundle and tries the fallback bundle only when the primary has no such resource. It
 * then adds every module in the shared moduleMap and loads a repository or the classpath. It
 * records the repository location that loadServices later relies on, so it must run before
 * loadServices.
 */
package org.eclipse.corona.soa.common.axis2;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.deployment.DeploymentEngine;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.AxisConfigurator;
import org.osgi.framework.Bundle;

public class BundleConfigurator implements AxisConfigurator {

	private Bundle bundle;

	private Bundle fallbackBundle;

	private AxisConfiguration axisConfiguration;

	private DeploymentEngine deploymentEngine;

	private Map moduleMap;

	// system parameters
	private String axis2xml = null;

	private String repoLocation = null;

	public BundleConfigurator(Bundle bundle, Bundle fallbackBundle, Map moduleMap) {
		this.bundle = bundle;
		this.fallbackBundle = fallbackBundle;
		deploymentEngine = new DeploymentEngine();
		this.moduleMap = moduleMap;
	}

	public synchronized AxisConfiguration getAxisConfiguration() throws AxisFault {
		InputStream is = null;
		try {
			// A read or parse failure here becomes an AxisFault, and the fallback bundle is not
			// tried; only a missing resource leaves is null.
			URL url = bundle.getResource("/OSGI-INF/axis2.xml");
			if (url != null) {
				is = url.openStream();
				try {
					axisConfiguration = deploymentEngine.populateAxisConfiguration(is);
				} finally {
					is.close();
				}
			}
		} catch (Exception e) {
			throw new AxisFault("Failed loading axis2.xml for bundle " + bundle.getSymbolicName(), e);
		}

		// is stays non-null after a successful primary load, even though it has been closed, so
		// that is what skips this branch.
		if (is == null && fallbackBundle != null) {
			try {
				URL url = fallbackBundle.getResource("/OSGI-INF/axis2.xml");
				if (url != null) {
					is = url.openStream();
				}
				try {
					axisConfiguration = deploymentEngine.populateAxisConfiguration(is);
				} finally {
					if (is != null) is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new AxisFault("System can not find the given axis2.xml " + axis2xml);
			}
		}

		// Locks the same map that AdminServiceImpl.initialize fills, so modules are not added
		// while it is being changed. Every value must be an AxisModule or the cast fails.
		synchronized (moduleMap) {
			Iterator iter = moduleMap.values().iterator();
			while (iter.hasNext()) {
				axisConfiguration.addModule((AxisModule) iter.next());
			}
		}

		// A "repository" parameter in axis2.xml sets repoLocation. An empty string is treated like
		// a missing one, so the else branch loads from the classpath instead.
		Parameter axis2repoPara = axisConfiguration.getParameter("repository");
		if (axis2repoPara != null) {
			repoLocation = (String) axis2repoPara.getValue();
		}

		if ((repoLocation != null) && (!"".equals(repoLocation))) {
			deploymentEngine.loadRepository(repoLocation);
		} else {
			deploymentEngine.loadFromClassPath();
		}

		return axisConfiguration;
	}

	public void engageGlobalModules() throws AxisFault {
		deploymentEngine.engageModules();
	}

	public void loadServices() {
		// Services are loaded only from an explicit repository; with the classpath setup this does
		// nothing.
		if ((repoLocation != null) && (!"".equals(repoLocation))) {
			deploymentEngine.loadServices();

		}
	}
}
