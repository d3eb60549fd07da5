/*
 * Stand-in for the chat server and the HTTP API that can't be had, run on this machine (see
 * stubs/README.md). This file: the HTTP API on 127.0.0.1:8088 (the URLs in Define): game list,
 * emoticon packs (list, one, grant, zip and images), voice upload and download, token refresh,
 * analytics bulk, profile images; plus two helper paths for tests (/admin/...). Images and zips
 * are placeholders made here: one solid shape each, in a colour of its own.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

final class HttpApi implements HttpHandler {

	private final Data data;
	private final XmppServer xmpp;
	private final Map<String, Float> hues = new HashMap<String, Float>();
	private final Map<String, byte[]> cache = new HashMap<String, byte[]>();

	HttpApi(Data data, XmppServer xmpp) {
		this.data = data;
		this.xmpp = xmpp;
		// colours in data order, so each pack, item, user and game has its own
		int n = 0;
		for (Data.Game g : data.games) {
			hues.put("game:" + g.gameId, hue(n++));
		}
		for (Data.Pack p : data.packs.values()) {
			hues.put("pack:" + p.uid, hue(n++));
			for (Data.PackItem item : p.items) {
				hues.put("item:" + p.uid + ":" + item.name, hue(n++));
			}
		}
		for (Data.User u : data.users.values()) {
			hues.put("profile:" + u.profileKey, hue(n++));
		}
	}

	private static float hue(int n) {
		return (float) ((n * 0.618033988749895) % 1.0);
	}

	void start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		}));
		// the dispatcher thread takes the daemon state of the thread that starts it
		Thread starter = new Thread(server::start, "standin-http-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getRawPath();
			String[] p = path.replaceAll("^/+|/+$", "").split("/");
			for (int i = 0; i < p.length; i++) {
				p[i] = URLDecoder.decode(p[i], "UTF-8");
			}
			byte[] body = readAll(ex.getRequestBody());
			synchronized (data) {
				route(ex, method, p, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			json(ex, 500, obj("return_code", 500, "return_message", String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String method, String[] p, byte[] body) throws IOException {
		String first = p[0];
		int n = p.length;
		if (first.equals("game") && n == 2 && p[1].equals("list")) {
			gameList(ex);
		} else if (first.equals("game") && n == 3 && p[1].equals("icon")) {
			image(ex, "game:" + p[2].replaceAll("\\.png$", ""), "square", "png");
		} else if (first.equals("emoticon") && n == 4 && p[1].equals("files")) {
			emoticonFile(ex, p[2], p[3]);
		} else if (first.equals("emoticon") && n == 5 && p[1].equals("give") && method.equals("PUT")) {
			give(ex, p[2], p[3], p[4]);
		} else if (first.equals("emoticon") && n == 3 && p[2].equals("packs")) {
			JsonArray packs = new JsonArray();
			for (Data.Pack pack : data.packs.values()) {
				packs.add(packJson(p[1], pack));
			}
			json(ex, 200, obj("returnCode", 0, "pack", packs));
		} else if (first.equals("emoticon") && n == 4 && p[2].equals("packs")) {
			Data.Pack pack = data.packs.get(p[3]);
			json(ex, pack == null ? 404 : 200, pack == null ? obj("returnCode", 404, "returnMessage", "no pack " + p[3])
					: obj("returnCode", 0, "pack", packJson(p[1], pack)));
		} else if (first.equals("auth") && n == 3 && method.equals("POST")) {
			refresh(ex, body);
		} else if (first.equals("file") && n == 3 && p[1].equals("voice") && p[2].equals("upload") && method.equals("POST")) {
			upload(ex, body);
		} else if (first.equals("file") && n == 3 && p[1].equals("voice")) {
			byte[] file = data.voiceFiles.get(p[2]);
			bytes(ex, file == null ? 404 : 200, "audio/mp4", file == null ? new byte[0] : file);
		} else if (first.equals("logging") && method.equals("POST")) {
			JsonElement hits = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
			data.logHits.addAll(hits.isJsonArray() ? hits.getAsJsonArray().asList() : Collections.singletonList(hits));
			json(ex, 200, obj("return_code", 0));
		} else if (first.equals("profile") && n == 2) {
			image(ex, "profile:" + p[1], "circle", "png");
		} else if (first.equals("admin") && n == 2 && p[1].equals("logging")) {
			JsonArray hits = new JsonArray();
			data.logHits.forEach(hits::add);
			json(ex, 200, obj("return_code", 0, "hits", hits));
		} else if (first.equals("admin") && n == 5 && p[1].equals("emoticon") && p[2].equals("push")) {
			boolean ok = xmpp.iq.pushPack(p[3], p[4]);
			json(ex, ok ? 200 : 404, obj("return_code", ok ? 0 : 404));
		} else {
			json(ex, 404, obj("return_code", 404, "return_message", "no such path"));
		}
	}

	// ---------------------------------------------------------------- games and packs

	private void gameList(HttpExchange ex) throws IOException {
		JsonArray list = new JsonArray();
		for (Data.Game g : data.games) {
			JsonArray markets = new JsonArray();
			for (Data.Market m : g.markets) {
				markets.add(obj("market_name", m.marketName, "market_game_id", m.marketGameId, "package_name", m.packageName, "app_id", m.appId));
			}
			list.add(obj("game_id", g.gameId, "game_nm", g.name, "icon_url", g.iconUrl, "market_game_list", markets));
		}
		json(ex, 200, obj("return_code", 0, "game_all_info_map_list", list));
	}

	private JsonObject packJson(String memberNo, Data.Pack p) {
		JsonArray paths = new JsonArray();
		paths.add(obj("type", "BACKGROUND", "fileName", "bg.png"));
		paths.add(obj("type", "COMPRESSION", "fileName", p.uid + ".zip"));
		paths.add(obj("type", "REPRESENTATIVE", "fileName", "icon.png"));
		JsonArray table = new JsonArray();
		for (Data.PackItem item : p.items) {
			table.add(obj("itemID", item.id, "seqNo", table.size() + 1, "fileName", item.name + ".gif", "isLive", true));
		}
		return obj("categoryID", p.uid, "title", p.title, "content", p.content, "version", p.version, "order", p.order,
				"gameId", p.gameId, "isLive", p.isLive, "canUse", data.canUse(memberNo, p), "isAutoDownload", p.isAutoDownload,
				"packAcquireType", p.packAcquireType, "prefixUrl", StandInServer.HTTP_BASE + "emoticon/files/" + p.uid + "/",
				"pathList", paths, "matchTable", table);
	}

	private void give(HttpExchange ex, String gameId, String memberNo, String uid) throws IOException {
		Data.Pack p = data.packs.get(uid);
		if (p == null) {
			json(ex, 404, obj("returnCode", 404, "returnMessage", "no pack " + uid));
		} else if ("GAME_DOWNLOAD".equalsIgnoreCase(p.packAcquireType) && !gameId.equals(p.gameId)) {
			json(ex, 200, obj("returnCode", 1, "returnMessage", "pack " + uid + " is given by game " + p.gameId));
		} else {
			data.grants.add(memberNo + "|" + uid);
			json(ex, 200, obj("returnCode", 0));
		}
	}

	/** A pack's files: the zip, icon(_def).png, bg.png, NAME.gif, NAME_s.gif, NAME_s.png. */
	private void emoticonFile(HttpExchange ex, String uid, String name) throws IOException {
		Data.Pack p = data.packs.get(uid);
		String[] spec = p == null ? null : fileSpec(p, name);
		if (p != null && name.equals(uid + ".zip")) {
			bytes(ex, 200, "application/zip", zip(p));
		} else if (spec != null) {
			image(ex, spec[0], spec[1], spec[2]);
		} else {
			json(ex, 404, obj("returnCode", 404));
		}
	}

	/** {colour key, shape, format} for a file name of a pack, or null. */
	private static String[] fileSpec(Data.Pack p, String name) {
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		String base = name.substring(0, dot), ext = name.substring(dot + 1);
		if (!ext.equals("png") && !ext.equals("gif")) {
			return null;
		} else if (base.equals("icon")) {
			return new String[] { "pack:" + p.uid, "square", ext };
		} else if (base.equals("icon_def")) {
			return new String[] { "pack:" + p.uid + ":def", "square", ext };
		} else if (base.equals("bg")) {
			return new String[] { "pack:" + p.uid + ":bg", "full", ext };
		}
		String item = base.endsWith("_s") ? base.substring(0, base.length() - 2) : base;
		for (Data.PackItem i : p.items) {
			if (i.name.equals(item)) {
				return new String[] { "item:" + p.uid + ":" + item, "circle", ext };
			}
		}
		return null;
	}

	private byte[] zip(Data.Pack p) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		List<String> names = new ArrayList<String>();
		for (Data.PackItem item : p.items) {
			names.add(item.name + ".gif");
			names.add(item.name + "_s.png");
		}
		names.addAll(Arrays.asList("icon.png", "icon_def.png", "bg.png"));
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (String name : names) {
				String[] spec = fileSpec(p, name);
				zos.putNextEntry(new ZipEntry(name));
				zos.write(draw(spec[0], spec[1], spec[2]));
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	// ---------------------------------------------------------------- tokens, voice

	/** A refresh token it issued, or one made up as R-MEMBERNO[-anything], gives a new access token. */
	private void refresh(HttpExchange ex, byte[] body) throws IOException {
		String rt = null;
		try {
			JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			rt = req.has("refresh_token") ? req.get("refresh_token").getAsString() : null;
		} catch (Exception e) {
			// rt stays null
		}
		String member = rt == null ? null : data.refreshTokens.get(rt);
		member = member == null && rt != null && rt.matches("R-[^-]+(-.*)?") ? rt.split("-")[1] : member;
		if (member == null) {
			json(ex, 401, obj("return_code", 90002, "return_message", "unknown refresh token"));
			return;
		}
		String access = "A-" + member + "-" + UUID.randomUUID().toString().substring(0, 8);
		String newRefresh = "R-" + member + "-" + UUID.randomUUID().toString().substring(0, 8);
		data.accessTokens.add(access);
		data.refreshTokens.put(newRefresh, member);
		json(ex, 200, obj("return_code", 0, "access_token", access, "expires_in", 3600000L, "account_info",
				obj("refresh_token", newRefresh, "member_no", member)));
	}

	/** multipart/form-data with the fields file and key; the file is kept under the key. */
	private void upload(HttpExchange ex, byte[] body) throws IOException {
		String token = ex.getRequestHeaders().getFirst("Authorization");
		if (token == null || !data.accessTokens.contains(token.trim())) {
			json(ex, 401, obj("code", 90001, "message", "token not issued"));
			return;
		}
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = null;
		for (String part : ct == null ? new String[0] : ct.split(";")) {
			part = part.trim();
			if (part.startsWith("boundary=")) {
				boundary = part.substring(9).replace("\"", "");
			}
		}
		if (boundary == null) {
			json(ex, 400, obj("code", 400, "message", "not multipart"));
			return;
		}
		byte[] file = null;
		String key = null, fileName = null;
		// ISO-8859-1 maps bytes to chars one to one, so the parts cut from the text are the bytes
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				continue;
			}
			String head = part.substring(0, headEnd);
			String content = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2)); // less the CRLF
			if ("file".equals(headerParam(head, "name"))) {
				file = content.getBytes(StandardCharsets.ISO_8859_1);
				fileName = headerParam(head, "filename");
			} else if ("key".equals(headerParam(head, "name"))) {
				key = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
			}
		}
		key = key == null || key.isEmpty() ? fileName : key;
		if (file == null || key == null || key.isEmpty()) {
			json(ex, 400, obj("code", 400, "message", "fields file and key expected"));
			return;
		}
		data.voiceFiles.put(key, file);
		json(ex, 200, obj("code", 0, "key", key));
	}

	private static String headerParam(String head, String param) {
		Matcher m = Pattern.compile("[; ]" + param + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	// ---------------------------------------------------------------- images

	private void image(HttpExchange ex, String key, String shape, String format) throws IOException {
		bytes(ex, 200, "image/" + format, draw(key, shape, format));
	}

	/** A 96x96 placeholder: one solid shape (circle, square or the full area) in the key's colour. */
	private byte[] draw(String key, String shape, String format) throws IOException {
		String cacheKey = key + "|" + shape + "|" + format;
		byte[] cached = cache.get(cacheKey);
		if (cached != null) {
			return cached;
		}
		boolean def = key.endsWith(":def");
		boolean bg = key.endsWith(":bg");
		String base = def || bg ? key.substring(0, key.lastIndexOf(':')) : key;
		Float h = hues.get(base);
		float hue = h != null ? h : (base.hashCode() & 0xffff) / 65536f;
		Color color = Color.getHSBColor(hue, def ? 0.15f : bg ? 0.25f : 0.75f, def ? 0.7f : 0.9f);
		int size = 96;
		boolean gif = format.equals("gif");
		BufferedImage img = new BufferedImage(size, size, gif ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (gif) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, size, size);
		}
		g.setColor(color);
		if (shape.equals("circle")) {
			g.fillOval(8, 8, size - 16, size - 16);
		} else if (shape.equals("square")) {
			g.fillRoundRect(8, 8, size - 16, size - 16, 20, 20);
		} else {
			g.fillRect(0, 0, size, size);
		}
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, format, bos);
		cached = bos.toByteArray();
		cache.put(cacheKey, cached);
		return cached;
	}

	// ---------------------------------------------------------------- plumbing

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v == null) {
				continue;
			} else if (v instanceof Number) {
				o.addProperty(k, (Number) v);
			} else if (v instanceof Boolean) {
				o.addProperty(k, (Boolean) v);
			} else if (v instanceof JsonElement) {
				o.add(k, (JsonElement) v);
			} else {
				o.addProperty(k, String.valueOf(v));
			}
		}
		return o;
	}

	private static void json(HttpExchange ex, int status, JsonObject o) throws IOException {
		bytes(ex, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void bytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}
}
