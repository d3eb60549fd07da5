/*
 * Matches a list of social keys against the server and returns the matching SocialModel entries.
 * Keys already held in SocialSyncManager's cache for this social type and account are answered
 * locally. The remaining keys are sent in batches of 100 as MegaSocialSyncPacket SET requests,
 * each waiting for its own reply. The matches from each successful batch are added to the result
 * and cached. Any timeout, error or non-RESULT reply aborts the whole sync with a null result.
 */
package com.fenvozo.messenger.loader.task;

import android.content.Context;

import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.loader.MessengerLoadTask;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.ContactManager;
import com.fenvozo.messenger.manager.SocialSyncManager;
import com.fenvozo.messenger.model.SocialModel;
import com.fenvozo.messenger.state.SocialType;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.xmpp.iq.MegaSocialSyncPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class SocialSyncTask extends MessengerLoadTask<List<SocialModel>> {
    private static final String TAG = "SocialSyncTask";

    /**
     * Maximum number of keys sent in one packet.
     */
    private static final int DEVIDE_COUNT = 100;

    private ArrayList<String> socialKeys;
    private String socialAccountId;

    private SocialType socialType;
    /**
     * Collects cache hits first and then server matches. Because a failing batch returns null,
     * cached matches are discarded on failure.
     */
    private ArrayList<SocialModel> matchSocialList = new ArrayList<SocialModel>();


    public SocialSyncTask(Context context, SocialType socialType, ArrayList<String> socialKeys, String socialAccountId, WorkResultListener<List<SocialModel>> workResultListener) {
        super(context, true, workResultListener);

        this.socialAccountId = socialAccountId;
        this.socialType = socialType;
        this.socialKeys = socialKeys;

    }

    @Override
    public List<SocialModel> onTask() {

        // For CONTACT, the keys passed to the constructor are replaced by the contacts read from
        // the device.
        switch (socialType) {
            case CONTACT:

                // 단말에서 번호를 가져와야 한다.
                socialKeys = ContactManager.getInstance().getLocalContacts(getContext());

                break;

        }

        Logger.i(TAG, socialType + " / input social count : " + (socialKeys == null ? 0 : socialKeys.size()));

        // No keys gives an empty list rather than null, so the listener gets onResult with an
        // empty list.
        if (socialKeys == null || socialKeys.size() == 0) {
            return matchSocialList;
        } else {

            ArrayList<String> queryList = new ArrayList<String>();

            HashMap<String, ArrayList<SocialModel>> cacheMap = SocialSyncManager.getInstance().getCacheSocialList(getContext(), socialType, socialAccountId);

            // Keys are checked one by one, so a key that appears twice is either added twice from
            // the cache or queried twice.
            for (String key : socialKeys) {

                if (cacheMap != null && cacheMap.containsKey(key)) {
                    for (SocialModel matchModel : cacheMap.get(key)) {
                        matchSocialList.add(matchModel);
                    }
                } else {
                    queryList.add(key);
                }
            }

            Logger.i(TAG, socialType + " / server query count : " + queryList.size());

            if (queryList.size() == 0) {
                return matchSocialList;
            }

            int socialCount = queryList.size();

            // Ceiling division, e.g. 250 keys: 250/100 = 2, rest 50, so 3 batches covering
            // [0,100), [100,200) and [200,250).
            int divide = socialCount / DEVIDE_COUNT;
            int rest = socialCount % DEVIDE_COUNT;

            if (rest != 0) divide += 1;

            try {

                for (int i = 0; i < divide; i++) {

                    int fromIndex = i * DEVIDE_COUNT;
                    int toIndex = Math.min(fromIndex + DEVIDE_COUNT, socialCount);

                    MegaSocialSyncPacket socialSyncPacket = new MegaSocialSyncPacket();
                    socialSyncPacket.setType(IQ.Type.SET);
                    socialSyncPacket.setSocialType(socialType);
                    // subList is a view of queryList, which is not modified while the packet is in
                    // use.
                    socialSyncPacket.setSocialKeys(queryList.subList(fromIndex, toIndex));

                    PacketFilter filter = new AndFilter(
                            new PacketIDFilter(socialSyncPacket.getPacketID())
                    );

                    PacketCollector collector = ConnectionManager.getInstance(getContext()).createPacketCollector(filter);

                    ConnectionManager.getInstance(getContext()).sendPacket(socialSyncPacket, false);

                    // Each batch waits up to 10 s; the collector is cancelled at once so it does
                    // not gather later packets.
                    Packet reply = collector.nextResult(10000L);
                    collector.cancel();
                    // A reply of another packet class throws ClassCastException here, which ends
                    // up as 860001 below.
                    MegaSocialSyncPacket responsePacket = (MegaSocialSyncPacket) reply;

                    // response check
                    if (responsePacket != null) {

                        if (responsePacket.getType() == IQ.Type.RESULT) {

                            matchSocialList.addAll(responsePacket.getSocialModels());

                            // cache
                            SocialSyncManager.getInstance().addSyncedCacheList(getContext(), socialType, socialAccountId, (ArrayList<SocialModel>) responsePacket.getSocialModels());

                            // Only the last batch returns; earlier successful batches continue the
                            // loop.
                            if (i + 1 == divide) {
                                return matchSocialList;
                            }

                        } else {

                            if (responsePacket.getType() == IQ.Type.ERROR) {
                                loadFail(860015, "500 internal server error");

                            } else {
                                loadFail(860016, "result is not successful");
                            }
                            // A failed batch drops the remaining batches too.
                            return null;
                        }

                    } else {
                        loadFail(860014, "error, packet timeout");
                        return null;
                    }
                }

            } catch (Exception e) {
                // The exception path falls through to return null, dropping any matches collected
                // so far.
                loadFail(860001, "Not found packetID");
                e.printStackTrace();
            }


        }

        return null;
    }

}
