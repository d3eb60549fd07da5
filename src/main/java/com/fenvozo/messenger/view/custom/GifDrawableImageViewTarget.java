/*
 * Shows a Glide-loaded image in an ImageView and hides it again: a GIF is hidden once it stops
 * playing, and a static bitmap is hidden two seconds after it arrives. onResourceReady posts
 * VISIBLE, lets the Glide superclass set the drawable, and for a GIF caps its loop count and
 * starts a watcher thread that posts GONE when playback ends. All view changes go through
 * viewVisibleHandler. That handler shows or hides the ImageView and any RelativeLayout parent, and
 * on GONE it also recycles the GIF, nulls the shared gifDrawable field and clears Glide's request
 * for the view.
 */
package com.fenvozo.messenger.view.custom;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

/**
 * 로딩후 해당 GIF를 delegate 하는 역할을 한다.
 */
public class GifDrawableImageViewTarget extends GlideDrawableImageViewTarget {


    private static final int MSG_WHAT_VIEW_VISIBLE = 100;
    private static final int MSG_WHAT_VIEW_GONE = 101;
    private static final int THREAD_SLEEP_TIME = 200;

    private GifDrawable gifDrawable;
    /**
     * Only -1 is checked: it skips the loop cap and the watcher thread. Any other value, including
     * the default 0, takes the capped path.
     */
    private int loop = 0;

    public GifDrawableImageViewTarget(ImageView view) {
        super(view);
    }

    public GifDrawableImageViewTarget(ImageView view, int loop) {
        super(view);
        this.loop = loop;
    }


    @Override
    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
        // The message is handled later on the handler's looper. When this method runs on that same
        // thread, the gifDrawable field below is already assigned by the time VISIBLE starts it.
        viewVisibleHandler.sendEmptyMessage(MSG_WHAT_VIEW_VISIBLE);

        super.onResourceReady(resource, animation);
        if (resource instanceof GifDrawable) {
            gifDrawable = (GifDrawable) resource;
            gifDrawable.setDither(true);
            gifDrawable.setVisible(true, true);
            if (loop != -1) {
                // A positive decoder count is kept, so 3 stays 3. A count of 0 or less is replaced
                // by 2 plays.
                int orgLoop = gifDrawable.getDecoder().getLoopCount();

                if (orgLoop > 0) {
                    gifDrawable.setLoopCount(orgLoop);
                } else {
                    gifDrawable.setLoopCount(2);
                }
                // Polls isRunning every 200 ms off the calling thread. When the GIF stops, it
                // posts GONE, which hides the view and recycles the drawable. It watches its own
                // drawable, since the main thread may null the field meanwhile.
                final GifDrawable watched = gifDrawable;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        watched.start();
                        while (watched.isRunning()) {
                            try {
                                Thread.sleep(THREAD_SLEEP_TIME);
                            } catch(InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        viewVisibleHandler.sendEmptyMessage(MSG_WHAT_VIEW_GONE);
                    }
                }).start();
            }
        }
        else if(resource instanceof GlideBitmapDrawable) {
            // Dropping any pending GONE first means each new static image restarts the 2000 ms
            // timer, so an older message cannot hide it early.
            viewVisibleHandler.removeMessages(MSG_WHAT_VIEW_GONE);
            viewVisibleHandler.sendEmptyMessageDelayed(MSG_WHAT_VIEW_GONE, 2000);
        }
    }

    /**
     * It is created in a field initializer with no explicit Looper, so it is bound to the thread
     * that constructs this target. The watcher thread uses it to hand view changes to that thread.
     */
    private Handler viewVisibleHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_VIEW_VISIBLE:
                    if(getView().getParent() instanceof RelativeLayout)
                        ((RelativeLayout) getView().getParent()).setVisibility(View.VISIBLE);
                    getView().setVisibility(View.VISIBLE);
                    if (gifDrawable != null) {
                        gifDrawable.start();
                        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                            getView().animate();
                        }
                    }

                    break;
                case MSG_WHAT_VIEW_GONE:
                    if(getView().getParent() instanceof RelativeLayout)
                        ((RelativeLayout) getView().getParent()).setVisibility(View.GONE);
                    getView().setVisibility(View.GONE);
                    if (gifDrawable != null) {
                        gifDrawable.stop();
                        gifDrawable.recycle();
                        gifDrawable = null;
                    }

                    Glide.clear(getView());
                    break;

            }
            return false;
        }
    });
}
