/*
 * Each test logs in through the SDK with loginThroughSdk, then polls with waitUntil until the
 * server's answer shows up in the content provider, on disk or in a manager singleton. Emoticon
 * rows are read back through category() and downloads are checked with unzipped(), after
 * noPacksOnDisk has emptied the emoticon directory. Social sync runs through sync(), which turns
 * the matched members into sorted "memberNo:socialKey" strings. The parser test feeds raw XML to
 * three IQ providers through atQuery. The push test sets an account model by hand and hands
 * URL-encoded stanzas to MessageNotificationManager without logging in.
 */
package com.fenvozo.messenger.manager;

import static com.fenvozo.messenger.TestSupport.app;
import static com.fenvozo.messenger.TestSupport.count;
import static com.fenvozo.messenger.TestSupport.loginThroughSdk;
import static com.fenvozo.messenger.TestSupport.queryString;
import static com.fenvozo.messenger.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.TestSupport;
import com.fenvozo.messenger.TestSupport.Result;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.MessengerListener;
import com.fenvozo.messenger.loader.task.RefreshNameRefreshTask;
import com.fenvozo.messenger.loader.task.SocialSyncTask;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.model.SocialModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.SocialType;
import com.fenvozo.messenger.xmpp.extension.PresenceInfoExtension;
import com.fenvozo.messenger.xmpp.iq.MegaRecommendPacket;
import com.fenvozo.messenger.xmpp.iq.MegaRecommendProvider;
import com.fenvozo.messenger.xmpp.iq.MegaSearchRosterFriendPacket;
import com.fenvozo.messenger.xmpp.iq.MegaSearchRosterFriendProvider;
import com.fenvozo.messenger.xmpp.iq.MegaSearchSingleRosterPacket;
import com.fenvozo.messenger.xmpp.iq.MegaSearchSingleRosterProvider;
import com.fenvozo.messenger.xmpp.iq.MegaUpdateUserInfoPacket;

