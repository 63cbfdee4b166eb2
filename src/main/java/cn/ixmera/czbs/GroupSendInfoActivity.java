/*
 * Shows one group-sent message loaded by id from the local database: its text, time, read and SMS
 * counts, first audio clip and image thumbnails. onCreate sets up the image options, audio player,
 * play animation and HTTP client once. onResume reloads the message and rebinds every view, so
 * returning to the screen shows fresh counts. The audio clip is fetched into a temp file and
 * copied into the audio cache, and only then is its row made clickable. isDownLoadAudio and
 * isPlayAudio keep a second download or a second play from starting while one is running.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ixmera.czbs.bean.MessageInfo;
import cn.ixmera.czbs.dao.MessageInfoDao;
import cn.ixmera.czbs.database.DatabaseProvider;
import cn.ixmera.czbs.net.FinalHttp;
import cn.ixmera.czbs.net.http.AjaxCallBack;

import com.quarivio.utility.AudioUtility;
import com.quarivio.utility.FileUtility;
import com.quarivio.utility.ImageUtility;
import com.quarivio.utility.Log;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class GroupSendInfoActivity extends Activity implements View.OnClickListener, AudioUtility.AudioStatusListener
{
    /**
     * Intent extra key holding the message id; it is passed on to MessStatusActivity under the
     * same key.
     */
    public static final String BUNDLE_MSG_ID = "BUNDLE_MSG_ID";

    private String mMsgId;
    private MessageInfo mMessageInfo;
    private AudioUtility mAudioUtility;
    /**
     * Play animation swapped onto the audio icon in onPlayStart and stopped in onPlayCompletion.
     */
    private AnimationDrawable mAudioBtnAnimLeft;
    private boolean isPlayAudio = false;// 判断文件是否在播放的标记
    private boolean isDownLoadAudio = false;// 判断声音是否正在下载的标记

    /**
     * Memory and disk caching for the thumbnails shown in bindCount.
     */
    private DisplayImageOptions mOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mMsgId = getIntent().getStringExtra(BUNDLE_MSG_ID);

        mOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
        // This activity is both the context and the listener, so playback callbacks arrive in
        // onPlayStart and onPlayCompletion below.
        mAudioUtility = new AudioUtility(this, this);
        mAudioBtnAnimLeft = (AnimationDrawable) getResources().getDrawable(R.anim.public_voice_playing_small_anim);
        // Created here, before onResume first calls bindCount, so audioDownLoad finds a client.
        mFinalHttp = new FinalHttp();
        
        setContentView(R.layout.activity_group_send_info);
    }

    @Override
    protected void onResume()
    {
        DatabaseProvider dp = new DatabaseProvider(this);
        // Re-read on every resume so counts changed elsewhere show up; bindCount reads its fields
        // directly.
        mMessageInfo = new MessageInfoDao(dp).findGroupMessageById(mMsgId);
        // The provider is closed straight after the one query.
        dp.closeDatabase();
        bindCount();
        super.onResume();
    }

    /**
     * Fills every view from mMessageInfo and runs on each resume, so it must tolerate repeated
     * calls; that is why the picture layout is emptied before thumbnails are added.
     */
    private void bindCount()
    {
        TextView temptv = (TextView) findViewById(R.id.group_send_info_mess_content_txt);
        temptv.setText(mMessageInfo.getContent());

        temptv = (TextView) findViewById(R.id.group_send_info_time);
        temptv.setText(mMessageInfo.getDateTime());

        temptv = (TextView) findViewById(R.id.group_send_info_msg_count);
        // Shown as unread/read, e.g. 3 unread and 12 read gives "3/12".
        temptv.setText(new StringBuilder(String.valueOf(mMessageInfo.getMessageCount().getMsgUnReadCount()))
                .append("/").append(mMessageInfo.getMessageCount().getMsgReadCount()).toString());
        

        temptv = (TextView) findViewById(R.id.group_send_info_sms_count);
        // Same format for SMS, failed count first, then delivered, e.g. "1/20".
        temptv.setText(new StringBuilder(String.valueOf(mMessageInfo.getMessageCount().getSmsUnSuccessCount()))
                .append("/").append(mMessageInfo.getMessageCount().getSmsSuccessCount()).toString());

        if (mMessageInfo.getAudios().isEmpty())
        {
            findViewById(R.id.group_send_info_mess_audio_layout).setVisibility(View.GONE);
        }
        else
        {
            // 展示声音
            final View audioView = findViewById(R.id.group_send_info_mess_audio_layout);
            // Only the first audio clip is shown, even if the message holds more.
            MessageInfo.Audio audio = mMessageInfo.getAudios().get(0);
            temptv = (TextView) findViewById(R.id.group_send_info_mess_audio_time);
            // Duration with a trailing double quote, e.g. 8 seconds shows 8".
            temptv.setText(audio.getSeconds() + "\"");
            // 根据audio.getUrl()异步下载声音文件，保存的文件名与url中的文件名相同，已存在的文件不会重复下载
            final String audioFileUrl = audio.getUrl();
            // The cache name is the last URL segment, so "a/b/c.amr" gives "c.amr"; with no slash,
            // lastIndexOf gives -1 and the whole URL is used.
            final String audioFileName = audioFileUrl.substring(audioFileUrl.lastIndexOf("/") + 1);
            final String audioFilePath = FileUtility.getAudioCachePath(this) + audioFileName;
            final File audioFile = new File(audioFilePath);
            
            // Downloads land here first and reach audioFilePath only after a complete copy, so a
            // file at the audio cache path counts as finished.
            final String audioFileTempPath = FileUtility.getCachePath(this) + audioFileName;
            
            // The tag carries the file name that the click passes to playAudio; it is a name, not
            // the full cache path.
            audioView.setTag(audioFileName);
            audioView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (v.getTag() != null)
                    {
                        // A tap while playing is ignored; isPlayAudio is cleared only by
                        // onPlayCompletion.
                        if (!isPlayAudio)
                        {
                            String audioFileName = String.valueOf(v.getTag());
                            mAudioUtility.playAudio(audioFileName);
                        }
                    }

                }
            });
            
            final ProgressBar mPBarLoad = (ProgressBar) findViewById(R.id.group_send_info_loading_progressBar);
            // The row starts unclickable with the spinner on; it is enabled just below if the file
            // is cached, or by onSuccess once the copy works.
            audioView.setClickable(false);
            mPBarLoad.setVisibility(View.VISIBLE);
            if (audioFile.exists())
            {
                mPBarLoad.setVisibility(View.GONE);
                audioView.setClickable(true);
            }
            else
            {
                // A download already running is not started again. A temp file left by an earlier
                // try is resumed.
                if (!isDownLoadAudio)
                {
                    audioDownLoad(audioFileUrl, audioFilePath,audioFileTempPath);
                }
            }
        }

        if (mMessageInfo.getImages().isEmpty())
        {
            findViewById(R.id.group_send_info_mess_pic_layout).setVisibility(View.GONE);
        }
        else
        {
            LinearLayout ll = (LinearLayout) findViewById(R.id.group_send_info_mess_pic_layout);
            // Clears thumbnails from the previous bind so resuming does not duplicate them.
            ll.removeAllViews();
            for (MessageInfo.Image image : mMessageInfo.getImages())
            {
                View view = LayoutInflater.from(this).inflate(R.layout.item_chatting_mess_pic, null);
                // The original image URL rides on the content description, where mPicClickListener
                // reads it back.
                view.setContentDescription(image.getOriginal());
                
                ImageView imgv = (ImageView) view.findViewById(R.id.item_chatting_mess_img);
                // Only the thumbnail URL is loaded here; the original is fetched on tap.
                ImageLoader.getInstance().displayImage(image.getThumb(), imgv, mOptions, null);

                view.setOnClickListener(mPicClickListener);
                ll.addView(view);
            }
        }
    }
    
    /**FinalHttpclient声明*/
    private FinalHttp mFinalHttp;
    
    /**
     * 下载附件声音的方法
     * */
    private void audioDownLoad(String url,final String path,final String pathTemp)
    {
        Log.d("url",url+",\n"+path+",\n"+pathTemp);
        if(mFinalHttp!=null)
        {
            // Set before the request so a bind during the download skips starting another; both
            // callbacks clear it.
            isDownLoadAudio = true;
            mFinalHttp.download(url, pathTemp, true, new AjaxCallBack<File>()
            {
                @Override
                public void onFailure(Throwable t, String strMsg)
                {
                    // On a failure that comes with a message, the partial temp file is removed.
                    // Otherwise the next bind resumes it.
                    isDownLoadAudio = false;
                    // The spinner hides but the row stays unclickable; the next bind finds no
                    // cached file and starts the download again.
                    findViewById(R.id.group_send_info_loading_progressBar).setVisibility(View.GONE);
                    if(strMsg!=null)
                    {
                        File file = new File(pathTemp);
                        if(file.exists())
                        {
                            file.delete();
                        }
                    }
                    super.onFailure(t, strMsg);
                }

                @Override
                public void onSuccess(File t)
                {
                    // The temp file is deleted and the row made clickable only when the copy
                    // succeeds. The progress bar is hidden whatever the copy result.
                    isDownLoadAudio = false;
                    if (FileUtility.copyFile(t, new File(path), true))
                    {
                        t.delete();
                        findViewById(R.id.group_send_info_mess_audio_layout).setClickable(true);
                    }
                    findViewById(R.id.group_send_info_loading_progressBar).setVisibility(View.GONE); 
                    super.onSuccess(t);
                }
            });
        }
    }
    

    /**
     * Opens the full image whose URL bindCount put in the tapped view's content description; a
     * view without one does nothing.
     */
    private View.OnClickListener mPicClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if(v.getContentDescription() != null)
            {
                ImageUtility.showPicByUrl(GroupSendInfoActivity.this, v.getContentDescription().toString());
            }
        }
    };

    @Override
    public void onClick(View v)
    {
        // The count row opens MessStatusActivity for the same message id; other ids do nothing.
        switch (v.getId())
        {
            case R.id.group_send_info_btn_back:
                finish();
                break;

            case R.id.group_send_info_count_row:
                Intent intent = new Intent(this, MessStatusActivity.class);
                intent.putExtra(BUNDLE_MSG_ID, mMsgId);
                startActivity(intent);
                break;
        }
    }

    /**
     * Recording callbacks of the listener; this screen only plays audio, so they do nothing.
     */
    @Override
    public void onRecordPrepare()
    {}

    @Override
    public void onRecordStart()
    {}

    @Override
    public void onRecordStop(String recAudioFileName, int duration)
    {}

    @Override
    public void onRecordError()
    {}

    @Override
    public void onRecordTooShort()
    {}

    @Override
    public void onPlayStart()
    {
        // Blocks further taps on the audio row until onPlayCompletion.
        isPlayAudio = true;
        ImageView temp = (ImageView) findViewById(R.id.group_send_info_mess_audio);
        // The icon's static frame is replaced by the animation for the length of playback.
        temp.setImageDrawable(mAudioBtnAnimLeft);
        mAudioBtnAnimLeft.start();
    }

    @Override
    public void onPlayCompletion()
    {
        isPlayAudio = false;
        // Stops the animation and puts back its first static frame.
        mAudioBtnAnimLeft.stop();
        ((ImageView) findViewById(R.id.group_send_info_mess_audio))
                .setImageResource(R.drawable.public_voice_playing_small_f1);
    }
}
