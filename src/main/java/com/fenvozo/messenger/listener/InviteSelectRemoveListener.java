/*
 * Single-method callback that receives the member number of the entry to remove.
 */
package com.fenvozo.messenger.listener;

public interface InviteSelectRemoveListener {
    public void remove(String memberNo);
}
