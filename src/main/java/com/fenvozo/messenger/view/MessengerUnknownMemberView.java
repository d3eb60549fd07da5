/*
 * Shows a full-screen banner in a chat room for a member who is not a friend. It fills in the
 * member's name and profile image, slides down, and slides back up after three seconds unless a
 * button is pressed. show stores the member number and posts a show message to animationHandler.
 * The shared animation listener switches visibility and queues the delayed hide. The click
 * listener cancels that pending hide, then either adds the member through RosterManager or asks
 * through a MessengerAlert before blocking the member or leaving the room.
 */
package com.fenvozo.messenger.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvozo.messenger.listener.AlertListener;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;

import java.util.ArrayList;

public class MessengerUnknownMemberView extends RelativeLayout {
    private static final String TAG = "MessengerUnknownMemberView";

    /**
     * Milliseconds the banner stays fully shown after the slide-in ends, before the hide message
     * is handled.
     */
    private static final int HIDE_WAIT_DURATION = 3000;

    private ImageView ivUnknownFace;
    private TextView tvUnknownSystem;
    private Button btnAddUnknown;
    private Button btnBlockUnknown;
    private Button btnExitUnknown;

    private String memberNo;

    private Animation visibleAni;
    private Animation hiddenAni;

    /**
     * Set true just before either animation starts and cleared in onAnimationEnd; show posts
     * nothing while it is true, so a second call during a slide does not restart it.
     */
    private boolean isAniRunning = false;

