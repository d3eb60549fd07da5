/*
 * Drives the messenger's main screen in Robolectric after an SDK login and checks the results in
 * the UI, in the content provider and in the packets that peers receive. Peers connected as
 * separate XMPP clients send chats and group packets that set up rooms. The test then clicks views
 * that it finds by resource name. Its static helpers are shared with FriendPickerRulesTest. Waits
 * go through until, which advances the main looper by 100 ms before each check, and every click
 * ends with settle, so delayed UI steps finish. Each client opened by other is handed to the
 * logout step after the test.
 */
package com.fenvozo.messenger.view;

import static com.fenvozo.messenger.TestSupport.app;
import static com.fenvozo.messenger.TestSupport.client;
import static com.fenvozo.messenger.TestSupport.count;
import static com.fenvozo.messenger.TestSupport.loginThroughSdk;
import static com.fenvozo.messenger.TestSupport.queryString;
import static com.fenvozo.messenger.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.messenger.TestSupport.Result;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.manager.GameListInfoManager;
import com.fenvozo.messenger.manager.RoomManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.xmpp.iq.MegaGroupPacket;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The main screen opened from the SDK against the stand-in, used by clicking its views: the room
 * list, opening, making and leaving rooms, person search, recommendations, blocked friends and
 * the profile popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandler.class)
public class MainScreenTest {

    private final List<XMPPConnection> clients = new ArrayList<XMPPConnection>();

    @After
    public void logout() {
        com.fenvozo.messenger.TestSupport.logout(clients);
    }

    @Test
    public void theMainScreenOpensFromTheSdkAndListsTheRooms() throws Exception {
        // Lee writes to 100001 before the login, and the row for Lee must then show that last
        // message.
        say(other("100002"), "100001", "see you at the castle");
        loginThroughSdk("100001", "MG001", "G001", "Hero");

        View row = rowWith(list(open(), "lv_chat_list"), "Lee Seoyeon");

        assertTrue(hasText(row, "see you at the castle"));
    }

    @Test
    public void aRoomOpensFromTheList() throws Exception {
        say(other("100002"), "100001", "see you at the castle");
        loginThroughSdk("100001", "MG001", "G001", "Hero");

        clickRow(list(open(), "lv_chat_list"), "Lee Seoyeon");

        until("the room", () -> window(MessengerChatRoomView.class) != null);
        // For a one-to-one room the current room id is the peer's member number, here 100002.
        assertEquals("100002", RoomManager.getInstance().getCurrentConversationRoomId());
    }

    @Test
    public void twoFriendsPickedInTheInviteViewMakeAGroupRoomOnTheServer() throws Exception {
        // The collector is created before any action, so Lee's group-room notice is caught
        // whenever it arrives.
        PacketCollector leeInbox = other("100002").createPacketCollector(new PacketTypeFilter(Message.class));
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        ListView friends = openInviteView(open());

        clickRow(friends, "Lee Seoyeon");
        clickRow(friends, "Park Jiho");
        click(window(MessengerMainView.class), "ic_room_bottom_edit");

        until("the group room", () -> window(MessengerChatRoomView.class) != null);
        String roomId = RoomManager.getInstance().getCurrentConversationRoomId();
        assertTrue(roomId.startsWith("grp"));
        // thread_type is stored as the RoomType number in text form, so the expected value is
        // built with String.valueOf.
        assertEquals(String.valueOf(RoomType.Multi.getNumber()), queryString(provider().getChatRoomUri(), "thread_type", "account=? AND room_id=?", "100001", roomId));
        // The create notice comes from the new room's own address, the room id plus @localhost.
        assertEquals(roomId + "@localhost", notice(leeInbox, "smilegate.manager.groupRoom.create").getFrom());
    }

