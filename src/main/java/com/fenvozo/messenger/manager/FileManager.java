/*
 * Fetches download URLs for file keys over XMPP and caches them in memory, and separately deletes
 * cache files older than seven days. requestFileUrl sends a file-URL IQ inside a
 * MessengerLoadTask, waits for the reply matched by packet ID, stores a successful value for
 * getFileUrl and reports failures through loadFail. workHash stops a second request for a key
 * already in flight. runFileClean walks three cache directories on a new thread through
 * deleteFileList, which orders each listing with sortFileList.
 */
package com.fenvozo.messenger.manager;

import android.content.Context;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.loader.MessengerLoadTask;
import com.fenvozo.messenger.xmpp.iq.MegaFileUrlPacket;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

public class FileManager {
	private static final String TAG = "FileManager";
	
	private static FileManager fileManager;
	
	/**
	 * The first call creates the shared instance, and later calls return that same one.
	 */
	public static FileManager getInstance() {
		if(fileManager == null) {
			fileManager = new FileManager();
		}
		return fileManager;
	}
	
	//mega의 url 관리 key = fileKey
	private HashMap<String, String> fileUrlHashMap = new HashMap<String, String>();
	/**
	 * Holds keys whose request is under way; a key is added before its task starts and removed
	 * once the reply is handled or the wait times out.
	 */
	private HashSet<String> workHash = new HashSet<String>();
	
	/**
	 * Returns null both for keys never fetched and for failed fetches, since only successful
	 * replies are stored.
	 */
	public String getFileUrl(String key) {
		if(fileUrlHashMap.containsKey(key)) {
			return fileUrlHashMap.get(key);
		}
		
		return null;
	}
	
	public void requestFileUrl(final Context context, final String fileKey, final boolean isGroup, final WorkResultListener<String> workResultListener) {
		// A repeat call for a key already in flight returns at once without touching its listener.
		if(!workHash.contains(fileKey)) {
			workHash.add(fileKey);

                new MessengerLoadTask<String>(context, true, workResultListener) {
                    @Override
                    public String onTask() {
                        MegaFileUrlPacket megaFileUrlPacket = new MegaFileUrlPacket();
                        megaFileUrlPacket.setFileKey(fileKey);
                        megaFileUrlPacket.setGroup(isGroup); // p2p:false, group:true

                        // The collector is registered before sending so that a fast reply is not
                        // missed; it matches only the reply carrying this request's packet ID.
                        PacketFilter packetFilter = new AndFilter(new PacketIDFilter(megaFileUrlPacket.getPacketID()));
                        PacketCollector packetCollector = ConnectionManager.getInstance(getContext()).createPacketCollector(packetFilter);

                        ConnectionManager.getInstance(getContext()).sendPacket(megaFileUrlPacket, false);

                        // Waits at most 5 * 1000 = 5000 ms, and a timeout yields null, which takes
                        // the failure branch. Cancelling afterwards removes the collector from the
                        // connection.
                        MegaFileUrlPacket packet = (MegaFileUrlPacket) packetCollector.nextResult(5 * 1000);
                        packetCollector.cancel();
                        try {
                            if(packet == null) {
                                // 실패 fail
                                loadFail(860008, "unknown error");
                            } else if(packet.getType() == IQ.Type.RESULT) {
                                // A RESULT-type IQ can still report failure through isResult; in
                                // that case its result value becomes the loadFail message.
                                if(packet.isResult()) {
                                    // 성공 result
                                    fileUrlHashMap.put(fileKey, packet.getResultValue());
                                    return packet.getResultValue();
                                } else {
                                    // 실패 fail
                                    loadFail(860008, packet.getResultValue());
                                }
                            } else {
                                // 실패 fail: an error reply
                                loadFail(860008, String.valueOf(packet.getError()));
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on every path through the try, so the key can be requested
                            // again after success, failure or an exception.
                            workHash.remove(fileKey);
                        }

                        return null;
                    }
                }.execute();
            
		}
	}
	
	/**
	 * 7일이 지난 캐시 파일을 별도 스레드에서 정리한다.
	 */
	public void runFileClean() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 1000*60*60*24*7 = 604,800,000 ms still fits in an int. Files last modified
					// at or before now minus seven days are removed, and any exception from the
					// walk is swallowed.
					long lastTime = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7);
					deleteFileList(new File(Define.MEGA_DISK_CACHE), lastTime);
					deleteFileList(new File(Define.MEGA_VOICE_PATH), lastTime);
					deleteFileList(new File(Define.MEGA_IMAGE_PATH), lastTime);
				} catch(Exception e) {
					
				}
			}
		}).start();
	}

	public void deleteFileList(File directory, long lastTime) {
		if(!directory.exists() || !directory.isDirectory()) {
			return;
		}
		File[] files = directory.listFiles();
		File file;
		// Every entry is still checked, so the sort only changes the order in which files are
		// deleted.
		files = sortFileList(files);
		for(int i = 0; i < files.length; i++) {
			file = files[i];
			// Names containing "journal" in any letter case are kept whatever their age. A file
			// eight days old is deleted, and one six days old stays.
			if(!file.getName().toLowerCase().contains("journal") && file.lastModified() <= lastTime) {
				file.delete();
			}
		}
	}
	
	public File[] sortFileList(File[] files) {
		
		// Sorts the given array in place and returns that same array. Entries are ordered by
		// lastModified written as decimal text and compared as strings.
		Arrays.sort(files,new Comparator<File>()
        {
            @Override
            public int compare(File file1, File file2)
            {
                String lastModified1 = file1.lastModified() + "";
                String lastModified2 = file2.lastModified() + "";
                return lastModified1.compareTo(lastModified2);
            }
        });
		
		return files;
	}
}
