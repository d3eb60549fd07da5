/*
 * Callback contract with separate close and back actions, so a view can report either one.
 */
package com.fenvozo.messenger.listener;

public interface ViewStatusListener {
	public void close();
    public void back();
}
