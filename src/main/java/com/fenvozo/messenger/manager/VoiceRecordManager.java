/*
 * Records microphone audio as AAC in MPEG-4 into Define.MEGA_VOICE_PATH with one reused
 * MediaRecorder, naming the file from the member number and the messenger time. getFileName
 * reports the last name chosen, and sendVoice passes a file to VoiceUploadRequest.
 */
package com.fenvozo.messenger.manager;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.http.VoiceUploadRequest;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.util.MediaUtils;

import java.io.IOException;

/**
 * 음성 녹음을 위한 매니져
 */
public class VoiceRecordManager {

	private static final String TAG = "VoiceRecordManager";
	private static VoiceRecordManager voiceManager = null;
	private MediaRecorder mRecorder;
	private String fileName;
	
	// 음성 녹음 시간 제한 
	public static final int REC_MAX_DURATION = 180000; 
	
	public static VoiceRecordManager getInstance() {
		if (voiceManager == null) {
			voiceManager = new VoiceRecordManager();
		}
		return voiceManager;
	}

	public boolean startVoiceRecord(Context context,
			MediaRecorder.OnInfoListener onInfoListener) {
		boolean isStart = true;
		MediaUtils.checkDir(Define.MEGA_VOICE_PATH);
		
		// Set before recording starts, so getFileName returns the new name even when the start
		// fails.
		fileName = "VoiceTalk_" + MessengerSDK.getInstance().getAccountModel(context).getMemberNo()
				+ "_" + ConnectionManager.getInstance(context).getMessengerTime();
		// Reset in both branches so the setters below begin from the recorder's initial state.
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
			mRecorder.reset();
		} else {
			mRecorder.reset();
		}
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// The sampling rate, the 180000 ms (3 minute) cap and the info listener apply only
			// above GINGERBREAD_MR1; when the cap is reached, MediaRecorder stops and reports it
			// to the listener.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
				mRecorder.setAudioSamplingRate(8000);
				//녹음 시간 제한 3 분 
				mRecorder.setMaxDuration(REC_MAX_DURATION);
				if(onInfoListener != null){
					mRecorder.setOnInfoListener(onInfoListener);	
				}
			}
			mRecorder.setOutputFile(Define.MEGA_VOICE_PATH + "/" + fileName);
			mRecorder.prepare();
			mRecorder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			isStart = false;
		} catch (IOException e) {
			stopVoiceRecord();
			e.printStackTrace();
			isStart = false;
		} catch (Exception e) {
			stopVoiceRecord();
			e.printStackTrace();
			isStart = false;
		}
		return isStart;
	}

	public void stopVoiceRecord() {
		if (mRecorder != null) {
			// stop() throws when nothing was recorded; the finally block releases the recorder
			// either way.
			try {
				mRecorder.stop();
				mRecorder.reset();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mRecorder != null) {
					mRecorder.release();
					mRecorder = null;
				}
			}
		}
	}
	
	public String getFileName(){
		return fileName;
	}
	
	public void sendVoice(Context context ,String fileName, String roomId , String unReadString, RoomType roomType){
		// The request object is not kept; only its constructor runs here.
		new VoiceUploadRequest(context,fileName, roomId , unReadString, roomType);
	}

}
