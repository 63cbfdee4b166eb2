/*
 * Shows the stored conversation with one contact, keeps it marked read and sends text replies.
 * onCreate loads the rows from MessageInfoDao oldest first and publishes a static Handler through
 * which new messages for any contact arrive; only those of this contact are appended. A send posts
 * a JSON BaseRequest and waits for formResult, which on success builds the reply as a MessageInfo,
 * stores it and appends it. Voice clips of received messages are downloaded into the audio cache,
 * and a row's clip becomes playable once its file is there, with the AudioUtility callbacks
 * driving the play animation.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixmera.czbs.bean.BaseRequest;
import cn.ixmera.czbs.bean.Contact;
import cn.ixmera.czbs.bean.MessageInfo;
import cn.ixmera.czbs.bean.UserInfo;
import cn.ixmera.czbs.bean.response.SendMessageResponse;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.CMDConfig;
import cn.ixmera.czbs.config.StateConfig;
import cn.ixmera.czbs.config.TypeConfig;
import cn.ixmera.czbs.dao.MessageInfoDao;
import cn.ixmera.czbs.database.DatabaseProvider;
import cn.ixmera.czbs.net.AsyncDatabaseUpdater;
import cn.ixmera.czbs.net.AsyncFormExecutor;
import cn.ixmera.czbs.net.FinalHttp;
import cn.ixmera.czbs.net.http.AjaxCallBack;

import com.quarivio.utility.AudioUtility;
import com.quarivio.utility.FileUtility;
import com.quarivio.utility.ImageUtility;
import com.quarivio.utility.TimeUtility;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 与一个联系人的对话：显示往来消息，打开时标为已读，可回复文字。
 * 新消息由 AsyncDatabaseUpdater 经 Handler（what 0x1001）送来。
 */
