package com.fenvozo.messenger.view;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow runs an AsyncQueryHandler's query on the calling thread and calls
 * onQueryComplete there, so a query started from a plain thread (MessengerInviteRoomView.show)
 * would touch the list off the main thread. This empty shadow leaves AsyncQueryHandler as it is on
 * a device: the query runs on its worker thread and the result comes back on the main looper.
 */
@Implements(AsyncQueryHandler.class)
public class RealAsyncQueryHandler {
}
