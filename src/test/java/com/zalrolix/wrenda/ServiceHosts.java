package com.zalrolix.wrenda;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Test support: the online sources' SDKs and providers name their service hosts as https constants.
 * route() sends the connections to a host that a test names to a stand-in server on this machine (plain
 * http on loopback); every other address opens as before. The routes live in system properties, so that
 * the one handler of the JVM reads the same routes from every test class loader.
 */
public final class ServiceHosts {
	private static final String ROUTE = "service-hosts.route.";

	private ServiceHosts() {
	}

	/** Sends https connections to host to the stand-in at standInUrl (e.g. http://127.0.0.1:1234). */
	public static void route(String host, String standInUrl) {
		install();
		System.setProperty(ROUTE + host, standInUrl);
	}

	/** Drops every route: the hosts are the internet's again. */
	public static void clear() {
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith(ROUTE) && !name.equals(ROUTE + "installed")) {
				System.clearProperty(name);
			}
		}
	}

	private static synchronized void install() {
		if (System.getProperty(ROUTE + "installed") != null) {
			return;
		}
		try {
			// made before the factory is set, so that it keeps the JVM's own https handler
			URL https = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Routed(https) : null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty(ROUTE + "installed", "yes");
	}

	private static final class Routed extends URLStreamHandler {
		private final URL https;

		Routed(URL https) {
			this.https = https;
		}

		private URL target(URL url) throws IOException {
			String standIn = System.getProperty(ROUTE + url.getHost());
			return standIn == null ? new URL(https, url.toExternalForm()) : new URL(standIn + url.getFile());
		}

		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			return target(url).openConnection();
		}

		@Override
		protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
			return target(url).openConnection(proxy);
		}
	}
}