public class InterlocutionActivity extends Activity implements View.OnClickListener, AudioUtility.AudioStatusListener,
		AsyncFormExecutor.FromCallback {
	/**
	 * Intent extra key; its value must be a Serializable Contact, and onCreate dereferences it at
	 * once, so the extra is required.
	 */
	public static final String BUNDLE_CONTACT = "BUNDLE_CONTACT";

	/**
	 * Static so code outside the activity can post new messages to the open conversation; each
	 * onCreate replaces it with a handler bound to that instance.
	 */
	public static android.os.Handler Handler;

	private Contact mContact;
	/**
	 * The adapter's backing list; every add is followed by notifyDataSetChanged on the UI thread.
	 */
	private List<MessageInfo> mMessageList;
	private ChattingAdapter mAdapter;
	private ListView mListView;
	private EditText mEditText;
	private DatabaseProvider mDatabaseProvider;
	/**
	 * The last request sent; formResult reads its content back, which matches the reply because
	 * the send button stays disabled until that result arrives.
	 */
	private BaseRequest mRequest;
	private Gson mGson = new Gson();
	private DisplayImageOptions mOptions;
	private AudioUtility mAudioUtility;
	/**
	 * One animation drawable for all rows; only the row held in mPlayingView shows it.
	 */
	private AnimationDrawable mAudioBtnAnim;
	/**
	 * Image of the clip being played, set on click and used by onPlayStart and onPlayCompletion.
	 */
	private ImageView mPlayingView;
	/**
	 * True between onPlayStart and onPlayCompletion; clicks on other clips are ignored meanwhile.
	 */
	private boolean isPlayAudio = false;
	private FinalHttp mFinalHttp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interlocution);
		// Its linkManId scopes the query, the Handler filter and the read updates below.
		mContact = (Contact) getIntent().getSerializableExtra(BUNDLE_CONTACT);
		mOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
		mAudioUtility = new AudioUtility(this, this);
		mAudioBtnAnim = (AnimationDrawable) getResources().getDrawable(R.anim.public_voice_playing_small_anim);
		mFinalHttp = new FinalHttp();

		((TextView) findViewById(R.id.interlocution_top_bar)).setText(mContact.getLinkManName());
		findViewById(R.id.interlocution_btn_back).setOnClickListener(this);
		findViewById(R.id.interlocution_btn_send).setOnClickListener(this);
		mEditText = (EditText) findViewById(R.id.interlocution_edit);
		mListView = (ListView) findViewById(R.id.interlocution_list);

		mDatabaseProvider = new DatabaseProvider(this);
		// The id is passed as a String because the DAO binds it as a query argument; rows come
		// back oldest first, so the last index is the newest message.
		mMessageList = new MessageInfoDao(mDatabaseProvider).findDialogByLinkManId(String.valueOf(mContact.getLinkManId()));
		mAdapter = new ChattingAdapter();
		mListView.setAdapter(mAdapter);
		// Scrolls to the newest message.
		mListView.setSelection(mAdapter.getCount() - 1);
		// Starts downloads for clips not yet in the audio cache; audioDownLoad returns at once for
		// messages without audio or whose file already exists.
		for (MessageInfo msg : mMessageList) {
			audioDownLoad(msg);
		}

		Handler = new android.os.Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 0x1001 is the only message type handled, and its obj must be a MessageInfo.
				if (msg.what == 0x1001) {
					MessageInfo info = (MessageInfo) msg.obj;
					// Messages of other contacts are ignored here. Each accepted one is marked
					// read right away because it is on screen.
					if (info.getLinkManId() == mContact.getLinkManId()) {
						mMessageList.add(info);
						mAdapter.notifyDataSetChanged();
						mListView.setSelection(mAdapter.getCount() - 1);
						audioDownLoad(info);
						AsyncDatabaseUpdater.updateReadState(mDatabaseProvider, mContact.getLinkManId());
					}
				}
			}
		};
		// Marks every stored message of this conversation read on opening.
		AsyncDatabaseUpdater.updateReadState(mDatabaseProvider, mContact.getLinkManId());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.interlocution_btn_back:
			finish();
			break;
		case R.id.interlocution_btn_send:
			String content = mEditText.getText().toString();
			// Blank or whitespace-only text is refused with a toast and nothing is sent; otherwise
			// the text is sent untrimmed.
			if (content.trim().equals("")) {
				Toast.makeText(this, R.string.interlocution_edit_null_error, Toast.LENGTH_SHORT).show();
				return;
			}
			// The request carries the logged-in identity and a one-entry receiver list holding
			// only the contact's id and type.
			UserInfo userInfo = ApplicationCache.getLoginUser(this);
			mRequest = new BaseRequest();
			mRequest.setCmd(CMDConfig.JXHD_SEND_MESSAGE);
			mRequest.setUserId(userInfo.getUserId());
			mRequest.setAccountType(userInfo.getAccountType());
			mRequest.setAreaAbb(userInfo.getAreaAbb());
			mRequest.setSchoolId(userInfo.getSchoolId());
			mRequest.setContent(content);
			Contact sendee = new Contact();
			sendee.setLinkManId(mContact.getLinkManId());
			sendee.setLinkManType(mContact.getLinkManType());
			ArrayList<Contact> sendees = new ArrayList<Contact>();
			sendees.add(sendee);
			mRequest.setSendeeIdsItem(sendees);
			// Disabled until formResult, so only one send is in flight and mRequest still holds
			// its content when the reply arrives.
			v.setEnabled(false);
			// hashCode() is passed as the request tag and checked in formResult to pick out the
			// replies meant for this activity.
			AsyncFormExecutor.executePost("http://api.service.example/mobile/pull/combine/jxhd", mGson.toJson(mRequest), hashCode(), this);
			break;
		default:
			break;
		}
	}

	@Override
	public void formResult(int what, String response) {
		// Results with another tag belong to another requester and are ignored.
		if (what != hashCode()) {
			return;
		}
		// Re-enabled for every result, success or not, so the user can retry; the text stays in
		// the box unless the send succeeded.
		findViewById(R.id.interlocution_btn_send).setEnabled(true);
		SendMessageResponse response_s = null;
		// Malformed JSON leaves response_s null, which falls into the network error toast below.
		try {
			response_s = mGson.fromJson(response, SendMessageResponse.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// A null body or one without resultState counts as a network failure; a non-success state
		// shows the server's resultMsg instead.
		if (response_s == null || response_s.getResultState() == null) {
			Toast.makeText(this, "网络不够给力哦亲！", Toast.LENGTH_SHORT).show();
		} else if (response_s.getResultState() != StateConfig.RESPONSE_STATE_SUCCESS) {
			Toast.makeText(this, response_s.getResultMsg(), Toast.LENGTH_SHORT).show();
		} else {
			// The local copy of the reply takes its msgId from the server and its time from the
			// device clock; isSended 1 selects the outgoing row layout.
			MessageInfo msg = new MessageInfo();
			msg.setMsgId(response_s.getMsgId());
			msg.setMsgMode(TypeConfig.MESSAGE_MODE_UNGROUP);
			msg.setLinkManId(mContact.getLinkManId());
			msg.setLinkManName(mContact.getLinkManName());
			msg.setLinkManType(mContact.getLinkManType());
			msg.setOrgUserPic(mContact.getOrgUserPic());
			msg.setThumbAvatar(mContact.getThumbAvatar());
			msg.setContent(mRequest.getContent());
			msg.setDateTime(TimeUtility.getNow(TimeUtility.TIME_STYLE_DATE_TIME_1));
			msg.setIsSended(1);
			AsyncDatabaseUpdater.insertSendedMessage(mDatabaseProvider, msg);
			mMessageList.add(msg);
			mAdapter.notifyDataSetChanged();
			mListView.setSelection(mAdapter.getCount() - 1);
			// Cleared only here, after a successful send.
			mEditText.setText(null);
		}
	}

	/**
	 * 下载消息的语音（先写到缓存目录，完成后复制到语音缓存），成功后刷新列表，可点击播放
	 */
	private void audioDownLoad(MessageInfo msg) {
		// Only the first clip is handled, matching the single clip a row shows.
		if (msg.getAudios().isEmpty()) {
			return;
		}
		String url = msg.getAudios().get(0).getUrl();
		// The cache file is named by the URL's last path segment, e.g. a URL ending in
		// /voice/12.amr gives 12.amr; getView derives the same name to find the file.
		String audioFileName = url.substring(url.lastIndexOf("/") + 1);
		final File audioFile = new File(FileUtility.getAudioCachePath(this) + audioFileName);
		// An existing file means the clip was fetched before, so nothing is downloaded.
		if (audioFile.exists()) {
			return;
		}
		// Downloading into the general cache first means a partly written file never sits under
		// the audio cache name, whose mere existence getView treats as ready.
		mFinalHttp.download(url, FileUtility.getCachePath(this) + audioFileName, true, new AjaxCallBack<File>() {
			@Override
			public void onSuccess(File t) {
				// The temporary file is kept when the copy fails.
				if (FileUtility.copyFile(t, audioFile, true)) {
					t.delete();
				}
				// Redraws the rows so the row finds its file, hides its progress bar and becomes
				// clickable.
				mAdapter.notifyDataSetChanged();
				super.onSuccess(t);
			}
		});
	}

	/**
	 * The tag is the audio file name set in getView; v is the audio layout, and its image is
	 * remembered so the play callbacks animate the right row.
	 */
	private View.OnClickListener mAudioClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isPlayAudio) {
				mPlayingView = (ImageView) v.findViewById(R.id.chatting_item_mess_audio);
				mAudioUtility.playAudio(String.valueOf(v.getTag()));
			}
		}
	};

	/**
	 * The content description carries the full-size picture URL set in getView.
	 */
	private View.OnClickListener mPicClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageUtility.showPicByUrl(InterlocutionActivity.this, v.getContentDescription().toString());
		}
	};

	/**
	 * One row per message. Own replies (isSended 1, view type 1) show only time and text; received
	 * messages (type 0) also list their pictures and their first voice clip.
	 */
	private class ChattingAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mMessageList.size();
		}

		@Override
		public Object getItem(int position) {
			return mMessageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Only the values 0 and 1 occur, matching getViewTypeCount.
			return mMessageList.get(position).getIsSended() == 1 ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageInfo msg = mMessageList.get(position);
			// A fresh row is inflated on every call, so the pictures added below always start from
			// an empty layout.
			View view = LayoutInflater.from(InterlocutionActivity.this).inflate(
					getItemViewType(position) == 1 ? R.layout.chatting_item_to_txt : R.layout.chatting_item_from_txt, null);
			((TextView) view.findViewById(R.id.chatting_item_time)).setText(msg.getDateTime());
			((TextView) view.findViewById(R.id.chatting_item_content_txt)).setText(msg.getContent());
			// Outgoing rows get only time and text.
			if (getItemViewType(position) == 1) {
				return view;
			}
			LinearLayout picLayout = (LinearLayout) view.findViewById(R.id.chatting_item_mess_pic_layout);
			for (MessageInfo.Image image : msg.getImages()) {
				View picView = LayoutInflater.from(InterlocutionActivity.this).inflate(R.layout.item_chatting_mess_pic, null);
				// The original URL rides in the content description for mPicClickListener, while
				// the list shows the thumbnail.
				picView.setContentDescription(image.getOriginal());
				ImageLoader.getInstance().displayImage(image.getThumb(), (ImageView) picView.findViewById(R.id.item_chatting_mess_img), mOptions, null);
				picView.setOnClickListener(mPicClickListener);
				picLayout.addView(picView);
			}
			View audioView = view.findViewById(R.id.chatting_item_mess_audio_layout);
			if (msg.getAudios().isEmpty()) {
				audioView.setVisibility(View.GONE);
			} else {
				MessageInfo.Audio audio = msg.getAudios().get(0);
				((TextView) view.findViewById(R.id.chatting_item_mess_audio_time)).setText(audio.getSeconds() + "\"");
				String audioFileName = audio.getUrl().substring(audio.getUrl().lastIndexOf("/") + 1);
				String audioFilePath = FileUtility.getAudioCachePath(InterlocutionActivity.this) + audioFileName;
				// The tag carries only the file name, which the click passes on to AudioUtility.
				audioView.setTag(audioFileName);
				audioView.setOnClickListener(mAudioClickListener);
				// With the file present the progress bar is hidden; otherwise the layout is made
				// unclickable, which has to come after setOnClickListener because that call makes
				// the view clickable again.
				if (new File(audioFilePath).exists()) {
					view.findViewById(R.id.chatting_item_loading_progressBar).setVisibility(View.GONE);
				} else {
					audioView.setClickable(false);
				}
			}
			return view;
		}
	}

	@Override
	public void onRecordPrepare() {
	}

	@Override
	public void onRecordStart() {
	}

	@Override
	public void onRecordStop(String recAudioFileName, int duration) {
	}

	@Override
	public void onRecordError() {
	}

	@Override
	public void onRecordTooShort() {
	}

	@Override
	public void onPlayStart() {
		// mPlayingView was set by the click that started playback.
		isPlayAudio = true;
		mPlayingView.setImageDrawable(mAudioBtnAnim);
		mAudioBtnAnim.start();
	}

	@Override
	public void onPlayCompletion() {
		// Puts the still first frame back on the played row and lets the next click start a clip.
		isPlayAudio = false;
		mAudioBtnAnim.stop();
		mPlayingView.setImageResource(R.drawable.public_voice_playing_small_f1);
	}
}
