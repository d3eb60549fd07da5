/*
 * Runs the example game end to end as a Robolectric test, with two extra XMPP connections from
 * TestSupport.client for members 100002 and 100003. Both write to the player, member 100001, and
 * the first also sends a group-room IQ naming the player and the second member. The game activity
 * is set up and the service it asked to start is created by hand. The test then polls until
 * ConnectionManager reports a login, clicks the game's button, and looks up the messenger's views
 * among all window views. It waits for the room list and then a chat room to fill, and draws each
 * to a PNG through save. The main looper only advances when the test idles it, so every wait also
 * runs the UI work that was posted.
 */
package com.fenvozo.example;

import static com.fenvozo.messenger.TestSupport.client;
import static com.fenvozo.messenger.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.service.MessengerService;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.view.MessengerChatRoomView;
import com.fenvozo.messenger.view.MessengerMainView;
import com.fenvozo.messenger.xmpp.iq.MegaGroupPacket;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the example game under Robolectric against the stand-in: two friends have written to the
 * player and one made a group room with the player, the game starts, its button opens the
 * messenger, and what the screen shows once the rooms are listed goes to target/example-main.png;
 * then Lee's room opens, the player and Lee exchange a message, and the room goes to
 * target/example-chatroom.png.
 * <p>
 * mvn test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleRun {

    @Test
    public void openTheMessengerAndSaveTheScreen() throws Exception {
        XMPPConnection lee = client("100002");
        XMPPConnection park = client("100003");
        send(lee, "Ready for the raid tonight?");
        send(park, "Thanks for the tulips!");
        // A SET IQ that lists the player and member 100003. The two chats and this group make up
        // the three rooms that the list wait below counts.
        MegaGroupPacket group = new MegaGroupPacket();
        group.setType(IQ.Type.SET);
        group.setRosterModels(new ArrayList<RosterModel>(Arrays.asList(new RosterModel("100001", "Kim Minjun"), new RosterModel("100003", "Park Jiho"))));
        lee.sendPacket(group);

        // setup() runs create, start and resume, so the account is set and the SDK's onResume has
        // run before the started service is looked up.
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The device's part: start the service the SDK asked for.
        Robolectric.buildService(MessengerService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Login runs on ConnectionManager's worker thread, so the test can only poll isLogin until
        // it turns true.
        waitUntil("login", () -> ConnectionManager.getInstance(game).isLogin());

        ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The messenger is added as a window of its own, not inside the activity's content, so it
        // is searched for among every window view; if several match, the last one wins.
        MessengerMainView main = null;
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof MessengerMainView) {
                main = (MessengerMainView) view;
            }
        }
        // P.getIdsId looks up the view id by its resource name at run time.
        ListView rooms = (ListView) main.findViewById(P.getIdsId(game, "lv_chat_list"));
        waitUntil("the rooms", () -> {
            // Each poll advances the main looper by 100 ms so posted adapter updates can run;
            // titles only sees rows that are laid out as children.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return titles(rooms).size() == 3;
        });
        // Two more seconds of looper time run any work still posted before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Rooms listed: " + titles(rooms));

        save(game, main, "target/example-main.png");

        // Lee's room, a message to her and her answer.
        int lees = titles(rooms).indexOf("Lee Seoyeon");
        // The index into titles matches the child and adapter position only while every row has a
        // title view and the list starts at its top.
        rooms.performItemClick(rooms.getChildAt(lees), lees, 0);
        // Same search as for the main view: the room opens as another window.
        MessengerChatRoomView room = null;
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof MessengerChatRoomView) {
                room = (MessengerChatRoomView) view;
            }
        }
        ((EditText) room.findViewById(P.getIdsId(game, "et_message"))).setText("Sure, see you at nine!");
        // Sends the text just put into the message field.
        room.findViewById(P.getIdsId(game, "btn_send")).performClick();
        // The first member's reply comes after the player's message, so the room shows both
        // directions.
        send(lee, "Great, bring potions.");
        // The bubble list is wrapped in a pull-to-refresh view; the ListView inside it holds the
        // adapter.
        ListView bubbles = ((PullToRefreshListView) room.findViewById(P.getIdsId(game, "lv_chat_bubble"))).getRefreshableView();
        // Three is the earlier received message, the player's message and the reply.
        waitUntil("the messages", () -> bubbles.getAdapter() != null && bubbles.getAdapter().getCount() >= 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        save(game, room, "target/example-chatroom.png");
        // Closes the two test connections so no socket outlives the test.
        lee.disconnect();
        park.disconnect();
    }

    /**
     * The game's window, and the messenger's window over it.
     */
    private static void save(Activity game, View window, String path) throws Exception {
        // The bitmap takes the messenger window's size. The game's decor view is drawn first and
        // the window over it on the same canvas, so the messenger appears on top of the game.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        game.getWindow().getDecorView().draw(canvas);
        window.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void send(XMPPConnection from, String text) {
        // Addressed to the player's bare address on the chat host as type chat, which makes it a
        // one-to-one message.
        Message message = new Message("100001@localhost", Message.Type.chat);
        message.setBody(text);
        from.sendPacket(message);
    }

    /**
     * Only rows currently attached as children are read, and rows without a tv_room_title view are
     * skipped, so the list holds titles in screen order.
     */
    private static ArrayList<String> titles(ListView list) {
        ArrayList<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(P.getIdsId(list.getContext(), "tv_room_title"));
            if (title != null) {
                titles.add(((TextView) title).getText().toString());
            }
        }
        return titles;
    }
}