    /**
     * Message codes for animationHandler; they only need to differ from each other.
     */
    private static final int MSG_WHAT_SHOW_VIEW = 560;
    private static final int MSG_WHAT_HIDE_VIEW = 562;

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Cancels the pending auto-hide so the banner stays up while an alert or the add
            // request is open; each branch posts its own hide when the banner should go.
            animationHandler.removeMessages(MSG_WHAT_HIDE_VIEW);
            if (v == btnExitUnknown) {
                MessengerAlert messengerAlert = new MessengerAlert(getContext());
                messengerAlert.setDesc(P.getString(getContext(), "chattingexit_alert_notice_exit"));
                messengerAlert.setAlertListener(new AlertListener() {
                    @Override
                    public void onPositive() {
                        // exitChat is reached only when the root view is a MessengerChatRoomView;
                        // otherwise confirming does nothing and the banner stays, since its
                        // auto-hide was removed above.
                        if (v.getRootView() instanceof MessengerChatRoomView) {
                            ((MessengerChatRoomView) v.getRootView()).exitChat(false);
                        }
                    }

                    @Override
                    public void onNegative() {
                        // Cancelling the alert hides the banner at once rather than waiting
                        // another HIDE_WAIT_DURATION.
                        animationHandler.sendEmptyMessage(MSG_WHAT_HIDE_VIEW);
                    }
                });
                messengerAlert.show();
            } else if (v == btnAddUnknown) {
                // On success the banner hides immediately; on failure an error alert is shown and
                // no hide is queued, so the banner remains.
                RosterManager.getInstance().addFriend(getContext(), memberNo, null, new WorkResultListener<String>() {
                    @Override
                    public void onResult(String object) {
                        animationHandler.sendEmptyMessage(MSG_WHAT_HIDE_VIEW);
                    }

                    @Override
                    public void onFail(final int errorCode, final String errorMsg) {
                        try {
                            // Any exception from showing the error is printed and swallowed so the
                            // callback itself does not throw.
                            P.showErrorAlert(getContext(), errorCode, errorMsg, getRootView());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, true, (ViewGroup) v.getRootView());
            } else if (v == btnBlockUnknown) {
                MessengerAlert messengerAlert = new MessengerAlert(getContext());
                messengerAlert.setDesc(P.getString(getContext(), "friendsmanaging_alert_notice_blockmessage"));
                messengerAlert.setAlertListener(new AlertListener() {
                    @Override
                    public void onPositive() {
                        // blockFriend takes a list, so the single current member is wrapped in a
                        // one-element list.
                        ArrayList<String> memberNoAdressList = new ArrayList<String>();
                        memberNoAdressList.add(memberNo);

                        RosterManager.getInstance().blockFriend(getContext(), memberNoAdressList, new WorkResultListener<Boolean>() {
                            @Override
                            public void onResult(Boolean object) {
                                // After a successful block the room is left without a further
                                // prompt; a failure only shows the error.
                                if (v.getRootView() instanceof MessengerChatRoomView) {
                                    ((MessengerChatRoomView) v.getRootView()).exitChat(false);
                                }
                            }

                            @Override
                            public void onFail(final int errorCode, final String errorMsg) {
                                try {
                                    P.showErrorAlert(getContext(), errorCode, errorMsg, getRootView());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, true, (ViewGroup) v.getRootView());
                    }

                    @Override
                    public void onNegative() {
                        animationHandler.sendEmptyMessage(MSG_WHAT_HIDE_VIEW);
                    }
                });
                messengerAlert.show();
            }
        }
    };

    /**
     * The Handler(Callback) constructor binds to the constructing thread's Looper, so show and
     * hide work runs on that thread even when posted from listener callbacks.
     */
    private Handler animationHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_SHOW_VIEW:
                    // The roster lookup happens when the message is handled, so it uses whatever
                    // memberNo show stored last.
                    RosterModel rosterModel = RosterManager.getInstance().getRosterModel(memberNo);
                    String nickName = null;
                    if (rosterModel != null) {
                        nickName = rosterModel.getDisplayName();
                        // The image is loaded only when the profile URL key is not empty according
                        // to P.isNull; otherwise ivUnknownFace keeps its current drawable.
                        // override asks Glide for a 200 by 200 pixel result.
                        if (!P.isNull(rosterModel.getProfileUrlKey())) {
                            Glide.with(getContext().getApplicationContext())
                                    .load(rosterModel.getProfileUrl())
                                    .override(200, 200)
                                    .into(ivUnknownFace);
                        }
                    }
                    // Falls back to the raw member number when there is no roster entry or its
                    // display name is null. For example, with no entry for "1234" the label format
                    // is filled with "1234".
                    if (nickName == null) {
                        nickName = memberNo;
                    }
                    tvUnknownSystem.setText(String.format(P.getString(getContext(), "roomsystenmessage_ui_label_spam"), nickName));

                    // When the banner is already visible, only the text and image are refreshed
                    // and no new slide-in or auto-hide is started.
                    if (getVisibility() != View.VISIBLE) {
                        isAniRunning = true;
                        clearAnimation();
                        startAnimation(visibleAni);
                    }
                    break;
                case MSG_WHAT_HIDE_VIEW:
                    // The hide starts regardless of current visibility; clearAnimation first
                    // cancels a slide-in that may still be running.
                    isAniRunning = true;
                    clearAnimation();
                    startAnimation(hiddenAni);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    public MessengerUnknownMemberView(Context context) {
        super(context);
        init();
    }

    public MessengerUnknownMemberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessengerUnknownMemberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Fills the parent; turning off child clipping lets the inflated content draw outside its
        // bounds while it slides.
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClipChildren(false);

        // On API 14 and later a hardware layer is used while the view animates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Layout, view ids and animations are looked up by resource name through P at runtime
        // rather than through R constants.
        inflater.inflate(P.getLayoutId(getContext(), "mview_room_unknown_member_alert"), this);

        ivUnknownFace = (ImageView) findViewById(P.getIdsId(getContext(), "iv_unknown_face"));
        tvUnknownSystem = (TextView) findViewById(P.getIdsId(getContext(), "tv_unknwon_system"));

        btnAddUnknown = (Button) findViewById(P.getIdsId(getContext(), "btn_add_unknown"));
        btnAddUnknown.setOnClickListener(onClickListener);
        btnBlockUnknown = (Button) findViewById(P.getIdsId(getContext(), "btn_block_unknown"));
        btnBlockUnknown.setOnClickListener(onClickListener);

        btnExitUnknown = (Button) findViewById(P.getIdsId(getContext(), "btn_exit_unknown"));
        btnExitUnknown.setOnClickListener(onClickListener);

        visibleAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "layout_down_from_top_animation"));
        hiddenAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "layout_up_from_top_animation"));

        // Both animations share one listener, which tells them apart by reference identity.
        visibleAni.setAnimationListener(animationListener);
        hiddenAni.setAnimationListener(animationListener);
    }

    public void show(String memberNo) {
        Logger.e(TAG, "show unknownView()");
        this.memberNo = memberNo;
        // memberNo is overwritten even when the call is ignored. A null number posts nothing, and
        // neither does a call made while an animation is running.
        if (memberNo != null && !isAniRunning) {
            animationHandler.sendEmptyMessage(MSG_WHAT_SHOW_VIEW);
        }
    }

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (animation == visibleAni) {
                // The view becomes VISIBLE at the start of the slide-in so it is drawn while it
                // animates; the hide path sets GONE only when its animation ends.
                setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            isAniRunning = false;
            if (animation == visibleAni) {
                // Queues the auto-hide 3000 ms after the slide-in finishes; a button press removes
                // it before it fires.
                animationHandler.sendEmptyMessageDelayed(MSG_WHAT_HIDE_VIEW, HIDE_WAIT_DURATION);
            } else if (animation == hiddenAni) {
                clearAnimation();
                setVisibility(View.GONE);
            }
        }
    };
}
