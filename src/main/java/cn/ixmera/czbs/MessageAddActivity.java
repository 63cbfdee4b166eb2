/*
 * Composes and sends a group message made of text, at most one recorded voice clip and up to four
 * photos, to receivers chosen in the static GROUP_SELECET_LIST. Recording, photo capture or pick,
 * and playback feed attachment views and the parallel file lists mAudioFileList and
 * mPictureFileList. Sending first uploads the audio and image files through a shared callback that
 * fills mRequest with the returned URLs. Once both uploads report success it posts the request as
 * JSON, and formResult stores the sent message locally, deletes the cached files and closes the
 * screen. The send button's running animation acts as the in-flight marker, so every failure path
 * stops it again.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixmera.czbs.bean.BaseRequest;
import cn.ixmera.czbs.bean.Contact;
import cn.ixmera.czbs.bean.ContactGroup;
import cn.ixmera.czbs.bean.ContactSelecter;
import cn.ixmera.czbs.bean.MessageCount;
import cn.ixmera.czbs.bean.MessageInfo;
import cn.ixmera.czbs.bean.UserInfo;
import cn.ixmera.czbs.bean.response.AudioUploadResponse;
import cn.ixmera.czbs.bean.response.ImageUploadResponse;
import cn.ixmera.czbs.bean.response.SendMessageResponse;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.CMDConfig;
import cn.ixmera.czbs.config.StateConfig;
import cn.ixmera.czbs.config.TypeConfig;
import cn.ixmera.czbs.dao.MessageInfoDao;
import cn.ixmera.czbs.database.DatabaseProvider;
import cn.ixmera.czbs.net.AsyncFileUploader;
import cn.ixmera.czbs.net.AsyncFormExecutor;

import com.quarivio.utility.AudioUtility;
import com.quarivio.utility.FileUtility;
import com.quarivio.utility.ImageUtility;
import com.quarivio.utility.TimeUtility;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own callback for the photo popup, the audio recorder and player, and the
 * form post, so those components report back through the methods below.
 */
public class MessageAddActivity extends Activity implements SelectPicPopup.OnClickCallBack, AudioUtility.AudioStatusListener, AsyncFormExecutor.FromCallback {
    private static final int NONE = 0;
    private static final int PHOTO_CAPTURE = 1;
    private static final int PHOTO_PICK = 2;
    private static final String IMAGE_UNSPECIFIED = "image/*";
    private static final String IMAGE_NAME = "temp.jpg";
    /**
     * Fixed temporary file that the camera writes into; it is static, so every instance of this
     * screen shares the same path.
     */
    private static File mPicFile;
    private LinearLayout mBtnRecordAudio, mPicLayout, mAudioLayout;
    private View mRecAudioDialog;
    private ImageView mRecAudioDialogImg;
    private TextView mRecAudioDialogTxt;
    private Toast mRecAudioShortToast;
    private AnimationDrawable mBtnSendBg, mRecAudioImgAnim, mAudioBtnAnim;
    private AudioUtility mAudioUtility;
    private AudioClickListener mAudioClickListener;
    private ProgressDialog mSendingDialog;

