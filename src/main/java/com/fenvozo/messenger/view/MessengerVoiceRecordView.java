package com.fenvozo.messenger.view;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.manager.VoiceRecordManager;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;

import java.io.File;

/**
 * Push-to-record panel (id record_view in mview_chat_room, mview_widget and
 * mview_widget_external; its parent is a RelativeLayout). Pressing the round button starts
 * VoiceRecordManager; releasing it on the button stops the recording and calls
 * VoiceSendListener.sendVoice(), after which the host sends VoiceRecordManager.getFileName().
 * Releasing off the button, voiceCancel() and hide() discard the recording. Reaching
 * VoiceRecordManager.REC_MAX_DURATION stops and sends. The state goes to
 * VoiceSendListener.msgAlert(text, View.VISIBLE / View.GONE) and, outside widget mode, to the
 * panel's own status line. The close button hides the panel and calls
 * ViewCloseListener.onClose(this). Starts hidden.
 */
public class MessengerVoiceRecordView extends RelativeLayout {
    private static final String TAG = "MessengerVoiceRecordView";

    public interface VoiceSendListener {
        void sendVoice();

        void msgAlert(String msg, int visiblity);
    }

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private VoiceSendListener voiceSendListener;
    private ViewCloseListener viewCloseListener;

    private Button btnRecord;
    private Button btnClose;
    private TextView tvGuide;
    private TextView tvTime;
    private TextView tvStatus;

    private boolean widgetMode = false;
    private boolean isRecording = false;
    private boolean isOutside = false;
    private long recordStartTime;

    public MessengerVoiceRecordView(Context context) {
        super(context);
        init();
    }

    public MessengerVoiceRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessengerVoiceRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(P.getLayoutId(getContext(), "mview_voice_record"), this);

        btnRecord = (Button) findViewById(P.getIdsId(getContext(), "btn_voice_record"));
        btnClose = (Button) findViewById(P.getIdsId(getContext(), "btn_voice_record_close"));
        tvGuide = (TextView) findViewById(P.getIdsId(getContext(), "tv_voice_record_guide"));
        tvTime = (TextView) findViewById(P.getIdsId(getContext(), "tv_voice_record_time"));
        tvStatus = (TextView) findViewById(P.getIdsId(getContext(), "tv_voice_record_status"));

