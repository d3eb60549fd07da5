/*
 * Exercises the messenger end to end under Robolectric. The SDK logs in as one member through its
 * service, and plain XMPP clients on the local test server act as the other members. Each test
 * drives the SDK or those clients, then runs the main looper until provider rows, unread counts or
 * collected packets show the result. Clients opened through other are listed so the After method
 * can disconnect them along with the SDK session before the next test.
 */
package com.fenvozo.messenger.manager;

import static com.fenvozo.messenger.TestSupport.app;
import static com.fenvozo.messenger.TestSupport.client;
import static com.fenvozo.messenger.TestSupport.count;
import static com.fenvozo.messenger.TestSupport.loginThroughSdk;
import static com.fenvozo.messenger.TestSupport.queryString;
import static com.fenvozo.messenger.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvozo.messenger.TestSupport.Result;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.MessengerListener;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.MessageType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SendState;
import com.fenvozo.messenger.xmpp.extension.ReceiptExtension;
import com.fenvozo.messenger.xmpp.extension.SenderExtension;
import com.fenvozo.messenger.xmpp.iq.MegaGroupPacket;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start and log in, roster and presence, 1:1 and group messages, alerts and friend changes, through
 * the SDK against the stand-in, with plain XMPP clients as the other users.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {

    /**
     * Holds each client opened through other, plus any added by hand, so logout disconnects them
     * all after every test.
     */
    private final List<XMPPConnection> clients = new ArrayList<XMPPConnection>();

    @After
    public void logout() {
        // Passes this test's clients to the shared logout, so no other member stays connected into
        // the next test.
        com.fenvozo.messenger.TestSupport.logout(clients);
    }

    private XMPPConnection other(String memberNo) throws Exception {
        XMPPConnection client = client(memberNo);
        clients.add(client);
        return client;
    }

    private static ProviderManager provider() {
        return ProviderManager.getInstance(app());
    }

    @Test
    public void loginStoresTheRosterWithTheFriendsPresence() throws Exception {
        // The friend is online before the SDK logs in, so its presence must arrive with the first
        // roster and set its status to 1.
        other("100002");
        loginThroughSdk("100001", "MG001", "G001", "Hero");

        // The test polls on status to give presence time to arrive after login, then reads the
        // other columns once.
        waitUntil("online friend", () -> "1".equals(queryString(provider().getChatRosterUri(), "status", "account=? AND member_no=?", "100001", "100002")));
        assertEquals("Lee Seoyeon", queryString(provider().getChatRosterUri(), "display_name", "account=? AND member_no=?", "100001", "100002"));
        assertEquals("p100002", queryString(provider().getChatRosterUri(), "profile_url", "account=? AND member_no=?", "100001", "100002"));
        // Member 100003 is in the roster but never connects in this test, so its status is stored
        // as 0.
        assertEquals("0", queryString(provider().getChatRosterUri(), "status", "account=? AND member_no=?", "100001", "100003"));
        // The friend's character is stored per resource, keyed by account, member and the game id
        // G001 as the resource id.
        assertEquals("Archer", queryString(provider().getResouceInfoUri(), "character_name", "account=? AND memberno=? AND resource_id=?", "100001", "100002", "G001"));
        // The friend check answers from the roster for member 100007, who is not connected here.
        assertTrue(RosterManager.getInstance().isCurrentAccountFriend("100001", "100007"));
    }

    @Test
    public void chatMessagesGoOutAndComeInCountedUnreadAndAlerted() throws Exception {
        final List<MessageAlert> alerts = new CopyOnWriteArrayList<MessageAlert>();
        // The listener is set before login so the incoming message reaches it. updateUnreadCount
        // is left empty because only alerts are checked.
        MessengerSDK.getInstance().setInternalAlertListener(new MessengerListener() {
            @Override
            public void onAlert(MessageAlert model) {
                alerts.add(model);
            }

            @Override
            public void updateUnreadCount(int unreadCount) {
            }
        });
        XMPPConnection friend = other("100002");
        PacketCollector inbox = friend.createPacketCollector(new PacketTypeFilter(Message.class));
        loginThroughSdk("100001", "MG001", "G001", "Hero");

        // The recipient list is member numbers, each followed by a comma.
        ConnectionManager.getInstance(app()).sendMessagePacket("100002", "hello", "100002,", RoomType.Single);
        Message received = (Message) inbox.nextResult(10000);
        assertEquals("hello", received.getBody());
        // The SDK's resource is the market game id given at login, MG001.
        assertEquals("100001@localhost/MG001", received.getFrom());
        // The row is looked up by the packet id the friend received, so the stored message id
        // equals the XMPP packet id.
        waitUntil("sent state", () -> String.valueOf(SendState.Sended.getNumber()).equals(
                queryString(provider().getChatMessageUri(), "msg_send_state", "msgId=?", received.getPacketID())));

        Message reply = new Message("100001@localhost", Message.Type.chat);
        reply.setBody("hi back");
        friend.sendPacket(reply);
        // The store is read right after the alert. By then the message, an unread count of 1 and
        // the room's last message must all be in place.
        waitUntil("alert", () -> alerts.size() == 1);
        assertEquals("hi back", queryString(provider().getChatMessageUri(), "message", "account=? AND msg_from=?", "100001", "100002"));
        assertEquals(1, MessageManager.getAllMessageUnreadCount(app()));
        assertEquals("100002", alerts.get(0).getRoomId());
        assertEquals(RoomType.Single, alerts.get(0).getRoomType());
        // The alert carries the unread total across all rooms, which is 1 with this single
        // message.
        assertEquals(1, alerts.get(0).getCurrentUnreadAllCount());
        assertEquals("hi back", queryString(provider().getChatRoomUri(), "last_msg", "account=? AND room_id=?", "100001", "100002"));
    }

    @Test
    public void groupRoomMessagesAndMembersComingAndLeaving() throws Exception {
        XMPPConnection second = other("100002");
        XMPPConnection third = other("100003");
        PacketCollector inbox = second.createPacketCollector(new PacketTypeFilter(Message.class));
        // Before this device logs in, the player makes a room and writes in it from his tablet.
        XMPPConnection tablet = client("100001", "tablet");
        // Added by hand so the tablet is disconnected after the test like the others.
        clients.add(tablet);
        MegaGroupPacket create = new MegaGroupPacket();
        create.setType(IQ.Type.SET);
        create.setRosterModels(new ArrayList<RosterModel>(Arrays.asList(new RosterModel("100002", "Lee Seoyeon"))));
        // With no mode set, the packet creates a room with the listed member. The room's id is
        // learned from the first message that member receives.
        tablet.sendPacket(create);
        // The room id is the user part of that first message's sender address.
        String tabletRoomId = StringUtils.parseName(inbox.nextResult(10000).getFrom());
        Message fromTablet = new Message(tabletRoomId + "@localhost", Message.Type.groupchat);
        fromTablet.setBody("Hello from my tablet");
        tablet.sendPacket(fromTablet);
        // The SDK logs in only after the tablet wrote, so the message can reach it only through
        // the history fetched at login.
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        // the room comes with its history at login, and the player's own message stands as sent
        waitUntil("own message from the history", () -> "100001".equals(queryString(provider().getChatMessageUri(), "msg_from", "message=?", "Hello from my tablet")));
        assertEquals(tabletRoomId, queryString(provider().getChatMessageUri(), "msg_to", "message=?", "Hello from my tablet"));

        // Creation answers through the listener with the new room id; await fails the test on an
        // error code.
        Result<String> created = new Result<String>();
        RoomManager.getInstance().reqCreateGroupRoom(app(), new ArrayList<RosterModel>(Arrays.asList(
                new RosterModel("100002", "Lee Seoyeon"), new RosterModel("100003", "Park Jiho"))), created, null);
        String roomId = created.await("group room");
        assertNotNull(roomId);

        ConnectionManager.getInstance(app()).sendMessagePacket(roomId, "hello all", "100002,100003,", RoomType.Multi);
        Message delivered = null;
        // The tablet's message and other earlier group traffic may come first. Packets are
        // therefore read until the body matches, or until ten seconds pass with nothing new.
        for (Message m = (Message) inbox.nextResult(10000); m != null; m = (Message) inbox.nextResult(10000)) {
            if ("hello all".equals(m.getBody())) {
                delivered = m;
                break;
            }
        }
        assertNotNull(delivered);
        assertEquals(Message.Type.groupchat, delivered.getType());
        // The sender extension names the member who wrote, since the message arrives from the
        // room's address.
        assertEquals("100001", ((SenderExtension) delivered.getExtension(SenderExtension.ELEMENT_NAME, SenderExtension.NAMESPACE)).getSenderMemberNo());

        MegaGroupPacket add = new MegaGroupPacket();
        add.setType(IQ.Type.SET);
        add.setMode(MegaGroupPacket.MODE_ADD);
        add.setRoomId(roomId);
        add.setRosterModels(new ArrayList<RosterModel>(Arrays.asList(new RosterModel("100004", "Choi Yuna"))));
        // One member adds a fourth member, and another leaves with mode del; both changes reach
        // the SDK as rows stored under the room.
        second.sendPacket(add);
        MegaGroupPacket leave = new MegaGroupPacket();
        leave.setType(IQ.Type.SET);
        leave.setMode("del");
        leave.setRoomId(roomId);
        third.sendPacket(leave);

        // Member changes are stored as messages from the room id. The added member is stored as an
        // InMsg row and the leaver as an OutMsg row, each in msg_attach. The wait is for both
        // rows.
        waitUntil("member rows", () -> count(provider().getChatMessageUri(), "account=? AND msg_from=? AND msg_message_type IN (?,?)",
                "100001", roomId, String.valueOf(MessageType.InMsg.getNumber()), String.valueOf(MessageType.OutMsg.getNumber())) == 2);
        assertEquals("100004", queryString(provider().getChatMessageUri(), "msg_attach", "msg_from=? AND msg_message_type=?", roomId, String.valueOf(MessageType.InMsg.getNumber())));
        assertEquals("100003", queryString(provider().getChatMessageUri(), "msg_attach", "msg_from=? AND msg_message_type=?", roomId, String.valueOf(MessageType.OutMsg.getNumber())));
        // The leaver is also removed from the room's participant rows.
        assertEquals(0, count(provider().getParticipantUri(), "participant_room_id=? AND participant_member_no=?", roomId, "100003"));
    }

    @Test
    public void addBlockAndRemoveFriendChangeTheStoredSubscription() throws Exception {
        XMPPConnection jung = other("100005");
        loginThroughSdk("100004", "MG001", "G001", "Paladin");
        String subscription = "account=? AND member_no=?";

        // Each step uses an anonymous Result whose initializer passes itself as the listener and
        // awaits, so an error code fails the test at that step.
        new Result<String>() {{
            RosterManager.getInstance().addFriend(app(), "100005", "G001", this, false, null);
            await("add friend");
        }};
        // Adding stores subscription from; blocking then sets none.
        assertEquals("from", queryString(provider().getChatRosterUri(), "subscription", subscription, "100004", "100005"));

        new Result<Boolean>() {{
            RosterManager.getInstance().blockFriend(app(), new ArrayList<String>(Arrays.asList("100005")), this, false, null);
            await("block");
        }};
        assertEquals("none", queryString(provider().getChatRosterUri(), "subscription", subscription, "100004", "100005"));
        Message afterBlock = new Message("100004@localhost", Message.Type.chat);
        afterBlock.setBody("after the block");
        // Sent while blocked, this message must never be stored.
        jung.sendPacket(afterBlock);
        RosterPacket rosterGet = new RosterPacket();
        // The server answers this roster get only after handling the message sent before it, so
        // the reply shows the blocked message was processed before the removal begins.
        PacketCollector handled = jung.createPacketCollector(new PacketIDFilter(rosterGet.getPacketID()));
        jung.sendPacket(rosterGet);
        assertNotNull("the stand-in handles Jung's message before the removal", handled.nextResult(10000));

        new Result<Boolean>() {{
            RosterManager.getInstance().removeFriend(app(), new ArrayList<String>(Arrays.asList("100005")), this, false, null);
            await("remove");
        }};
        // Removing stores subscription remove, and the member's messages are accepted again, as
        // the next send shows.
        assertEquals("remove", queryString(provider().getChatRosterUri(), "subscription", subscription, "100004", "100005"));
        Message afterRemove = new Message("100004@localhost", Message.Type.chat);
        afterRemove.setBody("after the removal");
        jung.sendPacket(afterRemove);
        waitUntil("a message after the removal", () -> count(provider().getChatMessageUri(), "message=?", "after the removal") == 1);
        // Checked only after the later message is stored, which gives the blocked one time to
        // appear if it had been accepted.
        assertEquals(0, count(provider().getChatMessageUri(), "message=?", "after the block"));
    }

    @Test
    public void receiptsTakeReadersOutOfTheUnreadListAndOpeningARoomReadsIt() throws Exception {
        XMPPConnection friend = other("100007");
        PacketCollector inbox = friend.createPacketCollector(new PacketTypeFilter(Message.class));
        loginThroughSdk("100001", "MG002", "G002", "Sprout");

        ConnectionManager.getInstance(app()).sendMessagePacket("100007", "are you there", "100007,", RoomType.Single);
        Message sent = (Message) inbox.nextResult(10000);
        Message receipt = new Message("100001@localhost", Message.Type.chat);
        // A receipt carrying the reader and a time empties the message's unread user list.
        receipt.addExtension(new ReceiptExtension(sent.getPacketID(), "100001", System.currentTimeMillis(), false));
        friend.sendPacket(receipt);
        waitUntil("read", () -> "".equals(queryString(provider().getChatMessageUri(), "unread_userlist", "msgId=?", sent.getPacketID())));
        // a standard receipt has no timestamp
        ConnectionManager.getInstance(app()).sendMessagePacket("100007", "still there?", "100007,", RoomType.Single);
        Message second = (Message) inbox.nextResult(10000);
        Message standard = new Message("100001@localhost", Message.Type.chat);
        // The override sends a bare receipts element with only the id, so the SDK must handle a
        // receipt without reader or time.
        standard.addExtension(new ReceiptExtension(second.getPacketID(), null, 0, false) {
            @Override
            public String toXML() {
                return "<received xmlns=\"urn:xmpp:receipts\" id=\"" + getPacketId() + "\"/>";
            }
        });
        friend.sendPacket(standard);
        waitUntil("read by a standard receipt", () -> "".equals(queryString(provider().getChatMessageUri(), "unread_userlist", "msgId=?", second.getPacketID())));

        Message incoming = new Message("100001@localhost", Message.Type.chat);
        incoming.setBody("yes");
        friend.sendPacket(incoming);
        // The friend's reply makes one unread message, which the read-all below brings back to 0.
        waitUntil("unread", () -> MessageManager.getAllMessageUnreadCount(app()) == 1);
        // the receipt carries the message's id as it came, whatever its characters
        ConnectionManager.getInstance(app()).sendReceipt("100007", RoomType.Single, "yes&<1>", "100007", 1000, false);
        assertEquals("yes&<1>", ((ReceiptExtension) inbox.nextResult(10000).getExtension(ReceiptExtension.ELEMENT_NAME, ReceiptExtension.NAMESPACE)).getPacketId());
        // Marking the room read clears the unread count and sends a receipt with the all flag,
        // which the loop below looks for.
        MessageManager.updateAllMesageReadCount(app(), "100007");
        assertEquals(0, MessageManager.getAllMessageUnreadCount(app()));
        ReceiptExtension readAll = null;
        // Packets without a receipt extension are skipped. The loop stops at the first receipt, or
        // when ten seconds pass without a packet.
        for (Message m = (Message) inbox.nextResult(10000); m != null && readAll == null; m = (Message) inbox.nextResult(10000)) {
            readAll = (ReceiptExtension) m.getExtension(ReceiptExtension.ELEMENT_NAME, ReceiptExtension.NAMESPACE);
        }
        assertTrue(readAll.isAll());
    }

    @Test
    public void aMessageThatCouldNotBeSentFailsAndIsResent() throws Exception {
        XMPPConnection friend = other("100003");
        PacketCollector inbox = friend.createPacketCollector(new PacketTypeFilter(Message.class));
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        // The session is ended and the access token blanked, so the send below cannot log in again
        // and its row ends in Fail.
        ConnectionManager.getInstance(app()).disConnect();
        waitUntil("logout", () -> !ConnectionManager.getInstance(app()).isLogin());
        MessengerSDK.getInstance().getAccountModel(app()).setAccessToken("");

        ConnectionManager.getInstance(app()).sendMessagePacket("100003", "lost?", "100003,", RoomType.Single);
        String fail = String.valueOf(SendState.Fail.getNumber());
        waitUntil("failed", () -> fail.equals(queryString(provider().getChatMessageUri(), "msg_send_state", "message=?", "lost?")));

        // The token is restored and the retry count reset before the resend, which reconnects and
        // sends the stored message.
        MessengerSDK.getInstance().getAccountModel(app()).setAccessToken("token-100001");
        ConnectionManager.getInstance(app()).resetRetryCount();
        String packetId = queryString(provider().getChatMessageUri(), "msgId", "message=?", "lost?");
        // The resend reuses the stored packet id, so the friend receives the same id the failed
        // row kept.
        ConnectionManager.getInstance(app()).reSendMessage(packetId, "100003,");
        Message received = (Message) inbox.nextResult(10000);
        assertEquals("lost?", received.getBody());
        assertEquals(packetId, received.getPacketID());
        waitUntil("sent", () -> String.valueOf(SendState.Sended.getNumber()).equals(
                queryString(provider().getChatMessageUri(), "msg_send_state", "msgId=?", packetId)));
    }

    @Test
    public void pausedGameDisconnectsAfterThreeMinutes() {
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        // Pausing makes the SDK start its service with a new intent. Building the service from
        // that intent with start id 2 delivers the pause.
        MessengerSDK.getInstance().onPause(app());
        org.robolectric.Robolectric.buildService(com.fenvozo.messenger.service.MessengerService.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 2);

        // The looper clock moves two minutes, when the session must still be up, then one more,
        // after which the disconnect must follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(ConnectionManager.getInstance(app()).isLogin());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitUntil("disconnect", () -> !ConnectionManager.getInstance(app()).isLogin());
        assertFalse(ConnectionManager.getInstance(app()).isLogin());
    }
}
