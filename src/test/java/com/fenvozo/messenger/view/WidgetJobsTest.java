/*
 * Tests the two widgets end to end in Robolectric, with a friend connected as a separate XMPP
 * client. The first test installs an alert listener that opens the quick widget from an alert and
 * records unread counts. It then sends text and an emoticon from the widget, checks that the
 * friend receives them, and extends the widget to the full room. The second test pauses the SDK
 * and relays the service start, so a chat shows the overlay. It opens the external widget from the
 * overlay, switches rooms through its room menu, closes it and checks the pause state sent to the
 * service.
 */
package com.fenvozo.messenger.view;

import static com.fenvozo.messenger.TestSupport.app;
import static com.fenvozo.messenger.TestSupport.client;
import static com.fenvozo.messenger.TestSupport.loginThroughSdk;
import static com.fenvozo.messenger.TestSupport.view;
import static com.fenvozo.messenger.TestSupport.waitUntil;
import static com.fenvozo.messenger.TestSupport.window;
import static com.fenvozo.messenger.TestSupport.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.messenger.listener.MessengerListener;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.RoomManager;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.service.MessengerService;
import com.fenvozo.messenger.service.MessengerWidgetService;
import com.fenvozo.messenger.state.ActiveState;
import com.fenvozo.messenger.xmpp.extension.EmoticonExtension;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The in-game quick widget opened from the game's alert, and the out-of-game overlay that the
 * service relays an alert to while the game is in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    private static void say(XMPPConnection from, String to, String text) {
        Message message = new Message(to + "@localhost", Message.Type.chat);
        message.setBody(text);
        from.sendPacket(message);
    }

    @Test
    public void alertOpensTheWidgetThatSendsTextAndEmoticonAndExtendsToTheRoom() throws Exception {
        final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // A copy-on-write list, since the listener adds counts while the waiting test reads them.
        final java.util.List<Integer> badge = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
        MessengerSDK.getInstance().setInternalAlertListener(new MessengerListener() {
            @Override
            public void onAlert(final MessageAlert alert) {
                // The widget is opened on the game's UI thread with the alert that arrived.
                game.runOnUiThread(() -> MessengerSDK.getInstance().openMessengerWidget(game, alert, null));
            }

            @Override
            public void updateUnreadCount(int unreadCount) {
                badge.add(unreadCount);
            }
        });
        XMPPConnection friend = client("100002");
        PacketCollector inbox = friend.createPacketCollector(new PacketTypeFilter(Message.class));
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        // The bundled emoticon category ec1 must be stored before the emoticon tab is used later.
        waitUntil("bundled emoticons", () -> com.fenvozo.messenger.TestSupport.count(
                com.fenvozo.messenger.database.ProviderManager.getInstance(app()).getEmoticonCategoryUri(), "emoticon_category_uid=?", "ec1") == 1);
        say(friend, "100001", "knock knock");

        MessengerWidgetView widget = window(MessengerWidgetView.class);
        ListView bubbles = view(widget, "lv_chat_bubble");
        waitUntil("bubble", () -> bubbles.getAdapter() != null && bubbles.getAdapter().getCount() == 1);
        // The badge first reports 1 unread and ends at 0 once the widget shows the message, so at
        // least two updates must arrive.
        waitUntil("game badge read", () -> badge.size() >= 2 && badge.get(0) == 1 && badge.get(badge.size() - 1) == 0);
        ((CheckBox) view(widget, "cb_keyboard")).setChecked(true);
        ((EditText) view(widget, "et_message_input")).setText("who is there");
        view(widget, "ll_btn_send").performClick();
        // next with null skips receipts and returns the first message with a body.
        assertEquals("who is there", next(inbox, null).getBody());

        ((CheckBox) view(widget, "cb_emoticon")).setChecked(true);
        waitUntil("emoticons", () -> findGrid(view(widget, "emoticonView")) != null && findGrid(view(widget, "emoticonView")).getCount() > 0);
        GridView items = findGrid(view(widget, "emoticonView"));
        // Clicking the first grid item sends its emoticon, and the friend's next message with the
        // emoticon extension must name category ec1.
        items.performItemClick(items.getChildAt(0), 0, 0);
        EmoticonExtension emoticon = (EmoticonExtension) next(inbox, EmoticonExtension.ELEMENT_NAME).getExtension(EmoticonExtension.ELEMENT_NAME, EmoticonExtension.NAMESPACE);
        assertEquals("ec1", emoticon.getCategoryUid());

        view(widget, "ib_extend_btn").performClick();
        MessengerChatRoomView room = window(MessengerChatRoomView.class);
        waitUntil("room open", () -> "100002".equals(RoomManager.getInstance().getCurrentConversationRoomId()));
        // The room's left title button leads back to the main view.
        view(room, "rl_title_left_btn").performClick();
        assertNotNull(window(MessengerMainView.class));
    }

    @Test
    public void backgroundAlertShowsTheOverlayThatOpensTheExternalWidget() throws Exception {
        XMPPConnection friend = client("100002");
        XMPPConnection other = client("100003");
        // The returned controller lets the test deliver the service's start command itself further
        // down.
        ServiceController<MessengerService> service = loginThroughSdk("100001", "MG001", "G001", "Hero");
        say(other, "100001", "first room");
        // A stored room with 100003 gives the widget a second room to switch to later.
        waitUntil("first room", () -> count("100003") == 1);

        // Binding to the widget service's intent is routed to a real MessengerWidgetService's
        // binder, so the bind request gets an answer.
        Intent bind = new Intent("com.fenvozo.messenger.MessengerWidgetService").setPackage(app().getPackageName());
        MessengerWidgetService widgetService = Robolectric.buildService(MessengerWidgetService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app(), MessengerWidgetService.class), widgetService.onBind(bind));
        // onPause starts MessengerService, and the test passes that started intent to the service
        // as a start command with start id 2.
        MessengerSDK.getInstance().onPause(app());
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        say(friend, "100001", "are you playing");

        MessengerExternalWidgetControlView control = window(MessengerExternalWidgetControlView.class);
        TextView unread = view(control, "tv_control_unread");
        // Two unread: the message from 100003 and the new one from the friend.
        waitUntil("unread badge", () -> "2".equals(unread.getText().toString()));
        view(control, "iv_control_face").performClick();

        MessengerWidgetView widget = window(MessengerWidgetView.class);
        waitUntil("open room", () -> "100002".equals(RoomManager.getInstance().getCurrentConversationRoomId()));
        // Opening from the overlay must not add a second external widget window.
        assertEquals("one external widget", 1, windows().stream().filter(MessengerWidgetView.class::isInstance).count());
        ListView bubbles = view(widget, "lv_chat_bubble");
        waitUntil("messages", () -> bubbles.getAdapter() != null);
        // The first room's cursor is kept so the test can check that it gets closed after the room
        // changes.
        android.database.Cursor firstRoom = ((android.widget.CursorAdapter) bubbles.getAdapter()).getCursor();
        ((CheckBox) view(widget, "cb_widget_top_menu")).setChecked(true);
        ListView rooms = view(widget, "lv_chat_list");
        waitUntil("room menu", () -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 2);
        // The room menu's order is not fixed, so the position of room 100003 is found by reading
        // room_id from the first item's cursor.
        int position = "100003".equals(((android.database.Cursor) rooms.getItemAtPosition(0)).getString(
                ((android.database.Cursor) rooms.getItemAtPosition(0)).getColumnIndexOrThrow("room_id"))) ? 0 : 1;
        rooms.performItemClick(rooms.getChildAt(position), position, 0);
        waitUntil("changed room", () -> "100003".equals(RoomManager.getInstance().getCurrentConversationRoomId()));
        waitUntil("its messages", () -> ((android.widget.CursorAdapter) bubbles.getAdapter()).getCursor() != firstRoom);
        assertTrue("the first room's cursor is closed", firstRoom.isClosed());

        // Clearing started services makes the next started intent the one caused by closing the
        // widget.
        shadowOf(app()).clearStartedServices();
        view(widget, "rl_chatroom_parent").performClick();
        waitUntil("closed", () -> !windows().contains(widget));
        Intent paused = shadowOf(app()).getNextStartedService();
        // The default of -1 makes a missing state extra fail the comparison.
        assertEquals(ActiveState.Pause.getNumber(), paused.getIntExtra(MessengerService.EXTRA_ACTIVE_STATE, -1));
        // The connection is closed here because this class has no @After logout.
        ConnectionManager.getInstance(app()).disConnect();
    }

    /**
     * The next message with a body, or with an extension of that element; receipts are passed over.
     */
    private static Message next(PacketCollector inbox, String element) {
        // nextResult returns null after 10000 ms without a message, which ends the loop with null.
        for (Message m = (Message) inbox.nextResult(10000); m != null; m = (Message) inbox.nextResult(10000)) {
            // A null element selects by body; otherwise the message needs an extension of that
            // element in the emoticon namespace.
            if (element == null ? m.getBody() != null : m.getExtension(element, EmoticonExtension.NAMESPACE) != null) {
                return m;
            }
        }
        return null;
    }

    private static int count(String roomId) {
        // Counts rooms with this id in the provider, whatever the account.
        return com.fenvozo.messenger.TestSupport.count(com.fenvozo.messenger.database.ProviderManager.getInstance(app()).getChatRoomUri(),
                "room_id=?", roomId);
    }

    private static GridView findGrid(View root) {
        // Depth-first search that returns the first GridView found, or null when there is none.
        if (root instanceof GridView) {
            return (GridView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                GridView grid = findGrid(group.getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }
}
