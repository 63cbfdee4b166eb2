package cn.ixmera.czbs;

import org.junit.rules.ExternalResource;

import java.io.File;

import school.SchoolServer;

/**
 * Runs the school server stand-in (stubs/server) for one test, from a fresh copy of the seed data,
 * as the JVM's HTTP proxy.
 */
public class ServerRule extends ExternalResource {

	public SchoolServer server;

	@Override
	protected void before() throws Throwable {
		server = new SchoolServer(0, new File("stubs/server/data.json"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@Override
	protected void after() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}
}
