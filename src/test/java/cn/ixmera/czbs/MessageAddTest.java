/*
 * Robolectric tests of MessageAddActivity, the screen that composes a message to groups and
 * contacts with up to four pictures and one voice clip. open mounts external storage, installs
 * MediaStoreProvider under the media store authority and clears the static receiver list before
 * building the screen. Helpers drive the attachments: camera answers a capture intent by writing a
 * JPEG to the path the provider recorded, record holds the voice button and registers the new
 * clip's length with ShadowMediaPlayer, and jpeg makes blank images of a given size. Sending
 * uploads every file first, then posts the message with the returned URLs; a failed upload stops
 * it before the post.
 */
package cn.ixmera.czbs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixmera.czbs.bean.Contact;
import cn.ixmera.czbs.bean.ContactGroup;
import cn.ixmera.czbs.bean.ContactSelecter;
import cn.ixmera.czbs.bean.MessageInfo;
import cn.ixmera.czbs.dao.MessageInfoDao;
import cn.ixmera.czbs.database.DatabaseProvider;

import com.google.gson.JsonObject;
import com.quarivio.utility.FileUtility;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Composing a group message with pictures and a voice clip, and sending it to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageAddTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	private ActivityController<MessageAddActivity> controller;
	private MessageAddActivity compose;

	@Before
	public void open() {
		// the phone's storage card is there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// GROUP_SELECET_LIST is static, so without this one test's receivers would carry into the
		// next.
		MessageAddActivity.GROUP_SELECET_LIST = null;
		controller = Robolectric.buildActivity(MessageAddActivity.class).setup();
		compose = controller.get();
	}

	/** The phone's media store as a capture intent uses it: it names a content URI for the file it scans. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * The path last passed to call, kept so camera can write the photo there.
		 */
		static File scanned;
		public boolean onCreate() { return true; }
		/**
		 * Answers any call by recording arg as a file and returning a fixed content URI under
		 * EXTRA_STREAM; camera checks that the capture intent carries this URI as its output.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = new File(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Test
	public void composeWithPicturesAndVoiceThenSend() throws Exception {
		// Fills the local groups and contacts that the choice screen lists.
		GroupChoiceTest.syncGroups(serverRule);
		// receivers: the whole 语数教研组 and 陈建国 alone from the parents
		click(R.id.message_add_edit_person);
		// The compose screen reads the selection on resume, as the other tests also rely on, so it
		// is paused here and resumed after OK.
		controller.pause();
		GroupChoiceActivity choice = StartTest.next(compose);
		shadowOf(Looper.getMainLooper()).idle();
		ListView groups = choice.findViewById(R.id.group_choice_group_list);
		// Select-all on group 1, then opening group 0 and picking its first contact; back and OK
		// then return both choices.
		groups.getAdapter().getView(1, null, groups).findViewById(R.id.item_group_choice_select_all).performClick();
		groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
		ListView contacts = choice.findViewById(R.id.group_choice_contact_list);
		contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
		choice.onBackPressed();
		choice.findViewById(R.id.group_choice_btn_ok).performClick();
		controller.resume();
		assertEquals("接收人：陈建国；语数教研组；", GroupChoiceTest.text(compose, R.id.message_add_edit_person));
		((EditText) compose.findViewById(R.id.message_add_edit_content)).setText("明天春游，请带好水和午餐。");

		// pictures: the camera writes where it was told, the gallery answers a content stream
		camera();
		click(R.id.message_add_btn_picture);
		StartTest.next(compose).findViewById(R.id.alert_dialog_btn_pick).performClick();
		Intent pick = shadowOf(compose).getNextStartedActivity();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		byte[] gallery = jpeg(1600, 1200);
		shadowOf(compose.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(gallery));
		shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		camera();
		camera();
		LinearLayout pictures = compose.findViewById(R.id.message_add_layout_picture);
		// Two more camera shots make four pictures, the limit: a fifth click only shows a toast
		// and starts nothing.
		assertEquals(4, pictures.getChildCount());
		click(R.id.message_add_btn_picture);
		assertEquals("图片过多", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(compose).getNextStartedActivity());

		// voice: too short is refused, a clip plays, a second one is refused, delete removes it
		LinearLayout voices = compose.findViewById(R.id.message_add_layout_voice);
		// 600 ms is refused with a toast that uses the record dialog's layout; 3200 ms becomes a
		// clip labelled 3, and 5400 ms is later sent as 5 seconds, so the length is cut to whole
		// seconds.
		record(600);
		assertEquals("录音时间太短", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.record_audio_dialog_txt)).getText());
		assertEquals(0, voices.getChildCount());
		File clip = record(3200);
		assertEquals("3\"", ((TextView) voices.getChildAt(0).findViewById(R.id.message_add_attachment_item_txt)).getText());
		ImageView play = voices.getChildAt(0).findViewById(R.id.message_add_attachment_item_audio_btn);
		play.performClick();
		StartTest.next(compose).findViewById(R.id.alert_dialog_btn_play).performClick();
		// Playing animates the icon; after the 3.2 s clip and 4 s of idling, it rests on the first
		// frame drawable.
		assertTrue(play.getDrawable() instanceof AnimationDrawable);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(R.drawable.public_voice_playing_small_f1, shadowOf(play.getDrawable()).getCreatedFromResId());
		// Only ACTION_DOWN is sent: with a clip already attached the press is refused at once, so
		// no ACTION_UP is needed.
		compose.findViewById(R.id.message_add_btn_voice).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals("不支持多语音", ShadowToast.getTextOfLatestToast());
		play.performClick();
		StartTest.next(compose).findViewById(R.id.alert_dialog_btn_delete).performClick();
		assertEquals(0, voices.getChildCount());
		// Deleting the attachment also deletes its file from the voice cache.
		assertFalse(clip.exists());
		record(5400);

		// send: the files go up first, then 20102 with their URLs
		click(R.id.message_add_btn_send);
		ServerRule.await(() -> compose.isFinishing());
		// Five uploads: four pictures and one clip. The server held two messages before, so index
		// 2 is this send.
		assertEquals(5, serverRule.server.uploads().size());
		JsonObject sent = serverRule.server.messages().get(2).getAsJsonObject();
		assertEquals("明天春游，请带好水和午餐。", sent.get("content").getAsString());
		// The receivers are the ids of the group's member 1002 and the chosen parent 2001.
		assertEquals("[1002,2001]", sent.get("receivers").toString());
		assertEquals(4, sent.getAsJsonArray("images").size());
		JsonObject audio = sent.getAsJsonArray("audios").get(0).getAsJsonObject();
		assertEquals(5, audio.get("seconds").getAsInt());
		// The message refers to the uploaded files by the URLs the server returned for them.
		assertTrue(serverRule.server.uploads().containsKey(audio.get("url").getAsString()));
		assertTrue(serverRule.server.uploads().containsKey(sent.getAsJsonArray("images").get(3).getAsJsonObject().get("original").getAsString()));

		// kept as a group send; temporary files gone
		DatabaseProvider dp = new DatabaseProvider(compose);
		// The send is stored locally as a group message under the server's msgId.
		MessageInfo kept = new MessageInfoDao(dp).findGroupMessageById(sent.get("msgId").getAsString());
		dp.closeDatabase();
		assertEquals(audio.get("url").getAsString(), kept.getAudios().get(0).getUrl());
		// The unread count starts at two, one for each receiver.
		assertEquals(2, kept.getMessageCount().getMsgUnReadCount());
		// After the send, both the picture cache and the voice cache are empty.
		assertEquals(0, new File(FileUtility.getPicCachePath(compose)).list().length);
		assertEquals(0, FileUtility.getAudioCacheFile(compose).list().length);
	}

	@Test
	public void aClipThatCannotBePreparedDoesNotPlayAndCanBeTriedAgain() throws Exception {
		// as on a phone, a player started unprepared throws
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		File clip = record(3200);
		// The clip's data source fails to prepare; the first play attempt must not start playback,
		// and the next click on the clip still starts AudioPopup.
		ShadowMediaPlayer.addException(DataSource.toDataSource(compose, Uri.fromFile(clip)), new IOException("Prepare failed"));
		ImageView play = ((LinearLayout) compose.findViewById(R.id.message_add_layout_voice)).getChildAt(0).findViewById(R.id.message_add_attachment_item_audio_btn);
		play.performClick();
		StartTest.next(compose).findViewById(R.id.alert_dialog_btn_play).performClick();
		play.performClick();
		assertEquals(AudioPopup.class.getName(), shadowOf(compose).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFailedUploadEndsTheSendingAndPostsNothing() throws Exception {
		serverRule.login("13800000001", "123456", 0);
		// One selected group with one blank contact gives the screen a receiver without syncing
		// contacts.
		ContactSelecter parents = new ContactSelecter(new ContactGroup(), Arrays.asList(new Contact()));
		parents.getGroup().setGroupName("三年级二班家长");
		parents.selectedAll();
		MessageAddActivity.GROUP_SELECET_LIST = Arrays.asList(parents);
		controller.pause().resume();
		// the voice clip is refused after the empty picture list is done
		record(3200);
		// With no pictures, the clip's upload is the first request, and it gets this refusal.
		serverRule.replyWith("{\"resultState\":0,\"resultMsg\":\"文件过大\"}");
		sendAndFail();

		// a picture reply that is no JSON, then the answer a post of the message would get
		ShadowToast.reset();
		compose = Robolectric.buildActivity(MessageAddActivity.class).setup().get();
		camera();
		// replyWith queues two replies: the picture upload gets text that is not JSON and a post
		// of the message would get success, yet the send must still fail at the upload.
		serverRule.replyWith("<html>", "{\"resultState\":1,\"msgId\":\"9\"}");
		sendAndFail();
	}

	/**
	 * Common checks after a failed upload: the toast, the progress dialog closed, the screen still
	 * open and the send button back on its normal drawable.
	 */
	private void sendAndFail() throws Exception {
		click(R.id.message_add_btn_send);
		ServerRule.await(() -> "附件上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(compose.isFinishing());
		assertEquals(R.drawable.public_bar_btn_send, shadowOf(compose.findViewById(R.id.message_add_btn_send).getBackground()).getCreatedFromResId());
	}

	@Test
	public void noReceiverOrNoContentSendsNothing() {
		click(R.id.message_add_btn_send);
		assertEquals("接收人不能为空", ShadowToast.getTextOfLatestToast());

		ContactSelecter parents = new ContactSelecter(new ContactGroup(), Arrays.asList(new Contact()));
		parents.getGroup().setGroupName("三年级二班家长");
		parents.selectedAll();
		MessageAddActivity.GROUP_SELECET_LIST = Arrays.asList(parents);
		controller.pause().resume();
		click(R.id.message_add_btn_send);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		// The server held two messages before this test, and neither attempt added one or uploaded
		// anything.
		assertEquals(2, serverRule.server.messages().size());
		assertTrue(serverRule.server.uploads().isEmpty());
		assertEquals(R.drawable.public_bar_btn_send, shadowOf(compose.findViewById(R.id.message_add_btn_send).getBackground()).getCreatedFromResId());
	}

	@Test
	public void backAsksOnlyWhenThereIsContent() {
		// A screen with no content closes on back at once, without asking.
		MessageAddActivity empty = Robolectric.buildActivity(MessageAddActivity.class).setup().get();
		empty.onBackPressed();
		assertTrue(empty.isFinishing());

		((EditText) compose.findViewById(R.id.message_add_edit_content)).setText("草稿");
		compose.onBackPressed();
		assertFalse(compose.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("消息尚未发送，确定放弃编辑吗？", shadowOf(ask).getMessage());
		// Confirming the dialog posts the finish, so the looper is idled before the check.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(compose.isFinishing());
	}

	/** Takes a picture: the camera writes a JPEG where the app's output URI points. */
	private void camera() throws Exception {
		click(R.id.message_add_btn_picture);
		StartTest.next(compose).findViewById(R.id.alert_dialog_btn_capture).performClick();
		Intent capture = shadowOf(compose).getNextStartedActivity();
		// The capture intent's EXTRA_OUTPUT is the URI MediaStoreProvider returned, so the app got
		// its output location from the media store.
		assertEquals("content://media/external/images/media/1", capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		// Writes a 1200x900 JPEG to the path the provider recorded, then reports RESULT_OK with no
		// data, as a camera does after saving to EXTRA_OUTPUT.
		Files.write(MediaStoreProvider.scanned.toPath(), jpeg(1200, 900));
		shadowOf(compose).receiveResult(capture, Activity.RESULT_OK, null);
	}

	/** Holds the voice button while the recorder writes a clip the player says lasts millis. */
	private File record(int millis) throws Exception {
		View button = compose.findViewById(R.id.message_add_btn_voice);
		File dir = FileUtility.getAudioCacheFile(compose);
		// The files present before the press; the one that is new after ACTION_DOWN is the
		// recorder's output.
		List<String> before = Arrays.asList(dir.list());
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		File clip = null;
		for (File f : dir.listFiles())
			if (!before.contains(f.getName()))
				clip = f;
		// Gives the clip content and registers millis as its duration, so on ACTION_UP the
		// screen's length check and label use it.
		Files.write(clip.toPath(), new byte[] { 35, 33, 65, 77, 82, 10, 1, 2, 3 });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(compose, Uri.fromFile(clip)), new ShadowMediaPlayer.MediaInfo(millis, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		return clip;
	}

	static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank RGB image encoded as JPEG by ImageIO; only the width and height vary between
		// callers.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	private void click(int id) {
		compose.findViewById(id).performClick();
	}
}
