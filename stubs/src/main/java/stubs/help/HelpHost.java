/*
 * Stand-in for the Eclipse help webapp and the Equinox HTTP registry (not rebuilt): registers the
 * servlets that plugin.xml files declare, serves topic pages at /help/topic/<bundle>/<path> through
 * the contributed topic modifiers and content filters, and prints the contributed help home.
 */
package stubs.help;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.base.AbstractHelpDisplay;
import org.eclipse.help.webapp.IFilter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

import com.ibm.ccl.ut.parser.TagParser;
import com.ibm.ut.common.ITopicModifier;

public class HelpHost extends HttpServlet implements BundleActivator {
	private static final long serialVersionUID = 1L;
	private ServiceTracker<HttpService, HttpService> tracker;
	private BundleContext context;

	public void start(BundleContext context) {
		this.context = context;
		tracker = new ServiceTracker<HttpService, HttpService>(context, HttpService.class, null) {
			public HttpService addingService(ServiceReference<HttpService> reference) {
				HttpService http = super.addingService(reference);
				try {
					// Only the alias and class attributes are used, and each servlet is registered
					// with null init parameters and the default HttpContext; the Equinox HTTP
					// registry also applies a servlet element's init-param children and
					// httpcontextId.
					for (IConfigurationElement e : elements("org.eclipse.equinox.http.registry.servlets"))
						http.registerServlet(e.getAttribute("alias"), (HttpServlet) e.createExecutableExtension("class"), null, null);
					http.registerServlet("/help/topic", HelpHost.this, null, null);
					String host = context.getProperty("org.apache.felix.http.host");
					int port = Integer.parseInt(reference.getProperty("org.osgi.service.http.port").toString());
					for (IConfigurationElement e : elements("org.eclipse.help.base.display"))
						System.out.println("Help home: " + ((AbstractHelpDisplay) e.createExecutableExtension("class"))
								.getHelpHome(host == null ? "localhost" : host, port, null));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return http;
			}
		};
		tracker.open();
	}

	public void stop(BundleContext context) {
		tracker.close();
	}

	private static IConfigurationElement[] elements(String point) {
		IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(point);
		return extensionPoint == null ? new IConfigurationElement[0]
				: Arrays.stream(extensionPoint.getExtensions()).flatMap(x -> Arrays.stream(x.getConfigurationElements()))
						.toArray(IConfigurationElement[]::new);
	}

	/** Serves a bundle's file as a topic page, the request seen with context path /help and servlet path /topic. */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
		int slash = path.indexOf('/', 1);
		URL url = null;
		// The file is read from the bundle entry exactly as named, with no search of nl/ locale
		// folders as the Eclipse help webapp makes.
		for (Bundle b : context.getBundles())
			if (slash > 0 && path.substring(1, slash).equals(b.getSymbolicName()))
				url = b.getEntry(path.substring(slash + 1));
		if (url == null) {
			resp.sendError(404);
			return;
		}
		HttpServletRequest request = new HttpServletRequestWrapper(req) {
			public String getContextPath() {
				return "/help";
			}

			public String getServletPath() {
				return "/topic";
			}
		};
		try (InputStream in = url.openStream()) {
			String page = new String(in.readAllBytes(), "UTF-8");
			for (IConfigurationElement e : elements("com.ibm.ut.common.topicModifier")) {
				ITopicModifier modifier = (ITopicModifier) e.createExecutableExtension("class");
				if (modifier.isEnabled() && modifier.shouldModify(request))
					page = new TagParser(modifier).parse(page);
			}
			resp.setContentType("text/html; charset=UTF-8");
			OutputStream out = resp.getOutputStream();
			for (IConfigurationElement e : elements("org.eclipse.help.webapp.contentFilter"))
				out = ((IFilter) e.createExecutableExtension("class")).filter(request, out);
			out.write(page.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
