/*
 * Holds two boolean preferences. widgetEnable starts true and messengerHelperLog starts false, and
 * each is read and written only through its getter and setter.
 */
package com.fenvozo.messenger.model;

public class PreferenceModel {
    private boolean widgetEnable = true;
    private boolean messengerHelperLog = false;

    public boolean isWidgetEnable() {
        return widgetEnable;
    }

    public void setWidgetEnable(boolean widgetEnable) {
        this.widgetEnable = widgetEnable;
    }

    public boolean isMessengerHelperLog() {
        return messengerHelperLog;
    }

    public void setMessengerHelperLog(boolean messengerHelperLog) {
        this.messengerHelperLog = messengerHelperLog;
    }
}
