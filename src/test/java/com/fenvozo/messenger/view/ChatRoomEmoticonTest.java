/*
 * Logs in, opens a 1:1 room with 100002, opens the emoticon panel and taps the first item of its
 * first page. The friend must then receive an EmoticonExtension for pack ec1 and item ec1_001. The
 * friend then sends ec1_002, and tapping the received thumbnail must play it as a GIF.
 * Connections, view lookup by id name, waiting and row lookup come from ChatRoomTestBase.
 */
package com.fenvozo.messenger.view;

import static com.fenvozo.messenger.TestSupport.loginThroughSdk;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.xmpp.extension.EmoticonExtension;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Emoticons of the bundled pack, sent and played. In a class of its own: the bundled pack is stored
 * once per process, at the first login, as in the game's process.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomEmoticonTest extends ChatRoomTestBase {

    @Test
    public void anEmoticonOfTheBundledPackIsSentAndAReceivedOnePlays() throws Exception {
        XMPPConnection friend = other("100002");
        // The friend's collector exists before the login, so the emoticon message it receives
        // later cannot be missed.
        PacketCollector inbox = friend.createPacketCollector(new PacketTypeFilter(Message.class));
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        openRoom("100002", RoomType.Single);

        find(room, "ib_emoticon").performClick();
        View pager = find(room, "emoticon_view");
        ViewPager pages = find(room, "hp_emoticon_pager");
        // The panel animates in. Waiting until no animation remains and a page exists keeps the
        // click from landing on an empty pager.
        await("emoticon panel", () -> pager.isShown() && pager.getAnimation() == null && pages.getChildCount() > 0);
        GridView grid = (GridView) pages.getChildAt(0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        EmoticonExtension sent = (EmoticonExtension) next(inbox, EmoticonExtension.ELEMENT_NAME, EmoticonExtension.NAMESPACE)
                .getExtension(EmoticonExtension.ELEMENT_NAME, EmoticonExtension.NAMESPACE);
        assertEquals("ec1", sent.getCategoryUid());
        assertEquals("ec1_001", sent.getUid());
        // Sending shows the emoticon row and closes the panel.
        await("sent emoticon", () -> row("iv_send_emoticon_thumb", null) != null && !pager.isShown());

        Message emoticon = new Message("100001@localhost", Message.Type.chat);
        emoticon.addExtension(new EmoticonExtension(0, "ec1_002", "ec1"));
        friend.sendPacket(emoticon);
        await("received emoticon", () -> row("iv_received_emoticon_thumb", null) != null);
        find(row("iv_received_emoticon_thumb", null), "iv_received_emoticon_thumb").performClick();
        ImageView played = find(room, "iv_room_emoticon_play_view");
        await("played", () -> played.getDrawable() instanceof GifDrawable && find(room, "rl_room_emoticon_play_layout").isShown());
    }
}
