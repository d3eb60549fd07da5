/*
 * Stand-in for the chat server and the HTTP API that can't be had, run on this machine (see
 * stubs/README.md). This file: the IQs after login: jabber:iq:roster and the project's own IQs
 * (group rooms, searches, history, recommendations, social sync, file URL, manager info, user
 * info, name refresh, emoticon packs), each answered from the data file and from what the clients
 * did while it runs. Called with the Data lock held.
 */
package standin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.XmppServer.Session;

final class XmppIq {

	/** Members a group room may hold; -Dstandin.roomMax=N sets another. */
	static final int ROOM_MAX = Integer.getInteger("standin.roomMax", 30);
	static final int PAGE = 10;
	static final String ROSTER_NS = "jabber:iq:roster";
	static final String GROUP_NS = "smilegate.manager.groupRoom";
	static final String EMOTICON_NS = "smilegate.manager.emoticonPack";

	private final XmppServer server;
	private final Data data;

	XmppIq(XmppServer server) {
		this.server = server;
		this.data = server.data;
	}

	void handle(Session s, Xml iq) {
		if (!"get".equals(iq.attr("type")) && !"set".equals(iq.attr("type"))) {
			return; // results and errors: answers to the server's pushes
		}
		List<Xml> kids = iq.children(null);
		Xml q = kids.isEmpty() ? Xml.el("none", "") : kids.get(0);
		switch (q.ns) {
		case "urn:ietf:params:xml:ns:xmpp-session":
		case "urn:xmpp:ping":
			s.send(result(s, iq));
			break;
		case ROSTER_NS:
			roster(s, iq, q);
			break;
		case GROUP_NS:
			group(s, iq, q);
			break;
		case "smilegate.manager.groupRoom.search": {
			Xml r = query(q.ns);
			for (Data.Room room : data.rooms.values()) {
				if (room.members.containsKey(s.member)) {
					r.add("room").attr("count", room.members.size()).text(room.id);
				}
			}
			reply(s, iq, r);
			break;
		}
		case "smilegate.search.groupMessage":
		case "smilegate.search.message":
			history(s, iq, q);
			break;
		case "com.smilegate.search.singleRoster": {
			Xml r = query(q.ns);
			String no = q.childText("search");
			if (no != null && data.users.containsKey(no)) {
				r.add(memberItem(s.member, no, true));
			}
			reply(s, iq, r);
			break;
		}
		case "com.smilegate.search.roster": {
			Xml r = query(q.ns);
			Xml search = q.child("search", null);
			if (search != null) {
				int count = Math.max(1, intAttr(search, "count", PAGE)), page = Math.max(1, intAttr(search, "page", 1));
				List<String> found = friendsNamed(s.member, search.attr("memberNO"));
				for (int i = (page - 1) * count; i < Math.min(found.size(), page * count); i++) {
					r.add(memberItem(s.member, found.get(i), false));
				}
			}
			reply(s, iq, r);
			break;
		}
		case "com.smilegate.search.roster.count":
			reply(s, iq, query(q.ns).add(Xml.el("count", "").text(String.valueOf(friendsNamed(s.member, q.childText("search")).size()))));
			break;
		case "smilegate.search.person":
			personSearch(s, iq, q);
			break;
		case "smilegate.match.recommend":
			recommend(s, iq);
			break;
		case "smilegate.match.add":
			addMatch(s, iq, q);
			break;
		case "smilegate.match.sync":
			socialSync(s, iq, q);
			break;
		case "smilegate.manager.file": {
			Xml r = query(q.ns);
			for (Xml el : q.children("item")) {
				String key = el.text();
				boolean ok = data.voiceFiles.containsKey(key);
				r.add("item").attr("key", key).attr("result", String.valueOf(ok))
						.text(ok ? StandInServer.HTTP_BASE + "file/voice/" + urlEncode(key) : "file not found: " + key);
			}
			reply(s, iq, r);
			break;
		}
		case "smilegate.manager.info": {
			Xml r = query(q.ns);
			String[] kv = { "currentVer", "1.0", "acceptableVer", "1.0", "roomMax", String.valueOf(ROOM_MAX), "imgPrefix",
					StandInServer.HTTP_BASE + "profile/" };
			for (int i = 0; i < kv.length; i += 2) {
				r.add("item").attr("key", kv[i]).attr("value", kv[i + 1]).attr("serverTime", System.currentTimeMillis());
			}
			reply(s, iq, r);
			break;
		}
		case "smilegate.manager.user.info":
			userInfo(s, iq, q);
			break;
		case "smilegate.manager.nameRefresh":
			s.send(result(s, iq));
			server.sendFriendPresences(s);
			break;
		case EMOTICON_NS: { // the packs the asker may use (type = packAcquireType)
			Xml r = query(q.ns);
			for (Data.Pack p : data.packs.values()) {
				if (p.isLive && data.canUse(s.member, p)) {
					r.add("emoticonPack").attr("id", p.uid).attr("type", p.packAcquireType);
				}
			}
			reply(s, iq, r);
			break;
		}
		default:
			s.send(XmppServer.error(iq, "cancel", "feature-not-implemented", s));
		}
	}

