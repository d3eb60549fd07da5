/*
 * Callback contract that is notified when an animation starts and again when it ends.
 */
package com.fenvozo.messenger.listener;

public interface AnimationStatusListener {
    public void onAnimationStart();
    public void onAnimationEnd ();
}
