/*
 * Sends a MegaNameRefreshPacket as an IQ SET and waits up to 5 s for the reply with the same
 * packet ID. When a reply arrives that is not RESULT, it starts a new instance of itself with one
 * fewer attempt left. The task always returns null and never calls loadFail, so it reports neither
 * success nor failure.
 */
package com.fenvozo.messenger.loader.task;

import android.content.Context;

import com.fenvozo.messenger.loader.MessengerLoadTask;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.xmpp.iq.MegaNameRefreshPacket;
import com.fenvozo.messenger.xmpp.iq.MegaPersonSearchPacket;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

public class RefreshNameRefreshTask extends MessengerLoadTask<MegaPersonSearchPacket> {

    private static final String TAG = "RefreshNameRefreshTask";

    private int loop = 3;

    public RefreshNameRefreshTask(Context context, int loop) {
        super(context, true);

        this.loop = loop;

    }

    @Override
    public MegaPersonSearchPacket onTask() {

        MegaNameRefreshPacket nameRefreshPacket = new MegaNameRefreshPacket();
        nameRefreshPacket.setType(IQ.Type.SET);

        PacketFilter filter = new AndFilter(
                new PacketIDFilter(nameRefreshPacket.getPacketID())
        );

        PacketCollector collector = ConnectionManager.getInstance(getContext()).createPacketCollector(filter);

        ConnectionManager.getInstance(getContext()).sendPacket(nameRefreshPacket, false);

        IQ responsePacket = (IQ) collector.nextResult(5000L);
        collector.cancel();

        if (responsePacket != null) {

            if (responsePacket.getType() != IQ.Type.RESULT) {
                // The loop value counts the total attempts. With loop 3, non-RESULT replies lead
                // to sends with 3, 2 and 1 attempts left, and then stop at 0. A timeout (null
                // reply) is only logged and is never retried.
                loop -= 1;

                if (loop > 0) {
                    new RefreshNameRefreshTask(mContext, loop).execute();
                }
            }


        } else {
            Logger.e(TAG, "Server is not response");
        }


        return null;
    }

}