	private static Xml result(Session s, Xml iq) {
		return Xml.el("iq", XmppServer.CLIENT_NS).attr("type", "result").attr("id", iq.attr("id")).attr("to", s.fullJid());
	}

	private static Xml query(String ns) {
		return Xml.el("query", ns);
	}

	/** Sends the result IQ with the query. */
	private static void reply(Session s, Xml iq, Xml query) {
		s.send(result(s, iq).add(query));
	}

	private static int intAttr(Xml x, String key, int def) {
		try {
			return Integer.parseInt(x.attr(key).trim());
		} catch (Exception e) {
			return def;
		}
	}

	static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- roster

	Xml rosterItemXml(Data.RosterItem item) {
		return Xml.el("item", ROSTER_NS).attr("jid", XmppServer.bare(item.memberNo))
				.attr("name", item.name.isEmpty() ? data.user(item.memberNo).platformName : item.name).attr("subscription", item.subscription);
	}

	/** A roster push to every bound session of the owner. */
	void pushRoster(String owner, Xml... items) {
		for (Session t : server.sessionsOf(owner)) {
			Xml q = Xml.el("query", ROSTER_NS);
			for (Xml item : items) {
				q.add(item.copy());
			}
			t.send(Xml.el("iq", XmppServer.CLIENT_NS).attr("type", "set").attr("id", server.newId("push")).attr("to", t.fullJid()).add(q));
		}
	}

	/**
	 * get: the items (jid, name, subscription). set: each item added or updated with the
	 * subscription the client sets (from: added, none: blocked) and its relationId attribute kept
	 * as a relation; subscription remove deletes it. Pushed to all the owner's sessions.
	 */
	private void roster(Session s, Xml iq, Xml q) {
		if ("get".equals(iq.attr("type"))) {
			Xml r = query(ROSTER_NS);
			for (Data.RosterItem item : data.roster(s.member).values()) {
				r.add(rosterItemXml(item));
			}
			reply(s, iq, r);
			return;
		}
		List<Xml> pushes = new ArrayList<Xml>();
		List<String> newFriends = new ArrayList<String>();
		for (Xml el : q.children("item")) {
			String friend = XmppServer.localPart(el.attr("jid"));
			String sub = el.attr("subscription");
			if (friend.isEmpty() || friend.equals(s.member)) {
				continue;
			} else if ("remove".equals(sub)) {
				data.roster(s.member).remove(friend);
				pushes.add(Xml.el("item", ROSTER_NS).attr("jid", XmppServer.bare(friend)).attr("subscription", "remove"));
				continue;
			}
			boolean wasFriend = data.isFriend(s.member, friend);
			Data.RosterItem item = data.rosterItem(s.member, friend, true);
			item.subscription = sub != null ? sub : item.subscription;
			item.name = el.attr("name") != null ? el.attr("name") : item.name;
			String relation = el.attr("relationId") != null ? el.attr("relationId") : el.childText("relationId");
			relation = relation == null && item.relations.isEmpty() ? "messenger" : relation;
			if (relation != null && !relation.isEmpty() && !item.relations.containsKey(relation)) {
				item.relations.put(relation, System.currentTimeMillis());
			}
			pushes.add(rosterItemXml(item));
			if (!wasFriend && data.isFriend(s.member, friend)) {
				newFriends.add(friend);
			}
		}
		s.send(result(s, iq));
		pushRoster(s.member, pushes.toArray(new Xml[0]));
		for (String friend : newFriends) {
			for (Session t : server.availableSessionsOf(s.member)) {
				server.sendPresencesOf(friend, t);
			}
		}
	}

