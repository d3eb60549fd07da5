/*
 * Shows a full-screen confirm dialog as its own window, added straight to the WindowManager rather
 * than to an activity's layout. Construction inflates mview_alert, wires the description, the
 * close button and the two action buttons, and adds the view to the window at once. show() then
 * fades in the rl_alert_parent container. Callers set the text and the AlertListener, and can hide
 * buttons, between construction and a click. Any button click reports to the listener and then
 * removes the window, as does the end of the fade-out animation.
 */
package com.fenvozo.messenger.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvozo.messenger.listener.AlertListener;
import com.fenvozo.messenger.util.P;

public class MessengerAlert extends RelativeLayout {
    @SuppressWarnings("unused")
    private static final String TAG = "MessengerAlert";
    
    /**
     * True from the moment show() starts the fade-in until an animation ends, so repeated show()
     * calls do not restart it.
     */
    private boolean isAniRunning = false;

    private RelativeLayout rlParentView;
    private WindowManager.LayoutParams mParams;
    private WindowManager mWindowManager;
    
    private TextView tvDesc;
    private Button btnLeft, btnRight;
    private ImageButton ibClose;
    
    private AlertListener alertListener;
    
    private Animation visibleAni, hiddenAni;
    /**
     * Shared by all three buttons: left maps to onNegative, right to onPositive, and the close
     * button notifies no one. With no listener set, a click still closes the alert.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (alertListener != null) {
                if (v == btnLeft) {
                    alertListener.onNegative();
                } else if (v == btnRight) {
                    alertListener.onPositive();
                }
            }
            // Every click, including one on the close button, tears the window down, so the alert
            // is single-use.
            destroy();
        }
    };
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
            if (animation == visibleAni) {
                rlParentView.setVisibility(VISIBLE);
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            isAniRunning = false;
            if (animation == hiddenAni) {
                destroy();
            }
        }
    };

    public MessengerAlert(Context context) {
        super(context);
        init();
    }

    public MessengerAlert(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessengerAlert(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.setClipChildren(false);
        // Hardware layers exist from API 14. On earlier versions the view is drawn without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(P.getLayoutId(getContext(), "mview_alert"), this);

        int layoutParamsType;
        // From Android M the window is added as TYPE_TOAST, and before that as TYPE_SYSTEM_ALERT.
        // The latter normally requires the overlay permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layoutParamsType = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            layoutParamsType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // A match-parent, translucent, full-screen window anchored at the top-left corner, so the
        // alert covers the whole screen.
        mParams = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, layoutParamsType,
        WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
        mParams.gravity = Gravity.LEFT | Gravity.TOP;

        tvDesc = (TextView) findViewById(P.getIdsId(getContext(), "tv_desc"));
        
        ibClose = (ImageButton) findViewById(P.getIdsId(getContext(), "ib_close"));
        ibClose.setOnClickListener(onClickListener);
        
        btnLeft = (Button) findViewById(P.getIdsId(getContext(), "btn_left"));
        btnLeft.setOnClickListener(onClickListener);
        btnRight = (Button) findViewById(P.getIdsId(getContext(), "btn_right"));
        btnRight.setOnClickListener(onClickListener);

        rlParentView = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_alert_parent"));
        
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // The window is added inside the constructor, before show() is ever called. Creating an
        // instance attaches it even if it is never shown.
        mWindowManager.addView(this, mParams);
        initWindowAnimation();
    }
    
    /**
     * The fade-in is posted to the view's message queue and so runs on the UI thread.
     * onAnimationStart then makes rlParentView visible.
     */
    public void show() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isAniRunning) {
                    isAniRunning = true;
                    clearAnimation();
                    rlParentView.startAnimation(visibleAni);
                }
            }
        });
    }
    
    public void setGoneNegativeBtn() {
        btnLeft.setVisibility(View.GONE);
    }
    
    public void setGoneCloseBtn() {
        ibClose.setVisibility(View.GONE);
    }
    
    public void setNegativeText(String text) {
        btnLeft.setText(text);
    }
    
    public void setPositiveText(String text) {
        btnRight.setText(text);
    }
    
    public void setDesc(String desc) {
        tvDesc.setText(desc);
    }

    private void initWindowAnimation() {
        hiddenAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "fade_out"));
        hiddenAni.setAnimationListener(animationListener);
        visibleAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "fade_in"));
        visibleAni.setAnimationListener(animationListener);
    }
    
    /**
     * Detaches this view from the WindowManager first, then drops its children, so the instance
     * cannot be shown again.
     */
    private void destroy() {
        if (mWindowManager != null)
            mWindowManager.removeView(this);
        removeAllViews();
        detachAllViewsFromParent();
    }

    public AlertListener getAlertListener() {
        return alertListener;
    }
    /**
     * Must be set before the user clicks. The click handler reads this field at click time.
     */
    public void setAlertListener(AlertListener alertListener) {
        this.alertListener = alertListener;
    }
}