    @Test
    public void oneFriendPickedInTheInviteViewOpensA1to1Room() {
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        ListView friends = openInviteView(open());
        // Lee, a friend through the game being played, shows its icon (the stand-in's), not the generic one
        ImageView leesGame = (ImageView) rowWith(friends, "Lee Seoyeon").findViewById(P.getIdsId(app(), "iv_resouce"));
        // The icon is set once it has loaded, so it is polled for before the resource ids are
        // compared.
        until("Lee's game icon", () -> leesGame.getDrawable() != null);
        // getCreatedFromResId tells which resource built the drawable, so this fails if the row
        // fell back to the generic icon.
        assertNotEquals(P.getDrawableId(app(), "ic_stove"), shadowOf(leesGame.getDrawable()).getCreatedFromResId());

        clickRow(friends, "Park Jiho");
        click(window(MessengerMainView.class), "ic_room_bottom_edit");

        until("the room", () -> window(MessengerChatRoomView.class) != null);
        // A single pick opens a one-to-one room whose id is the friend's member number, 100003,
        // and the provider records it as RoomType.Single.
        assertEquals("100003", RoomManager.getInstance().getCurrentConversationRoomId());
        assertEquals(String.valueOf(RoomType.Single.getNumber()), queryString(provider().getChatRoomUri(), "thread_type", "account=? AND room_id=?", "100001", "100003"));
    }

    @Test
    public void roomsAreLeftInEditMode() throws Exception {
        XMPPConnection lee = other("100002");
        PacketCollector leeInbox = lee.createPacketCollector(new PacketTypeFilter(Message.class));
        // Lee chats with Knight (100008) and sends a MegaGroupPacket with Knight and Park, so
        // Knight has one one-to-one room and one group room before logging in.
        say(lee, "100008", "see you at the castle");
        MegaGroupPacket group = new MegaGroupPacket();
        group.setType(IQ.Type.SET);
        group.setRosterModels(new ArrayList<RosterModel>(Arrays.asList(new RosterModel("100008", "Han Eunji"), new RosterModel("100003", "Park Jiho"))));
        lee.sendPacket(group);
        loginThroughSdk("100008", "MG001", "G001", "Knight");
        MessengerMainView main = open();
        ListView rooms = list(main, "lv_chat_list");
        // Both rows must also exist as child views, because the loop below clicks getChildAt(i),
        // which is null for a row that is not laid out.
        until("the 1:1 and the group room", () -> rows(rooms) == 2 && rooms.getChildCount() >= 2);

        click(main, "bt_title_right_edit");
        click(main, "btn_exit_room");
        // In leave mode each click marks a room; position i matches child index i only because the
        // list has not been scrolled.
        for (int i = 0; i < rows(rooms); i++) {
            rooms.performItemClick(rooms.getChildAt(i), i, rooms.getItemIdAtPosition(i));
        }
        settle();
        click(main, "ic_bottom_exit");
        // Confirming with the alert's right button leaves every marked room.
        click(window(MessengerAlert.class), "btn_right");

        // Both rooms of 100008 must leave the provider before the list empties.
        until("no rooms", () -> count(provider().getChatRoomUri(), "account=?", "100008") == 0);
        until("an empty list", () -> rows(rooms) == 0);
        // Leaving the group room sends Lee a del notice from the room's address, which starts with
        // grp.
        assertTrue(notice(leeInbox, "smilegate.manager.groupRoom.del").getFrom().startsWith("grp"));
    }

    @Test
    @Config(qualifiers = "h180dp")
    public void editModeKeepsTheRoomListWhereItIsScrolled() throws Exception {
        say(other("100002"), "100001", "see you at the castle");
        say(other("100003"), "100001", "ready?");
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        MessengerMainView main = open();
        ListView rooms = list(main, "lv_chat_list");
        until("two rooms", () -> rows(rooms) >= 2 && rooms.getChildCount() >= 2);
        rooms.setSelection(1);
        until("scrolled down", () -> rooms.getFirstVisiblePosition() == 1);

        click(main, "bt_title_right_edit");
        click(main, "btn_exit_room");
        // Checked right after entering leave mode, with no further waiting, so the list has to
        // keep its scroll position through the mode switch.
        assertEquals(1, rooms.getFirstVisiblePosition());
    }

    @Test
    public void aPersonSearchListsTheMatchingUsersAndOneIsAddedAsFriend() {
        loginThroughSdk("100005", "MG003", "G003", "Drift");
        // Waits until the game list maps MG001 to G001 before the screen opens.
        until("the game list", () -> "G001".equals(GameListInfoManager.getInstance().marketIdToGameId("MG001")));
        MessengerMainView main = open();
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = network.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // With mobile network info removed, the first search fails, and the test waits until its
        // progress spinner is GONE, so a failed search does not leave the spinner showing. The
        // saved info is restored before the next search.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        ListView failed = search(main, "Kang");
        until("the failed search's spinner gone", () -> failed.findViewById(P.getIdsId(app(), "pb_progress_circle")) != null
                && failed.findViewById(P.getIdsId(app(), "pb_progress_circle")).getVisibility() == View.GONE);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);