	/** smilegate.match.add: the item goes into the roster with the relation "recommend". */
	private void addMatch(Session s, Xml iq, Xml q) {
		List<Xml> pushes = new ArrayList<Xml>();
		for (Xml el : q.children("item")) {
			String friend = XmppServer.localPart(el.attr("jid"));
			if (!friend.isEmpty() && !friend.equals(s.member)) {
				Data.RosterItem item = data.rosterItem(s.member, friend, true);
				String sub = el.attr("subscription");
				item.subscription = sub != null && !sub.isEmpty() && !"null".equals(sub) ? sub : item.subscription;
				item.relations.putIfAbsent("recommend", System.currentTimeMillis());
				pushes.add(rosterItemXml(item));
			}
		}
		s.send(result(s, iq));
		pushRoster(s.member, pushes.toArray(new Xml[0]));
	}

	// ---------------------------------------------------------------- searches

	/** The item of the search replies: jid, platformName, profileURL, id relations, games. */
	private Xml memberItem(String asker, String memberNo, boolean withSubscription) {
		Data.User u = data.user(memberNo);
		Data.RosterItem ri = data.rosterItem(asker, memberNo, false);
		Xml item = Xml.el("item", "").attr("jid", XmppServer.bare(memberNo)).attr("platformName", u.platformName)
				.attr("profileURL", XmppServer.nonEmpty(u.profileKey));
		if (withSubscription) {
			item.attr("subscription", ri == null ? null : ri.subscription).attr("statusMsg", u.statusMessage == null ? "" : u.statusMessage);
		}
		for (Map.Entry<String, Long> e : ri == null ? new LinkedHashMap<String, Long>().entrySet() : ri.relations.entrySet()) {
			item.add("id").attr("relationTimestamp", e.getValue()).text(e.getKey());
		}
		return addGames(item, u);
	}

	static Xml addGames(Xml parent, Data.User u) {
		for (Data.UserGame g : u.games) {
			Xml game = parent.add("game").attr("id", g.gameId);
			for (Data.Character c : g.characters) {
				game.add("character").text(c.name);
			}
		}
		return parent;
	}

	/** The asker's friends (not blocked) whose platform name contains the text (all for none). */
	private List<String> friendsNamed(String owner, String text) {
		List<String> list = data.friendsOf(owner);
		list.removeIf(f -> text != null && !text.isEmpty() && !Data.containsIgnoreCase(data.user(f).platformName, text));
		return list;
	}

	/** Users whose platform name or a character name contains the text; pages of 10; an ack first. */
	private void personSearch(Session s, Xml iq, Xml q) {
		s.send(result(s, iq));
		String text = q.text();
		int page = Math.max(1, intAttr(q, "page", 1));
		List<Xml> items = new ArrayList<Xml>();
		for (Data.User u : data.users.values()) {
			if (u.memberNo.equals(s.member) || text.isEmpty()) {
				continue;
			}
			boolean match = Data.containsIgnoreCase(u.platformName, text);
			String gameId = u.games.isEmpty() ? null : u.games.get(0).gameId;
			String chr = u.games.isEmpty() || u.games.get(0).characters.isEmpty() ? null : u.games.get(0).characters.get(0).name;
			for (Data.UserGame g : u.games) {
				for (Data.Character c : g.characters) {
					if (!match && Data.containsIgnoreCase(c.name, text)) {
						match = true;
						gameId = g.gameId;
						chr = c.name;
					}
				}
			}
			if (match) {
				items.add(Xml.el("item", "").attr("memberNO", u.memberNo).attr("gameID", data.marketGameId(gameId))
						.attr("name", u.platformName).attr("profileURL", XmppServer.nonEmpty(u.profileKey)).attr("charNick", chr));
			}
		}
		Xml r = query(q.ns);
		r.add("table").attr("isEnd", String.valueOf(page * PAGE >= items.size()));
		for (int i = (page - 1) * PAGE; i < Math.min(items.size(), page * PAGE); i++) {
			r.add(items.get(i));
		}
		reply(s, iq, r);
	}

	/** Up to 10 users not in the asker's roster, those who share more of its games first. */
	private void recommend(Session s, Xml iq) {
		Data.User me = data.user(s.member);
		List<Data.User> list = new ArrayList<Data.User>(data.users.values());
		list.removeIf(u -> u == me || u.games.isEmpty() || data.rosterItem(s.member, u.memberNo, false) != null);
		list.sort((a, b) -> shared(me, b) - shared(me, a));
		Xml r = query("smilegate.match.recommend");
		for (Data.User u : list.subList(0, Math.min(PAGE, list.size()))) {
			Xml item = r.add("item").attr("jid", XmppServer.bare(u.memberNo)).attr("platformName", u.platformName)
					.attr("profileURL", XmppServer.nonEmpty(u.profileKey));
			item.add("id").attr("relationTimestamp", System.currentTimeMillis()).text("recommend");
			addGames(item, u);
		}
		reply(s, iq, r);
	}

