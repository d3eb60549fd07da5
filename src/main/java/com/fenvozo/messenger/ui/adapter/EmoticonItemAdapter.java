/*
 * Shows one emoticon category's items as thumbnails in an adapter-backed grid or list. The adapter
 * keeps the category so that its owner can ask which category a clicked item came from. getView
 * reuses a recycled row or inflates a new one, then hands the thumbnail to ImageCache with the
 * item's local path and remote URL.
 */
package com.fenvozo.messenger.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.fenvozo.messenger.model.EmoticonCategory;
import com.fenvozo.messenger.model.EmoticonItem;
import com.fenvozo.messenger.util.ImageCache;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;

import java.util.List;

public class EmoticonItemAdapter extends ArrayAdapter<EmoticonItem> {
    private EmoticonCategory emoticonCategory;

    public EmoticonItemAdapter(Context context, EmoticonCategory emoticonCategory, List<EmoticonItem> items) {
        // The resource id passed is -1 because getView inflates its own layout and never uses the
        // ArrayAdapter default.
        super(context, -1, items);
        this.emoticonCategory = emoticonCategory;
        Logger.e("EmoticonItemAdapter", "items Size : " + items.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled view already holds the inflated layout, so inflation only happens for new
        // rows. The layout id is looked up by name through P.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(P.getLayoutId(getContext(), "list_emoticon_item"), null);
        }

        ImageView ivEmoticonItemThumb = (ImageView) v.findViewById(P.getIdsId(getContext(), "iv_emoticon_item"));

        EmoticonItem item = getItem(position);
        // Each bind reloads the image into the reused ImageView, so a recycled row shows the
        // thumbnail for this position.
        ImageCache.getInstance(getContext()).loadWithUrl(item.getEmoticonThumbPath(), item.getEmoticonThumbUrl(), ivEmoticonItemThumb);
        return v;
    }

    public EmoticonCategory getEmoticonCategory() {
        return emoticonCategory;
    }
}
