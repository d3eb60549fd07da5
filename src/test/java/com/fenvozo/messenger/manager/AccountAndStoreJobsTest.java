/*
 * Drives account and storage jobs through the SDK against a local test server. A voice upload
 * refused for its access token makes the SDK refresh the token with the stored refresh token and
 * then upload and send; an unknown refresh token fails both. Analytics hits are kept in a
 * persistent store until a batch is sent, then deleted. The file cleanup removes cache files older
 * than a week, and the config row is read and written through the provider. Each test logs in
 * itself; the After method only ends the session.
 */
package com.fenvozo.messenger.manager;

import static com.fenvozo.messenger.TestSupport.app;
import static com.fenvozo.messenger.TestSupport.client;
import static com.fenvozo.messenger.TestSupport.loginThroughSdk;
import static com.fenvozo.messenger.TestSupport.queryString;
import static com.fenvozo.messenger.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.MessengerSharedPrference;
import com.fenvozo.messenger.TestSupport.Result;
import com.fenvozo.messenger.database.PersistentAnalyticsStore;
import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.http.RequestUtils;
import com.fenvozo.messenger.http.VoiceUploadRequest;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SendState;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.messenger.util.MediaUtils;
import com.fenvozo.messenger.xmpp.extension.FileExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The access token refreshed for a voice upload the server refused, analytics stored and sent,
 * the cache cleanup and the config row.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAndStoreJobsTest {

    /**
     * Unlike the shared logout, this does not clear the account model or the roster cache.
     */
    @After
    public void logout() {
        ConnectionManager.getInstance(app()).disConnect();
        // Waiting matters: otherwise the next test's login check could pass on the previous
        // session that is still logged in.
        waitUntil("logout", () -> !ConnectionManager.getInstance(app()).isLogin());
    }

    /**
     * Writes a few fixed bytes under the voice directory, creating it first. It returns only the
     * name, because the upload and the message row both refer to the file by name.
     */
    private static String voiceFile(String name) throws Exception {
        MediaUtils.checkDir(Define.MEGA_VOICE_PATH);
        FileOutputStream out = new FileOutputStream(Define.MEGA_VOICE_PATH + "/" + name);
        out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        out.close();
        return name;
    }

    /**
     * Returns the send state of the message whose attachment is that file name, as text, or null
     * while no such row exists.
     */
    private static String sendState(String file) {
        return queryString(ProviderManager.getInstance(app()).getChatMessageUri(), "msg_send_state", "msg_attach=?", file);
    }

    @Test
    public void aVoiceUploadRefusedForItsTokenRefreshesTheTokenAndIsSent() throws Exception {
        XMPPConnection friend = client("100001");
        PacketCollector inbox = friend.createPacketCollector(new PacketTypeFilter(Message.class));
        // The friend's client collects messages before the SDK logs in, so the voice message sent
        // later cannot be missed.
        loginThroughSdk("100003", "MG002", "G002", "Tulip");
        // A refresh token the server knows is stored, then the access token is replaced with one
        // it never issued, so the upload is refused and the refresh must run.
        MessengerSharedPrference.setLoginRefreshToken(app(), "R-100003");
        MessengerSDK.getInstance().getAccountModel(app()).setAccessToken("token-never-issued");

        String file = voiceFile("VoiceTalk_100003_1");
        // The constructor starts the upload itself; the test follows it through the stored send
        // state, not a callback.
        new VoiceUploadRequest(app(), file, "100001", "100001,", RoomType.Single);
        waitUntil("sent", () -> String.valueOf(SendState.Sended.getNumber()).equals(sendState(file)));

        AccountModel refreshed = MessengerSDK.getInstance().getAccountModel(app());
        // The refreshed account keeps its member number and market game id. Its access token and
        // the stored refresh token both change, to values here starting A-100003- and R-100003-.
        assertTrue(refreshed.getAccessToken().startsWith("A-100003-"));
        assertEquals("100003", refreshed.getMemberNo());
        assertEquals("MG002", refreshed.getMarketGameId());
        assertTrue(MessengerSharedPrference.getLoginRefreshToken(app()).startsWith("R-100003-"));
        // The friend receives the file's name in the message's file extension, showing the send
        // followed the successful upload.
        Message received = (Message) inbox.nextResult(10000);
        assertEquals(file, ((FileExtension) received.getExtension(FileExtension.ELEMENT_NAME, FileExtension.NAMESPACE)).getContent());
        friend.disconnect();
    }

    @Test
    public void aRefreshTokenTheServerNeverIssuedFailsTheRefreshAndTheUpload() throws Exception {
        loginThroughSdk("100003", "MG002", "G002", "Tulip");
        Result<AccountModel> none = new Result<AccountModel>();
        // The test reads errorCode without awaiting, so it expects the refresh to fail with code
        // 860002 before the call returns.
        RequestUtils.requestRefresAccessToken(app(), none);
        assertEquals(Integer.valueOf(860002), none.errorCode);

        MessengerSharedPrference.setLoginRefreshToken(app(), "made-up");
        MessengerSDK.getInstance().getAccountModel(app()).setAccessToken("token-never-issued");
        String file = voiceFile("VoiceTalk_100003_2");
        new VoiceUploadRequest(app(), file, "100001", "100001,", RoomType.Single);
        // With the refresh token unknown, the refresh fails. The upload then ends as UploadingFail
        // and the account keeps the token it had.
        waitUntil("failed", () -> String.valueOf(SendState.UploadingFail.getNumber()).equals(sendState(file)));
        assertEquals("token-never-issued", MessengerSDK.getInstance().getAccountModel(app()).getAccessToken());
    }

    /** "stepID stepResult isFirst" of each hit the stand-in got from the member. */
    private static List<String> loggedHits(long memberNo) throws Exception {
        InputStream in = new URL("http://localhost:8088/admin/logging").openStream();
        // The \A delimiter makes Scanner return the whole response as one token, parsed as a
        // single JSON object.
        JSONArray hits = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("hits");
        in.close();
        List<String> steps = new ArrayList<String>();
        for (int i = 0; i < hits.length(); i++) {
            JSONObject hit = hits.getJSONObject(i);
            // Only this member's hits are kept, in the server's order, each prefixed with its game
            // id.
            if (hit.getLong("memberNo") == memberNo) {
                steps.add(hit.getString("mGameID") + " " + hit.getString("stepID") + " " + hit.getString("stepResult") + " " + hit.getInt("isFirst"));
            }
        }
        return steps;
    }

    @Test
    public void analyticsHitsAreStoredAndSentInABatchThenDeleted() throws Exception {
        // Started directly, since this test never logs in.
        standin.StandInServer.start();
        // a fresh install: the stored zone's restore runs in the background and leaves the URL set after the zone
        MessengerSDK.getInstance().setLaunchingZone(app(), "qa");
        assertEquals("https://qa-apis.messenger.example/logging/sdk/bulk", Define.SOCIAL_LOGGER_URL);
        // After checking the URL that the zone chose, the logger is pointed at the local server,
        // where loggedHits reads the batch back.
        Define.SOCIAL_LOGGER_URL = "http://localhost:8088/logging/sdk/bulk";

        LoggerService logger = LoggerService.getInstance(app());
        // putLog returns true once the hit is stored; only the first hit sets the first-hit flag.
        assertTrue(logger.putLog("100008", "MG001", "1509", "505", true));
        assertTrue(logger.putLog("100008", "MG001", "150907", "000", false));
        PersistentAnalyticsStore store = new PersistentAnalyticsStore(app());
        // Both hits stay in the persistent store until a send succeeds.
        assertFalse(store.getLastHit() == null);

        // send is called on every poll because one call may not have finished before the check. An
        // empty store shows the batch was sent and deleted.
        waitUntil("sent and deleted", () -> {
            logger.send();
            return store.getLastHit() == null;
        });
        // The expected steps show the short id padded: 1509 goes out as 150900, while 150907
        // already has six digits. The true flag is sent as 1.
        assertEquals(Arrays.asList("MG001 150900 505 1", "MG001 150907 000 0"), loggedHits(100008));

        // stopped, the service starts again with the next hit
        logger.stopService();
        // After stopService, putLog must still accept the hit and sending must start again, which
        // the emptied store then shows.
        assertTrue(logger.putLog("100008", "MG001", "150908", "000", false));
        waitUntil("sent again", () -> {
            logger.send();
            return store.getLastHit() == null;
        });
    }

    @Test
    public void fileCleanDeletesCacheFilesOlderThanAWeekButKeepsJournals() throws Exception {
        // 8 × 86,400,000 = 691,200,000 ms, one day past the week that cleanup keeps.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        File[] old = {new File(Define.MEGA_DISK_CACHE, "old"), new File(Define.MEGA_VOICE_PATH, "VoiceTalk_old"),
                new File(Define.MEGA_IMAGE_PATH, "old.png")};
        File journal = new File(Define.MEGA_DISK_CACHE, "journal");
        File fresh = new File(Define.MEGA_IMAGE_PATH, "fresh.png");
        // Each file's directory is made first. Every file is back-dated eight days except the
        // fresh image, which gets the current time.
        for (File f : new File[] {old[0], old[1], old[2], journal, fresh}) {
            MediaUtils.checkDir(f.getParent());
            // createNewFile returns false if the file already exists, and exists() keeps the check
            // true in that case.
            assertTrue(f.createNewFile() || f.exists());
            f.setLastModified(f == fresh ? System.currentTimeMillis() : eightDaysAgo);
        }

        // Cleanup runs in the background, so the survivors are checked only after the three old
        // files are gone.
        FileManager.getInstance().runFileClean();
        waitUntil("cleaned", () -> !old[0].exists() && !old[1].exists() && !old[2].exists());
        // The journal is as old as the deleted files, so its survival shows it is kept by name,
        // not by age.
        assertTrue(journal.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void configInfoReadsTheConfigRowAndUpdatesIt() {
        // The config singleton reports the same version 5 that the provider's config row holds.
        MessengerConfigInfo config = MessengerConfigInfo.getInstance(app());
        assertEquals(5, config.getDatabaseVersion());
        config.setLatestUploadContactTime(app(), 1700000000123L);
        config.setLatestBackupTime(app(), 1700000000456L);

        // Reading the columns back as text shows the full millisecond values written by the two
        // setters.
        assertEquals("1700000000123", queryString(ProviderManager.getInstance(app()).getMessengerConfigUri(), "latest_upload_catact_time", null));
        assertEquals("1700000000456", queryString(ProviderManager.getInstance(app()).getMessengerConfigUri(), "latest_backuptime", null));
    }
}
