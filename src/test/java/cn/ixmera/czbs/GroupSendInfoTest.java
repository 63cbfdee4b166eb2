/*
 * Checks the detail and delivery-status screens of one group send. The @Before method does what
 * the compose screen does: it logs in, uploads a voice clip and a picture to the server's upload
 * endpoint, posts the 20102 send and stores the result with MessageInfoDao, leaving msgId and an
 * Intent carrying it. The tests then open GroupSendInfoActivity to check its text, counts, picture
 * preview, voice download and playback, and the resumption of a partly written download. They also
 * open MessStatusActivity, whose read and SMS lists change as receivers report reads with 20105.
 */
package cn.ixmera.czbs;

import static org.junit.Assert.*;
import static cn.ixmera.czbs.GroupChoiceTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ixmera.czbs.bean.MessageCount;
import cn.ixmera.czbs.bean.MessageInfo;
import cn.ixmera.czbs.config.ApplicationConfig;
import cn.ixmera.czbs.dao.MessageInfoDao;
import cn.ixmera.czbs.database.DatabaseProvider;
import cn.ixmera.czbs.net.Form;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.quarivio.utility.FileUtility;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The detail and the delivery status of a group send of 王丽 to the parents' group. */
@RunWith(RobolectricTestRunner.class)
public class GroupSendInfoTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/**
	 * Written as the voice clip before upload; the downloaded copy is compared with it byte for
	 * byte.
	 */
	private static final byte[] CLIP = { 35, 33, 65, 77, 82, 10, 4, 4, 4 };
	/**
	 * Set in send from the server's reply, then used by read and carried by the Intent.
	 */
	private String msgId;
	private Intent open;

	/** The send as the compose screen makes it: files uploaded, 20102 posted, kept locally as a group send. */
	@Before
	public void send() throws Exception {
		// Storage is reported as mounted before any cache path is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		serverRule.login("13800000001", "123456", 0);
		File clip = File.createTempFile("clip", ".amr");
		Files.write(clip.toPath(), CLIP);
		File pic = File.createTempFile("pic", ".jpg");
		Files.write(pic.toPath(), MessageAddTest.jpeg(400, 300));
		// The upload replies are JSON: the audio reply's "audio" field and the picture reply's
		// "original" field are the stored locations put into the send.
		String audio = upload("audio", clip).get("audio").getAsString();
		String image = upload("msgpic", pic).get("original").getAsString();
		// Built by hand like a compose request: one group of type 2, one image whose original and
		// thumb share the uploaded location, and one audio of 4 seconds.
		String json = "{\"cmd\":20102,\"userId\":1001,\"accountType\":1,\"content\":\"家长会改到周六上午。\","
				+ "\"groupIdsItem\":[{\"groupId\":\"101\",\"groupType\":2}],\"images\":[{\"original\":\"" + image
				+ "\",\"thumb\":\"" + image + "\"}],\"audios\":[{\"url\":\"" + audio + "\",\"seconds\":4}]}";
		Gson gson = new Gson();
		MessageInfo info = gson.fromJson(json, MessageInfo.class);
		// The 20102 reply is read as a MessageCount, which supplies the new message id taken on
		// the next line; the local record keeps both.
		info.setMessageCount(gson.fromJson(Form.doPost(ApplicationConfig.URL_JXHD, json), MessageCount.class));
		info.setMsgId(msgId = info.getMessageCount().getMsgId());
		info.setDateTime("2024-09-05 08:00:00");
		DatabaseProvider dp = new DatabaseProvider(RuntimeEnvironment.getApplication());
		// The provider is closed after the insert, so the activities open the database themselves.
		new MessageInfoDao(dp).insert(info, 1);
		dp.closeDatabase();
		// Only the id travels in the Intent; the screens load the rest from the local record and
		// the server.
		open = new Intent().putExtra(GroupSendInfoActivity.BUNDLE_MSG_ID, msgId);
	}

	@Test
	public void detailShowsCountsPicturesAndPlaysTheVoice() throws Exception {
		GroupSendInfoActivity detail = Robolectric.buildActivity(GroupSendInfoActivity.class, open).setup().get();
		assertEquals("家长会改到周六上午。", text(detail, R.id.group_send_info_mess_content_txt));
		assertEquals("2024-09-05 08:00:00", text(detail, R.id.group_send_info_time));
		// Counts read unread/read and failed/sent: four receivers and no reads yet, with three SMS
		// sent and one failed.
		assertEquals("4/0", text(detail, R.id.group_send_info_msg_count));
		assertEquals("1/3", text(detail, R.id.group_send_info_sms_count));
		assertEquals("4\"", text(detail, R.id.group_send_info_mess_audio_time));
		LinearLayout pictures = detail.findViewById(R.id.group_send_info_mess_pic_layout);
		assertEquals(1, pictures.getChildCount());
		// Tapping the single thumbnail opens a preview dialog.
		pictures.getChildAt(0).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// the clip comes down from the stand-in, then plays
		View voice = detail.findViewById(R.id.group_send_info_mess_audio_layout);
		// The audio row becomes clickable only once the clip is cached, so waiting on it waits for
		// the download to finish.
		ServerRule.await(voice::isClickable);
		File clip = new File(FileUtility.getAudioCachePath(detail) + "1.amr");
		assertArrayEquals(CLIP, Files.readAllBytes(clip.toPath()));
		// Robolectric's MediaPlayer plays a data source only if media info is registered for it:
		// 4000 ms matches the 4-second clip, and 0 is the preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(detail, Uri.fromFile(clip)), new ShadowMediaPlayer.MediaInfo(4000, 0));
		voice.performClick();
		ImageView icon = detail.findViewById(R.id.group_send_info_mess_audio);
		// While playing, the icon is an AnimationDrawable; after 5 seconds, past the 4-second
		// clip, it must be back on its first still frame.
		assertTrue(icon.getDrawable() instanceof AnimationDrawable);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(R.drawable.public_voice_playing_small_f1, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// The count row opens the status screen for the same msgId.
		detail.findViewById(R.id.group_send_info_count_row).performClick();
		Intent status = shadowOf(detail).getNextStartedActivity();
		assertEquals(MessStatusActivity.class.getName(), status.getComponent().getClassName());
		assertEquals(msgId, status.getStringExtra(MessStatusActivity.BUNDLE_MSG_ID));
	}

	@Test
	public void aDownloadLeftPartlyDoneIsTakenUpAgain() throws Exception {
		// an earlier try stopped after the first bytes
		File temp = new File(FileUtility.getCachePath(RuntimeEnvironment.getApplication()) + "1.amr");
		// Four bytes in the general cache path play the part of an earlier download that stopped;
		// the detail must still end with the full clip in the audio cache and the spinner hidden.
		Files.write(temp.toPath(), Arrays.copyOf(CLIP, 4));
		GroupSendInfoActivity detail = Robolectric.buildActivity(GroupSendInfoActivity.class, open).setup().get();
		ServerRule.await(detail.findViewById(R.id.group_send_info_mess_audio_layout)::isClickable);
		assertEquals(View.GONE, detail.findViewById(R.id.group_send_info_loading_progressBar).getVisibility());
		assertArrayEquals(CLIP, Files.readAllBytes(new File(FileUtility.getAudioCachePath(detail) + "1.amr").toPath()));
	}

	@Test
	public void statusListsWhoReadAndWhoGotTheSms() throws Exception {
		// Receiver 2001 reads before the status screen opens, so the first load shows one reader
		// and three unread, with names joined by a full-width comma.
		read(2001);
		MessStatusActivity status = Robolectric.buildActivity(MessStatusActivity.class, open).setup().get();
		ServerRule.await(() -> text(status, R.id.mess_status_txt_read_count).equals("已读（1人）"));
		assertEquals("陈建国", text(status, R.id.mess_status_txt_read_person));
		assertEquals("未读（3人）", text(status, R.id.mess_status_txt_unread_count));
		assertEquals("李娜，张伟，赵刚", text(status, R.id.mess_status_txt_unread_person));

		// refresh asks the stand-in again
		read(2002);
		// A read reported after the screen has loaded shows only after a refresh.
		status.findViewById(R.id.mess_status_btn_refresh).performClick();
		ServerRule.await(() -> text(status, R.id.mess_status_txt_read_count).equals("已读（2人）"));
		assertEquals("陈建国，李娜", text(status, R.id.mess_status_txt_read_person));

		// 张伟 has no phone, so no SMS reached him
		status.findViewById(R.id.mess_status_tab_item_sms).performClick();
		assertEquals("发送成功（3人）", text(status, R.id.mess_status_txt_read_count));
		assertEquals("陈建国，李娜，赵刚", text(status, R.id.mess_status_txt_read_person));
		assertEquals("发送失败（1人）", text(status, R.id.mess_status_txt_unread_count));
		assertEquals("张伟", text(status, R.id.mess_status_txt_unread_person));
	}

	/** The receiver's app reports the message read (20105). */
	private void read(int receiver) throws Exception {
		// Posts a read report as a receiver's app would, with msgId as the only entry of hasRead.
		Form.doPost(ApplicationConfig.URL_JXHD, "{\"cmd\":20105,\"userId\":" + receiver + ",\"hasRead\":[\"" + msgId + "\"]}");
	}

	/**
	 * Posts the file to the upload path for the given kind under user 1001 and parses the reply as
	 * one JSON object.
	 */
	private static com.google.gson.JsonObject upload(String kind, File file) throws Exception {
		return JsonParser.parseString(Form.doPost("http://upload.example/mobile/pull/upload/" + kind + "/1001/1", file)).getAsJsonObject();
	}
}
