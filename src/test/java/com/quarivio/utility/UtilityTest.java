/*
 * Robolectric tests pin down edge cases of AudioUtility, FileUtility.copyFile and ThreadPoolUtil.
 * The audio listener records each callback as a string in call order, so each assertion shows
 * exactly which events fired and in what sequence.
 */
package com.quarivio.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The voice, file and thread helpers the jobs rest on, on the inputs that broke them. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void aSecondRecordingIsRefusedAndAClipThatCannotBePreparedIsNotStarted() throws Exception {
		// Reports external storage as mounted, so the recorder can start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final List<String> events = new ArrayList<String>();
		AudioUtility.AudioStatusListener listener = new AudioUtility.AudioStatusListener() {
			public void onPlayStart() { events.add("play"); }
			public void onPlayCompletion() { events.add("done"); }
			public void onRecordPrepare() { events.add("prepare"); }
			public void onRecordStart() { events.add("start"); }
			public void onRecordStop(String fileName, int time) { events.add("stop"); }
			public void onRecordTooShort() { events.add("short"); }
			public void onRecordError() { events.add("error"); }
		};
		AudioUtility audio = new AudioUtility(app, listener);
		audio.recordAudioBegin();
		audio.recordAudioBegin();
		// A second begin while recording reports an error without another prepare or start.
		assertEquals(Arrays.asList("prepare", "start", "error"), events);

		// as on a phone, a player started unprepared throws
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		// The cache path is joined to the name by plain concatenation, so it is expected to end
		// with a separator.
		File clip = new File(FileUtility.getAudioCachePath(app) + "broken.amr");
		Files.write(clip.toPath(), new byte[] { 1 });
		// Preparing a player on this data source throws the given IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(clip)), new IOException("Prepare failed"));
		events.clear();
		AudioUtility.playAudio(app, "broken.amr", listener);
		// Only completion is reported: a clip that fails to prepare never reaches start, so play
		// is not signalled.
		assertEquals(Arrays.asList("done"), events);
	}

	@Test
	public void copyWithoutRewriteKeepsAnExistingTarget() throws Exception {
		File from = File.createTempFile("from", ".amr");
		File to = File.createTempFile("target", ".amr");
		Files.write(from.toPath(), "new".getBytes(StandardCharsets.UTF_8));
		Files.write(to.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// With rewrite false, an existing target makes copyFile return false and keeps the
		// target's bytes as they were.
		assertFalse(FileUtility.copyFile(from, to, false));
		assertEquals("old", new String(Files.readAllBytes(to.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void thePoolTakesTasksAgainAfterShutdown() throws Exception {
		// get with a timeout fails the test instead of hanging if the task never runs.
		assertEquals("first", ThreadPoolUtil.execute(() -> "first").get(10, TimeUnit.SECONDS));
		ThreadPoolUtil.shutdown();
		// A task submitted after shutdown still runs and returns its value; the final shutdown
		// stops the pool again before other tests run.
		assertEquals("again", ThreadPoolUtil.execute(() -> "again").get(10, TimeUnit.SECONDS));
		ThreadPoolUtil.shutdown();
	}
}
