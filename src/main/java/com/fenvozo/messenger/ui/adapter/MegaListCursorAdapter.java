/*
 * Base cursor adapter that holds the state shared by multi-select lists: a set of selected string
 * keys, an edit-mode flag, a count listener and a layout inflater. Subclasses provide newView and
 * bindView, and read editMode and selectHashSet while binding rows. notifyDataSetChanged and
 * setEditMode keep the listener informed, reporting the selection size in edit mode and the row
 * count otherwise.
 */
package com.fenvozo.messenger.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvozo.messenger.listener.CountChangeListener;

import java.util.HashSet;

public class MegaListCursorAdapter extends CursorAdapter {
    private static final String TAG = "MegaListCursorAdapter";

    /**
     * Keys of the currently selected rows. Subclasses such as FriendListAdapter store member
     * numbers here, and clearing happens on leaving edit mode or through clearHashSet.
     */
    protected HashSet<String> selectHashSet;
    protected boolean editMode;
    protected CountChangeListener countChangeListener;
    protected LayoutInflater mInflater;
    /**
     * When false, notifyDataSetChanged still refreshes rows but stops reporting a count to the
     * listener. It starts true.
     */
    protected boolean isNotifyDataChangeCountUpdate;

    public MegaListCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.selectHashSet = new HashSet<>();
        editMode = false;
        isNotifyDataChangeCountUpdate = true;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public HashSet<String> getSelectHashSet() {
        return this.selectHashSet;
    }

    /**
     * Empty here because each subclass supplies the real row binding.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    /**
     * Returns no view. Subclasses must override this to inflate their own cells.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    /**
     * Reports only the selection size, whatever the mode. Subclasses call it after changing the
     * set, and it does nothing when no listener is set.
     */
    protected void changeSelectedCount() {
        if (countChangeListener != null) {
            countChangeListener.count(this.selectHashSet.size());
        }
    }

    /**
     * After the normal refresh, the listener receives the selection size in edit mode and the
     * total row count otherwise. For example, 2 selected out of 10 rows reports 2 in edit mode and
     * 10 outside it.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (countChangeListener != null) {
            if(isNotifyDataChangeCountUpdate) {
                if (editMode) {
                    countChangeListener.count(this.selectHashSet.size());
                } else {
                    countChangeListener.count(this.getCount());
                }
            }
        }
    }

    /**
     * Empties the selection without notifying the listener or rebinding rows. A refresh or
     * changeSelectedCount is needed afterwards for the UI and count to match.
     */
    public void clearHashSet() {
        this.selectHashSet.clear();
    }

    public void setSelectCountChangeListener(CountChangeListener countChangeListener) {
        this.countChangeListener = countChangeListener;
    }

    public boolean isEditMode() {
        return this.editMode;
    }

    /**
     * Leaving edit mode drops all selections. Notifying a change makes every row bind again, so
     * checkbox visibility follows the new mode, and tells the count listener.
     */
    public void setEditMode(boolean isEdit) {
        this.editMode = isEdit;
        if (!editMode) {
            this.selectHashSet.clear();
        }
        this.notifyDataSetChanged();
    }

}
