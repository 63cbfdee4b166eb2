/*
 * Robolectric tests of the one-contact chat screen, run on top of the main screen with the real
 * tab classes shadowed in. Each test first puts its messages on the server, then calls open(),
 * which polls the server into the local database through AsyncDatabaseUpdater and waits for the
 * stored unread count and the tab badge to both equal the expected number. Only then does open()
 * build InterlocutionActivity for contact 2001, and it waits again until opening the chat has
 * cleared both. The order matters: open() waits for an exact unread count, so every message must
 * reach the server before it is called. The helpers row and count read the chat's ListView through
 * its adapter.
 */
package cn.ixmera.czbs;

import static cn.ixmera.czbs.InteractionTest.has;
import static cn.ixmera.czbs.InteractionTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.ixmera.czbs.bean.BaseRequest;
import cn.ixmera.czbs.bean.Contact;
import cn.ixmera.czbs.bean.MessageInfo;
import cn.ixmera.czbs.bean.response.AudioUploadResponse;
import cn.ixmera.czbs.bean.response.ImageUploadResponse;
import cn.ixmera.czbs.config.ApplicationConfig;
import cn.ixmera.czbs.dao.MessageInfoDao;
import cn.ixmera.czbs.database.DatabaseProvider;
import cn.ixmera.czbs.net.AsyncDatabaseUpdater;
import cn.ixmera.czbs.net.Form;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quarivio.utility.FileUtility;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The chat with one contact, on top of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Manager.class })
public class InterlocutionTest {

	// A fresh ServerRule for each test; setUp logs in through it before any screen or poll reads
	// the server.
	@Rule
	public ServerRule serverRule = new ServerRule();

	private final Context app = RuntimeEnvironment.getApplication();
	// Reads the same database the activities write, so the tests can check stored state as well as
	// the views.
	private MessageInfoDao dao;

	@Before
	public void setUp() throws Exception {
		// as in a fresh process: the message list's tab was not opened yet
		InteractionActivity.mHandler = null;
		// Must run before open(), since both the poll and the chat act for the logged-in user.
		serverRule.login("13800000001", "123456", 0);
		dao = new MessageInfoDao(new DatabaseProvider(app));
	}

	// Builds a new row view from the adapter with no convertView, so it reflects the adapter's
	// current data even when the ListView has not laid that row out.
	private static View row(InterlocutionActivity chat, int i) {
		ListView lv = (ListView) chat.findViewById(R.id.interlocution_list);
		return lv.getAdapter().getView(i, null, lv);
	}

	private static int count(InterlocutionActivity chat) {
		return ((ListView) chat.findViewById(R.id.interlocution_list)).getAdapter().getCount();
	}

	/** The main screen, a poll of the teacher's messages, then the chat with the parent 2001 on top. */
	private InterlocutionActivity open(final int unread) throws Exception {
		InteractionTest.setTop(MainActivity.class);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// One poll into the database; the await then needs both the stored unread count and the
		// badge text to equal unread, for example 1 in the first test, where only the seed message
		// from 2001 is unread.
		AsyncDatabaseUpdater.updateMessage(new DatabaseProvider(app));
		ServerRule.await(() -> dao.findUnreadCount() == unread && MainTest.badge(main).getText().toString().equals("" + unread));
		Contact parent = new Contact();
		parent.setLinkManId(2001);
		parent.setLinkManName("陈建国");
		InteractionTest.setTop(InterlocutionActivity.class);
		// The contact goes in the intent under BUNDLE_CONTACT with only its id and name set; the
		// name becomes the title the first test checks.
		InterlocutionActivity chat = Robolectric.buildActivity(InterlocutionActivity.class,
				new Intent(app, InterlocutionActivity.class).putExtra(InterlocutionActivity.BUNDLE_CONTACT, parent)).setup().get();
		// opening it marks the conversation read, and the badge goes
		ServerRule.await(() -> dao.findUnreadCount() == 0 && MainTest.badge(main).getVisibility() == View.GONE);
		return chat;
	}

