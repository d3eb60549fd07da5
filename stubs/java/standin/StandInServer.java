/*
 * Stand-in for the chat server and the HTTP API that can't be had, run on this machine (see
 * stubs/README.md). One program serves both: XMPP on 127.0.0.1:5222 (domain "localhost") and HTTP
 * on 127.0.0.1:8088, the addresses that Define names, doing the work from stubs/data.json and from
 * what the clients do while it runs.
 *
 * From the command line: main (runs until killed). From tests: StandInServer.start(), which may
 * be called again in the same JVM (also from other Robolectric sandboxes, whose copies of this
 * class find the ports taken and leave the running instance alone).
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

public final class StandInServer {

	public static final int XMPP_PORT = 5222;
	public static final int HTTP_PORT = 8088;
	public static final String HTTP_BASE = "http://localhost:" + HTTP_PORT + "/";
	private static final String RUNNING_PROPERTY = "standin.running";

	private static StandInServer instance;

	private final boolean servingHere;

	private StandInServer(boolean servingHere) {
		this.servingHere = servingHere;
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = start();
		if (!s.servingHere) {
			System.out.println("[standin] the ports are taken by another stand-in; nothing to do");
			return;
		}
		System.out.println("[standin] XMPP 127.0.0.1:" + XMPP_PORT + ", HTTP " + HTTP_BASE + " (Ctrl-C ends it)");
		Thread.currentThread().join();
	}

	/** Starts both servers on daemon threads, once per JVM; later calls return at once. */
	public static synchronized StandInServer start() {
		if (instance != null) {
			return instance;
		}
		try {
			ServerSocket socket = XmppServer.bind(XMPP_PORT); // first: another sandbox or process may serve already
			Data data = Data.load();
			XmppServer xmpp = new XmppServer(data);
			xmpp.serve(socket);
			new HttpApi(data, xmpp).start(HTTP_PORT);
			System.setProperty(RUNNING_PROPERTY, "true");
			instance = new StandInServer(true);
		} catch (BindException e) {
			if (System.getProperty(RUNNING_PROPERTY) == null) {
				System.out.println("[standin] port in use (" + e.getMessage() + "); using the server that holds it");
			}
			instance = new StandInServer(false);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
		return instance;
	}

	/** True when this copy of the class runs the servers (false: another sandbox or process does). */
	public boolean isServingHere() {
		return servingHere;
	}

	/**
	 * Grants an emoticon pack to a member and pushes it to the member's open sessions as
	 * {@code <iq type="set"><query xmlns="smilegate.manager.emoticonPack"><emoticonPack id="UID"
	 * type="PACK_ACQUIRE_TYPE"/></query></iq>}. Goes through HTTP, so it works from any sandbox.
	 */
	public static boolean pushEmoticonPack(String memberNo, String packUid) throws IOException {
		URL url = new URL(HTTP_BASE + "admin/emoticon/push/" + XmppIq.urlEncode(memberNo) + "/" + XmppIq.urlEncode(packUid));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().close();
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		if (in != null) {
			in.close();
		}
		return code == 200;
	}
}