        btnRecord.setOnTouchListener(recordTouchListener);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (viewCloseListener != null) {
                    viewCloseListener.onClose(MessengerVoiceRecordView.this);
                }
            }
        });

        resetUi();
        setVisibility(View.GONE);
    }

    public void setVoiceSendListener(VoiceSendListener voiceSendListener) {
        this.voiceSendListener = voiceSendListener;
    }

    public void setViewCloseListener(ViewCloseListener viewCloseListener) {
        this.viewCloseListener = viewCloseListener;
    }

    /** Widget mode: a compact panel; the state is shown by the widget's own alert line. */
    public void setWidgetMode(boolean widgetMode) {
        this.widgetMode = widgetMode;
        if (tvGuide != null) {
            tvGuide.setVisibility(widgetMode ? View.GONE : View.VISIBLE);
        }
        if (tvStatus != null) {
            tvStatus.setVisibility(widgetMode ? View.GONE : View.VISIBLE);
        }
    }

    public void show() {
        resetUi();
        setVisibility(View.VISIBLE);
    }

    /** Hides the panel; a recording in progress is discarded. */
    public void hide() {
        voiceCancel();
        setVisibility(View.GONE);
        notifyAlert(null, View.GONE);
    }

    public boolean isShow() {
        return getVisibility() == View.VISIBLE;
    }

    /** Stops a recording in progress without sending it and deletes its file. */
    public void voiceCancel() {
        if (isRecording) {
            stopRecording();
            deleteRecordedFile();
            notifyAlert(null, View.GONE);
        }
        resetUi();
    }

    private final OnTouchListener recordTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    startRecording();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (isRecording) {
                        boolean outside = !isInside(v, event);
                        if (outside != isOutside) {
                            isOutside = outside;
                            showState(outside ? P.getString(getContext(), "chatview_voice_release_to_cancel")
                                    : recordingText());
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    if (isRecording) {
                        if (isInside(v, event)) {
                            finishAndSend();
                        } else {
                            voiceCancel();
                        }
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    voiceCancel();
                    return true;
            }
            return false;
        }
    };

    private final MediaRecorder.OnInfoListener onInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isRecording) {
                            finishAndSend();
                        }
                    }
                });
            }
        }
    };

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRecording) {
                return;
            }
            tvTime.setText(timeText(SystemClock.elapsedRealtime() - recordStartTime));
            if (!isOutside) {
                showState(recordingText());
            }
            uiHandler.postDelayed(this, 1000);
        }
    };

    private void startRecording() {
        if (isRecording) {
            return;
        }
        boolean started;
        try {
            started = VoiceRecordManager.getInstance().startVoiceRecord(getContext(), onInfoListener);
        } catch (Exception e) {
            // e.g. no account yet (the file name is built from the member number)
            Logger.e(TAG, "startVoiceRecord failed: " + e);
            VoiceRecordManager.getInstance().stopVoiceRecord();
            started = false;
        }
        if (!started) {
            resetUi();
            showState(P.getString(getContext(), "chatview_voice_failed"));
            return;
        }
        isRecording = true;
        isOutside = false;
        recordStartTime = SystemClock.elapsedRealtime();
        btnRecord.setBackgroundResource(P.getDrawableId(getContext(), "chatview_voice_record_button_on"));
        btnRecord.setText(P.getStringId(getContext(), "chatview_voice_recording_button"));
        tvTime.setText(timeText(0));
        showState(recordingText());
        uiHandler.removeCallbacks(tickRunnable);
        uiHandler.postDelayed(tickRunnable, 1000);
    }

    /** Stops the recorder and sends what was recorded. */
    private void finishAndSend() {
        stopRecording();
        resetUi();
        notifyAlert(null, View.GONE);
        if (voiceSendListener != null) {
            voiceSendListener.sendVoice();
        }
    }

    private void stopRecording() {
        isRecording = false;
        isOutside = false;
        uiHandler.removeCallbacks(tickRunnable);
        VoiceRecordManager.getInstance().stopVoiceRecord();
    }

    private void deleteRecordedFile() {
        String fileName = VoiceRecordManager.getInstance().getFileName();
        if (!P.isNull(fileName)) {
            try {
                File file = new File(Define.MEGA_VOICE_PATH + "/" + fileName);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                Logger.e(TAG, "delete voice file failed: " + e);
            }
        }
    }

    private void resetUi() {
        if (btnRecord == null) {
            return;
        }
        btnRecord.setPressed(false);
        btnRecord.setBackgroundResource(P.getDrawableId(getContext(), "chatview_voice_record_button"));
        btnRecord.setText(P.getStringId(getContext(), "chatview_voice_hold_to_record"));
        tvTime.setText(timeText(0));
        tvStatus.setText("");
    }

    /** Shows the state on the panel's status line and through VoiceSendListener.msgAlert. */
    private void showState(String text) {
        if (tvStatus != null) {
            tvStatus.setText(text);
        }
        notifyAlert(text, View.VISIBLE);
    }

    private void notifyAlert(String text, int visibility) {
        if (voiceSendListener != null) {
            voiceSendListener.msgAlert(text, visibility);
        }
    }

    private String recordingText() {
        return P.getString(getContext(), "chatview_voice_recording",
                timeText(SystemClock.elapsedRealtime() - recordStartTime));
    }

    /** "0:05 / 3:00" */
    private String timeText(long elapsedMs) {
        long sec = Math.max(0, elapsedMs) / 1000;
        long maxSec = VoiceRecordManager.REC_MAX_DURATION / 1000;
        return P.getString(getContext(), "chatview_voice_time_format",
                (int) (sec / 60), (int) (sec % 60), (int) (maxSec / 60), (int) (maxSec % 60));
    }

    private static boolean isInside(View v, MotionEvent event) {
        if (v.getWidth() <= 0 || v.getHeight() <= 0) {
            return true; // not laid out yet: nothing to slide off
        }
        Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
        return r.contains((int) event.getX(), (int) event.getY());
    }

    @Override
    protected void onDetachedFromWindow() {
        // The window went away while recording (room closed): do not leave the microphone on.
        if (isRecording) {
            stopRecording();
            deleteRecordedFile();
        }
        uiHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
