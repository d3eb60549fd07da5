/*
 * Single-method callback that is handed one MegaMessage as a notification.
 */
package com.fenvozo.messenger.listener;

import com.fenvozo.messenger.model.MegaMessage;

public interface RoomMessageListener {
    public void onNoti (MegaMessage message);
}
