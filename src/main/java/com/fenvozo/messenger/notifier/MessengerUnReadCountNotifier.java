package com.fenvozo.messenger.notifier;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the total unread count to its observers, on the caller's thread.
 */
public class MessengerUnReadCountNotifier {

	public interface ChangeUnReadCountObserver {
		public void update(int unreadCount);
	}

	private static final CopyOnWriteArrayList<ChangeUnReadCountObserver> observers = new CopyOnWriteArrayList<ChangeUnReadCountObserver>();

	public static void addUnReadObserver(ChangeUnReadCountObserver observer) {
		observers.addIfAbsent(observer);
	}

	public static void removeUnReadObserver(ChangeUnReadCountObserver observer) {
		observers.remove(observer);
	}

	public static void notifyUnReadCount(int count) {
		for ( ChangeUnReadCountObserver observer : observers ) {
			observer.update(count);
		}
	}
}
