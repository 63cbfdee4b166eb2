/*
 * Records microphone audio into AMR temp files in the audio cache directory and plays those files
 * back, reporting each step through AudioStatusListener. A recording is recordAudioBegin followed
 * by recordAudioEnd, and mStatus and isStopRecord together decide whether a new recording may
 * start and whether a stop has work to do. The instance playAudio keeps one player and the name of
 * the clip it plays, so a repeat call with the same name stops that clip and a different name
 * switches clips. The static playAudio uses a throwaway player. File names given to the listener
 * are resolved again against FileUtility.getAudioCachePath.
 */
package com.quarivio.utility;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class AudioUtility {

	/**
	 * Passed to setAudioEncodingBitRate, which takes bits per second.
	 */
	private static final int BIT_RATE = 10240;
	private static final String TEMP_FILE_PREFIX = "xxtTemp_";
	private static final String TEMP_FILE_SUFFIX = ".amr";
	/**
	 * ePrepare while the recorder is being prepared, eStart once it runs, eStop at first and after
	 * recordAudioEnd.
	 */
	public enum RecordAudioStatus { ePrepare, eStart, eStop };
	private Context mContext = null;
	private MediaRecorder mMediaRecorder = null;
	private MediaPlayer mMediaPlayer = null;
	private RecordAudioStatus mStatus = RecordAudioStatus.eStop;
	private File mRecAudioFile = null;
	/**
	 * False only while a started recording has not been stopped; recordAudioEnd does its work only
	 * when this is false.
	 */
	private boolean isStopRecord = true;
	/**
	 * Name of the clip the shared player is playing, or null; playAudio uses it to tell a repeat
	 * tap from a new clip.
	 */
	private String mAudioOnPlay = null;
	private AudioStatusListener mStatusListener = null;

	public interface AudioStatusListener {
		void onPlayStart();

		void onPlayCompletion();

		void onRecordPrepare();

		void onRecordStart();

		void onRecordStop(String fileName, int time);

		void onRecordTooShort();

		void onRecordError();

	}

	public AudioUtility(Context context, AudioStatusListener listener) {
		mContext = context;
		mStatusListener = listener;
	}

	public String getAudioOnPlay() {
		return mAudioOnPlay;
	}

	/**
	 * A second begin is refused with onRecordError only while a recording is running and has not
	 * been ended. Otherwise a new temp file and a new recorder are created, replacing any earlier
	 * ones.
	 */
	public void recordAudioBegin() {
		if (!isStopRecord) {
			if (mStatus != RecordAudioStatus.eStop) {
				if (mStatusListener != null) {
					mStatusListener.onRecordError();
				}
				return;
			}
		}
		try {
			mRecAudioFile = File.createTempFile(TEMP_FILE_PREFIX,
					TEMP_FILE_SUFFIX, FileUtility.getAudioCacheFile(mContext));
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mMediaRecorder.setAudioEncodingBitRate(BIT_RATE);

			mMediaRecorder.setOutputFile(mRecAudioFile.getAbsolutePath());
			// Set before prepare and the listener callback so the check below can see whether
			// recordAudioEnd ran in between.
			mStatus = RecordAudioStatus.ePrepare;
			mMediaRecorder.prepare();
			if (mStatusListener != null) {
				mStatusListener.onRecordPrepare();
			}
			// If onRecordPrepare leads to recordAudioEnd, status is now eStop, so start is skipped
			// and onRecordTooShort is reported instead of onRecordStart.
			if (mStatus == RecordAudioStatus.ePrepare) {
				mStatus = RecordAudioStatus.eStart;
				mMediaRecorder.start();
			}
			if (mStatusListener != null) {
				if (mStatus == RecordAudioStatus.eStart){
					mStatusListener.onRecordStart();
					isStopRecord = false;
				} else {
					mStatusListener.onRecordTooShort();
				}
			}
		} catch (IOException e) {
			// Only IOException from temp-file creation or prepare is handled here; the half-built
			// recorder is released and onRecordError is reported.
			e.printStackTrace();
			if (mMediaRecorder != null) {
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
			if (mStatusListener != null) {
				mStatusListener.onRecordError();
			}
		}

	}

	public void recordAudioEnd() {
		// Status becomes eStop first, even when nothing is recording, so a begin that is still in
		// its prepare callback will skip start.
		mStatus = RecordAudioStatus.eStop;
		if (!isStopRecord && mMediaRecorder != null) {
			try {
				mMediaRecorder.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}catch (RuntimeException e) {
				e.printStackTrace();
			}
			
			// Errors from stop are logged and ignored so that the recorder is released on every
			// path.
			mMediaRecorder.release();
			mMediaRecorder = null;
			isStopRecord = true;
			if (mStatusListener != null) {
				if (mRecAudioFile == null) {
					mStatusListener.onRecordError();
				} else {
					// This throwaway player is prepared only to read the clip length.
					MediaPlayer player = new MediaPlayer();
					try {
						player.setDataSource(mContext, Uri.fromFile(mRecAudioFile));
						player.prepare();
						// getDuration returns milliseconds and integer division truncates, so 950
						// ms gives 0 and the file is deleted as too short, while 2500 ms passes 2
						// seconds to onRecordStop.
						int time = player.getDuration() / 1000;
						// 录音不足1秒
						if (time < 1) {
							//删除文件
							if (mRecAudioFile.exists()) {
								mRecAudioFile.delete();
							}
							mStatusListener.onRecordTooShort();
						} else {
							// Only the bare file name is reported; playAudio and deleteAudio
							// rebuild the path from the audio cache directory.
							mStatusListener.onRecordStop(mRecAudioFile.getName(), time);
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						mStatusListener.onRecordError();
						if (mRecAudioFile.exists()) {
							mRecAudioFile.delete();
						}
					} catch (SecurityException e) {
						e.printStackTrace();
						mStatusListener.onRecordError();
						if (mRecAudioFile.exists()) {
							mRecAudioFile.delete();
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
						mStatusListener.onRecordError();
						if (mRecAudioFile.exists()) {
							mRecAudioFile.delete();
						}
					} catch (IOException e) {
						e.printStackTrace();
						mStatusListener.onRecordError();
						if (mRecAudioFile.exists()) {
							mRecAudioFile.delete();
						}
					} finally {
						player.release();
					}
				}
			}
		}
	}

	/**
	 * Works as a toggle: a name equal to the playing clip stops it and returns, and a different
	 * name stops the current clip, reporting onPlayCompletion, before starting the new one. A
	 * missing file is ignored with no callback.
	 */
	public void playAudio(String fileName) {
		File audioFile = new File(FileUtility.getAudioCachePath(mContext)
				+ fileName);
		if (audioFile == null || !audioFile.exists()) {
			return;
		}
		if (mMediaPlayer != null) {
			
			if (mAudioOnPlay != null && mAudioOnPlay.equals(fileName)){
				if (mStatusListener != null) {
					mStatusListener.onPlayCompletion();
				}
				mAudioOnPlay = null;
				try {
					mMediaPlayer.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
				return;
			} else {
				if (mStatusListener != null) {
					mStatusListener.onPlayCompletion();
				}
				mAudioOnPlay = null;
				try {
					mMediaPlayer.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		mMediaPlayer = new MediaPlayer();
		boolean prepared = false;
		try {
			mMediaPlayer.setDataSource(mContext, Uri.fromFile(audioFile));
			mMediaPlayer.prepare();
			prepared = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A clip that can't be prepared is not started: its player is released and playing ends.
		if (!prepared) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			if (mStatusListener != null) {
				mStatusListener.onPlayCompletion();
			}
			return;
		}
		mMediaPlayer.start();
		if (mStatusListener != null) {
			mStatusListener.onPlayStart();
		}
		mAudioOnPlay = fileName;
		// When the clip ends on its own, the listener is told, the name is cleared, and the player
		// is stopped and released.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mStatusListener != null) {
					mStatusListener.onPlayCompletion();
				}
				mAudioOnPlay = null;
				mp.stop();
				mp.release();
			}
		});
	}

	/**
	 * Plays independently of any instance: nothing is stored, so it neither stops other playback
	 * nor can be stopped through playAudio; the player lives until completion or a failed prepare.
	 */
	public static void playAudio(Context context, String fileName,
			final AudioStatusListener statusListener) {

		File audioFile = new File(FileUtility.getAudioCachePath(context)
				+ fileName);
		if (audioFile == null || !audioFile.exists()) {
			return;
		}
		MediaPlayer mediaPlayer = new MediaPlayer();
		boolean prepared = false;
		try {
			mediaPlayer.setDataSource(context, Uri.fromFile(audioFile));
			mediaPlayer.prepare();
			prepared = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!prepared) {
			mediaPlayer.release();
			if (statusListener != null) {
				statusListener.onPlayCompletion();
			}
			return;
		}
		mediaPlayer.start();
		if (statusListener != null) {
			statusListener.onPlayStart();
		}
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (statusListener != null) {
					statusListener.onPlayCompletion();
				}
				mp.stop();
				mp.release();
			}
		});

	}

	/**
	 * The name is resolved against the audio cache directory; null or blank names are skipped, and
	 * a missing file is a no-op.
	 */
	public static void deleteAudio(Context context, String audioFileName) {
		if (audioFileName == null || audioFileName.equals("")) {
			return;
		}
		File file = new File(FileUtility.getAudioCachePath(context)
				+ audioFileName);
		if (file.exists()) {
			file.delete();
		}
	}
}
