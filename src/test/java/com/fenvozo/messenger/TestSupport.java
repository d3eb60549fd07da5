package com.fenvozo.messenger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.service.MessengerService;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandInServer;

/**
 * What the tests share: the stand-in server, the user logged in the way a game does it, a plain XMPP
 * client for the other side, and waiting while the main looper runs.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The game's part: account, alert listener, resume; the service that the SDK starts connects.
     */
    public static ServiceController<MessengerService> loginThroughSdk(String memberNo, String marketGameId, String gameId, String characterName) {
        StandInServer.start();
        AccountModel account = new AccountModel();
        account.setMemberNo(memberNo);
        account.setAccessToken("token-" + memberNo);
        account.setMarketGameId(marketGameId);
        account.setGameId(gameId);
        account.setCharacterName(characterName);
        account.setCharacterNo("1");
        account.setPlatformName("Player " + memberNo);
        MessengerSDK.getInstance().setAccountModel(account);
        MessengerSDK.getInstance().onResume(app());
        Intent started = shadowOf(app()).getNextStartedService();
        ServiceController<MessengerService> service = Robolectric.buildService(MessengerService.class, started).create().startCommand(0, 1);
        waitUntil("login of " + memberNo, () -> ConnectionManager.getInstance(app()).isLogin());
        return service;
    }

    /**
     * The windows the SDK's views added to the WindowManager, newest last.
     */
    public static List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /**
     * The newest window of that class, once there is one.
     */
    public static <T extends View> T window(Class<T> type) {
        waitUntil(type.getSimpleName(), () -> windows().stream().anyMatch(type::isInstance));
        List<View> views = windows();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (type.isInstance(views.get(i))) {
                return type.cast(views.get(i));
            }
        }
        return null;
    }

    public static <T extends View> T view(View root, String idName) {
        @SuppressWarnings("unchecked")
        T view = (T) root.findViewById(app().getResources().getIdentifier(idName, "id", app().getPackageName()));
        return view;
    }

    /**
     * Ends the other users' clients and the SDK's session, and forgets the account and the cached roster.
     */
    public static void logout() {
        logout(Collections.<XMPPConnection>emptyList());
    }

    public static void logout(List<XMPPConnection> clients) {
        for (XMPPConnection client : clients) {
            client.disconnect();
        }
        ConnectionManager.getInstance(app()).disConnect();
        waitUntil("logout", () -> !ConnectionManager.getInstance(app()).isLogin());
        // a login still queued by this test's work finds no account, so the next test's member logs in
        MessengerSDK.getInstance().setAccountModel(null);
        RosterManager.getInstance().clearRosterCache();
    }

    /**
     * Runs the main looper, its clock 50 ms a step, until the condition holds; fails after 20 s.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A plain XMPP client logged in to the stand-in as another member.
     */
    public static XMPPConnection client(String memberNo) throws XMPPException {
        return client(memberNo, "MG001");
    }

    /**
     * The same, from another device of the member: another resource.
     */
    public static XMPPConnection client(String memberNo, String resource) throws XMPPException {
        StandInServer.start();
        ConnectionConfiguration config = new ConnectionConfiguration(Define.CHAT_SERVER_HOST, Define.CHAT_SERVER_PORT);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(memberNo, "token-" + memberNo, resource);
        return connection;
    }

    /**
     * The first column's value of the first row, or null.
     */
    public static String queryString(Uri uri, String column, String selection, String... args) {
        Cursor cursor = app().getContentResolver().query(uri, new String[] {column}, selection, args, null);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static int count(Uri uri, String selection, String... args) {
        Cursor cursor = app().getContentResolver().query(uri, null, selection, args, null);
        try {
            return cursor == null ? 0 : cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A listener that keeps the result, or the error code as a failure.
     */
    public static class Result<T> implements WorkResultListener<T> {
        public final AtomicReference<T> value = new AtomicReference<T>();
        public volatile Integer errorCode;
        public volatile boolean done;

        @Override
        public void onResult(T result) {
            value.set(result);
            done = true;
        }

        @Override
        public void onFail(int code, String errorMsg) {
            errorCode = code;
            done = true;
        }

        public T await(String what) {
            waitUntil(what, () -> done);
            if (errorCode != null) {
                fail(what + " failed with " + errorCode);
            }
            return value.get();
        }
    }
}
