/*
 * Callback contract with one method for a positive outcome and one for a negative outcome.
 */
package com.fenvozo.messenger.listener;

public interface AlertListener {
    public void onPositive();
    public void onNegative();
}
