package com.fenvozo.messenger.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;

/**
 * Out-of-game bubble, built by MessengerWidgetService (with the application context) when a
 * message arrives while no game is in front. It adds itself to the WindowManager as an overlay
 * window and shows the sender's face and the unread count. A tap on the face sends
 * callPackageName + ".WidgetReceiver" (extras extra_room_id_str, extra_room_type_int) to the game
 * app, whose MessengerService opens the external MessengerWidgetView for the room; the bubble then
 * removes itself and calls ViewCloseListener.onClose(this). The close control does the same
 * without the broadcast. destroy() only removes the window (the service's own removal).
 */
public class MessengerExternalWidgetControlView extends RelativeLayout {
    private static final String TAG = "MessengerExternalWidgetControlView";

    /** MessengerService.EXTRA_ROOM_ID / EXTRA_ROOM_TYPE of the receiving app. */
    private static final String EXTRA_ROOM_ID = "extra_room_id_str";
    private static final String EXTRA_ROOM_TYPE = "extra_room_type_int";

    private final String callPackageName;
    private final ViewCloseListener viewCloseListener;
    private MessageAlert messageAlert;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private boolean isAdded = false;
    private boolean isClosed = false;

    private ImageView ivFace;
    private TextView tvUnreadCount;

    public MessengerExternalWidgetControlView(Context appContext, String callPackageName, MessageAlert alert, ViewCloseListener l) {
        super(appContext);
        this.callPackageName = callPackageName;
        this.viewCloseListener = l;
        this.messageAlert = alert;
        init();
        updateView();
        addToWindow();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(P.getLayoutId(getContext(), "mview_external_widget_control"), this);

        ivFace = (ImageView) findViewById(P.getIdsId(getContext(), "iv_control_face"));
        tvUnreadCount = (TextView) findViewById(P.getIdsId(getContext(), "tv_control_unread"));

        ivFace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openWidget();
            }
        });
        findViewById(P.getIdsId(getContext(), "tv_control_close")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        mParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    }

    /**
     * TYPE_PHONE, as the external MessengerWidgetView uses below M (SYSTEM_ALERT_WINDOW, granted at
     * install there). From M on that needs the "draw over other apps" grant; without it the
     * widget's own choice, TYPE_TOAST, is taken (allowed for targetSdkVersion 25).
     */
    @SuppressWarnings("deprecation")
    private int overlayWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getContext())) {
            return WindowManager.LayoutParams.TYPE_TOAST;
        }
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    private void addToWindow() {
        if (isAdded || isClosed || mWindowManager == null) {
            return;
        }
        try {
            mWindowManager.addView(this, mParams);
            isAdded = true;
        } catch (Exception e) {
            // No overlay permission or no window token: a later alert (setUpdateView) tries again.
            Logger.e(TAG, "addView failed: " + e);
        }
    }

    /** A newer alert: sender's face, unread count and the room a tap opens. */
    public void setUpdateView(MessageAlert alert) {
        if (alert != null) {
            this.messageAlert = alert;
        }
        updateView();
        addToWindow();
    }

    private void updateView() {
        if (messageAlert == null || ivFace == null) {
            return;
        }
        String profileUrl = messageAlert.getFromRosterModel() != null ? messageAlert.getFromRosterModel().getProfileUrl() : null;
        int defaultFace = P.getDrawableId(getContext(), "talk_profile_thumnail_def");
        Glide.clear(ivFace);
        ivFace.setImageResource(defaultFace);
        if (!P.isNull(profileUrl)) {
            Glide.with(getContext())
                    .load(profileUrl)
                    .placeholder(defaultFace)
                    .error(defaultFace)
                    .override(200, 200)
                    .into(ivFace);
        }

        int count = messageAlert.getCurrentUnreadAllCount();
        if (count > 99) {
            tvUnreadCount.setText("99+");
            tvUnreadCount.setVisibility(View.VISIBLE);
        } else if (count > 0) {
            tvUnreadCount.setText(String.valueOf(count));
            tvUnreadCount.setVisibility(View.VISIBLE);
        } else {
            tvUnreadCount.setVisibility(View.INVISIBLE);
        }
    }

    /** Asks the game app to open its external widget for the alert's room, then goes away. */
    private void openWidget() {
        if (messageAlert != null && !P.isNull(callPackageName)) {
            Intent intent = new Intent(callPackageName + ".WidgetReceiver");
            intent.setPackage(callPackageName);
            intent.putExtra(EXTRA_ROOM_ID, messageAlert.getRoomId());
            if (messageAlert.getRoomType() != null) {
                intent.putExtra(EXTRA_ROOM_TYPE, messageAlert.getRoomType().getNumber());
            }
            getContext().sendBroadcast(intent);
        }
        close();
    }

    private void close() {
        if (isClosed) {
            return;
        }
        destroy();
        if (viewCloseListener != null) {
            viewCloseListener.onClose(this);
        }
    }

    /** Removes the bubble from the window. */
    public void destroy() {
        isClosed = true;
        if (isAdded && mWindowManager != null) {
            try {
                mWindowManager.removeView(this);
            } catch (Exception e) {
                Logger.e(TAG, "removeView failed: " + e);
            }
        }
        isAdded = false;
    }
}
