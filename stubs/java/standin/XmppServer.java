/*
 * Stand-in for the chat server and the HTTP API that can't be had, run on this machine (see
 * stubs/README.md). This file: the XMPP side on 127.0.0.1:5222, domain "localhost", no TLS, as
 * Smack 3.2.1 connects (stream, SASL PLAIN, resource binding, session), then presence and message
 * routing. The IQs after login are answered in XmppIq. Sign-in is a plain stand-in: any member
 * number with a non-empty token logs in.
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

final class XmppServer {

	static final String CLIENT_NS = "jabber:client";
	static final String STREAM_NS = "http://etherx.jabber.org/streams";
	static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final String BIND_NS = "urn:ietf:params:xml:ns:xmpp-bind";
	static final String DOMAIN = "localhost";
	static final String PRESENCE_NS = "com.fenvozo.messenger.presence";
	static final String TIMESTAMP_NS = "com.smilegate.sgp.msgTimestamp";
	static final String SENDER_NS = "com.smilegate.sgp.groupMessage";
	/** -Dstandin.trace=true prints every stanza in and out. */
	static final boolean TRACE = Boolean.getBoolean("standin.trace");

	final Data data;
	final XmppIq iq;
	/** member no -> bound sessions (guarded by data, like everything else) */
	private final Map<String, List<Session>> sessions = new HashMap<String, List<Session>>();
	private final AtomicLong seq = new AtomicLong();

	XmppServer(Data data) {
		this.data = data;
		this.iq = new XmppIq(this);
	}

	static ServerSocket bind(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		return server;
	}

	void serve(ServerSocket server) {
		daemon("standin-xmpp-accept", () -> {
			try {
				while (true) {
					Socket socket = server.accept();
					daemon("standin-xmpp-" + socket.getPort(), new Session(socket));
				}
			} catch (IOException e) {
				System.out.println("[standin] xmpp accept: " + e);
			}
		});
	}

	static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	String newId(String prefix) {
		return prefix + seq.incrementAndGet();
	}

	/** "123" of "123@localhost/res"; "" without a local part. */
	static String localPart(String jid) {
		int at = jid == null ? -1 : jid.indexOf('@');
		return at < 0 ? "" : jid.substring(0, at);
	}

	static String bare(String memberNo) {
		return memberNo + "@" + DOMAIN;
	}

	static String nonEmpty(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	List<Session> sessionsOf(String member) {
		List<Session> list = sessions.get(member);
		return list == null ? new ArrayList<Session>() : new ArrayList<Session>(list);
	}

	List<Session> availableSessionsOf(String member) {
		List<Session> list = sessionsOf(member);
		list.removeIf(s -> !s.available);
		return list;
	}

	/** Sends a stanza to every bound session of a member, or keeps it until the member logs in. */
	void deliver(String member, Xml stanza) {
		List<Session> list = sessionsOf(member);
		if (list.isEmpty()) {
			data.offline.computeIfAbsent(member, k -> new ArrayList<Xml>()).add(stanza.copy().attr("to", bare(member)));
		}
		for (Session s : list) {
			s.send(stanza.copy().attr("to", s.fullJid()));
		}
	}

	// ---------------------------------------------------------------- presence

	/** The project presence extension about a user, as the receiver sees it (relations are the receiver's). */
	Xml info(String about, String receiver) {
		Data.User u = data.user(about);
		String gameId = u.gameId, chrNo = u.chrNo, chrNick = u.chrNick;
		if (gameId == null && !u.games.isEmpty()) {
			Data.UserGame g = u.games.get(0);
			gameId = g.gameId;
			if (!g.characters.isEmpty()) {
				chrNo = g.characters.get(0).no;
				chrNick = g.characters.get(0).name;
			}
		}
		Xml x = Xml.el("info", PRESENCE_NS).attr("chrNo", nonEmpty(chrNo)).attr("gameId", nonEmpty(gameId))
				.attr("chrNick", nonEmpty(chrNick)).attr("platformName", nonEmpty(u.platformName))
				.attr("profileUrl", nonEmpty(u.profileKey)).attr("statusMessage", u.statusMessage == null ? "" : u.statusMessage);
		XmppIq.addGames(x, u);
		Data.RosterItem item = data.rosterItem(receiver, about, false);
		if (item != null) {
			for (Map.Entry<String, Long> e : item.relations.entrySet()) {
				x.add("relation").attr("id", e.getKey()).attr("time", e.getValue());
			}
		}
		return x;
	}

	/** The presence of one session of a user, addressed to one session of the receiver. */
	Xml presenceOf(Session about, Session to) {
		Xml p = about.presence != null ? about.presence.copy() : Xml.el("presence", CLIENT_NS);
		p.attrs.remove("to");
		p.attrs.remove("id");
		p.removeChildren("info", PRESENCE_NS);
		return p.attr("from", about.fullJid()).attr("to", to.fullJid()).add(info(about.member, to.member));
	}

	Xml unavailableOf(String aboutJid, String aboutMember, Session to) {
		return Xml.el("presence", CLIENT_NS).attr("type", "unavailable").attr("from", aboutJid)
				.attr("to", to.fullJid()).add(info(aboutMember, to.member));
	}

	/** The presences of the session's friends (unavailable, with the extension, for those offline). */
	void sendFriendPresences(Session to) {
		for (String friend : data.friendsOf(to.member)) {
			sendPresencesOf(friend, to);
		}
	}

	void sendPresencesOf(String friend, Session to) {
		List<Session> online = availableSessionsOf(friend);
		if (online.isEmpty()) {
			to.send(unavailableOf(bare(friend), friend, to));
		}
		for (Session f : online) {
			to.send(presenceOf(f, to));
		}
	}

	/** A session's presence (or unavailable) to the available sessions of those who have it as a friend. */
	void broadcastPresence(Session s) {
		for (String follower : data.followersOf(s.member)) {
			for (Session t : availableSessionsOf(follower)) {
				if (t != s) {
					t.send(s.available ? presenceOf(s, t) : unavailableOf(s.fullJid(), s.member, t));
				}
			}
		}
	}

	void rebroadcast(String member) {
		for (Session s : availableSessionsOf(member)) {
			broadcastPresence(s);
		}
	}

	private void handlePresence(Session s, Xml p) {
		String type = p.attr("type");
		String target = localPart(p.attr("to"));
		if (type == null || "unavailable".equals(type)) {
			if (!target.isEmpty()) { // directed presence: passed on with the extension
				Xml out = p.copy();
				out.removeChildren("info", PRESENCE_NS);
				deliver(target, out.attr("from", s.fullJid()).add(info(s.member, target)));
				return;
			}
			boolean initial = !s.available && type == null;
			s.available = type == null;
			Xml info = p.child("info", PRESENCE_NS);
			if (s.available) {
				s.presence = p.copy();
			}
			if (s.available && info != null) {
				Data.User u = data.user(s.member);
				u.chrNo = info.attr("chrNo");
				u.gameId = info.attr("gameId");
				u.chrNick = info.attr("chrNick");
				// the name is the data file's or a rename's; a presence names only a user who has none
				u.platformName = nonEmpty(info.attr("platformName")) != null && u.platformName.equals(s.member) ? info.attr("platformName") : u.platformName;
				u.profileKey = nonEmpty(info.attr("profileUrl")) != null ? info.attr("profileUrl") : u.profileKey;
				u.statusMessage = info.attr("statusMessage") != null ? info.attr("statusMessage") : u.statusMessage;
			}
			if (initial) { // after login: the friends' presences, then what came while offline
				sendFriendPresences(s);
				List<Xml> queue = data.offline.remove(s.member);
				for (Xml m : queue == null ? new ArrayList<Xml>() : queue) {
					s.send(m.attr("to", s.fullJid()));
				}
			}
			broadcastPresence(s);
		} else if ("subscribe".equals(type) && !target.isEmpty() && !target.equals(s.member)) {
			// auto-approved: the target goes into the asker's roster, "subscribed" comes back
			s.send(Xml.el("presence", CLIENT_NS).attr("type", "subscribed").attr("from", bare(target)).attr("to", s.fullJid()));
			if (data.rosterItem(s.member, target, false) == null) { // (a roster set already sent them)
				Data.RosterItem item = data.rosterItem(s.member, target, true);
				item.relations.put("messenger", System.currentTimeMillis());
				iq.pushRoster(s.member, iq.rosterItemXml(item));
				sendPresencesOf(target, s);
			}
		} else if ("unsubscribe".equals(type)) {
			s.send(Xml.el("presence", CLIENT_NS).attr("type", "unsubscribed").attr("from", bare(target)).attr("to", s.fullJid()));
		}
	}

	// ---------------------------------------------------------------- messages

	static Xml timestamp(long time) {
		// the value as element text (TimeStmpExtension.Provider reads nextText()) and as the
		// attribute that TimeStmpExtension.toXML writes
		return Xml.el("messageTimestamp", TIMESTAMP_NS).attr("messageTimestamp", time).text(String.valueOf(time));
	}

	static Xml sender(String memberNo, String resource) {
		return Xml.el("sender", SENDER_NS).attr("senderID", memberNo).attr("resource", resource == null ? "" : resource);
	}

	private void handleMessage(Session s, Xml m) {
		String target = localPart(m.attr("to"));
		if (target.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		Xml out = m.copy();
		out.attrs.remove("to");
		out.removeChildren("messageTimestamp", TIMESTAMP_NS);
		out.removeChildren("sender", SENDER_NS);
		out.attr("id", out.attr("id") == null ? newId("srv") : out.attr("id")).add(timestamp(now));
		Xml receipt = m.child("received", "urn:xmpp:receipts");
		Data.Room room = data.rooms.get(target);
		if (room != null) {
			if (!room.members.containsKey(s.member)) {
				s.send(error(m, "cancel", "forbidden", s));
				return;
			}
			out.attr("from", room.id + "@" + DOMAIN + "/" + s.member).attr("type", "groupchat").add(sender(s.member, s.resource));
			// a receipt goes to the member it names; a read-all receipt (isAll) and a message to all
			String only = receipt != null && !"true".equals(receipt.attr("isAll")) ? receipt.attr("sender") : null;
			if (receipt == null) {
				log("groupchat", s.member, room.id, now, out);
			}
			for (String member : room.members.keySet()) {
				if (!member.equals(s.member) && (receipt == null || only == null || only.equals(member))) {
					deliver(member, out);
				}
			}
		} else if ("groupchat".equals(m.attr("type"))) {
			s.send(error(m, "cancel", "item-not-found", s));
		} else {
			Data.RosterItem item = data.rosterItem(target, s.member, false);
			if (item != null && "none".equals(item.subscription)) { // the receiver blocked the sender
				return;
			}
			out.attr("from", s.fullJid());
			if (receipt == null && !"error".equals(m.attr("type"))) {
				log("chat", s.member, target, now, out);
			}
			deliver(target, out);
		}
	}

	private void log(String kind, String from, String to, long time, Xml stanza) {
		Data.Routed r = new Data.Routed();
		r.kind = kind;
		r.from = from;
		r.to = to;
		r.time = time;
		r.stanza = stanza.copy();
		data.routed.add(r);
	}

	/** A server notice (group invite / add / exit extension) from a room to some of its members. */
	void roomNotice(Data.Room room, String actor, Xml extension, Iterable<String> members) {
		List<Session> actorSessions = sessionsOf(actor);
		Xml m = Xml.el("message", CLIENT_NS).attr("type", "groupchat").attr("id", newId("notice"))
				.attr("from", room.id + "@" + DOMAIN).add(extension)
				.add(sender(actor, actorSessions.isEmpty() ? "" : actorSessions.get(0).resource))
				.add(timestamp(System.currentTimeMillis()));
		for (String member : members) {
			deliver(member, m);
		}
	}

	/** An error reply to a stanza (an IQ's child is echoed). */
	static Xml error(Xml stanza, String type, String condition, Session to) {
		Xml e = Xml.el(stanza.name, CLIENT_NS).attr("type", "error").attr("id", stanza.attr("id")).attr("from", stanza.attr("to"))
				.attr("to", to == null ? null : to.fullJid());
		if ("iq".equals(stanza.name) && !stanza.children(null).isEmpty()) {
			e.add(stanza.children(null).get(0).copy());
		}
		e.add("error").attr("type", type).add(Xml.el(condition, "urn:ietf:params:xml:ns:xmpp-stanzas"));
		return e;
	}

	/** The JDK's own StAX parser (it returns each event as soon as its bytes have arrived). */
	static XMLInputFactory xmlInputFactory() {
		try {
			return (XMLInputFactory) XMLInputFactory.class.getMethod("newDefaultFactory").invoke(null);
		} catch (Exception e) {
			return XMLInputFactory.newInstance(); // Java 8
		}
	}

	// ---------------------------------------------------------------- connections

	/**
	 * One connection: a reader thread (this) and a writer thread with a queue. Like a real server, the
	 * writer sends a whitespace keepalive to a bound session that has been idle for a second: a client
	 * blocked in a read wakes up, so Smack's disconnect, which closes its reader before its socket and
	 * waits for that read, ends even when its writer missed the wake-up that would close the stream.
	 */
	final class Session implements Runnable {
		final Socket socket;
		private final BlockingQueue<String> out = new LinkedBlockingQueue<String>();
		String member, resource;
		volatile boolean bound;
		boolean available;
		Xml presence;
		private volatile boolean closed;

		Session(Socket socket) {
			this.socket = socket;
			daemon("standin-xmpp-writer-" + socket.getPort(), () -> {
				try {
					OutputStream os = socket.getOutputStream();
					for (String s; !"".equals(s = out.poll(1, TimeUnit.SECONDS));) {
						os.write((s != null ? s : bound ? " " : "").getBytes(StandardCharsets.UTF_8));
						os.flush();
					}
				} catch (Exception e) {
					// the connection is gone
				}
				close();
			});
		}

		String fullJid() {
			return bare(member) + (resource == null ? "" : "/" + resource);
		}

		void send(Xml x) {
			send(x.toString());
		}

		void send(String s) {
			if (!closed && !s.isEmpty()) {
				if (TRACE) {
					System.out.println("[standin] -> " + member + ": " + s);
				}
				out.add(s);
			}
		}

		/** Ends the stream after what is queued; the writer then closes the socket. */
		void end(String last) {
			send(last + "</stream:stream>");
			out.add("");
		}

		void close() {
			if (closed) {
				return;
			}
			closed = true;
			out.add("");
			try {
				socket.close();
			} catch (IOException e) {
				// ignore
			}
			synchronized (data) {
				List<Session> list = sessions.get(member);
				if (list != null && list.remove(this)) {
					if (list.isEmpty()) {
						sessions.remove(member);
					}
					if (available) {
						available = false;
						broadcastPresence(this);
					}
				}
			}
		}

		@Override
		public void run() {
			try {
				XMLInputFactory f = xmlInputFactory();
				f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
				XMLStreamReader r = f.createXMLStreamReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				while (r.hasNext()) {
					int ev = r.next();
					if (ev == XMLStreamConstants.START_ELEMENT && "stream".equals(r.getLocalName()) && STREAM_NS.equals(r.getNamespaceURI())) {
						openStream(); // also the restart after SASL success (it nests in the first stream)
					} else if (ev == XMLStreamConstants.START_ELEMENT) {
						Xml stanza = Xml.read(r);
						if (TRACE) {
							System.out.println("[standin] <- " + member + ": " + stanza);
						}
						synchronized (data) {
							handleSafely(stanza);
						}
					} else if (ev == XMLStreamConstants.END_ELEMENT) {
						end("");
						break;
					}
				}
			} catch (Exception e) {
				if (!closed && member != null) {
					System.out.println("[standin] xmpp " + member + " connection ended: " + e);
				}
			} finally {
				close();
			}
		}

		private void openStream() {
			send("<stream:stream xmlns=\"jabber:client\" xmlns:stream=\"" + STREAM_NS + "\" from=\"" + DOMAIN + "\" id=\""
					+ newId("s") + "\" version=\"1.0\">");
			send(member == null ? "<stream:features><mechanisms xmlns=\"" + SASL_NS + "\"><mechanism>PLAIN</mechanism></mechanisms></stream:features>"
					: "<stream:features><bind xmlns=\"" + BIND_NS + "\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/></stream:features>");
		}

		private void handleSafely(Xml x) {
			try {
				if (SASL_NS.equals(x.ns)) {
					sasl(x);
				} else if (!bound && "iq".equals(x.name) && x.child("bind", BIND_NS) != null && member != null) {
					bind(x, x.child("bind", BIND_NS).childText("resource"));
				} else if (!bound && "iq".equals(x.name)) {
					send(error(x, "auth", "not-authorized", null));
				} else if (bound && "iq".equals(x.name)) {
					iq.handle(this, x);
				} else if (bound && "presence".equals(x.name)) {
					handlePresence(this, x);
				} else if (bound && "message".equals(x.name)) {
					handleMessage(this, x);
				}
			} catch (RuntimeException e) {
				System.out.println("[standin] xmpp could not handle " + x + ": " + e);
				e.printStackTrace(System.out);
				if ("iq".equals(x.name) && ("get".equals(x.attr("type")) || "set".equals(x.attr("type")))) {
					send(error(x, "wait", "internal-server-error", bound ? this : null));
				}
			}
		}

		/** SASL PLAIN: authzid NUL member-no NUL token; any member number with a non-empty token. */
		private void sasl(Xml x) {
			if ("auth".equals(x.name) && x.text().isEmpty()) {
				send("<challenge xmlns=\"" + SASL_NS + "\"></challenge>");
			} else if ("auth".equals(x.name) || "response".equals(x.name)) {
				String[] parts = new String(Base64.getDecoder().decode(x.text().replace("=", "").isEmpty() ? "" : x.text()),
						StandardCharsets.UTF_8).split("\0", -1);
				String user = parts.length == 3 ? localOrAll(parts[1].isEmpty() ? parts[0] : parts[1]) : "";
				if (!user.isEmpty() && !parts[2].isEmpty()) {
					member = user;
					data.user(user);
					data.accessTokens.add(parts[2]);
					send("<success xmlns=\"" + SASL_NS + "\"/>");
				} else {
					send("<failure xmlns=\"" + SASL_NS + "\"><not-authorized/></failure>");
				}
			} else if ("abort".equals(x.name)) {
				send("<failure xmlns=\"" + SASL_NS + "\"><aborted/></failure>");
			}
		}

		private String localOrAll(String user) {
			return user.contains("@") ? localPart(user) : user;
		}

		/** Binds the resource (the client's market game id); an older session with it gets a conflict. */
		private void bind(Xml iqEl, String wanted) {
			resource = wanted == null || wanted.isEmpty() ? newId("res") : wanted;
			for (Session old : sessionsOf(member)) {
				if (resource.equals(old.resource)) {
					sessions.get(member).remove(old);
					old.end("<stream:error><conflict xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error>");
				}
			}
			sessions.computeIfAbsent(member, k -> new ArrayList<Session>()).add(this);
			bound = true;
			Xml res = Xml.el("iq", CLIENT_NS).attr("type", "result").attr("id", iqEl.attr("id"));
			res.add(Xml.el("bind", BIND_NS).add(Xml.el("jid", BIND_NS).text(fullJid())));
			send(res);
			System.out.println("[standin] xmpp login " + fullJid());
		}
	}
}