	private static int shared(Data.User a, Data.User b) {
		int n = 0;
		for (Data.UserGame ga : a.games) {
			for (Data.UserGame gb : b.games) {
				n += ga.gameId.equals(gb.gameId) ? 1 : 0;
			}
		}
		return n;
	}

	/** Contact keys matched against phone numbers (digits only), fb keys against Facebook ids; keys echoed as sent. */
	private void socialSync(Session s, Xml iq, Xml q) {
		String type = q.attr("type");
		boolean fb = "fb".equals(type), contact = "contact".equals(type);
		Xml r = query(q.ns).attr("type", fb || contact ? type : "messenger");
		for (Xml el : q.children("item")) {
			String key = el.text();
			for (Data.User u : data.users.values()) {
				Xml item = Xml.el("item", "").attr("memberNO", u.memberNo).attr("platformName", u.platformName)
						.attr("profileURL", XmppServer.nonEmpty(u.profileKey));
				if (u.memberNo.equals(s.member) || key.isEmpty()) {
					continue;
				} else if (contact && !Data.digits(key).isEmpty() && Data.digits(key).equals(Data.digits(u.phone))) {
					r.add(item.attr("phoneNum", key));
				} else if (fb && key.equals(u.fbId)) {
					r.add(item.attr("FbUid", key).attr("FbName", u.fbName));
				}
			}
		}
		reply(s, iq, r);
	}

	private void userInfo(Session s, Xml iq, Xml q) {
		Data.User u = data.user(s.member);
		u.phone = q.child("phoneNum", null) != null ? q.childText("phoneNum") : u.phone;
		u.fbId = q.child("FBUid", null) != null ? q.childText("FBUid") : u.fbId;
		String name = q.childText("name");
		boolean renamed = name != null && !name.isEmpty() && !name.equals(u.platformName);
		u.platformName = renamed ? name : u.platformName;
		s.send(result(s, iq));
		if (renamed) {
			server.rebroadcast(s.member);
		}
	}

	/** Grants a pack to a member and pushes it to the member's sessions. */
	boolean pushPack(String memberNo, String uid) {
		Data.Pack p = data.packs.get(uid);
		if (p == null) {
			return false;
		}
		data.grants.add(memberNo + "|" + uid);
		for (Session t : server.sessionsOf(memberNo)) {
			Xml q = Xml.el("query", EMOTICON_NS);
			q.add("emoticonPack").attr("id", p.uid).attr("type", p.packAcquireType);
			t.send(Xml.el("iq", XmppServer.CLIENT_NS).attr("type", "set").attr("id", server.newId("pack"))
					.attr("from", XmppServer.DOMAIN).attr("to", t.fullJid()).add(q));
		}
		return true;
	}

	// ---------------------------------------------------------------- group rooms

	/** The member's platform name when the data knows it, else the nickname the client gave. */
	private String nick(String memberNo, String given) {
		Data.User u = data.users.get(memberNo);
		if (u != null && u.platformName != null && !u.platformName.equals(memberNo)) {
			return u.platformName;
		}
		return given == null || given.isEmpty() ? memberNo : given;
	}

	private static Xml members(Xml parent, Map<String, String> members) {
		for (Map.Entry<String, String> e : members.entrySet()) {
			parent.add("member").attr("nickname", e.getValue()).text(e.getKey());
		}
		return parent;
	}