        ListView results = search(main, "ch");

        // The query "ch" matches exactly two users here: Lee Seoyeon and Choi Yuna.
        until("two results", () -> rows(results) == 2);
        rowWith(results, "Lee Seoyeon");
        assertTrue(hasText(rowWith(results, "Choi Yuna"), "Star Knights -"));
        click(rowWith(results, "Choi Yuna"), "btn_add_friend");
        // Adding Choi (100004) stores a roster row whose subscription is "from".
        until("the new friend", () -> "from".equals(queryString(provider().getChatRosterUri(), "subscription", "account=? AND member_no=?", "100005", "100004")));

        // Tapping the face of a result opens the profile, and its name label is polled for.
        click(rowWith(results, "Lee Seoyeon"), "iv_friend_cell_face");
        until("Lee's profile", () -> "Lee Seoyeon".equals(profileName(main)));
    }

    @Test
    public void aFriendIsAddedFromTheRecommendations() {
        loginThroughSdk("100008", "MG001", "G001", "Knight");
        MessengerMainView main = open();
        click(main, "bt_main_tab_search");
        ListView recommended = list(main, "lv_recommend");

        until("recommendations", () -> rows(recommended) > 0);
        // The first item after the header views; its member number comes from the tag under
        // ids_memberno and its name from tv_nickname.
        View first = recommended.getChildAt(recommended.getHeaderViewsCount());
        String memberNo = (String) first.getTag(P.getIdsId(app(), "ids_memberno"));
        String name = ((TextView) first.findViewById(P.getIdsId(app(), "tv_nickname"))).getText().toString();
        click(first, "rl_face_area");
        until("the profile", () -> name.equals(profileName(main)));
        click(first, "rl_add_freind");

        until("the new friend", () -> "from".equals(queryString(provider().getChatRosterUri(), "subscription", "account=? AND member_no=?", "100008", memberNo)));
        // Once added, the member's row is gone from the recommend table of account 100008.
        until("out of the recommendations", () -> count(provider().getChatRecommendUri(), "account=? AND memeber_no=?", "100008", memberNo) == 0);
    }

    @Test
    public void aBlockedFriendIsUnblocked() {
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        // the user blocks a friend once the login has stored the roster, which would otherwise write the friend back
        until("the stored friend", () -> "from".equals(queryString(provider().getChatRosterUri(), "subscription", "account=? AND member_no=?", "100001", "100007")));
        // Same blocking pattern as in FriendPickerRulesTest: the Result is the callback, and await
        // is called with the label "block".
        new Result<Boolean>() {{
            RosterManager.getInstance().blockFriend(app(), new ArrayList<String>(Arrays.asList("100007")), this, false, null);
            await("block");
        }};
        MessengerMainView main = open();

        click(main, "bt_main_tab_block");
        clickRow(list(main, "lv_unblock_list"), "가나다");
        // Unblocking the selected friend turns the roster subscription of 100007 into "remove".
        click(main, "rl_unblock_right_create");

        until("unblocked", () -> "remove".equals(queryString(provider().getChatRosterUri(), "subscription", "account=? AND member_no=?", "100001", "100007")));
    }

    @Test
    public void theProfilePopupShowsAMembersGames() {
        loginThroughSdk("100005", "MG003", "G003", "Drift");
        until("the game list", () -> "G001".equals(GameListInfoManager.getInstance().marketIdToGameId("MG001")));
        MessengerMainView main = open();

        clickRow(search(main, "Kang"), "Kang Sora");

        ListView games = list(main, "lv_main_profile_games");
        // Kang Sora's profile lists two games, each row naming the character and the game.
        until("the games", () -> rows(games) == 2);
        assertEquals("Kang Sora", profileName(main));
        assertTrue(hasText(rowWith(games, "Rogue"), "Star Knights"));
        assertTrue(hasText(rowWith(games, "Daisy"), "Puzzle Garden"));
    }

    // ------------------------------------------------------------------ what a user does

    private XMPPConnection other(String memberNo) throws Exception {
        // client opens a connection as the given member, and it is recorded so it gets logged out
        // after the test.
        XMPPConnection client = client(memberNo);
        clients.add(client);
        return client;
    }

    private static void say(XMPPConnection from, String to, String text) {
        Message message = new Message(to + "@localhost", Message.Type.chat);
        message.setBody(text);
        from.sendPacket(message);
    }

    /** The next group room notice of the kind in the inbox (receipts kept for the client may come first). */
    private static Message notice(PacketCollector inbox, String namespace) {
        // nextResult waits up to 10000 ms, and the loop passes over messages without a room
        // extension in the given namespace.
        Message message = (Message) inbox.nextResult(10000);
        while (message.getExtension("room", namespace) == null) {
            message = (Message) inbox.nextResult(10000);
        }
        return message;
    }

    /** The game's Activity opens the messenger through the SDK. */
    static MessengerMainView open() {
        // A plain Activity plays the game's part and is passed to openMessenger, and then the main
        // view is looked up among the window views.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MessengerSDK.getInstance().openMessenger(game, null);
        MessengerMainView main = window(MessengerMainView.class);
        assertNotNull(main);
        return main;
    }

    /** Edit, then new chat: the invite view's friend list once it is shown. */
    static ListView openInviteView(MessengerMainView main) {
        click(main, "bt_title_right_edit");
        // Edit mode first, then the create-room button, which opens the invite view.
        click(main, "btn_create_room");
        MessengerInviteRoomView invite = (MessengerInviteRoomView) main.findViewById(P.getIdsId(app(), "main_invite_view"));
        // isShow is polled because the invite view fills its list from a query that finishes on
        // the main looper.
        until("the invite view", () -> invite.isShow());
        return list(main, "lv_invite_list");
    }

    /** The search tab: types the text and taps search; the result list. */
    static ListView search(MessengerMainView main, String text) {
        click(main, "bt_main_tab_search");
        ((EditText) main.findViewById(P.getIdsId(app(), "et_recommend_search"))).setText(text);
        click(main, "ib_search");
        // The result list is the refreshable view inside the PullToRefreshListView, so row helpers
        // work on a plain ListView.
        return ((PullToRefreshListView) main.findViewById(P.getIdsId(app(), "lv_search"))).getRefreshableView();
    }

    static <T extends View> T window(Class<T> type) {
        // Returns the last match in the order getWindowViews gives, or null when no window view is
        // of that type.
        T found = null;
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (type.isInstance(view)) {
                found = type.cast(view);
            }
        }
        return found;
    }

    private static String profileName(MessengerMainView main) {
        return ((TextView) main.findViewById(P.getIdsId(app(), "tv_main_profile_name"))).getText().toString();
    }

    static ListView list(View root, String id) {
        return (ListView) root.findViewById(P.getIdsId(app(), id));
    }

    static void click(View root, String id) {
        View view = root.findViewById(P.getIdsId(app(), id));
        // performClick returns false when no listener handled the click, so the assertion fails on
        // a view that does nothing.
        assertTrue(id + " clicked", view.performClick());
        settle();
    }

    static void clickRow(ListView list, String text) {
        View row = rowWith(list, text);
        int index = list.indexOfChild(row);
        // The position is the adapter position: the child index plus the first visible position.
        // For example, child 2 with first visible position 3 gives position 5.
        list.performItemClick(row, list.getFirstVisiblePosition() + index, list.getItemIdAtPosition(list.getFirstVisiblePosition() + index));
        settle();
    }

    /** The row of the list that shows the text, once it is laid out. */
    static View rowWith(ListView list, String text) {
        // Polls until a laid-out child shows the text, then searches again and returns that first
        // matching child.
        until("a row with " + text, () -> find(list, text) != null);
        return find(list, text);
    }

    private static View find(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Rows the list shows from its adapter, headers and footers left out. */
    static int rows(ListView list) {
        // For example, an adapter count of 5 with one header and one footer gives 3 rows; a list
        // with no adapter counts as 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static boolean hasText(View view, String text) {
        // Only TextViews that are shown count, and the text must match exactly, so hidden labels
        // and partial text never match.
        if (view instanceof TextView && view.isShown()) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper as time goes on, so animations and delayed steps finish. */
    static void settle() {
        // Advances 700 ms of main-looper time, running tasks posted or delayed within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    static void until(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            // Each check first advances the main looper by 100 ms, so posted and delayed UI work
            // runs between polls; waitUntil decides how long the polling lasts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static ProviderManager provider() {
        return ProviderManager.getInstance(app());
    }
}
