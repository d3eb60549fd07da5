/*
 * Stand-in for the chat server and the HTTP API that can't be had, run on this machine (see
 * stubs/README.md). This file: the data file (stubs/data.json, read with Gson at start) and the
 * state built up while it runs (rosters, rooms, routed messages, tokens, files, grants, log hits).
 * Callers hold the Data lock (synchronized (data)) while they read or change it.
 */
package standin;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

final class Data {

	// ---- the data file ----
	static final class Character {
		String no, name;
	}

	static final class UserGame {
		String gameId;
		List<Character> characters = new ArrayList<Character>();
	}

	static final class Friend {
		String memberNo, relation;
		long time;
	}

	static final class User {
		String memberNo, platformName, profileKey, phone, fbId, fbName, statusMessage;
		List<UserGame> games = new ArrayList<UserGame>();
		/** Friends the user already has when the server starts (roster items, subscription from). */
		List<Friend> friends = new ArrayList<Friend>();
		/** What the user's own presence extension said last (null until then). */
		transient String chrNo, gameId, chrNick;
	}

	static final class Market {
		String marketName, marketGameId, packageName, appId;
	}

	static final class Game {
		String gameId, name, iconUrl;
		List<Market> markets = new ArrayList<Market>();
	}

	static final class PackItem {
		String id, name;
	}

	static final class Pack {
		String uid, title, content, gameId, packAcquireType;
		int version, order;
		boolean isLive, isAutoDownload, canUse;
		List<PackItem> items = new ArrayList<PackItem>();
	}

	static final class FileData {
		List<User> users = new ArrayList<User>();
		List<Game> games = new ArrayList<Game>();
		List<Pack> packs = new ArrayList<Pack>();
	}

	// ---- state ----
	static final class RosterItem {
		String memberNo;
		String name = "";
		String subscription;
		/** relation id (game id, messenger, fb, contact, recommend) -> time in ms */
		final LinkedHashMap<String, Long> relations = new LinkedHashMap<String, Long>();
	}

	static final class Room {
		String id;
		/** member no -> nickname */
		final LinkedHashMap<String, String> members = new LinkedHashMap<String, String>();
	}

	/** One message the server routed, as delivered (without the recipient's to). */
	static final class Routed {
		String kind, from, to; // chat or groupchat; sender member no; member no (chat) or room id
		long time;
		Xml stanza;
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final List<Game> games;
	final Map<String, Pack> packs = new LinkedHashMap<String, Pack>();
	/** owner member no -> (friend member no -> item) */
	final Map<String, LinkedHashMap<String, RosterItem>> rosters = new HashMap<String, LinkedHashMap<String, RosterItem>>();
	final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	final List<Routed> routed = new ArrayList<Routed>();
	final Map<String, List<Xml>> offline = new HashMap<String, List<Xml>>();
	final Set<String> accessTokens = new HashSet<String>();
	/** refresh token -> member no */
	final Map<String, String> refreshTokens = new HashMap<String, String>();
	final Map<String, byte[]> voiceFiles = new HashMap<String, byte[]>();
	/** "memberNo|packUid" of packs granted or pushed to a member */
	final Set<String> grants = new HashSet<String>();
	final List<JsonElement> logHits = new ArrayList<JsonElement>();
	private long roomSeq = System.currentTimeMillis() % 100000000L;

	Data(FileData file) {
		for (User u : file.users) {
			users.put(u.memberNo, u);
		}
		games = file.games;
		for (Pack p : file.packs) {
			packs.put(p.uid, p);
		}
		for (User u : file.users) {
			for (Friend f : u.friends) {
				RosterItem item = rosterItem(u.memberNo, f.memberNo, true);
				item.subscription = "from";
				item.relations.put(f.relation, f.time);
			}
		}
	}

	static Data load() throws Exception {
		File f = findDataFile();
		try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
			FileData fd = new Gson().fromJson(r, FileData.class);
			System.out.println("[standin] data: " + f + " (" + fd.users.size() + " users, " + fd.games.size()
					+ " games, " + fd.packs.size() + " packs)");
			return new Data(fd);
		}
	}

	/** -Dstandin.data, else stubs/data.json in the working directory or one above it. */
	private static File findDataFile() {
		if (System.getProperty("standin.data") != null) {
			return new File(System.getProperty("standin.data"));
		}
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			if (new File(dir, "stubs/data.json").isFile()) {
				return new File(dir, "stubs/data.json");
			}
		}
		throw new IllegalStateException("stubs/data.json not found (set -Dstandin.data=PATH)");
	}

	/** The user, made on the fly for a member number that is not in the data file. */
	User user(String memberNo) {
		User u = users.get(memberNo);
		if (u == null) {
			u = new User();
			u.memberNo = memberNo;
			u.platformName = memberNo;
			u.statusMessage = "";
			users.put(memberNo, u);
		}
		return u;
	}

	LinkedHashMap<String, RosterItem> roster(String owner) {
		return rosters.computeIfAbsent(owner, k -> new LinkedHashMap<String, RosterItem>());
	}

	RosterItem rosterItem(String owner, String friend, boolean create) {
		LinkedHashMap<String, RosterItem> r = roster(owner);
		RosterItem item = r.get(friend);
		if (item == null && create) {
			item = new RosterItem();
			item.memberNo = friend;
			item.subscription = "from";
			r.put(friend, item);
		}
		return item;
	}

	/** A friend: in the owner's roster and not blocked (subscription none). */
	boolean isFriend(String owner, String friend) {
		RosterItem item = rosterItem(owner, friend, false);
		return item != null && !"none".equals(item.subscription);
	}

	List<String> friendsOf(String owner) {
		List<String> list = new ArrayList<String>(roster(owner).keySet());
		list.removeIf(f -> !isFriend(owner, f));
		return list;
	}

	/** Members who have this member as a friend (they receive its presence). */
	List<String> followersOf(String memberNo) {
		List<String> list = new ArrayList<String>(rosters.keySet());
		list.removeIf(owner -> !isFriend(owner, memberNo));
		return list;
	}

	String newRoomId() {
		return "grp" + (++roomSeq);
	}

	/** The first market game id of a game (or of the first game when the id is unknown). */
	String marketGameId(String gameId) {
		Game g = games.isEmpty() ? null : games.get(0);
		for (Game x : games) {
			g = x.gameId.equals(gameId) ? x : g;
		}
		return g == null || g.markets.isEmpty() ? null : g.markets.get(0).marketGameId;
	}

	boolean canUse(String memberNo, Pack p) {
		return p.canUse || grants.contains(memberNo + "|" + p.uid);
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	static boolean containsIgnoreCase(String hay, String needle) {
		return hay != null && needle != null && hay.toLowerCase().contains(needle.toLowerCase());
	}
}