	/**
	 * No roomID: create (the asker plus the listed members; GroupRoomInviteExtension notice to the
	 * others). roomID alone: the member list. mode add: add (invite notice to the new members,
	 * GroupRoomAddMemberExtension notice to the others). mode del: the asker leaves
	 * (GroupRoomExitMemberExtension notice to those left).
	 */
	private void group(Session s, Xml iq, Xml q) {
		String mode = q.attr("mode");
		Data.Room room = q.attr("roomID") == null ? null : data.rooms.get(q.attr("roomID"));
		LinkedHashMap<String, String> listed = new LinkedHashMap<String, String>();
		for (Xml m : q.children("member")) {
			if (!m.text().isEmpty() && !m.text().equals(s.member)) {
				listed.put(m.text(), nick(m.text(), m.attr("nickname")));
			}
		}
		if (q.attr("roomID") == null && "set".equals(iq.attr("type")) && mode == null) {
			room = new Data.Room();
			room.id = data.newRoomId();
			room.members.put(s.member, nick(s.member, null));
			room.members.putAll(listed);
			if (room.members.size() > ROOM_MAX) {
				s.send(XmppServer.error(iq, "modify", "not-acceptable", s));
				return;
			}
			data.rooms.put(room.id, room);
			reply(s, iq, members(query(GROUP_NS).attr("roomID", room.id), room.members));
			server.roomNotice(room, s.member, members(Xml.el("room", GROUP_NS + ".create"), room.members), listed.keySet());
		} else if (room == null) {
			s.send(XmppServer.error(iq, "cancel", "item-not-found", s));
		} else if (mode == null) {
			reply(s, iq, members(query(GROUP_NS).attr("roomID", room.id), room.members));
		} else if ("add".equals(mode)) {
			List<String> before = new ArrayList<String>(room.members.keySet());
			listed.keySet().removeAll(before);
			if (before.size() + listed.size() > ROOM_MAX) {
				s.send(XmppServer.error(iq, "modify", "not-acceptable", s));
				return;
			}
			room.members.putAll(listed);
			reply(s, iq, members(query(GROUP_NS).attr("roomID", room.id), listed));
			server.roomNotice(room, s.member, members(Xml.el("room", GROUP_NS + ".create"), room.members), listed.keySet());
			before.remove(s.member);
			server.roomNotice(room, s.member, members(Xml.el("room", GROUP_NS + ".add"), listed), before);
		} else if ("del".equals(mode)) {
			String nick = room.members.remove(s.member);
			s.send(result(s, iq));
			if (nick != null && !room.members.isEmpty()) {
				Xml ext = Xml.el("room", GROUP_NS + ".del");
				ext.add("member").attr("nickname", nick).text(s.member);
				server.roomNotice(room, s.member, ext, new ArrayList<String>(room.members.keySet()));
			} else if (room.members.isEmpty()) {
				data.rooms.remove(room.id);
			}
		} else {
			s.send(XmppServer.error(iq, "modify", "bad-request", s));
		}
	}

	// ---------------------------------------------------------------- history

	/**
	 * Group (item roomID) or 1:1 (item fromNO) history from the messages the server routed: each
	 * one sent again as the message stanza that was delivered, plus a marker child
	 * {@code <history xmlns="THE_QUERY_NS" queryID="IQ_ID"/>}, oldest first; then the result IQ,
	 * whose query carries count="N", marks the end. messageTimestamp (0: no bound) with isAfter
	 * picks those after it (the first `limit`) or before it (the last `limit`); isAll: no limit.
	 */
	private void history(Session s, Xml iq, Xml q) {
		Xml item = q.child("item", null);
		boolean group = "smilegate.search.groupMessage".equals(q.ns);
		List<Data.Routed> found = new ArrayList<Data.Routed>();
		if (item != null) {
			String other = group ? item.attr("roomID") : item.attr("fromNO");
			Data.Room room = group ? data.rooms.get(other) : null;
			long ts = 0;
			try {
				ts = Long.parseLong(item.attr("messageTimestamp"));
			} catch (Exception e) {
				// no bound
			}
			boolean after = "true".equals(item.attr("isAfter"));
			for (Data.Routed m : data.routed) {
				boolean ours = group ? room != null && room.members.containsKey(s.member) && "groupchat".equals(m.kind) && m.to.equals(other)
						: "chat".equals(m.kind) && ((m.from.equals(s.member) && m.to.equals(other)) || (m.from.equals(other) && m.to.equals(s.member)));
				if (ours && (ts <= 0 || (after ? m.time > ts : m.time < ts))) {
					found.add(m);
				}
			}
			int limit = "true".equals(item.attr("isAll")) ? 0 : intAttr(item, "limit", 0);
			if (limit > 0 && found.size() > limit) {
				found = after ? found.subList(0, limit) : found.subList(found.size() - limit, found.size());
			}
		}
		for (Data.Routed m : found) {
			Xml out = m.stanza.copy().attr("to", group ? s.fullJid() : XmppServer.bare(m.to));
			s.send(out.add(Xml.el("history", q.ns).attr("queryID", iq.attr("id"))));
		}
		reply(s, iq, query(q.ns).attr("count", found.size()));
	}
}
