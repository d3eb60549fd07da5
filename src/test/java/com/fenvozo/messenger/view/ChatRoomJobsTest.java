/*
 * Each test logs in as 100001, usually after other() has connected a second member with a
 * collector on its incoming messages. It then opens a room with openRoom, drives views by
 * resource-id name with find, and waits with await for rows found by row(id, text). What the other
 * member receives is taken with next, and stored state is checked through the provider's message,
 * room, roster and participant URIs. groupOf has another member create a group room, pick and
 * shownTexts read list views, and helpRequest builds a help message with a chosen deadline.
 */
package com.fenvozo.messenger.view;

import static com.fenvozo.messenger.TestSupport.app;
import static com.fenvozo.messenger.TestSupport.count;
import static com.fenvozo.messenger.TestSupport.loginThroughSdk;
import static com.fenvozo.messenger.TestSupport.queryString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.messenger.listener.MessengerListener;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.MessageManager;
import com.fenvozo.messenger.model.HelpMessageModel;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.xmpp.extension.FileExtension;
import com.fenvozo.messenger.xmpp.extension.GroupRoomAddMemberExtension;
import com.fenvozo.messenger.xmpp.extension.GroupRoomExitMemberExtension;
import com.fenvozo.messenger.xmpp.extension.HelpExtension;
import com.fenvozo.messenger.xmpp.extension.ReceiptExtension;
import com.fenvozo.messenger.xmpp.iq.MegaGroupPacket;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The chat room driven like a user against the stand-in: a 1:1 room, a failed message, a group
 * room and its settings, the unknown-member banner, help requests; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomJobsTest extends ChatRoomTestBase {

    @Test
    public void aOneToOneRoomShowsItsHistorySendsReceivesAndIsRead() throws Exception {
        XMPPConnection friend = other("100002");
        PacketCollector inbox = friend.createPacketCollector(new PacketTypeFilter(Message.class));
        // Holds the last unread count the SDK reported to the in-game listener.
        final AtomicInteger gameBadge = new AtomicInteger();
        MessengerSDK.getInstance().setInternalAlertListener(new MessengerListener() {
            @Override
            public void onAlert(MessageAlert model) {
            }

            @Override
            public void updateUnreadCount(int unreadCount) {
                gameBadge.set(unreadCount);
            }
        });
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        Message earlier = new Message("100001@localhost", Message.Type.chat);
        earlier.setBody("are you there?");
        friend.sendPacket(earlier);
        // Both the stored count and the badge must reach 1, so the room is opened with exactly one
        // unread message.
        await("history", () -> MessageManager.getAllMessageUnreadCount(app()) == 1 && gameBadge.get() == 1);

        openRoom("100002", RoomType.Single);
        await("history row", () -> row("tvMsg", "are you there?") != null);
        assertEquals("Lee Seoyeon", ((TextView) find(row("tvMsg", "are you there?"), "tv_serder_name")).getText().toString());
        // Opening the room sends the friend a receipt with isAll set, after which nothing is
        // unread and the badge drops to 0.
        assertTrue(((ReceiptExtension) next(inbox, ReceiptExtension.ELEMENT_NAME, ReceiptExtension.NAMESPACE)
                .getExtension(ReceiptExtension.ELEMENT_NAME, ReceiptExtension.NAMESPACE)).isAll());
        assertEquals(0, MessageManager.getAllMessageUnreadCount(app()));
        await("the game's badge", () -> gameBadge.get() == 0);

        type("yes, here");
        assertEquals("yes, here", next(inbox, null, null).getBody());
        assertEquals("", ((EditText) find(room, "et_message")).getText().toString());
        // A delivered sent row shows its time and no longer shows its sending progress bar.
        await("sent row", () -> row("tvMsg_sned", "yes, here") != null && find(row("tvMsg_sned", "yes, here"), "tvTime_send").isShown());
        assertFalse(find(row("tvMsg_sned", "yes, here"), "pb_sending").isShown());

        Message reply = new Message("100001@localhost", Message.Type.chat);
        reply.setBody("great");
        friend.sendPacket(reply);
        await("received row", () -> row("tvMsg", "great") != null);
        ReceiptExtension receipt = (ReceiptExtension) next(inbox, ReceiptExtension.ELEMENT_NAME, ReceiptExtension.NAMESPACE)
                .getExtension(ReceiptExtension.ELEMENT_NAME, ReceiptExtension.NAMESPACE);
        // A message received while the room is open is answered with a receipt naming its packet
        // id, and so it never counts as unread.
        assertEquals(reply.getPacketID(), receipt.getPacketId());
        assertEquals(0, MessageManager.getAllMessageUnreadCount(app()));
    }

    @Test
    public void aFailedMessageIsResentAndAnotherDeleted() throws Exception {
        XMPPConnection friend = other("100003");
        PacketCollector inbox = friend.createPacketCollector(new PacketTypeFilter(Message.class));
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        openRoom("100003", RoomType.Single);
        // With the connection down and the access token emptied, both typed messages are expected
        // to fail and show their retry controls.
        ConnectionManager.getInstance(app()).disConnect();
        await("logout", () -> !ConnectionManager.getInstance(app()).isLogin());
        MessengerSDK.getInstance().getAccountModel(app()).setAccessToken("");

        type("first try");
        type("second try");
        await("failed rows", () -> row("tvMsg_sned", "first try") != null && find(row("tvMsg_sned", "first try"), "ll_retransfer").isShown()
                && row("tvMsg_sned", "second try") != null && find(row("tvMsg_sned", "second try"), "ll_retransfer").isShown());

        // Restoring the token and resetting the retry count lets the resend through btn_fail reach
        // the friend.
        MessengerSDK.getInstance().getAccountModel(app()).setAccessToken("token-100001");
        ConnectionManager.getInstance(app()).resetRetryCount();
        find(row("tvMsg_sned", "first try"), "btn_fail").performClick();
        assertEquals("first try", next(inbox, null, null).getBody());
        await("resent row", () -> find(row("tvMsg_sned", "first try"), "tvTime_send").isShown());

        // Deleting a failed message removes its row from the list and from the chat message table.
        find(row("tvMsg_sned", "second try"), "btn_del").performClick();
        await("deleted row", () -> row("tvMsg_sned", "second try") == null);
        assertEquals(0, count(provider().getChatMessageUri(), "message=?", "second try"));
    }

    /**
     * Tapping the item of the list whose cursor row has member_no memberNo.
     */
    private static void pick(ListView list, String memberNo) {
        // Only items that are cursors are compared; any other adapter item is skipped. The click
        // is made with a freshly built view, the item's position and its adapter id, and the test
        // fails when no row matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Cursor && memberNo.equals(((Cursor) item).getString(((Cursor) item).getColumnIndex("member_no")))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        fail(memberNo + " not listed");
    }

    /**
     * Only the list's current children are read, so rows scrolled out of view are not counted.
     * Children without a view of that id, or with the view hidden, are skipped.
     */
    private static List<String> shownTexts(ListView list, String id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = find(list.getChildAt(i), id);
            if (view != null && view.isShown()) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /**
     * A group room that another member creates with the user (100001) and 100003 in it.
     */
    private static String groupOf(XMPPConnection creator) {
        // The SET request lists the user and 100003, and the room's three members are those two
        // plus the creator.
        MegaGroupPacket create = new MegaGroupPacket();
        create.setType(IQ.Type.SET);
        create.setRosterModels(new ArrayList<RosterModel>(Arrays.asList(new RosterModel("100001", "Kim Minjun"), new RosterModel("100003", "Park Jiho"))));
        creator.sendPacket(create);
        String group = "account=? AND thread_type=?";
        String multi = String.valueOf(RoomType.Multi.getNumber());
        // Polls until the group room row is stored, then reads it once more to return its room_id.
        await("invited", () -> queryString(provider().getChatRoomUri(), "room_id", group, "100001", multi) != null);
        return queryString(provider().getChatRoomUri(), "room_id", group, "100001", multi);
    }

    @Test
    public void aGroupRoomShowsItsMembersIsRenamedGetsAMemberInvitedAndIsLeft() throws Exception {
        XMPPConnection creator = other("100002");
        PacketCollector inbox = creator.createPacketCollector(new PacketTypeFilter(Message.class));
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        String roomId = groupOf(creator);

        openRoom(roomId, RoomType.Multi);
        // Three members: the creator 100002, the user and 100003.
        await("member count", () -> "3".equals(((TextView) find(room, "tv_participant_count")).getText().toString()));
        find(room, "rl_title_text_layout").performClick();
        ListView members = find(room, "lv_member_list");
        await("members", () -> shownTexts(members, "tv_member_name").size() == 3);
        // The list must show three names, Lee Seoyeon and Park Jiho among them.
        assertTrue(shownTexts(members, "tv_member_name").containsAll(Arrays.asList("Lee Seoyeon", "Park Jiho")));

        find(room, "rb_room_name").performClick();
        ((EditText) find(room, "et_modify_room_name")).setText("Raid team");
        find(room, "btn_modfiy_room_name").performClick();
        await("renamed", () -> "Raid team".equals(queryString(provider().getChatRoomUri(), "thread_subject", "account=? AND room_id=?", "100001", roomId)));

        find(room, "rb_member").performClick();
        find(room, "btn_room_invite").performClick();
        ListView friends = find(room, "lv_invite_list");
        // The invite list must hold more than one item before a friend is picked.
        await("friends to invite", () -> friends.getAdapter().getCount() > 1);
        View invite = find(room, "msg_room_invite_view");
        // Both this wait and the invite-button wait let the slide animations end, so the taps act
        // on the final layout.
        await("invite page", () -> invite.isShown() && invite.getAnimation().hasEnded());
        pick(friends, "100007");
        View done = find(room, "ic_room_bottom_edit");
        await("invite button", () -> done.isShown() && done.getAnimation().hasEnded());
        done.performClick();
        // Inviting adds exactly one participant row for 100007, and the creator receives an
        // add-member extension.
        await("invited member", () -> count(provider().getParticipantUri(), "participant_room_id=? AND participant_member_no=?", roomId, "100007") == 1);
        assertNotNull(next(inbox, GroupRoomAddMemberExtension.ELEMENT_NAME, GroupRoomAddMemberExtension.NAMESPACE));

        find(room, "rl_title_text_layout").performClick();
        find(room, "btn_room_exit").performClick();
        // The exit confirmation opens in the newest window, and its right button confirms.
        View alert = lastWindow();
        await("exit alert", () -> find(alert, "btn_right").isShown());
        find(alert, "btn_right").performClick();
        // Leaving closes the room window, sends an exit-member extension and deletes the room's
        // row.
        await("left", () -> !windows().contains(room));
        assertNotNull(next(inbox, GroupRoomExitMemberExtension.ELEMENT_NAME, GroupRoomExitMemberExtension.NAMESPACE));
        assertNull(queryString(provider().getChatRoomUri(), "room_id", "account=? AND room_id=?", "100001", roomId));
    }

    @Test
    public void theUnknownMemberBannerAddsAFriendAndBlocksOne() throws Exception {
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        String subscription = "account=? AND member_no=?";
        openRoom("100004", RoomType.Single);
        // 100004 has no friend row yet, so the room shows the unknown-member banner. Adding sets
        // the roster subscription to "from" and hides the banner.
        await("banner", () -> find(room, "btn_add_unknown").isShown());
        find(room, "btn_add_unknown").performClick();
        await("added", () -> "from".equals(queryString(provider().getChatRosterUri(), "subscription", subscription, "100001", "100004")));
        await("banner hidden", () -> !find(room, "unknown_member_view").isShown());

        openRoom("100005", RoomType.Single);
        await("banner", () -> find(room, "btn_block_unknown").isShown());
        find(room, "btn_block_unknown").performClick();
        View alert = lastWindow();
        await("block alert", () -> find(alert, "btn_right").isShown());
        find(alert, "btn_right").performClick();
        // Blocking after the confirmation sets the subscription to "none" and closes the room.
        await("blocked", () -> "none".equals(queryString(provider().getChatRosterUri(), "subscription", subscription, "100001", "100005")));
        await("room closed", () -> !windows().contains(room));
    }

    private static Message helpRequest(String key, long timeLimit) {
        HelpMessageModel request = new HelpMessageModel();
        request.setType("action");
        request.setGameId("G001");
        request.setDesc("The boss is too strong");
        // The title is URL-encoded, and the card is expected to show it decoded as "Help me".
        request.setTitle("Help%20me");
        request.setTransactionKey(key);
        request.setSenderNicknameNO("13");
        request.setReceiverNicknameNO("11");
        request.setTimeLimit(timeLimit);
        Message message = new Message("100001@localhost", Message.Type.chat);
        message.addExtension(new HelpExtension(request, "action"));
        return message;
    }

    @Test
    public void aHelpRequestShowsItsCountdownAndIsAccepted() throws Exception {
        XMPPConnection friend = other("100002");
        PacketCollector inbox = friend.createPacketCollector(new PacketTypeFilter(Message.class));
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        openRoom("100002", RoomType.Single);

        // With a deadline ten minutes ahead, the countdown starts near 09:59. The pattern also
        // accepts 08:xx, to allow for the time spent before the card renders.
        friend.sendPacket(helpRequest("raid-1", System.currentTimeMillis() + 10 * 60 * 1000));
        await("countdown", () -> row("cm_received_help_htn_time", null) != null
                && ((TextView) find(row("cm_received_help_htn_time", null), "cm_received_help_htn_time")).getText().toString().matches("0[89]:[0-5]\\d"));
        View card = row("rl_received_help_layout", null);
        assertEquals("The boss is too strong", ((TextView) find(card, "tv_received_help_desc")).getText().toString());
        assertEquals("Help me", ((TextView) find(card, "tv_received_help_btn_title")).getText().toString());

        // Accepting sends a response carrying type "response", isAccept "yes" and the request's
        // transaction key.
        find(card, "rl_received_help_btn_layout").performClick();
        HelpExtension response = (HelpExtension) next(inbox, HelpExtension.ELEMENT_NAME, HelpExtension.NAMESPACE)
                .getExtension(HelpExtension.ELEMENT_NAME, HelpExtension.NAMESPACE);
        assertEquals("response", response.getHelpMessage().getType());
        assertEquals("yes", response.getHelpMessage().getIsAccept());
        assertEquals("raid-1", response.getHelpMessage().getTransactionKey());
        // Once accepted, the button shows the helpconfirm string and the countdown is hidden.
        await("accepted", () -> P.getString(app(), "roomgamemessage_ui_button_helpconfirm").equals(
                ((TextView) find(row("rl_received_help_layout", null), "tv_received_help_btn_title")).getText().toString()));
        assertFalse(find(row("rl_received_help_layout", null), "cm_received_help_htn_time").isShown());

        // the card's row, reused for a received image, shows the image alone
        Message image = new Message("100001@localhost", Message.Type.chat);
        image.addExtension(new FileExtension("image", "shot.png"));
        friend.sendPacket(image);
        await("image", () -> row("rl_received_image_layout", null) != null);
        ListView list = ((PullToRefreshListView) find(room, "lv_chat_bubble")).getRefreshableView();
        // The help card's view is passed as convertView for the image row's position. The reused
        // view must then hide the help layout.
        View reused = list.getAdapter().getView(list.getPositionForView(row("rl_received_image_layout", null)), row("rl_received_help_layout", null), list);
        assertEquals(View.GONE, find(reused, "rl_received_help_layout").getVisibility());
    }

    @Test
    public void membersJoiningAndLeavingAnOpenGroupRoomShowInIt() throws Exception {
        XMPPConnection creator = other("100002");
        XMPPConnection third = other("100003");
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        String roomId = groupOf(creator);
        openRoom(roomId, RoomType.Multi);
        TextView count = find(room, "tv_participant_count");
        await("members", () -> "3".equals(count.getText().toString()));

        MegaGroupPacket add = new MegaGroupPacket();
        add.setType(IQ.Type.SET);
        add.setMode(MegaGroupPacket.MODE_ADD);
        add.setRoomId(roomId);
        add.setRosterModels(new ArrayList<RosterModel>(Arrays.asList(new RosterModel("100004", "Choi Yuna"))));
        creator.sendPacket(add);
        // Adding 100004 raises the count to 4 and adds a guide row formatted from
        // roomsystenmessage_ui_label_in with "Choi Yuna".
        await("joined", () -> "4".equals(count.getText().toString()) && row("tv_guide", String.format(P.getString(app(), "roomsystenmessage_ui_label_in"), "Choi Yuna")) != null);
        MegaGroupPacket leave = new MegaGroupPacket();
        leave.setType(IQ.Type.SET);
        leave.setMode("del");
        leave.setRoomId(roomId);
        // Sent by 100003 itself, the "del" request removes Park Jiho: the count returns to 3 and
        // an exit guide row appears.
        third.sendPacket(leave);
        await("left", () -> "3".equals(count.getText().toString()) && row("tv_guide", String.format(P.getString(app(), "roomsystenmessage_ui_label_exit"), "Park Jiho")) != null);
    }

    @Test
    public void aMessageArrivingWhileTheListIsScrolledUpShowsTheUnwatchedBanner() throws Exception {
        XMPPConnection friend = other("100002");
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        for (int i = 0; i < 20; i++) {
            Message earlier = new Message("100001@localhost", Message.Type.chat);
            earlier.setBody("earlier " + i);
            friend.sendPacket(earlier);
        }
        await("history", () -> count(provider().getChatMessageUri(), "account=?", "100001") == 20);
        openRoom("100002", RoomType.Single);
        ListView list = ((PullToRefreshListView) find(room, "lv_chat_bubble")).getRefreshableView();
        await("at the end", () -> row("tvMsg", "earlier 19") != null);
        // Jumping to position 0 shows the oldest messages, so a newly arriving row is out of view.
        list.setSelection(0);
        await("scrolled up", () -> row("tvMsg", "earlier 0") != null);

        Message news = new Message("100001@localhost", Message.Type.chat);
        news.setBody("look down");
        friend.sendPacket(news);
        View banner = find(room, "un_watched_view");
        await("banner", () -> banner.isShown() && "look down".equals(((TextView) find(banner, "tv_unwatched_message")).getText().toString()));
        // While the banner shows the new message's text, no visible row holds it. Tapping the
        // banner scrolls down to it and hides the banner.
        assertNull(row("tvMsg", "look down"));
        find(banner, "ll_unwatched_banner").performClick();
        await("scrolled down", () -> !banner.isShown() && row("tvMsg", "look down") != null);
    }

    @Test
    public void aHelpRequestWhoseCountdownEndsTimesOutAndCannotBeAccepted() throws Exception {
        XMPPConnection friend = other("100002");
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        openRoom("100002", RoomType.Single);
        // A two-second deadline lets the countdown run out while the test waits.
        friend.sendPacket(helpRequest("soon", System.currentTimeMillis() + 2000));
        await("countdown", () -> row("cm_received_help_htn_time", null) != null);

        String timeout = P.getString(app(), "roomgamemessage_ui_button_timeout");
        // After the deadline the button shows the timeout string and the countdown view is gone.
        await("timed out", () -> row("tv_received_help_btn_title", timeout) != null && row("cm_received_help_htn_time", null) == null);
        find(row("tv_received_help_btn_title", timeout), "rl_received_help_btn_layout").performClick();
        // Idling the main looper runs any work the tap posted before the stored msg_attach is
        // checked for "<value>".
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(queryString(provider().getChatMessageUri(), "msg_attach", "account=?", "100001").contains("<value>"));
    }
}
