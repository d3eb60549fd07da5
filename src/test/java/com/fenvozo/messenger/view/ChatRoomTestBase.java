package com.fenvozo.messenger.view;

import static com.fenvozo.messenger.TestSupport.app;
import static com.fenvozo.messenger.TestSupport.client;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.OpenRoomType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.util.P;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * What the chat room tests share: the room opened through the SDK on a game Activity the way a
 * game does it, views found and clicked like a user, the main looper run with its clock moving,
 * plain XMPP clients as the other users; after each test the room is closed with its close button
 * and everyone logs out.
 */
@Config(shadows = ChatRoomTestBase.DeviceAsyncQueryHandler.class)
public abstract class ChatRoomTestBase {

    /**
     * AsyncQueryHandler as on a device (Robolectric's own shadow answers on the calling thread):
     * queries on its worker thread, results on the thread that made the handler.
     */
    @Implements(AsyncQueryHandler.class)
    public static class DeviceAsyncQueryHandler {
    }

    static {
        // As on a device, the windows the SDK adds are visible (chronometers run only then).
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
    }

    protected final List<XMPPConnection> clients = new ArrayList<XMPPConnection>();
    protected Activity activity;
    protected MessengerChatRoomView room;

    @After
    public void closeAndLogout() {
        if (room != null && windows().contains(room)) {
            find(room, "rl_title_right_close").performClick();
            await("room closed", () -> !windows().contains(room));
        }
        com.fenvozo.messenger.TestSupport.logout(clients);
    }

    protected XMPPConnection other(String memberNo) throws Exception {
        XMPPConnection client = client(memberNo);
        clients.add(client);
        return client;
    }

    protected static ProviderManager provider() {
        return ProviderManager.getInstance(app());
    }

    /**
     * Runs the main looper with its clock moving (animations, delayed posts, layout) until the
     * condition holds; fails after 20 s.
     */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    protected View lastWindow() {
        List<View> views = windows();
        return views.get(views.size() - 1);
    }

    /**
     * The game's part: a 1:1 or group room opened on its Activity; returns once the open
     * animation has ended.
     */
    protected MessengerChatRoomView openRoom(String roomId, RoomType roomType) {
        // a user touches the screen: touch mode, as on a phone
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // frames at the vsyncs of the looper's clock; unpaused, each frame moves the clock on, and
        // idling never ends while a window keeps redrawing
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessengerSDK.getInstance().openMessengerRoomWindow(activity, roomId, roomType, OpenRoomType.DefaultRoom, new ViewCloseListener() {
            @Override
            public void onClose(View view) {
            }

            @Override
            public void onBack(View view) {
            }
        });
        room = (MessengerChatRoomView) lastWindow();
        await("room shown", () -> find(room, "rl_main_frame").getAnimation() == null && find(room, "rl_main_frame").isShown());
        return room;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, String id) {
        return (T) root.findViewById(P.getIdsId(app(), id));
    }

    /**
     * The shown row of the message list whose view named id is shown (with text, when not null),
     * or null.
     */
    protected View row(String id, String text) {
        ListView list = ((PullToRefreshListView) find(room, "lv_chat_bubble")).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = find(list.getChildAt(i), id);
            if (view != null && view.isShown() && (text == null || text.equals(((TextView) view).getText().toString()))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    protected void type(String text) {
        EditText input = find(room, "et_message");
        input.setText(text);
        find(room, "btn_send").performClick();
    }

    /**
     * The next message in the inbox with the extension (or, for null, with a body), while the
     * main looper runs.
     */
    protected static Message next(PacketCollector inbox, String extension, String namespace) {
        Message[] found = new Message[1];
        await("message" + (extension == null ? "" : " with " + extension), () -> {
            Message m;
            while (found[0] == null && (m = (Message) inbox.pollResult()) != null) {
                if (extension == null ? m.getBody() != null : m.getExtension(extension, namespace) != null) {
                    found[0] = m;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
