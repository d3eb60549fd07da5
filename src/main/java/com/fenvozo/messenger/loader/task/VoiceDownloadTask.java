/*
 * Downloads a voice file through MediaUtils and returns the resulting path, without login
 * checking. A null path is recorded as error 860007, so the listener gets onFail instead of
 * onResult.
 */
package com.fenvozo.messenger.loader.task;

import android.content.Context;

import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.loader.MessengerLoadTask;
import com.fenvozo.messenger.util.MediaUtils;

public class VoiceDownloadTask extends MessengerLoadTask<String> {

    private static final String TAG = "VoiceDownloadTask";

    private String fileName;
    private String fileUrl;

    public VoiceDownloadTask(Context context, String fileName, String fileUrl, WorkResultListener<String> workResultListener) {
        // false skips the login check, so only the network check runs before onTask.
        super(context, false, workResultListener);

        this.fileName = fileName;
        this.fileUrl = fileUrl;
        this.workResultListener = workResultListener;
    }

    @Override
    public String onTask() {

        String path = MediaUtils.loadVoiceFile(getContext(), this.fileName, this.fileUrl);

        if (path == null) {

            loadFail(860007, "Voice Download Failed");
        }

        return path;
    }


}
