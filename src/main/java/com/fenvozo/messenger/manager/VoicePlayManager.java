/*
 * Plays a voice message file from Define.MEGA_VOICE_PATH, downloading it first when it is absent,
 * using a URL that FileManager already has or one it requests. One MediaPlayer, view and
 * Chronometer are held at a time. voiceFileName names the file currently wanted, and the
 * asynchronous URL and download callbacks act only while it still matches, so starting another
 * file or stopping drops their results. Icon and chronometer changes go through a Handler as PLAY,
 * PAUSE and STOP messages, while playStartTime and playRunTime carry elapsed time across pauses
 * for the tick text; completion calls stopVoiceTalk.
 */
package com.fenvozo.messenger.manager;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Chronometer;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.loader.task.VoiceDownloadTask;
import com.fenvozo.messenger.state.VoicePlayState;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;

import java.io.File;
import java.io.IOException;

/**
 * 녹음된 음성파일을 play 하기 위한 매니져
 */
public class VoicePlayManager implements MediaPlayer.OnCompletionListener {
	private static final String TAG = "VoicePlayManager";
	private MediaPlayer mPlayer;
	private Context mContext;
	private Chronometer mChronometer;
	private View mVoiceView;
    private String voiceFileName;
    private VoiceDownloadTask voiceDownloadTask;
	/**
	 * Wall-clock millis when playback last started or resumed, or 0 when stopped.
	 */
	private volatile long playStartTime = 0;
	/**
	 * Milliseconds played before the last pause, summed over all pauses, or 0 when stopped.
	 */
	private volatile long playRunTime = 0;
	private static VoicePlayManager voicePlayManager = null;

	private static final int MSG_WHAT_VIEW_PLAY = 0x101;
	private static final int MSG_WHAT_VIEW_PAUSE = 0x102;
	private static final int MSG_WHAT_VIEW_STOP = 0x103;

	/**
	 * Read by the tick listener, which rewrites the time text only in Play.
	 */
	private VoicePlayState voicePlayState = VoicePlayState.Stop;
	