	@Test
	public void chatInOrderMarksReadTakesNewMessagesAndReplies() throws Exception {
		// the teacher's earlier answer to the parent's seed message, kept in the conversation
		MessageInfo mine = new MessageInfo();
		mine.setLinkManId(2001);
		mine.setContent("收到，祝早日康复。");
		mine.setDateTime("2024-09-03 08:00:00");
		// Stored as a message this user sent before the chat opens, so the chat shows two rows:
		// the seed message from 2001 first, then this reply.
		dao.insertSendMessage(mine);
		final InterlocutionActivity chat = open(1);
		// Opening the chat reported the seed message read to the server; has checks that record by
		// message id and user 1001.
		assertTrue(has(serverRule, "100002", "read", 1001));
		assertEquals("陈建国", text(chat.getWindow().getDecorView(), R.id.interlocution_top_bar));
		assertEquals(2, count(chat));
		assertEquals("王老师您好，陈小明今天发烧，请假一天。", text(row(chat, 0), R.id.chatting_item_content_txt));
		// In these tests, rows of messages from the contact have the picture layout and rows this
		// user wrote do not, so its presence tells the two row kinds apart.
		assertNotNull(row(chat, 0).findViewById(R.id.chatting_item_mess_pic_layout));
		assertEquals("收到，祝早日康复。", text(row(chat, 1), R.id.chatting_item_content_txt));
		assertNull(row(chat, 1).findViewById(R.id.chatting_item_mess_pic_layout));

		// a poll while the chat is in front brings a new message of this contact
		final String msgId = serverRule.server.send(2001, 1001, "谢谢王老师");
		AsyncDatabaseUpdater.updateMessage(new DatabaseProvider(app));
		ServerRule.await(() -> count(chat) == 3 && has(serverRule, msgId, "read", 1001));
		assertEquals("谢谢王老师", text(row(chat, 2), R.id.chatting_item_content_txt));

		// With an empty edit box the click only shows a toast; the later await expects exactly
		// four rows, so nothing was added here.
		chat.findViewById(R.id.interlocution_btn_send).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		((EditText) chat.findViewById(R.id.interlocution_edit)).setText("不客气");
		chat.findViewById(R.id.interlocution_btn_send).performClick();
		// The send finishes asynchronously, so this waits for both the list and the database to
		// hold four messages.
		ServerRule.await(() -> count(chat) == 4 && dao.findDialogByLinkManId("2001").size() == 4);
		assertNull(row(chat, 3).findViewById(R.id.chatting_item_mess_pic_layout));
		assertEquals("", text(chat.getWindow().getDecorView(), R.id.interlocution_edit));
		// The last message the server received is this reply; its sender, content and single
		// receiver are checked in the JSON, with receivers serialized as an array.
		JsonObject sent = serverRule.server.messages().get(serverRule.server.messages().size() - 1).getAsJsonObject();
		assertEquals(1001, sent.get("from").getAsInt());
		assertEquals("不客气", sent.get("content").getAsString());
		assertEquals("[2001]", sent.get("receivers").toString());
		// The stored copy of the reply, fourth in the dialog, has getIsSended equal to 1 once the
		// server accepted it.
		assertEquals(1, dao.findDialogByLinkManId("2001").get(3).getIsSended());
	}

	@Test
	public void pictureOpensAndVoiceDownloadsAndPlaysAgain() throws Exception {
		// the parent sends a picture and a voice clip through the stand-in
		Gson gson = new Gson();
		// One three-byte file serves as both the audio and the picture upload; the server's
		// replies give the URLs the message then refers to.
		File file = File.createTempFile("clip", ".amr");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		MessageInfo.Audio audio = new MessageInfo.Audio();
		// The audio URL comes from the upload reply parsed with Gson, and its last path segment
		// later names the cached file.
		audio.setUrl(gson.fromJson(Form.doPost("http://upload.example/mobile/pull/upload/audio/2001/2", file), AudioUploadResponse.class).getAudio());
		audio.setSeconds(3);
		ImageUploadResponse picture = gson.fromJson(Form.doPost("http://upload.example/mobile/pull/upload/msgpic/2001/2", file, Form.JPEG), ImageUploadResponse.class);
		MessageInfo.Image image = new MessageInfo.Image();
		image.setOriginal(picture.getOriginal());
		image.setThumb(picture.getThumb());
		Contact contact = new Contact();
		contact.setLinkManId(1001);
		BaseRequest request = new BaseRequest();
		request.setCmd(20102);
		request.setUserId(2001);
		request.setContent("作业照片和语音");
		request.setSendeeIdsItem(Arrays.asList(contact));
		request.setImages(Arrays.asList(image));
		request.setAudios(Arrays.asList(audio));
		// Posts command 20102 as user 2001 to contact 1001, so the poll in open() finds two unread
		// messages: the seed one and this one.
		Form.doPost(ApplicationConfig.URL_JXHD, gson.toJson(request));

		final InterlocutionActivity chat = open(2);

		// the clip is downloaded into the voice cache, then the row can play it
		String name = audio.getUrl().substring(audio.getUrl().lastIndexOf("/") + 1);
		File cached = new File(FileUtility.getAudioCachePath(app) + name);
		// The row's loading spinner turning GONE is taken as the end of the download.
		ServerRule.await(() -> row(chat, 1).findViewById(R.id.chatting_item_loading_progressBar).getVisibility() == View.GONE);
		// Registers the cached file with ShadowMediaPlayer as lasting 3000 ms, so playback ends
		// within the 4 seconds idled below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(cached)), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Idling lets the ListView lay out, so getChildAt(1) returns the row on screen rather than
		// one built from the adapter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View shown = ((ListView) chat.findViewById(R.id.interlocution_list)).getChildAt(1);
		assertEquals("作业照片和语音", text(shown, R.id.chatting_item_content_txt));
		// 3000 ms is shown as 3 followed by a double quote.
		assertEquals("3\"", text(shown, R.id.chatting_item_mess_audio_time));
		ImageView voice = (ImageView) shown.findViewById(R.id.chatting_item_mess_audio);
		View clip = shown.findViewById(R.id.chatting_item_mess_audio_layout);
		clip.performClick();
		// Playing swaps the voice icon for an AnimationDrawable; after the 3 s clip, idling 4 s
		// sees it replaced, and a second click plays again from the cached file.
		assertTrue(voice.getDrawable() instanceof AnimationDrawable);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(!(voice.getDrawable() instanceof AnimationDrawable));
		clip.performClick();
		assertTrue(voice.getDrawable() instanceof AnimationDrawable);

		LinearLayout pictures = (LinearLayout) shown.findViewById(R.id.chatting_item_mess_pic_layout);
		// The message carries one image, so the picture layout holds one child, and clicking it
		// opens a dialog.
		assertEquals(1, pictures.getChildCount());
		pictures.getChildAt(0).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
