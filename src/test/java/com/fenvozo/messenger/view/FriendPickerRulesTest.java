/*
 * Logs in through the SDK and drives the invite view's friend list and the blocked list, using the
 * static helpers of MainScreenTest. It types into the search fields, clicks rows and reads what
 * the lists show. One test checks that a search mixing an initial sound and a syllable narrows
 * both lists to the one matching name. The other checks that picking a second friend past the room
 * maximum raises an alert and leaves the picked count at 1. The @After step logs out, so each test
 * begins with its own login.
 */
package com.fenvozo.messenger.view;

import static com.fenvozo.messenger.TestSupport.app;
import static com.fenvozo.messenger.TestSupport.loginThroughSdk;
import static com.fenvozo.messenger.TestSupport.waitUntil;
import static com.fenvozo.messenger.view.MainScreenTest.click;
import static com.fenvozo.messenger.view.MainScreenTest.clickRow;
import static com.fenvozo.messenger.view.MainScreenTest.list;
import static com.fenvozo.messenger.view.MainScreenTest.open;
import static com.fenvozo.messenger.view.MainScreenTest.openInviteView;
import static com.fenvozo.messenger.view.MainScreenTest.rowWith;
import static com.fenvozo.messenger.view.MainScreenTest.rows;
import static com.fenvozo.messenger.view.MainScreenTest.until;
import static com.fenvozo.messenger.view.MainScreenTest.window;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.messenger.TestSupport.Result;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.util.P;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the friend pickers rest on: the initial-sound search of the invite and blocked lists,
 * and the member limit that the server's manager info sets (1 here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealAsyncQueryHandler.class)
public class FriendPickerRulesTest {

    static {
        // The static block runs when the class loads, before any test logs in, so the limit of 1
        // that the second test formats into its expected alert text is already set.
        System.setProperty("standin.roomMax", "1");
    }

    @After
    public void logout() {
        com.fenvozo.messenger.TestSupport.logout();
    }

    @Test
    public void initialSoundsAndSyllablesFindTheNameInTheInviteAndBlockedLists() {
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        ListView friends = openInviteView(open());
        // Waiting for a known friend first makes sure the list is filled before the search text
        // goes in, so the row count below comes from the filter and not from a list that has not
        // loaded yet.
        rowWith(friends, "Lee Seoyeon");

        type(friends, "et_invite_search", "ㄱ나");

        // rows counts adapter items without headers or footers, so exactly 1 means the filter
        // dropped every other friend.
        until("only 가나다", () -> rows(friends) == 1);
        rowWith(friends, "가나다");

        // The anonymous Result passes itself to blockFriend as the callback and then calls await
        // with the label "block"; the navigation to the blocked tab runs only after that
        // initializer returns.
        new Result<Boolean>() {{
            RosterManager.getInstance().blockFriend(app(), new ArrayList<String>(Arrays.asList("100007")), this, false, null);
            await("block");
        }};
        MessengerMainView main = window(MessengerMainView.class);
        click(main, "bt_invite_navi_left");
        click(main, "bt_main_tab_block");
        ListView blocked = list(main, "lv_unblock_list");
        rowWith(blocked, "가나다");
        // A query with a different initial leaves no row, and typing the first query again brings
        // the row back, so the filter is applied again on each change and does not only narrow
        // what is left.
        type(blocked, "et_unblock_search", "ㄴ");
        until("no match", () -> rows(blocked) == 0);
        type(blocked, "et_unblock_search", "ㄱ나");
        until("가나다 again", () -> rows(blocked) == 1);
    }

    @Test
    public void noMoreFriendsThanTheRoomMaximumArePicked() {
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        ListView friends = openInviteView(open());

        // With a limit of 1 the first click picks Park Jiho and the second click is refused with
        // the alert.
        clickRow(friends, "Park Jiho");
        clickRow(friends, "Lee Seoyeon");

        MessengerAlert alert = window(MessengerAlert.class);
        // The expected text is the max-member notice string formatted with 1, the same limit the
        // static block sets.
        assertEquals(String.format(P.getString(app(), "roomname_alert_notice_maxmember"), 1),
                ((TextView) alert.findViewById(P.getIdsId(app(), "tv_desc"))).getText().toString());
        // The picked-count label still reads 1, so the refused pick was not added.
        assertEquals("1", ((TextView) window(MessengerMainView.class).findViewById(P.getIdsId(app(), "tv_invite_number"))).getText().toString());
    }

    /**
     * The search fields sit outside the list, so the field is looked up from the list's root view.
     */
    private static void type(ListView list, String id, String text) {
        ((EditText) list.getRootView().findViewById(P.getIdsId(app(), id))).setText(text);
    }
}