	/**
	 * Built with no Looper argument, so messages run on the looper of the thread that first calls
	 * getInstance.
	 */
	private Handler viewHandelr = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_VIEW_PLAY:
				if (mVoiceView != null && mContext != null) {
					Logger.e(TAG, "MSG_WHAT_VIEW_PLAY");
					mVoiceView.setBackgroundResource(P.getDrawableId(
							mContext, "messenger_pause_icon"));
					mVoiceView.invalidate();
				}
				if (mChronometer != null) {
					Logger.e(TAG, "chronometer start");
					// Reset again when the message is handled, so counting starts from the UI
					// update rather than from playVoiceTalk.
					playStartTime = System.currentTimeMillis();
					mChronometer.start();
				}
				break;
			case MSG_WHAT_VIEW_PAUSE:
				if (mVoiceView != null && mContext != null) {
					Logger.e(TAG, "MSG_WHAT_VIEW_PAUSE");
					mVoiceView.setBackgroundResource(P.getDrawableId(
							mContext, "messenger_play_icon"));
					mVoiceView.invalidate();
				}
				if (mChronometer != null) {
					mChronometer.stop();
				}
				break;
			case MSG_WHAT_VIEW_STOP:
				if (mVoiceView != null && mContext != null) {
					Logger.e(TAG, "MSG_WHAT_VIEW_STOP");
					mVoiceView.setBackgroundResource(P.getDrawableId(
							mContext, "messenger_play_icon"));
					mVoiceView.invalidate();
				}
				if (mChronometer != null) {
					Logger.e(TAG, "chronometer stop");
					// Zeroed here as well as in stopVoiceTalk, and the play label replaces the
					// time text.
					playStartTime = 0;
					playRunTime = 0;
					mChronometer.setText(P.getStringId(mContext,
							"quickvoice_ui_label_play"));
					mChronometer.stop();
				}
				break;
			}
			return false;
		}
	});

	public static VoicePlayManager getInstance() {
		if (voicePlayManager == null) {
			voicePlayManager = new VoicePlayManager();
		}
		return voicePlayManager;
	}

	/**
	 * Stops whatever was playing and switches to the given file, view and chronometer. chronometer
	 * must not be null, because its listener is set unconditionally.
	 */
	public void startVoiceTalk(Context context, final String fileName,
			boolean isGroup, View view,
			Chronometer chronometer) {
		Logger.e(TAG, "startVoiceTalk");
		// The previous chronometer is reset with the previous context before those fields are
		// overwritten.
		if (mChronometer != null) {
			Logger.e(TAG, "chronometer reset");
			mChronometer.stop();
			mChronometer.setText(P.getStringId(mContext,
					"quickvoice_ui_label_play"));
			playStartTime = 0;
			playRunTime = 0;
		} else {
			Logger.e(TAG, "mChronometer is null");
		}
		// The old view's icon is reset directly here. The STOP message queued by stopVoiceTalk is
		// handled after mVoiceView is replaced, so it only reaches the new view. A paused player is
		// stopped and released too.
		if (mPlayer != null) {
		    Logger.e(TAG, "isPlaying");
		    if (mVoiceView != null && mContext != null) {
                mVoiceView.setBackgroundResource(P.getDrawableId(
                        mContext, "messenger_play_icon"));
                mVoiceView.invalidate();
            }
		    stopVoiceTalk();	
		}
		mVoiceView = view;
		mContext = context;
		voiceFileName = fileName;
		mChronometer = chronometer;
		mChronometer.setOnChronometerTickListener(onChronometerTickListener);

		String voiceFilePathString = Define.MEGA_VOICE_PATH + "/" + fileName;

		File voiceFilePath = new File(voiceFilePathString);

		// 음성파일이 다운되어있을 경우 플레이
		if (voiceFilePath.exists()) {
			// An existing file plays at once on the calling thread. A download still running from
			// an earlier call is not cancelled on this path, but its result is dropped once
			// voiceFileName differs.
			playVoiceTalk(voiceFilePathString);
		}
		// 음성파일을 다운 받고 플레이
		else {
			// Only one download task is tracked, so the earlier one is cancelled before a new one
			// starts.
			if(voiceDownloadTask != null){
			  voiceDownloadTask.cancel(true);	
			  voiceDownloadTask = null;
			}
			
			// A URL FileManager already knows skips the request round trip.
			String fileUrl = FileManager.getInstance().getFileUrl(fileName);
			if(fileUrl != null){
				runVoiceDownLoad(context, fileName, fileUrl);
			}else{
			    FileManager.getInstance().requestFileUrl(mContext, fileName, isGroup,
                        new WorkResultListener<String>() {
                            @Override
							public void onResult(String url) {
                                // Downloads only while this file is still the one asked for; a
                                // later startVoiceTalk or a stop leaves it.
                                if (equalPlayVoiceFile(fileName)) {
                                    runVoiceDownLoad(mContext, fileName, url);
                                }
							}

                            @Override
							public void onFail(int errorCode,
									String errorMsg) {
								// On failure nothing plays and voiceFileName keeps its value.
								Logger.e(TAG,
										"startVoiceTalk() - onfaile()"
												+ errorCode + " / "
												+ errorMsg);
							}

					});
			}
		}

	}

    /**
     * On success the returned path is played while the file is still the one asked for. On
     * failure voiceFileName is cleared, so equalPlayVoiceFile stops matching.
     */
    private void runVoiceDownLoad(Context context, final String fileName, String fileUrl) {
        // The task reference is kept so that a later startVoiceTalk can cancel it.
        voiceDownloadTask = new VoiceDownloadTask(context, fileName,
        		fileUrl, new WorkResultListener<String>() {
        			@Override
					public void onResult(String filePath) {
        				// Plays only while this file is still the one asked for.
        				if (equalPlayVoiceFile(fileName)) {
        					playVoiceTalk(filePath);
        				}
        			}

        			@Override
					public void onFail(int errorCode,
        					String errorMsg) {
        				voiceFileName = null;
						Logger.e(TAG,
        						"download() - onfaile()"
        								+ errorCode + " / "
        								+ errorMsg);
        			}

        		});
                voiceDownloadTask.execute();
    }

	/**
	 * prepare() blocks until the file is ready. On any exception the error is printed and the
	 * player released; no PLAY message is sent and voicePlayState keeps its old value.
	 */
	private void playVoiceTalk(String voiceFilePathString) {
		Logger.i(TAG, "playVoiceTalk()");
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(this);
			mPlayer.setDataSource(voiceFilePathString);
			mPlayer.prepare();
			mPlayer.start();
			playStartTime = System.currentTimeMillis();
			playRunTime = 0;
			voicePlayState = VoicePlayState.Play;
			viewHandelr.sendEmptyMessage(MSG_WHAT_VIEW_PLAY);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Clearing voiceFileName also makes any pending callback for this file do nothing.
		if (voicePlayState != VoicePlayState.Play) {
			mPlayer.release();
			mPlayer = null;
			voiceFileName = null;
		}
	}

	/**
	 * Restarts the time origin without touching playRunTime, which already holds the time played
	 * before the pause.
	 */
	public void resumeVoiceTalk() {
		Logger.i(TAG, "resumeVoiceTalk");
		if (mPlayer != null) {
			voicePlayState = VoicePlayState.Play;
			mPlayer.start();
			playStartTime = System.currentTimeMillis();
			viewHandelr.sendEmptyMessage(MSG_WHAT_VIEW_PLAY);
		}
	}

	
	public void pauseVoiceTalk() {
		Logger.i(TAG, "pauseVoiceTalk");
		// Only a playing player is paused, so a second call does not add the time twice; for
		// example, starting at 1000 and pausing at 5000 adds 4000 ms to playRunTime.
		if (mPlayer != null && mPlayer.isPlaying()) {
			voicePlayState = VoicePlayState.Pause;
			mPlayer.pause();
			// Elapsed time since the last start, added to the earlier runs.
			playRunTime += System.currentTimeMillis() - playStartTime;

			viewHandelr.sendEmptyMessage(MSG_WHAT_VIEW_PAUSE);
		}
	}

	/**
	 * Timing and the file asked for are reset even without a player, so a file still being fetched
	 * does not play. State, listener and view change only when a player existed.
	 */
	public void stopVoiceTalk() {
		Logger.i(TAG, "stopVoiceTalk");
		playStartTime = 0;
		playRunTime = 0;
		voiceFileName = null;
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			voicePlayState = VoicePlayState.Stop;
			if (mChronometer != null) {
				// Detaching the listener keeps ticks from overwriting the play label that the STOP
				// message sets.
				mChronometer
						.setOnChronometerTickListener(null);
			}
			viewHandelr.sendEmptyMessage(MSG_WHAT_VIEW_STOP);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopVoiceTalk();
	}
	
	/**
	 * False when either name is null, so a cleared voiceFileName matches nothing.
	 */
	public boolean equalPlayVoiceFile(String voiceFileName){
		if(voiceFileName != null && this.voiceFileName != null && this.voiceFileName.equals(voiceFileName)){
			return true;
		}
		return false;
	}

	private Chronometer.OnChronometerTickListener onChronometerTickListener = new Chronometer.OnChronometerTickListener() {

		@Override
		public void onChronometerTick(Chronometer chronometer) {
			if (getVoicePlayState() != VoicePlayState.Play)
				return;
			// Example: playRunTime of 65000 and a start 10000 ms ago give 75000 ms, so minUp is 1
			// and secUp is 15, shown as 01:15.
			long timeUpgap = (System.currentTimeMillis() - playStartTime)
					+ playRunTime;
			int minUp = (int) (timeUpgap / (1000 * 60));
			int secUp = ((int) (timeUpgap % (1000 * 60)) / 1000);
			StringBuilder time = new StringBuilder();
			time.append(String.format("%02d", minUp)).append(":")
					.append(String.format("%02d", secUp));
			mChronometer.setText(time.toString());
		}
	};
	
	public VoicePlayState getVoicePlayState(){
		return voicePlayState;
	}
	
	/**
	 * Moves the display to a new view and chronometer while keeping the player; chronometer must
	 * not be null. The icon is left as it is, and the chronometer starts in any state, though
	 * ticks rewrite the text only during Play.
	 */
	public void updateView(View view,
			Chronometer chronometer){
	    mVoiceView = view;
        mChronometer = chronometer;
        mChronometer.setOnChronometerTickListener(onChronometerTickListener);
        mChronometer.start();
	}
	
}
