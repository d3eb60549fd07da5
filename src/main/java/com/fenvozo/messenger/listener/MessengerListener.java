package com.fenvozo.messenger.listener;

import com.fenvozo.messenger.model.MessageAlert;

/**
 * The game's alert sink: a message for a room that is not open, and the unread count.
 */
public interface MessengerListener {
    public void onAlert(MessageAlert model);
    public void updateUnreadCount(int unreadCount);
}