import java.io.File;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * What the SDK fetches from the servers at login and what its callers ask of them: emoticon packs,
 * the game list, social sync, the own profile, friend search and a pushed message.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Removing the whole pack directory before every test means an unzipped() check can only pass
     * for files that this test's own login or request downloaded.
     */
    @Before
    public void noPacksOnDisk() {
        delete(new File(Define.MEGA_EMOTICON_PATH));
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries.
     * listFiles returns null for a plain file or a missing path, which ends the recursion there. A
     * failed delete is ignored, so a directory that does not exist yet is not an error.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    @After
    public void logout() {
        com.fenvozo.messenger.TestSupport.logout();
    }

    /**
     * Reads one column of the category row for this account and pack uid. A null result (no row
     * stored yet) fails the string comparisons in the callers, so waitUntil simply polls again.
     */
    private static String category(String account, String uid, String column) {
        return queryString(ProviderManager.getInstance(app()).getEmoticonCategoryUri(), column,
                "emoticon_category_account=? AND emoticon_category_uid=?", account, uid);
    }

    /**
     * A pack counts as unpacked once the named entry exists as a regular file in a folder named
     * after the pack uid, e.g. MEGA_EMOTICON_PATH + "/ep1/smile.gif".
     */
    private static boolean unzipped(String uid, String file) {
        return new File(Define.MEGA_EMOTICON_PATH + "/" + uid + "/" + file).isFile();
    }

    @Test
    public void loginListsThePacksDownloadsTheFreeOneAndGrantsTheGamesOwn() {
        // Only the login happens before the wait below, so the listing and the free pack's
        // download are both started by it.
        loginThroughSdk("100006", "MG002", "G002", "Daisy");

        // The wait needs the ep2 row and all three ep1 files together, so the row and item counts
        // asserted next are read after the listing is stored and the download has finished.
        waitUntil("packs listed, free pack unzipped", () -> "Garden Friends".equals(category("100006", "ep2", "emoticon_category_name"))
                && unzipped("ep1", "smile.gif") && unzipped("ep1", "wink_s.png") && unzipped("ep1", "icon.png"));
        assertEquals("Happy Faces", category("100006", "ep1", "emoticon_category_name"));
        assertEquals("1", category("100006", "ep1", "emoticon_category_use_yn"));
        // The free pack ep1 is stored with exactly three item rows for account 100006.
        assertEquals(3, count(ProviderManager.getInstance(app()).getEmoticonItemUri(),
                "emoticon_item_account=? AND emoticon_item_category_uid=?", "100006", "ep1"));
        // The pack ec1 also has a category row for this account, found under its own uid.
        assertEquals("ec1", category("100006", "ec1", "emoticon_category_uid"));
        // the game's own pack is listed unusable and granted on the server; fetched again, it is usable and downloaded
        assertEquals("0", category("100006", "ep2", "emoticon_category_use_yn"));
        // waitUntil evaluates the lambda many times, so the flag keeps only one request in flight.
        // compareAndSet lets a single poll send the request, and the callback clears the flag, so
        // a later poll asks again if the pack is still not usable.
        AtomicBoolean asking = new AtomicBoolean();
        waitUntil("granted", () -> {
            if (asking.compareAndSet(false, true)) {
                EmoticonManager.getInstance(app()).reqEmoticonPackByCategoryUid(app(), "ep2", ok -> asking.set(false));
            }
            return "1".equals(category("100006", "ep2", "emoticon_category_use_yn"));
        });
        // The pack's files are waited for separately from its use flag, because the flag turning
        // to "1" alone does not show that the files are unzipped yet.
        waitUntil("granted pack unzipped", () -> unzipped("ep2", "flower.gif") && unzipped("ep2", "bee_s.png"));
    }

    @Test
    public void anEmoticonPackPushedByTheServerIsFetchedAndDownloaded() throws Exception {
        loginThroughSdk("100004", "MG001", "G001", "Paladin");
        // Waiting for ep2 to be stored as unusable ("0") before pushing means that the later "1"
        // can only come from handling the push.
        waitUntil("packs listed", () -> "0".equals(category("100004", "ep2", "emoticon_category_use_yn")));

        // The assertion requires pushEmoticonPack to report true for member 100004 and pack ep2.
        assertTrue(StandInServer.pushEmoticonPack("100004", "ep2"));
        waitUntil("pushed pack usable", () -> "1".equals(category("100004", "ep2", "emoticon_category_use_yn")));
        waitUntil("pushed pack unzipped", () -> unzipped("ep2", "bee.gif"));
    }

    @Test
    public void gameListAtLoginNamesTheGamesAndRunsAnInstalledGameOrOpensTheStore() {
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        GameListInfoManager games = GameListInfoManager.getInstance();
        // The listing for this login is expected to hold exactly three games.
        waitUntil("game list", () -> games.getGameList().size() == 3);

        // Game names are looked up by market id, so MG001A resolves to the game's name.
        assertEquals("Star Knights", games.getMarketIdToGameName("MG001A"));
        // a friend row passes its game id and gets it back while the game is listed
        assertEquals("G003", games.getGameId("G003"));
        // An id that is not in the list returns the empty string, not null.
        assertEquals("", games.getGameId("G009"));
        assertEquals("http://localhost:8088/game/icon/G002.png", games.getGameIcon("G002"));

        // The package is added to Robolectric's package manager and given a launcher activity.
        // With both in place, runOrInstallApp for G001 is expected to start the game instead of
        // opening the store.
        String installed = "com.fenvozo.game.starknights";
        PackageInfo info = new PackageInfo();
        info.packageName = installed;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = installed;
        shadowOf(app().getPackageManager()).installPackage(info);
        // The ResolveInfo is registered only for the launcher intent restricted to this package,
        // so only that exact lookup resolves to GameActivity.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = installed;
        launcher.activityInfo.name = installed + ".GameActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(installed), launcher);

        games.runOrInstallApp(app(), "G001");
        // Each getNextStartedActivity call takes one recorded intent off the queue. The null that
        // follows proves that exactly one activity was started.
        assertEquals(installed, shadowOf(app()).getNextStartedActivity().getPackage());
        assertNull(shadowOf(app()).getNextStartedActivity());

        games.runOrInstallApp(app(), "G003");
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.fenvozo.game.rocketrally"), store.getData());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** The phone's address book, as the contacts provider answers PhoneUtils' query. */
    public static class Contacts extends ContentProvider {
        /**
         * Every query gets the same five rows, whatever the uri or the selection. Values are
         * placed by position into the caller's projection, so that projection must have exactly
         * three columns, or MatrixCursor.addRow throws. The first value is shared by the two
         * spellings of one number, 010-1111-0002 and +82 10-1111-0002. 010-1111-0006 is the user's
         * own line, and 010-9999-0000 is expected to match no member.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {1, "010-1111-0002", "Seoyeon"});
            cursor.addRow(new Object[] {1, "+82 10-1111-0002", "Seoyeon (again)"});
            cursor.addRow(new Object[] {2, "010-1111-0006", "Me"});
            cursor.addRow(new Object[] {3, "010-1111-0005", "Hyun"});
            cursor.addRow(new Object[] {4, "010-9999-0000", "Nobody"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider only answers queries. Inserts, deletes and updates change nothing and
         * report no result.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Runs a SocialSyncTask and blocks in await until the task hands its list to the Result. Each
     * model becomes "memberNo:socialKey". The TreeSet ignores order and collapses duplicates, so
     * two identical models count as one element.
     */
    private static TreeSet<String> sync(SocialType type, ArrayList<String> keys, String account) {
        Result<List<SocialModel>> result = new Result<List<SocialModel>>();
        new SocialSyncTask(app(), type, keys, account, result).execute();
        TreeSet<String> members = new TreeSet<String>();
        for (SocialModel model : result.await("social sync " + type)) {
            members.add(model.getMemberNo() + ":" + model.getSocialKey());
        }
        return members;
    }

    @Test
    public void socialSyncMatchesContactsAndFacebookIdsAndAnswersAgainFromTheCache() {
        TelephonyManager telephony = app().getSystemService(TelephonyManager.class);
        // The SIM country "kr" and the line number 01011110006 are what the expected keys rest on:
        // 010-1111-0002 becomes +821011110002, and 010-1111-0006 is recognised as the user's own
        // number.
        shadowOf(telephony).setSimCountryIso("kr");
        shadowOf(telephony).setLine1Number("01011110006");
        loginThroughSdk("100006", "MG001", "G001", "Rogue");
        // a phone without a contacts provider has no contacts to match
        assertEquals(new TreeSet<String>(), sync(SocialType.CONTACT, null, null));
        // From here on, queries to the contacts authority reach the Contacts provider above and
        // its five rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        SocialSyncManager sync = SocialSyncManager.getInstance();

        // one number twice and the user's own number are sent once and not at all
        TreeSet<String> expected = new TreeSet<String>(Arrays.asList("100002:+821011110002", "100005:+821011110005"));
        // Of the five rows, both spellings of 010-1111-0002 reduce to +821011110002, the own
        // number is dropped, and 010-9999-0000 matches nobody. That leaves two members, 100002 and
        // 100005.
        assertEquals(expected, sync(SocialType.CONTACT, null, null));
        assertEquals(2, sync.getSocialSyncCount(app(), SocialType.CONTACT, null));
        // The second, identical sync returns the same set, and the stored count stays at 2 rather
        // than growing to 4.
        assertEquals(expected, sync(SocialType.CONTACT, null, null));
        assertEquals(2, sync.getSocialSyncCount(app(), SocialType.CONTACT, null));

        // 1000000009 matches no member, so only 100003 comes back. The second sync again leaves
        // the count for fb-sora at 1.
        ArrayList<String> fbIds = new ArrayList<String>(Arrays.asList("1000000003", "1000000009"));
        assertEquals(new TreeSet<String>(Arrays.asList("100003:1000000003")), sync(SocialType.FACEBOOK, fbIds, "fb-sora"));
        assertEquals(new TreeSet<String>(Arrays.asList("100003:1000000003")), sync(SocialType.FACEBOOK, fbIds, "fb-sora"));
        assertEquals(1, sync.getSocialSyncCount(app(), SocialType.FACEBOOK, "fb-sora"));
        // Counts are kept per social account: fb-other still has 0 before its own sync.
        assertEquals(0, sync.getSocialSyncCount(app(), SocialType.FACEBOOK, "fb-other"));
        // another Facebook account of the same type is synced and stored for itself, not answered from the first one's cache
        assertEquals(new TreeSet<String>(Arrays.asList("100003:1000000003")), sync(SocialType.FACEBOOK, fbIds, "fb-other"));
        assertEquals(1, sync.getSocialSyncCount(app(), SocialType.FACEBOOK, "fb-other"));
        // a Facebook sync leaves the contacts' cache: nothing is sent or stored again
        assertEquals(expected, sync(SocialType.CONTACT, null, null));
        assertEquals(2, sync.getSocialSyncCount(app(), SocialType.CONTACT, null));
    }

    @Test
    public void ownProfileUpdateRenamesTheUserAndNameRefreshResendsTheFriends() throws Exception {
        // Lee's collector is created before the SDK logs in, so no presence from 100001 that is
        // sent after the rename can be missed.
        XMPPConnection lee = TestSupport.client("100002");
        PacketCollector seenByLee = lee.createPacketCollector(new PacketTypeFilter(Presence.class));
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        RosterManager roster = RosterManager.getInstance();
        waitUntil("own profile", () -> roster.getMyRosterModel(app()) != null);

        MegaUpdateUserInfoPacket update = new MegaUpdateUserInfoPacket();
        update.setPlatformNick("Minjun K.");
        // The phone number is given with a country code and kept in international form:
        // "010-1111-0011" with "kr" becomes "+821011110011".
        update.setPhoneNumber(app(), "010-1111-0011", "kr");
        update.setFacebookUid("1000000011");
        assertEquals("+821011110011", update.getPhoneNumber());
        roster.updateUserInfo(app(), update);
        waitUntil("renamed", () -> "Minjun K.".equals(roster.getMyRosterModel(app()).getDisplayName()));
        // a status change after the rename keeps the new name for the friends
        MessengerSDK.getInstance().getAccountModel(app()).setStatusMessage("Raiding tonight");
        // This call is expected to send Lee a presence that carries the new status message
        // together with the renamed platform name.
        ConnectionManager.getInstance(app()).updateOnlinePresense(null, null, null);
        PresenceInfoExtension info = null;
        // Lee's presences are read until one carries "Raiding tonight" or none arrives within 10
        // s. Presences sent earlier, before the status change, are skipped over.
        for (Packet p; (info == null || !"Raiding tonight".equals(info.getStatusMessage())) && (p = seenByLee.nextResult(10000)) != null;) {
            info = PresenceInfoExtension.getInfo((Presence) p);
        }
        lee.disconnect();
        assertEquals("Raiding tonight", info.getStatusMessage());
        assertEquals("Minjun K.", info.getPlatformName());

        // The collector is attached before the task runs, so none of the presences it sends can
        // arrive unobserved.
        PacketCollector presences = ConnectionManager.getInstance(app()).createPacketCollector(new PacketTypeFilter(Presence.class));
        new RefreshNameRefreshTask(app(), 3).execute();
        TreeSet<String> resent = new TreeSet<String>();
        // parseName keeps only the local part of the sender JID, e.g. "100002" from
        // "100002@localhost/res". The loop stops after three distinct senders, or after 10 s
        // without a presence.
        for (Packet p; resent.size() < 3 && (p = presences.nextResult(10000)) != null;) {
            resent.add(StringUtils.parseName(p.getFrom()));
        }
        // cancel removes the collector from the connection, so it stops queuing presences.
        presences.cancel();
        assertEquals(new TreeSet<String>(Arrays.asList("100002", "100003", "100007")), resent);
    }

    @Test
    public void friendSearchOnTheServerCountsAndPages() {
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        RosterManager roster = RosterManager.getInstance();

        // Each Result is an anonymous subclass whose initializer passes itself as the callback, so
        // the request is sent while the object is built and await then blocks for the answer. The
        // empty keyword counts all three friends, and "park" counts one.
        assertEquals(Integer.valueOf(3), new Result<Integer>() {{ roster.searchFriendCount(app(), "", this); }}.await("count all"));
        assertEquals(Integer.valueOf(1), new Result<Integer>() {{ roster.searchFriendCount(app(), "park", this); }}.await("count park"));
        // With a page size of 2, page 1 holds two of the three friends and page 2 the remaining
        // one.
        assertEquals(2, new Result<List<RosterModel>>() {{ roster.searchFriendList(app(), "", 2, 1, this); }}.await("page 1").size());
        List<RosterModel> second = new Result<List<RosterModel>>() {{ roster.searchFriendList(app(), "", 2, 2, this); }}.await("page 2");
        assertEquals(1, second.size());
        // The search for "Park" returns 100003, Park Jiho, as its first result.
        List<RosterModel> park = new Result<List<RosterModel>>() {{ roster.searchFriendList(app(), "Park", 10, 1, this); }}.await("park");
        assertEquals("100003", park.get(0).getMemberNo());
        assertEquals("Park Jiho", park.get(0).getDisplayName());
    }

    /**
     * The parser is namespace-aware and is moved to the first start tag, the <query> element,
     * which is where parseIQ begins reading.
     */
    private static XmlPullParser atQuery(String reply) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(reply));
        parser.nextTag();
        return parser;
    }

    @Test
    public void aMemberReplyWithAGameWithoutAnIdIsRead() throws Exception {
        // Nothing logs in here: the account model for 100001 is set directly before the replies
        // are parsed.
        AccountModel account = new AccountModel();
        account.setMemberNo("100001");
        MessengerSDK.getInstance().setAccountModel(account);
        // The single item holds a game whose id attribute is empty. Each of the three providers
        // must still return that item, with member number 100002 taken from the jid.
        String reply = "<query xmlns=\"q\"><item jid=\"100002@localhost\" platformName=\"Lee Seoyeon\">"
                + "<game id=\"\"><character>Archer</character></game></item></query>";
        assertEquals("100002", ((MegaRecommendPacket) new MegaRecommendProvider().parseIQ(atQuery(reply))).getRecommendRosters().get(0).getMemberNo());
        assertEquals("100002", ((MegaSearchRosterFriendPacket) new MegaSearchRosterFriendProvider(app()).parseIQ(atQuery(reply))).getRosterModels().get(0).getMemberNo());
        assertEquals("100002", ((MegaSearchSingleRosterPacket) new MegaSearchSingleRosterProvider().parseIQ(atQuery(reply))).getRosterModel().getMemberNo());
    }

    /**
     * Runs first (JUnit's default order goes by the names' hash codes), in a process where nothing
     * has connected yet, as a push usually comes: the game was not running, so the alert goes to
     * the out-of-game listener.
     */
    @Test
    public void aPushedMessageIsStoredAndAlertedOnceLikeALiveOneBeforeAnyLogin() throws Exception {
        // A CopyOnWriteArrayList lets alerts be added from whichever thread delivers them while
        // the test thread polls the size and reads the alerts.
        final List<MessageAlert> alerts = new CopyOnWriteArrayList<MessageAlert>();
        MessengerSDK.getInstance().setOnExternalAlertListener(new MessengerListener() {
            @Override
            public void onAlert(MessageAlert model) {
                alerts.add(model);
            }

            @Override
            public void updateUnreadCount(int unreadCount) {
            }
        });
        // No connection is ever made. Setting the account model for 100001 is all that ties the
        // pushed messages to an account.
        AccountModel account = new AccountModel();
        account.setMemberNo("100001");
        MessengerSDK.getInstance().setAccountModel(account);

        // The timestamp is sent as the element's text, and msg_date is expected to hold that same
        // text unchanged.
        String stanza = "<message to=\"100001@localhost\" from=\"100003@localhost/MG002\" type=\"chat\" id=\"push-1\">"
                + "<body>sent while you were away</body>"
                + "<messageTimestamp xmlns=\"com.smilegate.sgp.msgTimestamp\">1700000000000</messageTimestamp></message>";
        // The stanza is URL-encoded into the "M" extra of the push intent.
        Intent push = new Intent().putExtra("M", URLEncoder.encode(stanza, "UTF-8"));
        MessageNotificationManager.getInstance().pushNotification(app(), push);
        waitUntil("alert", () -> alerts.size() == 1);
        // A 1:1 message is alerted and stored under the sender's member number, 100003, as its
        // room id.
        assertEquals("100003", alerts.get(0).getRoomId());
        assertEquals("1700000000000", queryString(ProviderManager.getInstance(app()).getChatMessageUri(), "msg_date",
                "account=? AND msgId=?", "100001", "push-1"));
        assertEquals("sent while you were away", queryString(ProviderManager.getInstance(app()).getChatRoomUri(), "last_msg",
                "account=? AND room_id=?", "100001", "100003"));

        // The same message again (it came live too) is not stored or alerted again.
        MessageNotificationManager.getInstance().pushNotification(app(), push);
        // the timestamp here in the form TimeStmpExtension writes: an attribute of an empty element
        String other = stanza.replace("100003", "100002").replace("push-1", "push-2")
                .replace(">1700000000000</messageTimestamp>", " messageTimestamp=\"1700000000001\"/>");
        // The second stanza differs in sender, id and the form of its timestamp, so it must
        // produce its own stored row and its own alert.
        MessageNotificationManager.getInstance().pushNotification(app(), new Intent().putExtra("M", URLEncoder.encode(other, "UTF-8")));
        // After the second alert, the 500 ms sleep gives any late duplicate alert for push-1 time
        // to arrive before the count of exactly 2 is checked.
        waitUntil("the other alert", () -> alerts.size() >= 2);
        Thread.sleep(500);
        assertEquals(2, alerts.size());
        assertEquals("1700000000001", queryString(ProviderManager.getInstance(app()).getChatMessageUri(), "msg_date",
                "account=? AND msgId=?", "100001", "push-2"));
        // Two unread messages: push-1 counted once despite being pushed twice, plus push-2.
        assertEquals(2, MessageManager.getAllMessageUnreadCount(app()));
    }
}
