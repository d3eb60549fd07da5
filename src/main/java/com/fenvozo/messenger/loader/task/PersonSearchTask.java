/*
 * Sends a MegaPersonSearchPacket built from a search string and loop value, then waits for replies
 * that carry the same packet ID. The server is expected to answer twice: first with an IQ
 * reporting RESULT or ERROR, then with the MegaPersonSearchPacket holding the search result. Each
 * first-stage outcome (timeout, error, result) is logged through LoggerService. Each failure
 * records an error code through loadFail, and only a second packet of type RESULT is returned.
 */
package com.fenvozo.messenger.loader.task;

import android.content.Context;

import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.loader.MessengerLoadTask;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.messenger.xmpp.iq.MegaPersonSearchPacket;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

public class PersonSearchTask extends MessengerLoadTask<MegaPersonSearchPacket> {

    private static final String TAG = "PersonSearchTask";

    /**
     * Shared by all instances: true is passed to putLog only for the first search that reaches a
     * first reply or times out in this process, and false after that.
     */
    private static boolean sFirstSearchLog = true;

    private int loop;
    private String searchStr;

    public PersonSearchTask(Context context, int loop, String searchStr, WorkResultListener<MegaPersonSearchPacket> workResultListener) {
        super(context, true, workResultListener);

        this.loop = loop;
        this.searchStr = searchStr;
    }

    @Override
    public MegaPersonSearchPacket onTask() {

        MegaPersonSearchPacket searchPacket;

        Logger.i(TAG, "PersonSearchTask onTask()");

        searchPacket = new MegaPersonSearchPacket();
        searchPacket.setLoop(loop);
        searchPacket.setSearchStr(searchStr);


        // The collector is created before sending so that a reply arriving quickly is not missed.
        PacketFilter filter = new AndFilter(new PacketIDFilter(searchPacket.getPacketID()));

        PacketCollector collector = ConnectionManager.getInstance(getContext()).createPacketCollector(filter);

        ConnectionManager.getInstance(getContext()).sendPacket(searchPacket, false);

        // Waits up to 5 s for the first reply; null means nothing with this packet ID arrived in
        // time.
        IQ responsePacket = (IQ) collector.nextResult(5000L);

        AccountModel accountModel = MessengerSDK.getInstance().getAccountModel(getContext());

        if (responsePacket == null) {

            LoggerService.getInstance(getContext()).putLog(accountModel.getMemberNo(), accountModel.getMarketGameId(), "150907", "505", sFirstSearchLog);
            sFirstSearchLog = false;

            loadFail(860014, "error, packet timeout");
            collector.cancel();
            return null;
        } else {

            if (responsePacket.getType() == IQ.Type.ERROR) {

                LoggerService.getInstance(getContext()).putLog(accountModel.getMemberNo(), accountModel.getMarketGameId(), "150907", "506", sFirstSearchLog);
                sFirstSearchLog = false;

                loadFail(860015, "500 internal server error");
                collector.cancel();
                return null;
            } else if (responsePacket.getType() == IQ.Type.RESULT) {

                LoggerService.getInstance(getContext()).putLog(accountModel.getMemberNo(), accountModel.getMarketGameId(), "150907", "000", sFirstSearchLog);
                sFirstSearchLog = false;

                try {

                    // The second packet with the same ID is cast to MegaPersonSearchPacket; if it
                    // is another packet type, the ClassCastException is caught below and reported
                    // as 860001.
                    searchPacket = (MegaPersonSearchPacket) collector.nextResult(5000L);
                    collector.cancel();

                    if (searchPacket != null) {
                        if (searchPacket.getType() == IQ.Type.RESULT) {

                            return searchPacket;

                        } else if (searchPacket.getType() == IQ.Type.ERROR) {
                            // Error cases here fall through to the final return null.
                            loadFail(860015, "500 internal server error");

                        } else if (searchPacket.getType() != IQ.Type.RESULT) {
                            loadFail(860010, "search error");
                        }
                    } else {
                        loadFail(860014, "error, packet timeout");
                    }

                } catch (Exception e) {
                    collector.cancel();
                    loadFail(860001, "Not found packetID");
                    e.printStackTrace();
                }

            } else {
                loadFail(860010, "search error");
                collector.cancel();
                return null;
            }

        }

        return null;
    }

}
