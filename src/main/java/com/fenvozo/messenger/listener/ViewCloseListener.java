package com.fenvozo.messenger.listener;

import android.view.View;

/**
 * onClose: the view closed itself; onBack: back navigation.
 */
public interface ViewCloseListener {
    public void onClose(View view);
    public void onBack(View view);
}
