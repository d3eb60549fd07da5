/*
 * Callback contract that receives an EmoticonItem, either when it is selected or when it should be
 * played.
 */
package com.fenvozo.messenger.listener;

import com.fenvozo.messenger.model.EmoticonItem;

public interface EmoticonListener {
    public void onItemSelected(EmoticonItem emoticonItem);
    public void playEmoticon(EmoticonItem emoticonItem);
}
