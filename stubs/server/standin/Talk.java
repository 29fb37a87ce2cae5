package standin;

import static standin.ServerStandIn.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat servers (talk.example, chat.example), the upload server (io.upload.example) and the
 * images the stand-in hands out (img.example).
 *
 * A message reaches its receiver once: the heartbeat (/first, /comet) hands out the messages to
 * the user not delivered yet; /group counts as delivery of all earlier ones. The sender gets a
 * message only in the answer of the call that sent it. The ids a caller sends mark messages read,
 * which the unread counts of /group follow.
 */
class Talk {
	private static final Set<String> CHAT = new LinkedHashSet<>(Arrays.asList("talk.example/group", "talk.example/first",
			"talk.example/comet", "talk.example/air", "talk.example/dict", "chat.example/air", "chat.example/old"));
	private final ServerStandIn s;

	Talk(ServerStandIn s) {
		this.s = s;
	}

	ServerStandIn.Reply handle(ServerStandIn.Req r) {
		if ("img.example".equals(r.host)) {
			byte[] b = s.images.get(ServerStandIn.imageId(r.path));
			if (b == null) return null;
			String type = b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P' ? "image/png" : b.length > 3 && b[0] == 'G' && b[1] == 'I' ? "image/gif" : "image/jpeg";
			return new ServerStandIn.Reply(200, type, b);
		}
		if ("io.upload.example".equals(r.host)) return "upload".equals(r.path) ? ServerStandIn.Reply.json(upload(r)) : null;
		String key = r.host + "/" + r.path;
		if (!CHAT.contains(key)) return null;
		// these calls carry no token cookie: clientId must be a user who holds a token
		User u = s.users.get(r.get("clientId"));
		if (u == null || !s.tokens.containsValue(u.id)) return ServerStandIn.Reply.json(obj("code", -1));
		u.seen = System.currentTimeMillis();
		markRead(u, r.get("ids"));
		switch (key) {
			case "talk.example/group":
				return ServerStandIn.Reply.json(group(u));
			case "talk.example/first":
			case "talk.example/comet":
				return ServerStandIn.Reply.json(heart(u));
			case "talk.example/air":
			case "chat.example/air":
				return ServerStandIn.Reply.json(air(u, r));
			case "talk.example/dict": {
				String txt = r.get("txt");
				if (txt.isEmpty()) return ServerStandIn.Reply.json(obj("code", 0));
				String data = s.pay(u, ServerStandIn.TRANS_PRICE) ? ServerStandIn.translate(txt, r.get("code")) : ServerStandIn.NOT_ENOUGH;
				return ServerStandIn.Reply.json(obj("code", 1, "data", data, "msg", new JsonArray()));
			}
			default:
				return ServerStandIn.Reply.json(old(u, r.get("fid"), r.num("point")));
		}
	}

	/** Decodes the Base64 image, stores it and answers its url and width. */
	private JsonObject upload(ServerStandIn.Req r) {
		byte[] b;
		try {
			b = Base64.getMimeDecoder().decode(r.get("stream"));
		} catch (IllegalArgumentException e) {
			return obj("code", 0);
		}
		if (b.length == 0) return obj("code", 0);
		String id = "p" + s.seq.incrementAndGet();
		s.images.put(id, b);
		BufferedImage img = ServerStandIn.readImage(b);
		return obj("code", 1, "url", ServerStandIn.imageUrl(id),
				"exif", obj("w", img == null ? 0 : img.getWidth(), "h", img == null ? 0 : img.getHeight()));
	}

	/** The contacts: everyone the user exchanged messages with, with the last message and the unread count. */
	private JsonObject group(User u) {
		synchronized (u) {
			for (ServerStandIn.Msg m : s.msgs) if (m.to.equals(u.id)) m.delivered = true;
			Map<String, Boolean> seen = new ConcurrentHashMap<>();
			s.lifeSeen.put(u.id, seen);
			JsonArray data = new JsonArray();
			for (String c : contacts(u)) {
				ServerStandIn.Msg last = null;
				int notice = 0;
				for (ServerStandIn.Msg m : s.msgs) {
					if (!m.between(u.id, c)) continue;
					last = m;
					if (m.to.equals(u.id) && !m.read) notice++;
				}
				JsonObject o = s.brief(s.users.get(c));
				seen.put(c, o.get("net").getAsBoolean());
				o.addProperty("active", o.get("net").getAsBoolean());
				o.addProperty("time", last.time);
				o.addProperty("lastContent", last.content);
				o.addProperty("notice", notice);
				data.add(o);
			}
			return obj("code", 1, "tok", s.seq.get(), "practice", data.size(), "data", data);
		}
	}

