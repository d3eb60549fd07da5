/*
 * Single-method callback that receives a new integer count value.
 */
package com.fenvozo.messenger.listener;

public interface CountChangeListener {
	public void count(int count);
}
