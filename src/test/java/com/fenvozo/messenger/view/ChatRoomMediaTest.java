/*
 * Robolectric tests that drive the chat room through the SDK, with the base class's `openRoom`,
 * `await` and `row` helpers and plain XMPP clients acting as the other members. In the voice
 * tests, every `MediaPlayer` reports a 60 s duration. The recorder, the player and the file lookup
 * are process-wide singletons, and voice files live in `Define.MEGA_VOICE_PATH`, so each test logs
 * in and sets up its files before the room or the player touches them. The emoticon test waits for
 * the pack to arrive at login and removes its folder. It then checks that the download button
 * fetches the pack again.
 */
package com.fenvozo.messenger.view;

import static com.fenvozo.messenger.TestSupport.app;
import static com.fenvozo.messenger.TestSupport.client;
import static com.fenvozo.messenger.TestSupport.count;
import static com.fenvozo.messenger.TestSupport.loginThroughSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.manager.FileManager;
import com.fenvozo.messenger.manager.VoicePlayManager;
import com.fenvozo.messenger.manager.VoiceRecordManager;
import com.fenvozo.messenger.model.EmoticonCategory;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.VoicePlayState;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.xmpp.extension.FileExtension;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Voice messages in the chat room (recorded, uploaded, sent; received, fetched, played, paused)
 * and the emoticon pack download button.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomMediaTest extends ChatRoomTestBase {

    /**
     * What another member's client does before it sends a voice message: the multipart upload.
     */
    private static void upload(String memberNo, String key, byte[] file) throws Exception {
        // Builds the multipart body by hand with boundary `B`: first a `key` field, then a `file`
        // part named after the key. The `Authorization` header carries the member number.
        HttpURLConnection connection = (HttpURLConnection) new URL(Define.FILE_VOICE_UPLOAD_SERVER).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "token-" + memberNo);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
        OutputStream out = connection.getOutputStream();
        out.write(("--B\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\n" + key + "\r\n--B\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + key + "\"\r\n\r\n").getBytes("UTF-8"));
        out.write(file);
        // The closing `--B--` must come after the file bytes, or the server never sees the end of
        // the form.
        out.write("\r\n--B--\r\n".getBytes("UTF-8"));
        out.close();
        // Reading the response code makes the request complete before the test goes on, so the
        // file can be fetched once the message is sent.
        assertEquals(200, connection.getResponseCode());
    }

    private static void touch(View view, int action) {
        // Down time and event time are 0, and the touch is at (1, 1). The event goes straight to
        // the view's touch handling, so the record button sees a press and a release.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    private static int backgroundOf(View view) {
        // The resource id the background drawable was created from, which is compared with
        // `P.getDrawableId` to tell the play icon from the pause icon.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void aVoiceMessageIsRecordedUploadedAndSentAndAReceivedOneIsFetchedAndPlays() throws Exception {
        XMPPConnection friend = other("100002");
        // The collector is made before anything is sent, so it holds every message the friend
        // receives from here on.
        PacketCollector inbox = friend.createPacketCollector(new PacketTypeFilter(Message.class));
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        // Duration 60000 ms and no preparation delay, for any data source.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        openRoom("100002", RoomType.Single);

        find(room, "ib_voice").performClick();
        View record = find(room, "btn_voice_record");
        await("record panel", () -> record.isShown());
        // The press starts recording, and only after it does the manager hold the file name.
        touch(record, MotionEvent.ACTION_DOWN);
        String fileName = VoiceRecordManager.getInstance().getFileName();
        // the microphone's part: Robolectric's MediaRecorder writes nothing
        byte[] recorded = "recorded voice".getBytes("UTF-8");
        Files.write(new File(Define.MEGA_VOICE_PATH, fileName).toPath(), recorded);
        touch(record, MotionEvent.ACTION_UP);
        FileExtension sent = (FileExtension) next(inbox, FileExtension.ELEMENT_NAME, FileExtension.NAMESPACE)
                .getExtension(FileExtension.ELEMENT_NAME, FileExtension.NAMESPACE);
        assertEquals(fileName, sent.getContent());
        // The `\A` delimiter makes the whole stream a single token.
        assertEquals("recorded voice", new Scanner(new URL("http://localhost:8088/file/voice/" + fileName).openStream(), "UTF-8").useDelimiter("\\A").next());
        // The sent bubble counts only once its play time is shown.
        await("sent voice", () -> row("iv_send_voice_layout", null) != null && find(row("iv_send_voice_layout", null), "tvTime_send").isShown());

        // The file is on the server before the message arrives, so the room can fetch it by its
        // key.
        upload("100002", "VoiceTalk_100002_1", "friend's voice".getBytes("UTF-8"));
        Message voice = new Message("100001@localhost", Message.Type.chat);
        voice.addExtension(new FileExtension("voice", "VoiceTalk_100002_1"));
        friend.sendPacket(voice);
        await("received voice", () -> row("iv_received_voice_layout", null) != null);
        View play = find(row("iv_received_voice_layout", null), "iv_received_voice_layout");
        // Playing a received voice first fetches the file under its key. The wait then checks both
        // the player state and the pause icon.
        play.performClick();
        await("playing", () -> VoicePlayManager.getInstance().getVoicePlayState() == VoicePlayState.Play
                && backgroundOf(play) == P.getDrawableId(app(), "messenger_pause_icon"));
        assertEquals("friend's voice", new String(Files.readAllBytes(new File(Define.MEGA_VOICE_PATH, "VoiceTalk_100002_1").toPath()), "UTF-8"));
    }

    @Test
    public void pausingAVoiceAgainKeepsTheTimePlayedBefore() throws Exception {
        XMPPConnection friend = other("100002");
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The folder may not exist yet, and writing into it would fail.
        new File(Define.MEGA_VOICE_PATH).mkdirs();
        Files.write(new File(Define.MEGA_VOICE_PATH, "VoiceTalk_100002_2").toPath(), "played before".getBytes("UTF-8"));
        Message voice = new Message("100001@localhost", Message.Type.chat);
        voice.addExtension(new FileExtension("voice", "VoiceTalk_100002_2"));
        friend.sendPacket(voice);
        openRoom("100002", RoomType.Single);
        await("voice row", () -> row("iv_received_voice_layout", null) != null);
        View play = find(row("iv_received_voice_layout", null), "iv_received_voice_layout");
        TextView time = find(row("iv_received_voice_layout", null), "cm_received_voice_playtime");

        play.performClick();
        // Two plays of 1500 ms each add up to 3 s of play time before the last resume.
        playFor(1500);
        play.performClick();
        await("paused", () -> VoicePlayManager.getInstance().getVoicePlayState() == VoicePlayState.Pause);
        play.performClick();
        playFor(1500);
        play.performClick();
        await("paused again", () -> VoicePlayManager.getInstance().getVoicePlayState() == VoicePlayState.Pause);
        // After the second pause, resuming must show the time from both plays, not restart it.
        play.performClick();
        await("resumed", () -> VoicePlayManager.getInstance().getVoicePlayState() == VoicePlayState.Play);
        String[] shown = time.getText().toString().split(":");
        // The text is `mm:ss`. For example, `00:03` gives 0*60+3 = 3, which passes.
        assertTrue(time.getText() + " after 3 s played", Integer.parseInt(shown[0]) * 60 + Integer.parseInt(shown[1]) >= 3);
    }

    /**
     * The player's part when one voice is left for another: a paused one is released, and one
     * still being fetched when another starts or the room stops playing neither plays nor is
     * written under the other's name.
     */
    @Test
    public void aVoiceLeftForAnotherIsReleasedAndOneLeftWhileFetchedNeitherPlaysNorTakesItsName() throws Exception {
        other("100002");
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records each player's shadow in creation order, so index 0 is the first player made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Voice `_3` exists only on the server, and `_4` only on the device.
        upload("100002", "VoiceTalk_100002_3", "fetched voice".getBytes("UTF-8"));
        new File(Define.MEGA_VOICE_PATH).mkdirs();
        File local = new File(Define.MEGA_VOICE_PATH, "VoiceTalk_100002_4");
        Files.write(local.toPath(), "local voice".getBytes("UTF-8"));
        File fetched = new File(Define.MEGA_VOICE_PATH, "VoiceTalk_100002_3");
        VoicePlayManager voice = VoicePlayManager.getInstance();

        voice.startVoiceTalk(app(), local.getName(), false, new View(app()), new Chronometer(app()));
        voice.pauseVoiceTalk();
        voice.startVoiceTalk(app(), fetched.getName(), false, new View(app()), new Chronometer(app()));
        // Leaving the paused local voice for another must release its player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // The fetch of `_3` is still in progress when this local voice starts.
        voice.startVoiceTalk(app(), local.getName(), false, new View(app()), new Chronometer(app()));
        await("address of the first", () -> FileManager.getInstance().getFileUrl(fetched.getName()) != null);
        // Leaves the fetch time to finish writing its bytes.
        Thread.sleep(500);
        await("local voice playing", () -> voice.getVoicePlayState() == VoicePlayState.Play);
        Thread.sleep(1000);
        // The fetched bytes must not have been written under the local voice's name.
        assertEquals("local voice", new String(Files.readAllBytes(local.toPath()), "UTF-8"));

        voice.startVoiceTalk(app(), fetched.getName(), false, new View(app()), new Chronometer(app()));
        voice.stopVoiceTalk();
        // Waits until all 13 bytes of `fetched voice` are on disk.
        await("fetched", () -> fetched.length() == "fetched voice".length());
        Thread.sleep(500);
        // Runs anything the finished fetch posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VoicePlayState.Stop, voice.getVoicePlayState());
        // The completed download did not create another player.
        assertEquals(2, players.size());
    }

    private static void playFor(long ms) throws InterruptedException {
        await("playing", () -> VoicePlayManager.getInstance().getVoicePlayState() == VoicePlayState.Play);
        // Real time passes for background work, and the looper clock moves by the same amount for
        // the chronometer.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theDownloadButtonFetchesAPackWhoseFolderIsGone() throws Exception {
        loginThroughSdk("100001", "MG001", "G001", "Hero");
        File pack = new File(Define.MEGA_EMOTICON_PATH, "ep1");
        // Logging in lists the `ep1` pack with 3 items and unzips it next to `sets.zip`.
        await("pack listed, downloaded and unzipped", () -> count(provider().getEmoticonItemUri(), "emoticon_item_category_uid=?", "ep1") == 3
                && unzipped(new File(pack, "sets.zip")));
        delete(pack);
        openRoom("100002", RoomType.Single);

        find(room, "ib_emoticon").performClick();
        ViewGroup categories = find(room, "rg_emoticon");
        // More than one category button, and the panel's open animation has ended.
        await("categories", () -> categories.getChildCount() > 1 && find(room, "emoticon_view").getAnimation() == null);
        for (int i = 0; i < categories.getChildCount(); i++) {
            // Each category button is tagged under `ids_pos` with its category, and the one for
            // `ep1` is clicked.
            if ("ep1".equals(((EmoticonCategory) categories.getChildAt(i).getTag(P.getIdsId(app(), "ids_pos"))).getCategoryUid())) {
                categories.getChildAt(i).performClick();
            }
        }
        await("download view", () -> find(room, "bt_download").isShown());
        // the icons shown on the category buttons were saved into the pack's folder; it is gone
        // again when the button is tapped (storage cleared)
        delete(pack);
        find(room, "bt_download").performClick();
        await("pack shown", () -> find(room, "hp_emoticon_pager").isShown() && !find(room, "bt_download").isShown());
        // The zip is back in place, so the button fetched the pack again rather than relying on
        // the folder.
        assertTrue(new File(pack, "sets.zip").exists());
    }

    private static void delete(File folder) {
        // Only removes files one level deep. A folder left with subfolders fails the assertion,
        // and a missing folder makes `listFiles` return null and throws.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        assertTrue(folder.delete());
    }

    /**
     * Every entry of the zip is in its folder, whole.
     */
    private static boolean unzipped(File zip) {
        // Any entry whose file is missing (length 0) or has a different length than the entry's
        // size returns false. An unreadable or unfinished zip does the same, so `await` keeps
        // polling.
        try (ZipFile entries = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(entries.entries())) {
                if (new File(zip.getParentFile(), entry.getName()).length() != entry.getSize()) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
