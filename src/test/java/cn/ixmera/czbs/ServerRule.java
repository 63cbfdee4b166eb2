/*
 * A JUnit rule that gives each test its own SchoolServer, loaded from the seed data file on a free
 * port, and routes the app's HTTP through it with the JVM proxy properties. replyWith can swap in
 * a second local server with fixed bodies by moving only the proxy port. after() clears the
 * properties and stops both servers. login posts the login command as the app does, and await
 * polls a condition while idling the main looper so background results can land.
 */
package cn.ixmera.czbs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.ixmera.czbs.bean.BaseRequest;
import cn.ixmera.czbs.bean.UserInfo;
import cn.ixmera.czbs.bean.response.LoginResponse;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.ApplicationConfig;
import cn.ixmera.czbs.net.Form;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import school.SchoolServer;

/**
 * Runs the school server stand-in (stubs/server) for one test, from a fresh copy of the seed data,
 * as the JVM's HTTP proxy, and starts each test with nobody logged in.
 */
public class ServerRule extends ExternalResource {

	public SchoolServer server;
	private HttpServer replies;

	@Override
	protected void before() throws Throwable {
		// Port 0 lets the server take a free port, which is read back for the proxy setting.
		server = new SchoolServer(0, new File("stubs/server/data.json"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Clearing the stored user and the user list makes every test start logged out, whatever
		// the test before left.
		ApplicationCache.setLoginUser(RuntimeEnvironment.getApplication(), null);
		ApplicationCache.setUserListCache(null, RuntimeEnvironment.getApplication());
	}

	@Override
	protected void after() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
		if (replies != null)
			replies.stop(0);
	}

	/** Answers the app's next requests in turn with these bodies in place of the stand-in; a request past the last gets an HTTP 500. */
	public void replyWith(String... bodies) throws IOException {
		// Any earlier reply server is stopped, so one call's bodies never mix with another's.
		if (replies != null)
			replies.stop(0);
		Iterator<String> next = Arrays.asList(bodies).iterator();
		replies = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		replies.createContext("/", ex -> {
			// The request body is read in full before answering.
			ex.getRequestBody().readAllBytes();
			String body = next.hasNext() ? next.next() : null;
			byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A zero-length body is sent with length -1, meaning no body, while the status stays
			// 200; only an exhausted list gives 500.
			ex.sendResponseHeaders(body == null ? 500 : 200, data.length == 0 ? -1 : data.length);
			ex.getResponseBody().write(data);
			ex.close();
		});
		replies.start();
		System.setProperty("http.proxyPort", String.valueOf(replies.getAddress().getPort()));
	}

	/** Logs in at the stand-in (10001) and stores the chosen identity, as login and the identity screen do. */
	public UserInfo login(String account, String psw, int identity) throws IOException {
		BaseRequest request = new BaseRequest();
		request.setCmd(10001);
		request.setAccount(account);
		request.setPsw(psw);
		// The reply's items are the account's users; identity picks one by index, so an index past
		// the list throws.
		LoginResponse response = new Gson().fromJson(Form.doPost(ApplicationConfig.URL_SYS, new Gson().toJson(request)), LoginResponse.class);
		Context context = RuntimeEnvironment.getApplication();
		ApplicationCache.setUserListCache(response.getItems(), context);
		ApplicationCache.setLoginUser(context, response.getItems().get(identity));
		return response.getItems().get(identity);
	}

	/** Runs the main looper until the background work the test waits for is done (10 s at most). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first lets callbacks posted by background threads run before the condition is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			// Checked after the condition, so a condition already true returns even past the
			// deadline.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
