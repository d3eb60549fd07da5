/*
 * Base tab container: a RelativeLayout with an empty loadData() that subclasses may override for
 * first-time loading, and hideView/showView, which toggle its visibility.
 */
package com.fenvozo.messenger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class MegaTabView extends RelativeLayout {

    private long beforeTouchEventTime = 0;

    public MegaTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MegaTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MegaTabView(Context context) {
        super(context);
    }

    /**
     * 최초 화면 로딩
     */
    public void loadData() {
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden tab takes up no layout space.
     */
    public void hideView() {
        setVisibility(View.GONE);
    }

    public void showView() {
        setVisibility(View.VISIBLE);
    }
}
