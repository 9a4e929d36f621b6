/*
 * Boots the Felix framework assembled under target/felix, with the bundles found in its bundle
 * directory, once for all tests. The tests then reach the bundles through the service registry,
 * HTTP calls to the embedded server, reflection into bundle classes and captured console output.
 * They share one running framework, so what a test deploys, installs or sets carries over to later
 * tests. OrderAnnotation runs the test that stops Jetty last, because unannotated tests get a
 * smaller default order.
 */
package dist;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.main.AutoProcessor;
import org.apache.felix.main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

/** Starts the Felix assembled in target/felix with every bundle and checks the jobs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LaunchTest {

	static Framework framework;
	static BundleContext context;
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeAll
	static void start() throws Exception {
		File felix = new File("target/felix");
		// Main.loadConfigProperties reads the file this system property names, so the property
		// must be set before the call.
		System.setProperty("felix.config.properties", new File(felix, "conf/config.properties").toURI().toString());
		Map<String, String> config = new HashMap<>(Main.loadConfigProperties());
		// Points AutoProcessor at the assembled bundle directory; process below deploys what it
		// finds there.
		config.put(AutoProcessor.AUTO_DEPLOY_DIR_PROPERTY, new File(felix, "bundle").getAbsolutePath());
		// A separate cache that is wiped on the framework's first init, so bundles from an earlier
		// run are not reused.
		config.put(Constants.FRAMEWORK_STORAGE, "target/launch-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Port 0 lets the server bind a free port. port() waits until the registered HttpService
		// reports the real one.
		config.put("org.osgi.service.http.port", "0");
		config.put("org.apache.felix.http.host", "127.0.0.1");
		// Keeps the Gogo shell from starting an interactive session on the console.
		config.put("gosh.args", "--nointeractive");
		PrintStream console = System.out;
		// Tees System.out: each byte goes to the real console and into printed, so tests can
		// search what bundles print.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
		// Uses the first FrameworkFactory ServiceLoader finds. init comes first to give a
		// BundleContext that AutoProcessor can install into, and start then starts the framework
		// with those bundles.
		framework = java.util.ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.init();
		context = framework.getBundleContext();
		AutoProcessor.process(config, context);
		framework.start();
		// If ACTIVE is not reached within the timeout, waitFor returns null and this assertion
		// fails.
		assertEquals(FrameworkEvent.STARTED, waitFor(() -> framework.getState() == Bundle.ACTIVE ? FrameworkEvent.STARTED : null));
	}

	@AfterAll
	static void stop() throws Exception {
		framework.stop();
		// Waits up to 10 seconds for the framework to finish stopping.
		framework.waitForStop(10000);
	}

	/** Polls for up to 20 seconds until the supplier answers non-null. */
	static <T> T waitFor(java.util.concurrent.Callable<T> check) throws Exception {
		// 200 polls 100 ms apart make the 20 seconds. An exception from the check ends the wait at
		// once and propagates.
		for (int i = 0; i < 200; i++) {
			T value = check.call();
			if (value != null)
				return value;
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * The first bundle with that symbolic name wins. With no match, the test fails with an
	 * AssertionError that names the bundle.
	 */
	static Bundle bundle(String symbolicName) {
		for (Bundle b : context.getBundles())
			if (symbolicName.equals(b.getSymbolicName()))
				return b;
		throw new AssertionError("no bundle " + symbolicName);
	}

	/**
	 * Waits for an HttpService registration whose port property is set and not 0, the configured
	 * value. Only refs[0] is read. If none appears in time, waitFor's null cannot unbox to int,
	 * and a NullPointerException results.
	 */
	static int port() throws Exception {
		return waitFor(() -> {
			ServiceReference<?>[] refs = context.getServiceReferences("org.osgi.service.http.HttpService", null);
			Object port = refs == null ? null : refs[0].getProperty("org.osgi.service.http.port");
			return port == null || "0".equals(port.toString()) ? null : Integer.valueOf(port.toString());
		});
	}

	/** Sends a request and answers the status code, a newline and the body. */
	static String http(String method, String path, String body, String... headers) throws Exception {
		// The port is looked up on every call, so requests follow the server to a new port after a
		// restart.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
		c.setRequestMethod(method);
		// Headers come as name and value pairs, e.g. "Cookie", "filters=linux".
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			// Any body, even an empty one, switches the connection to output so that it is sent.
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		int code = c.getResponseCode();
		// Codes of 400 and up are read from the error stream, which may be null and then gives an
		// empty body. A forbidden request yields "403\n" plus whatever the server sent.
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		return code + "\n" + (in == null ? "" : new String(in.readAllBytes(), "UTF-8"));
	}

	/**
	 * Fragments are never started, so they are skipped. The symbolic name labels any failure.
	 */
	@Test
	void everyBundleIsActive() {
		for (Bundle b : context.getBundles())
			if (b.getHeaders().get(Constants.FRAGMENT_HOST) == null)
				assertEquals(Bundle.ACTIVE, b.getState(), b.getSymbolicName());
	}

	@Test
	void privateImportPrintsItsStart() {
		// Relies on the tee installed in start having captured the bundle's start message.
		assertTrue(printed.toString().contains("Starting: test.dynamic.privateimport ["), printed.toString());
	}

	@Test
	void serviceProviderRegistersFrameAndLinkFromPkg2() throws Exception {
		// Each service type must be registered exactly once, by serviceprovider2.
		for (String type : new String[] { "pkg2.frames.Frame", "pkg2.links.Link" }) {
			ServiceReference<?>[] refs = context.getServiceReferences(type, null);
			assertEquals(1, refs.length, type);
			assertEquals("serviceprovider2", refs[0].getBundle().getSymbolicName());
		}
		int wires = 0;
		// Counts the package wires of serviceprovider2 for packages starting with pkg2. Each must
		// be provided by the bundle pkg2, and there must be exactly two.
		for (BundleWire wire : bundle("serviceprovider2").adapt(BundleWiring.class).getRequiredWires("osgi.wiring.package"))
			if (wire.getCapability().getAttributes().get("osgi.wiring.package").toString().startsWith("pkg2.")) {
				assertEquals("pkg2", wire.getProvider().getSymbolicName());
				wires++;
			}
		assertEquals(2, wires);
	}

	@Test
	void nullPropertiesDropsNonStringSystemProperties() throws Exception {
		// Properties.put can store an Integer value, which setProperty cannot. Restarting the
		// bundle must then remove that entry and keep String values.
		System.getProperties().put("launch.nonstring", Integer.valueOf(1));
		System.setProperty("launch.string", "kept");
		Bundle b = bundle("org.eclipse.equinox.workaround.nullproperties");
		// Stopping and starting the bundle runs its activator again.
		b.stop();
		b.start();
		assertFalse(System.getProperties().containsKey("launch.nonstring"));
		assertEquals("kept", System.getProperty("launch.string"));
	}

	@Test
	void filterRetrieverAnswersTheFilterTreeInTheRequestedLocale() throws Exception {
		// The reply is an object literal with unquoted keys and single-quoted values, so the
		// checks match exact text, indentation included.
		String en = http("GET", "/help/filters", null);
		assertTrue(en.startsWith("200\n{\n  identifier:'uid',"), en);
		assertTrue(en.contains("   {\n    uid:'1',\n    type:'AND',\n    description:'Edition',\n    id:'Edition',"), en);
		assertTrue(en.contains("     {\n      uid:'0_1',\n      value:'windows',\n      description:'Windows',\n      id:'Windows',"), en);
		// lang=ja_JP in the query of a POST with an empty body selects Japanese descriptions,
		// while ids such as Server stay unchanged.
		String ja = http("POST", "/help/filters?lang=ja_JP", "");
		assertTrue(ja.contains("value:'server',\n      description:'\u30b5\u30fc\u30d0\u30fc',\n      id:'Server',"), ja);
	}

	/**
	 * serializeFiltersURL is reached by reflection on the class as the bundle loads it. Per the
	 * test name, values are joined by their group's type, e.g. linux,mac,server,client gives
	 * (linux|mac)^(server^client), windows,client gives (windows)^(client), and an empty list
	 * gives only ^.
	 */
	@Test
	void serializeFiltersURLJoinsEnabledValuesByGroupType() throws Exception {
		Method serialize = bundle("com.ibm.ccl.ua.filtering")
				.loadClass("com.ibm.ccl.ua.filtering.services.utils.FilterExtensionHandler").getMethod("serializeFiltersURL", List.class);
		assertEquals("(linux|mac)^(server^client)", serialize.invoke(null, List.of("linux", "mac", "server", "client")));
		assertEquals("(windows)^(client)", serialize.invoke(null, List.of("windows", "client")));
		assertEquals("^", serialize.invoke(null, List.of()));
	}

	@Test
	void topicPageGetsTheRescopeScriptAndOnload() throws Exception {
		// The cookie value is quoted and holds &amp;. In the rescope URL it appears decoded as
		// scope=linux&mac without the quotes.
		String page = http("GET", "/help/topic/examples.callers/topic.html", null, "Cookie", "filters=\"linux&amp;mac\"");
		assertTrue(page.contains("<head>\n<script type=\"text/javascript\">\n//<![CDATA[\nfunction rescope(){\n\twindow.parent.parent.parent.location.href='http://127.0.0.1:"
				+ port() + "/help/index.jsp?topic=/examples.callers/topic.html&scope=linux&mac';"), page);
		assertTrue(page.contains("<body onload=\"checkScope(); init();\">"), page);
		// Without a cookie the URL ends at the topic parameter, and the script calls rescope only
		// when urlScope is not empty.
		page = http("GET", "/help/topic/examples.callers/topic.html", null);
		assertTrue(page.contains("topic=/examples.callers/topic.html';") && page.contains("if (urlScope!=''){rescope();}"), page);
		// The help home URL printed to the console carries the live port and a scope parameter.
		assertTrue(printed.toString().contains("Help home: http://127.0.0.1:" + port() + "/help/index.jsp?scope="), printed.toString());
	}

	@Test
	void rescopePreferenceAddsTheTopicModifierScript() throws Exception {
		// The preference is read under the name plugin/key. It is set as a system property here
		// and cleared in finally so that later tests see it unset.
		System.setProperty("com.ibm.ccl.ua.filtering.ui/rescope", "true");
		try {
			String page = http("GET", "/help/topic/examples.callers/topic.html?a=1&scope=old", null, "Cookie", "filters=linux");
			// With the preference on, the page's scope=old is dropped and the cookie's scope
			// follows re=1 in the nav.jsp URL.
			assertTrue(page.contains("href='http://127.0.0.1:" + port() + "/help/advanced/nav.jsp?a=1&re=1&scope=linux';\n"), page);
			assertTrue(page.contains("rescope();\n}\n//]]>\n</script>\n</head>"), page);
			assertTrue(page.contains("<body onload=\"checkScope(); checkScope()\">"), page);
		} finally {
			System.clearProperty("com.ibm.ccl.ua.filtering.ui/rescope");
		}
	}

	/**
	 * A SOAP 1.1 envelope; the body content goes in at %s.
	 */
	static final String SOAP = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

	static String soap(String path, String body) throws Exception {
		return http("POST", path, String.format(SOAP, body), "Content-Type", "text/xml; charset=UTF-8", "SOAPAction", "\"\"");
	}

	static String add(String path) throws Exception {
		// add(2, 3): a reply containing <ns:return>5</ns:return> shows that the service ran.
		return soap(path, "<ns:add xmlns:ns=\"http://callers.examples/xsd\"><a>2</a><b>3</b></ns:add>");
	}

	/** The SOAPProvider registered last. */
	static Object provider() throws Exception {
		// Service ids grow with each registration, so the highest id is the provider registered
		// last, e.g. the one published again after a Jetty restart.
		ServiceReference<?>[] refs = context.getServiceReferences("org.apache.muse.osgi.soa.core.SOAPProvider", null);
		ServiceReference<?> last = refs[0];
		for (ServiceReference<?> ref : refs)
			if ((Long) ref.getProperty(Constants.SERVICE_ID) > (Long) last.getProperty(Constants.SERVICE_ID))
				last = ref;
		return context.getService(last);
	}

	/** Calls the provider's public method of that name whose parameters take the arguments. */
	static Object call(Object target, String name, Object... args) throws Exception {
		// Takes the first public method whose name and parameter count fit and whose parameter
		// types accept the arguments. A primitive parameter accepts only a Boolean, which covers
		// the boolean flag of getWebApp("examples", false). getMethods has no fixed order, so when
		// two overloads both fit, either may be chosen.
		search: for (Method m : target.getClass().getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != args.length)
				continue;
			for (int i = 0; i < args.length; i++)
				if (m.getParameterTypes()[i].isPrimitive() ? !(args[i] instanceof Boolean) : !m.getParameterTypes()[i].isInstance(args[i]))
					continue search;
			try {
				return m.invoke(target, args);
			} catch (InvocationTargetException e) {
				// Rethrows the invoked method's own exception so assertThrows sees it instead of
				// InvocationTargetException.
				throw (Exception) e.getCause();
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	void soapProviderIsPublishedWithTheDefaultWebApp() throws Exception {
		ServiceReference<?>[] refs = context.getServiceReferences("org.apache.muse.osgi.soa.core.SOAPProvider", null);
		// One provider, from the axis2 bundle, carrying its name and version numbers as service
		// properties.
		assertEquals(1, refs.length);
		assertEquals("org.eclipse.corona.soa.provider.axis2", refs[0].getBundle().getSymbolicName());
		assertEquals(List.of("Axis", 2, 0), List.of(refs[0].getProperty("Name"), refs[0].getProperty("MajorVersion"), refs[0].getProperty("MinorVersion")));
		assertEquals("Axis", call(provider(), "getProviderName"));
		assertEquals("2.1.0", call(provider(), "getProviderVersion"));
		assertTrue(http("GET", "/Axis2/services", null).startsWith("200\n"));
	}

	@Test
	void exampleServicesAnswerOverSoap() throws Exception {
		// Calculator and Echo are deployed by the examples.callers activator once the provider
		// appears: Calculator under /Axis2, Echo in the examples web app.
		assertTrue(add("/Axis2/services/Calculator").contains("<ns:return>5</ns:return>"));
		String echo = soap("/Axis2/services/Calculator", "<ns:echo xmlns:ns=\"http://callers.examples/xsd\"><text>hello</text></ns:echo>");
		assertTrue(echo.contains("<ns:return>hello</ns:return>"), echo);
		String doc = soap("/examples/services/Echo", "<echo><note>hi</note></echo>");
		assertTrue(doc.contains("<note>hi</note></echo></soapenv:Body>"), doc);
	}

	@Test
	void deployStylesUndeployAndWebApps() throws Exception {
		Object provider = provider();
		Bundle examples = bundle("examples.callers");
		Class<?> calculator = examples.loadClass("examples.callers.Calculator");
		Class<?> echo = examples.loadClass("examples.callers.Echo");
		// Deploying to the default web app with the unknown style XYZ is refused with a
		// SOAPException, and Calc2 then deploys as RPC.
		Exception refused = assertThrows(Exception.class,
				() -> call(provider, "deployService", "Calc2", "XYZ", calculator, calculator.getDeclaredConstructor().newInstance(), ""));
		assertEquals("javax.xml.soap.SOAPException", refused.getClass().getName());
		call(provider, "deployService", "Calc2", "RPC", calculator, calculator.getDeclaredConstructor().newInstance(), "");
		assertTrue(add("/Axis2/services/Calc2").contains("<ns:return>5</ns:return>"));
		call(provider, "undeployService", "Calc2", calculator);
		// After undeploy the same request gets a SOAP fault.
		assertTrue(add("/Axis2/services/Calc2").contains("soapenv:Fault"));

		// With false, getWebApp only looks up. examples exists because the activator created it, a
		// lookup with true returns the same object, and an unknown name gives null.
		Object webApp = call(provider, "getWebApp", "examples", false);
		assertSame(webApp, call(provider, "getWebApp", "examples", true));
		assertNull(call(provider, "getWebApp", "unknown", false));
		// The overload that takes a web app accepts XYZ, and the test expects the service to echo
		// the payload back.
		call(provider, "deployService", webApp, "Echo2", "XYZ", echo, echo.getDeclaredConstructor().newInstance(), "");
		assertTrue(soap("/examples/services/Echo2", "<echo><n>1</n></echo>").contains("<n>1</n></echo></soapenv:Body>"));
	}

	@Test
	void secureWebAppRefusesPlainHttpAndLaterWebAppsHaveFragmentModules() throws Exception {
		// Builds an empty bundle in memory whose manifest sets SOA-HTTPS-REQUIRED, so the web app
		// created for it is a secure one.
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "secure.caller");
		manifest.getMainAttributes().putValue("SOA-HTTPS-REQUIRED", "true");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, manifest).close();
		Bundle secure = context.installBundle("secure.caller", new java.io.ByteArrayInputStream(jar.toByteArray()));
		Object provider = provider();
		Object webApp = call(provider, "getWebApp", secure, "secure", true);
		Class<?> calculator = bundle("examples.callers").loadClass("examples.callers.Calculator");
		call(provider, "deployService", webApp, "Calculator", "RPC", calculator, calculator.getDeclaredConstructor().newInstance(), "");
		// Plain HTTP to the secure web app is refused with 403.
		assertTrue(add("/secure/services/Calculator").startsWith("403\n"));

		// A web app created after startup still lists exampleModule among the modules of its Axis2
		// configuration.
		Object config = call(provider, "getProviderDeployer", webApp);
		Object modules = call(call(config, "getAxisConfiguration"), "getModules");
		assertTrue(modules.toString().contains("exampleModule"), modules.toString());
	}

	/**
	 * Runs last: while Jetty is stopped no provider exists, and the restart may bind a new port.
	 */
	@Test
	@Order(Integer.MAX_VALUE)
	void restartedHttpServicePublishesAProviderAgain() throws Exception {
		Bundle jetty = bundle("org.apache.felix.http.jetty");
		jetty.stop();
		// Stopping Jetty withdraws the HTTP service and with it every SOAPProvider, so the lookup
		// gives null.
		assertNull(context.getServiceReferences("org.apache.muse.osgi.soa.core.SOAPProvider", null));
		jetty.start();
		// Polls until a provider is published again, then expects exactly one.
		assertEquals(1, waitFor(() -> context.getServiceReferences("org.apache.muse.osgi.soa.core.SOAPProvider", null)).length);
		assertTrue(http("GET", "/Axis2/services", null).startsWith("200\n"));
	}
}