    /**
     * Built fresh on each send and filled step by step: receivers first, then audio and image URLs
     * from the upload callbacks. formResult reads it again to save the sent message.
     */
    private BaseRequest mRequest;
    private Gson mGson = new Gson();
    private ArrayList<File> mAudioFileList = new ArrayList<File>();
    private ArrayList<File> mPictureFileList = new ArrayList<File>();
    /**
     * Receiver selection shared through a static field: onResume and the send path read it, and
     * onDestroy clears it.
     */
    public static List<ContactSelecter> GROUP_SELECET_LIST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_add);
        // 初始化图片
        mPicFile = new File(FileUtility.getPicCachePath(this), IMAGE_NAME);
        // mBtnSendBg is already set here because setContentView triggers onContentChanged, where
        // the drawable and the views are created.
        mBtnSendBg.setOneShot(false);
        // 初始化自定义弹出框
        SelectPicPopup.setClickCallBack(this);
        // 初始化语音录制
        mAudioUtility = new AudioUtility(this, this);
        // Built once and reused, so repeated touches while a clip exists show the same toast
        // instead of a new one each time.
        final Toast notSupportToast = Toast.makeText(this, "不支持多语音", Toast.LENGTH_SHORT);
        mBtnRecordAudio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only one voice clip is allowed, so any touch is refused while the audio
                // container has a child.
                if (mAudioLayout.getChildCount() >= 1) {
                    notSupportToast.show();
                } else {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // The flag keeps a repeated ACTION_DOWN from starting a second
                            // recording; ACTION_UP ends the recording and clears the flag.
                            if (!isAudioBtnTouch) {
                                mAudioUtility.recordAudioBegin();
                                isAudioBtnTouch = true;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            mAudioUtility.recordAudioEnd();
                            isAudioBtnTouch = false;
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so the button's normal pressed
                // handling still runs.
                return false;
            }
        });

    }

    /**
     * Runs from setContentView, before the rest of onCreate, so all view and drawable fields are
     * ready by the time onCreate and the touch listener use them.
     */
    public void onContentChanged() {
        super.onContentChanged();
        // 删除底部按钮栏
        findViewById(R.id.message_add_btn_module).setVisibility(View.GONE);
        // 初始化发送按钮动画
        mBtnSendBg = (AnimationDrawable) this.getResources().getDrawable(R.anim.public_bar_btn_send_anim);
        // 初始化录音动画图片
        mRecAudioImgAnim = (AnimationDrawable) this.getResources().getDrawable(R.anim.record_audio_dialog_anim);
        // 初始化音频播放按钮动画
        mAudioBtnAnim = (AnimationDrawable) this.getResources().getDrawable(R.anim.public_voice_playing_small_anim);
        // 初始化图片和语音容器
        mPicLayout = (LinearLayout) this.findViewById(R.id.message_add_layout_picture);
        mAudioLayout = (LinearLayout) this.findViewById(R.id.message_add_layout_voice);
        mBtnRecordAudio = (LinearLayout) this.findViewById(R.id.message_add_btn_voice);
        // 初始化语音播放按钮的监听
        mAudioClickListener = new AudioClickListener();
        // 初始化录音提示框
        mRecAudioDialog = LayoutInflater.from(this).inflate(R.layout.record_audio_dialog, null);
        mRecAudioDialogImg = (ImageView) mRecAudioDialog.findViewById(R.id.record_audio_dialog_img);
        mRecAudioDialogTxt = (TextView) mRecAudioDialog.findViewById(R.id.record_audio_dialog_txt);
        mRecAudioDialog.setVisibility(View.INVISIBLE);
        // The recording hint is an overlay window that is not focusable and not touchable, so the
        // finger held on the record button keeps getting its touch events while the hint shows.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The overlay stays attached for the whole life of the activity and is only shown or
        // hidden; onDestroy removes it.
        windowManager.addView(mRecAudioDialog, params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either branch may leave bitmap null (temp file absent, or no data from the picker), and
        // then nothing is added.
        Bitmap bitmap = null;
        switch (requestCode) {
            case PHOTO_CAPTURE:
                // The capture action deletes the temp file before launching the camera, so the
                // file exists here only if the camera wrote a new photo. It is scaled to at most
                // 800 and then deleted.
                if (mPicFile.exists()) {
                    bitmap = ImageUtility.zoomFileBitmapToMaxSize(mPicFile.getPath(), 800);
                    mPicFile.delete();
                }
                break;
            case PHOTO_PICK:
                if (data != null)
                    bitmap = ImageUtility.getBitmapFromUriToMaxSize(getContentResolver(), data.getData(), 800);
                break;
        }
        if (bitmap != null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                // The size label is measured from a quality-80 JPEG and truncated to whole
                // kilobytes, e.g. 1,500,000 bytes / 1024 = 1464, shown as "1464k". addPic saves
                // the file itself at quality 100.
                int length = bos.toByteArray().length / 1024;
                bos.close();
                addPic(bitmap, length);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "照片添加失败", Toast.LENGTH_SHORT).show();
            }
        }
        // Runs for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a new custom centred toast from the recording dialog layout with the "too short" icon
     * and the given message. The onRecordError and onRecordTooShort callbacks call it and then
     * show the result.
     */
    private void intiRecToast(int resid) {
        // 初始化toast
        View v = LayoutInflater.from(this).inflate(R.layout.record_audio_dialog, null);
        ImageView img = (ImageView) v.findViewById(R.id.record_audio_dialog_img);
        TextView txt = (TextView) v.findViewById(R.id.record_audio_dialog_txt);
        img.setImageResource(R.drawable.record_audio_too_short);
        txt.setText(resid);
        mRecAudioShortToast = new Toast(this);
        mRecAudioShortToast.setGravity(Gravity.CENTER, 0, 0);
        mRecAudioShortToast.setDuration(Toast.LENGTH_SHORT);
        mRecAudioShortToast.setView(v);
    }

    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus can be null when no view has focus; the catch covers that, as well as
        // any other failure while hiding the keyboard.
        if (imm.isActive()) {
            try {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With no photo, no voice clip and empty text, the cached files are deleted and the screen
        // closes at once. Otherwise a confirmation dialog asks first, and the same cleanup runs
        // only if the user confirms.
        if (mPicLayout.getChildCount() <= 0 && mAudioLayout.getChildCount() <= 0 && ((EditText) findViewById(R.id.message_add_edit_content)).getText().toString().equals("")) {
            // 删除多余语音文件
            if (mAudioFileList != null && !mAudioFileList.isEmpty()) {
                for (File file : mAudioFileList) {
                    if (file.exists())
                        file.delete();
                }
            }
            // 删除多余图片文件
            if (mPictureFileList != null && !mPictureFileList.isEmpty()) {
                for (File file : mPictureFileList) {
                    if (file.exists())
                        file.delete();
                }
            }
            super.onBackPressed();
        } else {
            // A null listener on the cancel button just closes the dialog and keeps the draft and
            // its files.
            new AlertDialog.Builder(this).setMessage(R.string.message_add_back_alert_context).setTitle(R.string.message_add_back_alert_title).setNegativeButton(R.string.message_add_cancel, null).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // 删除多余语音文件
                    if (mAudioFileList != null && !mAudioFileList.isEmpty()) {
                        for (File file : mAudioFileList) {
                            if (file.exists())
                                file.delete();
                        }
                    }
                    // 删除多余图片文件
                    if (mPictureFileList != null && !mPictureFileList.isEmpty()) {
                        for (File file : mPictureFileList) {
                            if (file.exists())
                                file.delete();
                        }
                    }
                    MessageAddActivity.this.finish();
                }
            }).show();
        }
    }

    /**
     * Click handler for the layout's buttons, dispatched by view id.
     */
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.message_add_btn_back:
                onBackPressed();
                break;
            case R.id.message_add_edit_person:
            case R.id.message_add_edit_btn:
                Intent intent = new Intent();
                intent.setClass(this, GroupChoiceActivity.class);
                startActivity(intent);
                break;
            case R.id.message_add_btn_picture:
                if (mPicLayout != null) {
                    // Allows at most four photos: the popup opens only while fewer than four
                    // picture views exist.
                    if (mPicLayout.getChildCount() < 4) {
                        startActivity(new Intent(this, SelectPicPopup.class));
                    } else {
                        Toast.makeText(this, "图片过多", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.message_add_btn_send:
                // A running send animation means a send is already in progress, so a second tap
                // returns at once. Every failure path below stops the animation and restores the
                // static background, which allows the send again.
                if (mBtnSendBg != null) {
                    if (!mBtnSendBg.isRunning()) {
                        view.setBackgroundDrawable(mBtnSendBg);
                        mBtnSendBg.start();
                    } else {
                        return;
                    }
                }
                // The receiver field is empty exactly when onResume found nothing selected, so
                // this check is what blocks a send without receivers.
                if (((TextView) findViewById(R.id.message_add_edit_person)).getText().toString().equals("")) {
                    Toast.makeText(this, "接收人不能为空", Toast.LENGTH_SHORT).show();
                    view.setBackgroundResource(R.drawable.public_bar_btn_send);
                    mBtnSendBg.stop();
                    break;
                }
                String content = ((EditText) findViewById(R.id.message_add_edit_content)).getText().toString();
                // A message needs at least one of text, a voice clip or a photo.
                if ((content != null && !content.equals("")) || (mAudioFileList != null && !mAudioFileList.isEmpty()) || (mPictureFileList != null && !mPictureFileList.isEmpty())) {
                    mSendingDialog = ProgressDialog.show(this, null, "消息发送中", true, false);
                    mRequest = new BaseRequest();
                    // Sender identity fields come from the cached login user.
                    UserInfo userInfo = ApplicationCache.getLoginUser(this);
                    mRequest.setCmd(CMDConfig.JXHD_SEND_MESSAGE);
                    mRequest.setUserId(userInfo.getUserId());
                    mRequest.setAccountType(userInfo.getAccountType());
                    mRequest.setAreaAbb(userInfo.getAreaAbb());
                    mRequest.setSchoolId(userInfo.getSchoolId());
                    mRequest.setContent(((EditText) findViewById(R.id.message_add_edit_content)).getText().toString());
                    ArrayList<ContactGroup> groupIds = new ArrayList<ContactGroup>();
                    ArrayList<Contact> contacts = new ArrayList<Contact>();
                    // A group marked as fully selected is sent as one group entry. Otherwise each
                    // picked contact is sent on its own, with only its id and type copied into a
                    // new Contact.
                    for (ContactSelecter contactSelecter : GROUP_SELECET_LIST) {
                        if (contactSelecter.isSelectedAll()) {
                            ContactGroup contactGroup = new ContactGroup();
                            contactGroup.setGroupId(contactSelecter.getGroup().getGroupId());
                            contactGroup.setGroupType(contactSelecter.getGroup().getGroupType());
                            groupIds.add(contactGroup);
                        } else if (contactSelecter.getSelectedContacts() != null) {
                            for (Contact contact : contactSelecter.getSelectedContacts()) {
                                Contact c = new Contact();
                                c.setLinkManId(contact.getLinkManId());
                                c.setLinkManType(contact.getLinkManType());
                                contacts.add(c);
                            }
                        }
                    }
                    mRequest.setGroupIdsItem(groupIds);
                    mRequest.setSendeeIdsItem(contacts);
                    // One callback instance serves both uploads. Its flags record which upload has
                    // finished, and error records a failure in either one. The form post happens
                    // only after both the audio and the image upload have succeeded.
                    AsyncFileUploader.FileListUploaderCallBack callback = new AsyncFileUploader.FileListUploaderCallBack() {
                        private boolean isAudiosSended = false;
                        private boolean isPicturesSended = false;
                        private boolean error = false;

                        @Override
                        public void beforeUpload(String url, List<File> files) {
                        }

                        @Override
                        public void onUpload(String url, File file, String response) {
                        }

                        @Override
                        public void afterUpload(String url, Map<File, String> responses) {
                            // The upload URL tells whether this result belongs to the audio batch
                            // or the image batch.
                            if (url.indexOf("http://upload.example/mobile/pull/upload/audio/") > -1) {
                                ArrayList<MessageInfo.Audio> list = new ArrayList<MessageInfo.Audio>();
                                for (File f : mAudioFileList) {
                                    String response = responses.get(f);
                                    if (response == null || response.equals("")) {
                                        Toast.makeText(MessageAddActivity.this, "请求失败...", Toast.LENGTH_SHORT).show();
                                        error = true;
                                        break;
                                    }
                                    AudioUploadResponse response_s = null;
                                    try {
                                        response_s = mGson.fromJson(response, AudioUploadResponse.class);
                                    } catch (JsonSyntaxException e) {
                                        e.printStackTrace();
                                    }
                                    if (response_s == null) {
                                        Toast.makeText(MessageAddActivity.this, "网络不够给力哦亲！", Toast.LENGTH_SHORT).show();
                                        error = true;
                                        break;
                                    } else if (response_s.getResultState() != StateConfig.RESPONSE_STATE_SUCCESS) {
                                        Toast.makeText(MessageAddActivity.this, response_s.getResultMsg(), Toast.LENGTH_SHORT).show();
                                        error = true;
                                        break;
                                    } else {
                                        MessageInfo.Audio audio = new MessageInfo.Audio();
                                        audio.setUrl(response_s.getAudio());
                                        // The clip length comes back from the attachment view
                                        // whose play button's content description equals this
                                        // file's name. Its label, e.g. 12" , has the quote removed
                                        // and gives 12 seconds; if no view matches, 0 is sent.
                                        int seconds = 0;
                                        for (int i = 0; i < mAudioLayout.getChildCount(); i++) {
                                            View view = mAudioLayout.getChildAt(i);
                                            String desc = String.valueOf(view.findViewById(R.id.message_add_attachment_item_audio_btn).getContentDescription());
                                            if (desc.equals(f.getName())) {
                                                seconds = Integer.valueOf(((TextView) view.findViewById(R.id.message_add_attachment_item_txt)).getText().toString().replace("\"", ""));
                                            }
                                        }
                                        audio.setSeconds(seconds);
                                        list.add(audio);
                                    }
                                }
                                // The flag is set once the loop ends, whether it ran to the end or
                                // stopped early; the error flag decides what happens next.
                                isAudiosSended = true;
                                mRequest.setAudios(list);
                            } else if (url.indexOf("http://upload.example/mobile/pull/upload/msgpic/") > -1) {
                                ArrayList<MessageInfo.Image> list = new ArrayList<MessageInfo.Image>();
                                // As in the audio loop, failures leave the loop with break, so
                                // the shared failure handling after it runs.
                                for (File f : mPictureFileList) {
                                    String response = responses.get(f);
                                    if (response == null || response.equals("")) {
                                        Toast.makeText(MessageAddActivity.this, "请求失败...", Toast.LENGTH_SHORT).show();
                                        error = true;
                                        break;
                                    }
                                    ImageUploadResponse response_s = null;
                                    try {
                                        response_s = mGson.fromJson(response, ImageUploadResponse.class);
                                    } catch (JsonSyntaxException e) {
                                        error = true;
                                        break;
                                    }
                                    if (response_s == null) {
                                        Toast.makeText(MessageAddActivity.this, "网络不够给力哦亲！", Toast.LENGTH_SHORT).show();
                                        error = true;
                                        break;
                                    } else if (response_s.getResultState() != StateConfig.RESPONSE_STATE_SUCCESS) {
                                        Toast.makeText(MessageAddActivity.this, response_s.getResultMsg(), Toast.LENGTH_SHORT).show();
                                        error = true;
                                        break;
                                    } else {
                                        MessageInfo.Image image = new MessageInfo.Image();
                                        image.setOriginal(response_s.getOriginal());
                                        image.setThumb(response_s.getThumb());
                                        list.add(image);
                                    }
                                }
                                isPicturesSended = true;
                                mRequest.setImages(list);
                            }
                            // On any failure the sending dialog closes and the send button goes
                            // back to its idle look, so the user can retry. mRequest keeps
                            // whatever was set so far.
                            if (error) {
                                mSendingDialog.dismiss();
                                Toast.makeText(MessageAddActivity.this, "附件上传失败", Toast.LENGTH_SHORT).show();
                                view.setBackgroundResource(R.drawable.public_bar_btn_send);
                                mBtnSendBg.stop();
                            } else {
                                // Checking both flags under the callback's lock means the form is
                                // posted by whichever upload result arrives second.
                                synchronized (this) {
                                    if (isPicturesSended && isAudiosSended) {
                                        // The activity's hashCode is passed as the request tag,
                                        // and formResult ignores results carrying any other tag.
                                        AsyncFormExecutor.executePost("http://api.service.example/mobile/pull/combine/jxhd", mGson.toJson(mRequest), MessageAddActivity.this.hashCode(), MessageAddActivity.this);
                                    }
                                }
                            }
                        }
                    };
                    // Both uploads start right away, one after the other; their results are
                    // gathered in the shared callback above.
                    AsyncFileUploader.uploadAudios(this, mAudioFileList, callback);
                    AsyncFileUploader.uploadImages(this, mPictureFileList, callback);
                } else {
                    Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
                    view.setBackgroundResource(R.drawable.public_bar_btn_send);
                    mBtnSendBg.stop();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callback from SelectPicPopup: the camera choice writes the photo into mPicFile, the pick
     * choice opens the gallery. Both results arrive in onActivityResult under their request codes.
     */
    public void onClickListener(View view) {
        switch (view.getId()) {
            case R.id.alert_dialog_btn_capture:
                // Removing a stale temp file first means onActivityResult's exists() check
                // reflects only this capture.
                if (mPicFile.exists()) {
                    mPicFile.delete();
                }
                Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT makes the camera save the full photo into the temp file instead of
                // returning it in the result data.
                capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPicFile));
                startActivityForResult(capture, PHOTO_CAPTURE);
                break;
            case R.id.alert_dialog_btn_pick:
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
                startActivityForResult(intent, PHOTO_PICK);
                break;
            default:
                break;
        }
    }

    /**
     * Saves the bitmap to the picture cache, records the file in mPictureFileList, then adds a
     * thumbnail view labelled with the given size. If saving fails, no file is recorded and no
     * view is added.
     */
    private void addPic(Bitmap bitmap, int size) {
        // The file name comes from the bitmap's hashCode, joined straight onto the cache path
        // string.
        File file = new File(FileUtility.getPicCachePath(this) + bitmap.hashCode() + ".jpg");
        try {
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // The closing brace of the try-with-resources closes the stream even if compress
                // or flush throws; the outer catch then handles the IOException.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100 /* 设置100质量 */, fos);
                fos.flush();
            }
            if (mPictureFileList == null)
                mPictureFileList = new ArrayList<File>();
            mPictureFileList.add(file);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "图片保存错误", Toast.LENGTH_SHORT).show();
            return;
        }
        View v = LayoutInflater.from(this).inflate(R.layout.item_message_add_pic, null);
        ImageView img = (ImageView) v.findViewById(R.id.message_add_attachment_item_img);
        // The 100x100 thumbnail is made before recycle, which frees the full bitmap's pixels; the
        // bitmap can't be drawn again after that.
        img.setImageBitmap(ImageUtility.zoomBitmapByFitCenter(bitmap, 100, 100));
        bitmap.recycle();
        TextView txt = (TextView) v.findViewById(R.id.message_add_attachment_item_txt);
        txt.setText(size + "k");
        // The content description holds the view's index among the picture views, counted before
        // it is added: the first photo gets "0", the second "1".
        v.setContentDescription(String.valueOf(mPicLayout.getChildCount()));
        mPicLayout.addView(v);
        v.setOnClickListener(mPicClickListener);
    }

    /**
     * Adds a play view for a finished recording. The play button's content description holds the
     * file name, which later links the view to its file for playback, deletion and the duration
     * lookup during send.
     */
    private void addAudio(String recAudioFileName, int duration) {
        View v = LayoutInflater.from(this).inflate(R.layout.item_message_add_audio, null);
        ImageView img = (ImageView) v.findViewById(R.id.message_add_attachment_item_audio_btn);
        img.setContentDescription(recAudioFileName);
        img.setOnClickListener(mAudioClickListener);
        TextView txt = (TextView) v.findViewById(R.id.message_add_attachment_item_txt);
        txt.setText(duration + "\"");
        mAudioLayout.addView(v);
        // The file is built by joining the audio cache path and the name the recorder reported,
        // and added to the list that gets uploaded.
        File audio = new File(FileUtility.getAudioCachePath(this) + recAudioFileName);
        if (mAudioFileList == null)
            mAudioFileList = new ArrayList<File>();
        mAudioFileList.add(audio);
    }

    protected void onResume() {
        // Rebuilds the receiver label on each return to this screen: whole groups by group name,
        // otherwise each selected contact's name, each followed by a separator. Selectors with
        // nothing selected add nothing.
        if (GROUP_SELECET_LIST != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("接收人：");
            for (ContactSelecter selecter : GROUP_SELECET_LIST) {
                if (selecter.getSelectedCount() > 0) {
                    if (selecter.isSelectedAll()) {
                        sb.append(selecter.getGroup().getGroupName() + "；");
                    } else {
                        for (Contact contact : selecter.getSelectedContacts()) {
                            sb.append(contact.getLinkManName() + "；");
                        }
                    }
                }
                // Stops after the selector that pushes the label past 100 characters, so very long
                // selections are cut off at a group boundary.
                if (sb.length() > 100)
                    break;
            }
            // If only the prefix remains, the field is cleared, so the empty-receiver check on
            // send rejects the message.
            if (sb.toString().equals("接收人："))
                ((TextView) findViewById(R.id.message_add_edit_person)).setText(null);
            else
                ((TextView) findViewById(R.id.message_add_edit_person)).setText(sb);
        }
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
        if (mBtnSendBg != null)
            mBtnSendBg.stop();
    }

    /**
     * Removes the overlay window added in onContentChanged and clears the static receiver
     * selection, so a new compose screen starts with none.
     */
    protected void onDestroy() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.removeView(mRecAudioDialog);
        GROUP_SELECET_LIST = null;
        super.onDestroy();
    }

    /**
     * The recorder's callbacks drive the overlay: prepare shows the static first frame, start
     * shows the running animation, and stop, error or too-short hide it again.
     */
    public void onRecordPrepare() {
        mRecAudioDialog.setVisibility(View.VISIBLE);
        mRecAudioDialogImg.setImageResource(R.drawable.record_audio_start00);
        mRecAudioDialogTxt.setText(R.string.record_audio_dialog_prepare);
    }

    public void onRecordStart() {
        mRecAudioDialog.setVisibility(View.VISIBLE);
        mRecAudioDialogImg.setImageDrawable(mRecAudioImgAnim);
        mRecAudioDialogTxt.setText(R.string.record_audio_dialog_start);
        mRecAudioImgAnim.start();
    }

    /**
     * A finished recording becomes an attachment view; recordings that are too short or fail
     * arrive through the other callbacks and add nothing.
     */
    public void onRecordStop(String recAudioFileName, int duration) {
        mRecAudioImgAnim.stop();
        mRecAudioDialog.setVisibility(View.INVISIBLE);
        addAudio(recAudioFileName, duration);
    }

    /**
     * The error and too-short callbacks each rebuild the custom toast with their own message
     * before showing it.
     */
    public void onRecordError() {
        mRecAudioImgAnim.stop();
        mRecAudioDialog.setVisibility(View.INVISIBLE);
        intiRecToast(R.string.record_audio_dialog_error);
        mRecAudioShortToast.show();
    }

    @Override
    public void onRecordTooShort() {
        mRecAudioImgAnim.stop();
        mRecAudioDialog.setVisibility(View.INVISIBLE);
        intiRecToast(R.string.record_audio_dialog_too_short);
        mRecAudioShortToast.show();
    }

    /**
     * Shared by all picture views. It attaches the whole picture file list to the tapped view as
     * its tag before opening the image viewer.
     */
    private View.OnClickListener mPicClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            v.setTag(mPictureFileList);
            ImageUtility.showMessagePicByDrawable(MessageAddActivity.this, v);
        }
    };

    /**
     * One listener serves every voice play button. It remembers the last tapped ImageView, which
     * the play, delete and playback callbacks all use.
     */
    private class AudioClickListener implements View.OnClickListener, AudioPopup.OnClickCallBack {
        private ImageView imageView;
        boolean isPlaying = false;

        public ImageView getImageView() {
            return imageView;
        }

        public void playCompletion() {
            isPlaying = false;
        }

        /**
         * While a clip is playing, taps do nothing. Otherwise the tapped view is remembered and
         * AudioPopup opens with this listener as its callback.
         */
        public void onClick(View v) {
            if (!isPlaying) {
                imageView = (ImageView) v;
                AudioPopup.setClickCallBack(this);
                startActivity(new Intent(MessageAddActivity.this, AudioPopup.class));
            }
        }

        public void onClickListener(View v) {
            switch (v.getId()) {
                case R.id.alert_dialog_btn_play:
                    if (mAudioUtility != null) {
                        isPlaying = true;
                        // The file name kept in the button's content description selects the clip
                        // to play; onPlayCompletion clears isPlaying again.
                        mAudioUtility.playAudio(imageView.getContentDescription().toString());
                    }
                    break;
                case R.id.alert_dialog_btn_delete:
                    // Removes every list entry whose file name matches the button's description
                    // and deletes that file from disk, using the iterator so the list can change
                    // while it is walked.
                    for (Iterator<File> iterator = mAudioFileList.iterator(); iterator.hasNext();) {
                        File f = iterator.next();
                        if (f.getName().equals(imageView.getContentDescription())) {
                            iterator.remove();
                            f.delete();
                        }
                    }
                    AudioUtility.deleteAudio(MessageAddActivity.this, imageView.getContentDescription().toString());
                    // Removing all audio views is enough because at most one voice clip can exist,
                    // and it also lets the record button work again.
                    mAudioLayout.removeAllViews();
                    break;
            }
        }
    }

    /**
     * Playback callbacks switch the remembered button between the playing animation and the still
     * icon.
     */
    public void onPlayStart() {
        mAudioClickListener.getImageView().setImageDrawable(mAudioBtnAnim);
        mAudioBtnAnim.start();
    }

    public void onPlayCompletion() {
        mAudioClickListener.getImageView().setImageResource(R.drawable.public_voice_playing_small_f1);
        mAudioClickListener.playCompletion();
        mAudioBtnAnim.stop();
    }

    /**
     * Set on the first ACTION_DOWN and cleared on ACTION_UP, so one press starts only one
     * recording.
     */
    boolean isAudioBtnTouch = false;

    /**
     * Result of the final form post. An empty or unparsable response, or a failed result state,
     * shows a message and resets the send button so the user can retry.
     */
    @Override
    public void formResult(int what, String response) {
        // Only results tagged with this activity's hashCode, as passed to executePost, are handled
        // here.
        if (what == hashCode()) {
            if (response == null || response.equals("")) {
                Toast.makeText(MessageAddActivity.this, "请求失败...", Toast.LENGTH_SHORT).show();
                findViewById(R.id.message_add_btn_send).setBackgroundResource(R.drawable.public_bar_btn_send);
                mBtnSendBg.stop();
                mSendingDialog.dismiss();
                return;
            }
            SendMessageResponse response_s = null;
            try {
                response_s = mGson.fromJson(response, SendMessageResponse.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (response_s == null) {
                Toast.makeText(MessageAddActivity.this, "网络不够给力哦亲！", Toast.LENGTH_SHORT).show();
                findViewById(R.id.message_add_btn_send).setBackgroundResource(R.drawable.public_bar_btn_send);
                mBtnSendBg.stop();
                mSendingDialog.dismiss();
            } else if (response_s.getResultState() != StateConfig.RESPONSE_STATE_SUCCESS) {
                Toast.makeText(MessageAddActivity.this, response_s.getResultMsg(), Toast.LENGTH_SHORT).show();
                findViewById(R.id.message_add_btn_send).setBackgroundResource(R.drawable.public_bar_btn_send);
                mBtnSendBg.stop();
                mSendingDialog.dismiss();
            } else {
                // On success the message is saved locally with the server's message id, the
                // uploaded attachment URLs from mRequest, the text, the current time and the
                // delivery and read counts from the response.
                DatabaseProvider provider = new DatabaseProvider(MessageAddActivity.this);
                MessageInfoDao infoDao = new MessageInfoDao(provider);
                MessageInfo info = new MessageInfo();
                info.setMsgId(response_s.getMsgId());
                info.setAudios(mRequest.getAudios());
                info.setImages(mRequest.getImages());
                info.setContent(mRequest.getContent());
                info.setDateTime(TimeUtility.getNow(TimeUtility.TIME_STYLE_DATE_TIME_1));
                MessageCount count = new MessageCount();
                count.setMsgId(response_s.getMsgId());
                count.setSmsUnSuccessCount(response_s.getSmsUnSuccessCount());
                count.setSmsSuccessCount(response_s.getSmsSuccessCount());
                count.setMsgReadCount(response_s.getMsgReadCount());
                count.setMsgUnReadCount(response_s.getMsgUnReadCount());
                info.setMessageCount(count);
                infoDao.insert(info, TypeConfig.MESSAGE_MODE_GROUP);
                // The cached attachment files are deleted only after the message is saved; the
                // screen then closes without the back confirmation.
                for (File file : mPictureFileList) {
                    file.delete();
                }
                for (File file : mAudioFileList) {
                    file.delete();
                }
                mSendingDialog.dismiss();
                MessageAddActivity.this.finish();
            }
        }
    }
}