	/** New messages to the user, and the contacts whose online state changed since the last heartbeat. */
	private JsonObject heart(User u) {
		synchronized (u) {
			JsonArray msg = new JsonArray();
			for (ServerStandIn.Msg m : s.msgs) {
				if (m.to.equals(u.id) && !m.delivered) {
					m.delivered = true;
					msg.add(msgJson(m, u));
				}
			}
			Map<String, Boolean> seen = s.lifeSeen.computeIfAbsent(u.id, k -> new ConcurrentHashMap<>());
			JsonArray life = new JsonArray();
			for (String c : contacts(u)) {
				boolean on = s.online(s.users.get(c));
				Boolean was = seen.put(c, on);
				// a contact the user has not been told about yet comes with its message's profile
				if (was != null && was != on) life.add(obj("id", c, "active", on));
			}
			return obj("code", 1, "tok", s.seq.get(), "msg", msg, "life", life);
		}
	}

	/** Sends a text, emoji (type 1) or photo (url) to fid; with a language code the text is also translated, for a coin. */
	private JsonObject air(User u, ServerStandIn.Req r) {
		User to = s.users.get(r.get("fid"));
		String txt = r.get("txt"), url = r.get("url"), code = r.get("code");
		int type = (int) r.num("type");
		if (to == null || to == u || (txt.isEmpty() && url.isEmpty())) return obj("code", 0);
		String trans = null;
		if (!code.isEmpty() && type == 0 && !txt.isEmpty() && s.pay(u, ServerStandIn.TRANS_PRICE)) trans = ServerStandIn.translate(txt, code);
		ServerStandIn.Msg m = s.addMsg(u.id, to.id, txt, url, type, trans);
		JsonArray msg = new JsonArray();
		msg.add(msgJson(m, u));
		return obj("code", 1, "tok", s.seq.get(), "msg", msg, "life", new JsonArray());
	}

	/** Up to 20 messages with fid before point (all if point is 0), newest first. */
	private JsonObject old(User u, String fid, long point) {
		List<ServerStandIn.Msg> hist = new ArrayList<>();
		for (ServerStandIn.Msg m : s.msgs) {
			if (m.between(u.id, fid) && (point <= 0 || m.time < point) && (m.delivered || !m.to.equals(u.id))) hist.add(m);
		}
		JsonArray list = new JsonArray();
		for (int i = hist.size() - 1; i >= 0 && list.size() < 20; i--) list.add(msgJson(hist.get(i), u));
		return obj("code", 1, "list", list, "msg", new JsonArray());
	}

	private void markRead(User u, String ids) {
		for (String id : ids.split(",")) {
			for (ServerStandIn.Msg m : s.msgs) {
				if (String.valueOf(m.id).equals(id.trim()) && m.to.equals(u.id)) m.read = true;
			}
		}
	}

	private Set<String> contacts(User u) {
		Set<String> c = new LinkedHashSet<>();
		for (ServerStandIn.Msg m : s.msgs) {
			if (m.from.equals(u.id)) c.add(m.to);
			else if (m.to.equals(u.id)) c.add(m.from);
		}
		return c;
	}

	/** A message as the viewer gets it; profile is the other party. */
	private JsonObject msgJson(ServerStandIn.Msg m, User viewer) {
		User other = s.users.get(m.from.equals(viewer.id) ? m.to : m.from);
		JsonObject o = obj("id", m.id, "from", m.from, "to", m.to, "content", m.content, "url", m.url, "type", m.type,
				"time", m.time, "profile", s.brief(other));
		if (m.trans != null) o.addProperty("trans", m.trans);
		return o;
	}
}
