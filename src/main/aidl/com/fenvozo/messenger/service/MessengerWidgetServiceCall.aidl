package com.fenvozo.messenger.service;

interface MessengerWidgetServiceCall {
    void messageAlert(String packageName, int alertTypeNum, String roomId, int roomTypeNum,
            String memberNo, String profileUrlKey, int unReadAllCount);
    void removeWidgetView();
}
