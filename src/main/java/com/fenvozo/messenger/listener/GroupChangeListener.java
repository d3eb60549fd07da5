/*
 * Callback contract that receives lists of RosterModel users added to a group or removed from it.
 */
package com.fenvozo.messenger.listener;

import com.fenvozo.messenger.model.RosterModel;

import java.util.ArrayList;

public interface GroupChangeListener {
    public void onAddUsers (ArrayList<RosterModel> users);
    public void onRemoveUsers (ArrayList<RosterModel> users);
}
