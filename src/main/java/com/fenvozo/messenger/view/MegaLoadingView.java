/*
 * Shows a full-screen loading overlay that fades itself in shortly after it is created. The
 * constructor inflates the mview_loading layout into this view, loads the fade_in and fade_out
 * animations, and 300 ms later starts the fade-in on the rl_loading_parent container. A single
 * animation listener makes the container visible when the fade-in starts. When the fade-out ends,
 * it empties the view.
 */
package com.fenvozo.messenger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.fenvozo.messenger.util.P;

/**
 * 로딩바
 *
 */
public class MegaLoadingView extends RelativeLayout {
    @SuppressWarnings("unused")
    private static final String TAG = "MegaLoadingView";
    private RelativeLayout rlLoadingParent;

    /**
     * Set just before the delayed fade-in starts and cleared in onAnimationEnd, so a start request
     * is skipped while an animation is still running.
     */
    private boolean isAniRunning = false;

    // Animation
    private Animation visibleAni, hiddenAni;
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
            if (animation == visibleAni) {
                // Looks the container up again by its resource id rather than using the field,
                // then shows it as the fade-in begins.
                RelativeLayout rlLoadingParent = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_loading_parent"));
                rlLoadingParent.setVisibility(VISIBLE);
            }

        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            isAniRunning = false;
            if (animation == hiddenAni) {
                // When the fade-out ends the view removes every inflated child, leaving an empty
                // layout.
                removeAllViews();
            }
        }
    };

    public MegaLoadingView(Context context) {
        super(context);
        init();
    }

    public MegaLoadingView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public MegaLoadingView(Context context, AttributeSet attr, int defaultStyle) {
        super(context, attr, defaultStyle);
        init();
    }

    private void init() {
        // Fills its parent in both directions so the overlay covers the whole area it is placed
        // in.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(P.getLayoutId(getContext(), "mview_loading"), this);

        rlLoadingParent = (RelativeLayout) findViewById(P.getIdsId(getContext(), "rl_loading_parent"));

        initWindowAnimation();

        // The fade-in is posted with a 300 ms delay. The null check skips it when the inflated
        // layout has no rl_loading_parent.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAniRunning) {
                    isAniRunning = true;
                    clearAnimation();
                    if (rlLoadingParent != null) {
                        rlLoadingParent.startAnimation(visibleAni);
                    }

                }
            }
        }, 300);

    }

    private void initWindowAnimation() {
        hiddenAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "fade_out"));
        hiddenAni.setAnimationListener(animationListener);
        visibleAni = AnimationUtils.loadAnimation(getContext(), P.getAnimId(getContext(), "fade_in"));
        visibleAni.setAnimationListener(animationListener);
    }
}
