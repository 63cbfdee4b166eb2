/*
 * Checks the crash handler that application startup installs as the default uncaught-exception
 * handler. It must append a dashed, timestamped header and the stack trace to xxt.temp.log under
 * FileUtility.getSDPath(), stop NewMessageUpdaterService and kill its own process. The test resets
 * the handler's static fields by reflection and seeds the log with earlier text to prove it
 * appends rather than overwrites. It then calls uncaughtException directly instead of throwing on
 * a real thread.
 */
package cn.ixmera.czbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.quarivio.utility.FileUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The crash handler the application registers logs an uncaught exception and stops the message service. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

	@Test
	public void uncaughtExceptionIsAppendedToTheLog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric creates the application before the test, so the handler must already be
		// installed by then.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CZBSApplication.MyCrashHandler);
		// the handler is a per-process singleton: start from a fresh process's state, as on a phone
		ReflectionHelpers.setStaticField(CZBSApplication.MyCrashHandler.class, "myCrashHandler", null);
		// count is static too and is reset alongside the instance so that state left by earlier
		// tests in the same JVM doesn't carry over.
		ReflectionHelpers.setStaticField(CZBSApplication.MyCrashHandler.class, "count", 0);
		Thread.UncaughtExceptionHandler handler = CZBSApplication.MyCrashHandler.getInstance((CZBSApplication) app);
		File log = new File(FileUtility.getSDPath(), "xxt.temp.log");
		Files.write(log.toPath(), "earlier\n".getBytes(StandardCharsets.UTF_8));

		// The thread is never started; it is only passed in as the thread that failed.
		handler.uncaughtException(new Thread("worker"), new IllegalStateException("boom"));

		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.startsWith("earlier\n"));
		// (?s) lets .* cross newlines; the pattern expects 14 dashes, a date and time, 14 dashes,
		// then the exception and a first frame in this class, where it was created.
		assertTrue(text, text.matches("(?s).*-{14}\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d-{14}\n"
				+ "java.lang.IllegalStateException: boom\n\tat cn.ixmera.czbs.CrashLogTest.*"));
		assertEquals(NewMessageUpdaterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// ShadowProcess records the kill instead of ending the test JVM, so the assertion can
		// check it.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
