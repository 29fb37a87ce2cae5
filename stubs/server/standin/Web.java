package standin;

import static standin.ServerStandIn.ago;
import static standin.ServerStandIn.obj;
import static standin.ServerStandIn.page;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The web server part of the stand-in: http://web.example/guest/..., /action/... and the billing
 * page /home/bill.jsp, which always says unpaid.
 */
class Web {
	private final ServerStandIn s;

	Web(ServerStandIn s) {
		this.s = s;
	}

	ServerStandIn.Reply handle(ServerStandIn.Req r) {
		switch (r.path) {
			case "guest/join":
				return ServerStandIn.Reply.json(join(r));
			case "guest/login":
				return ServerStandIn.Reply.json(login(r));
			case "home/bill.jsp":
				return bill(r);
		}
		if (!r.path.startsWith("action/")) return null;
		User u = s.auth(r);
		if (u == null) return ServerStandIn.Reply.json(obj("code", -1, "status", -1));
		return ServerStandIn.Reply.json(action(r, u));
	}

	private JsonObject join(ServerStandIn.Req r) {
		String name = r.get("n").trim(), mail = r.get("e").trim(), pass = r.get("p"), birth = r.get("b");
		int gender = (int) r.num("g");
		try {
			if (!LocalDate.parse(birth).isBefore(LocalDate.now())) return obj("code", 3);
		} catch (RuntimeException e) {
			return obj("code", 3);
		}
		if (name.isEmpty() || !mail.contains("@") || pass.trim().length() < 3 || (gender != 1 && gender != 2)) return obj("code", 3);
		User u;
		synchronized (s.users) {
			for (User o : s.users.values()) {
				if (o.name.equalsIgnoreCase(name)) return obj("code", 2);
				if (o.mail.equalsIgnoreCase(mail)) return obj("code", 4);
			}
			u = new User(String.valueOf(s.userSeq.incrementAndGet()), System.currentTimeMillis());
			u.name = name;
			u.mail = mail;
			u.pass = pass;
			u.gender = gender;
			u.birth = birth;
			s.users.put(u.id, u);
		}
		return obj("code", 1, "uid", u.id, "tok", s.newToken(u), "name", u.name, "gender", u.gender, "avatar", u.avatar);
	}

	private JsonObject login(ServerStandIn.Req r) {
		String name = r.get("name").trim(), pass = r.get("pass");
		for (User u : s.users.values()) {
			if ((u.name.equalsIgnoreCase(name) || u.mail.equalsIgnoreCase(name)) && u.pass.equals(pass)) {
				return obj("code", 1, "uid", u.id, "tok", s.newToken(u), "name", u.name, "gender", u.gender, "avatar", u.avatar);
			}
		}
		return obj("code", 0);
	}

	private ServerStandIn.Reply bill(ServerStandIn.Req r) {
		User u = s.users.get(s.tokens.getOrDefault(r.tok, ""));
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Billing</title></head><body>"
				+ "<h3>Billing</h3><p>Package: " + esc(r.get("args")) + "</p><p>User: " + (u == null ? "not signed in" : esc(u.name))
				+ "</p><p>Status: unpaid</p><p>Payment is not available here; nothing was bought.</p></body></html>";
		return new ServerStandIn.Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String esc(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private JsonObject action(ServerStandIn.Req r, User u) {
		int index = (int) r.num("index"), size = (int) r.num("size");
		switch (r.path.substring("action/".length())) {
			case "home/pull":
				return obj("code", 1, "coin", u.coin, "power", u.power, "vip", u.vip, "vos", s.version,
						"follow", countSince(s.follows, u.id, u.followSeen), "visitor", countSince(s.visits, u.id, u.visitSeen),
						"surprise", s.gifts.stream().filter(g -> g.to.equals(u.id) && g.time > u.giftSeen).count());
			case "home/discover": {
				List<User> others = new ArrayList<>();
				for (User o : s.users.values()) if (o != u) others.add(o);
				others.sort(Comparator.comparing((User o) -> !s.online(o)).thenComparing(o -> -o.joined));
				JsonArray list = new JsonArray();
				for (User o : page(others, index, size)) list.add(s.brief(o));
				return obj("code", 1, "list", list);
			}
			case "home/square": {
				JsonArray list = new JsonArray();
				for (ServerStandIn.Feed f : page(newest(s.feeds), index, size)) {
					User a = s.users.get(f.uid);
					list.add(obj("id", a.id, "name", a.name, "avatar", a.avatar, "time", ago(f.time),
							"text", f.text, "url", urls(f)));
				}
				return obj("code", 1, "list", list);
			}
			case "home/visitor":
				if (index <= 1) u.visitSeen = System.currentTimeMillis();
				return obj("code", 1, "list", markList(s.visits, u, index, size, "visitTime"));
			case "like/followers":
				if (index <= 1) u.followSeen = System.currentTimeMillis();
				return obj("code", 1, "list", markList(s.follows, u, index, size, "followTime"));
			case "like/follow": {
				User f = s.users.get(r.get("followId"));
				if (f == null || f == u) return obj("code", 0);
				for (ServerStandIn.Mark m : s.follows) if (m.from.equals(u.id) && m.to.equals(f.id)) return obj("code", 1);
				s.follows.add(new ServerStandIn.Mark(u.id, f.id));
				return obj("code", 1);
			}
			case "home/dict": {
				String text = r.get("text");
				if (text.isEmpty()) return obj("code", 0);
				return obj("code", 1, "data", s.pay(u, ServerStandIn.TRANS_PRICE) ? ServerStandIn.translate(text, r.get("code")) : ServerStandIn.NOT_ENOUGH);
			}
			case "friend/profile":
				return profile(u, s.users.get(r.get("fid")));
			case "friend/password":
				if (r.get("pass").trim().length() < 3) return obj("code", 0);
				u.pass = r.get("pass");
				return obj("code", 1);
			case "about/common":
				return about(u, (int) r.num("type"), r.get("content"));
			case "feed/query": {
				JsonArray list = new JsonArray();
				List<ServerStandIn.Feed> mine = new ArrayList<>();
				for (ServerStandIn.Feed f : newest(s.feeds)) if (f.uid.equals(r.get("fid"))) mine.add(f);
				for (ServerStandIn.Feed f : page(mine, index, size)) list.add(obj("id", f.id, "time", ago(f.time), "text", f.text, "url", urls(f)));
				return obj("code", 1, "list", list);
			}
			case "feed/write": {
				String words = r.get("words").trim();
				List<String> urls = new ArrayList<>();
				for (String url : r.get("urls").split(",")) if (!url.trim().isEmpty()) urls.add(url.trim());
				if (words.isEmpty() && urls.isEmpty()) return obj("status", 0);
				ServerStandIn.Feed f = new ServerStandIn.Feed(String.valueOf(s.seq.incrementAndGet()), u.id, words, urls);
				s.feeds.add(f);
				return obj("status", 1, "id", f.id);
			}
			case "feed/remove":
				return obj("code", s.feeds.removeIf(f -> f.id.equals(r.get("nid")) && f.uid.equals(u.id)) ? 1 : 0);
			case "photo/avatar":
				return avatar(u, ServerStandIn.form(r.get("data"), new HashMap<>()));
			case "photo/remove":
				return obj("code", u.album.remove(r.num("pid")) != null ? 1 : 0);
			case "store/query": {
				JsonArray list = new JsonArray();
				if ("k".equals(r.get("type"))) {
					for (JsonElement e : s.cards) list.add(pick(e.getAsJsonObject(), "id", "name", "price", "url"));
				} else if ("f1".equals(r.get("type"))) {
					for (JsonElement e : s.flowers) list.add(pick(e.getAsJsonObject(), "id", "name", "price", "cover"));
				} else {
					return obj("code", 0);
				}
				return obj("code", 1, "list", list);
			}
			case "store/send": {
				User to = s.users.get(r.get("fid"));
				JsonObject card = ServerStandIn.findById(s.cards, r.get("gid"));
				if (to == null || to == u || card == null) return obj("code", 0);
				if (!s.pay(u, card.get("price").getAsInt())) return obj("code", 2, "coin", u.coin);
				s.gifts.add(new ServerStandIn.Gift(String.valueOf(s.seq.incrementAndGet()), u.id, to.id, card.get("id").getAsString(), r.get("words")));
				return obj("code", 1, "coin", u.coin);
			}
			case "store/surprise": {
				if (r.num("page") <= 1) u.giftSeen = System.currentTimeMillis();
				List<ServerStandIn.Gift> mine = new ArrayList<>();
				for (ServerStandIn.Gift g : s.gifts) if (g.to.equals(u.id) && s.users.containsKey(g.from)) mine.add(0, g);
				JsonArray list = new JsonArray();
				for (ServerStandIn.Gift g : page(mine, (int) r.num("page"), (int) r.num("limit"))) {
					JsonObject card = ServerStandIn.findById(s.cards, g.card);
					JsonObject sender = s.brief(s.users.get(g.from));
					sender.addProperty("active", sender.get("net").getAsBoolean());
					list.add(obj("id", g.id, "sender", sender, "name", card.get("name"), "price", card.get("price"),
							"url", card.get("url"), "words", g.words, "time", ago(g.time)));
				}
				return obj("code", 1, "list", list);
			}
			case "real/detail": {
				JsonObject f = ServerStandIn.findById(s.flowers, r.get("realId"));
				if (f == null) return obj("status", 0);
				return obj("status", 1, "data", pick(f, "id", "name", "price", "describe", "cover", "urls"));
			}
			default:
				return null;
		}
	}

	private JsonObject profile(User u, User f) {
		if (f == null) return obj("code", 0);
		if (f != u) {
			// opening someone's space is a visit; only the latest visit of each visitor is kept
			s.visits.removeIf(m -> m.from.equals(u.id) && m.to.equals(f.id));
			s.visits.add(new ServerStandIn.Mark(u.id, f.id));
		}
		JsonObject p = s.brief(f);
		p.addProperty("age", ServerStandIn.age(f));
		p.addProperty("birth", ServerStandIn.birthMillis(f));
		p.addProperty("job", f.job);
		p.addProperty("salary", f.salary);
		p.addProperty("height", f.height);
		p.addProperty("weight", f.weight);
		p.addProperty("marriage", f.marriage);
		p.addProperty("smoke", f.smoke);
		p.addProperty("drink", f.drink);
		JsonArray photo = new JsonArray();
		for (Map.Entry<Long, String> e : f.album.entrySet()) photo.add(obj("id", String.valueOf(e.getKey()), "url", e.getValue()));
		return obj("code", 1, "profile", p, "photo", photo);
	}

	/** One profile field as Dialog4Profile sends it: type 0 birth, 2 marriage, 3 monologue, 4 country, 5 drink,
	 * 6 smoke, 7 height, 8 weight, 9 job, 10 salary. */
	private JsonObject about(User u, int type, String c) {
		try {
			switch (type) {
				case 0:
					if (!LocalDate.parse(c).isBefore(LocalDate.now())) return obj("status", 0);
					u.birth = LocalDate.parse(c).toString();
					return obj("status", 1, "age", ServerStandIn.age(u), "birth", ServerStandIn.birthMillis(u));
				case 2: u.marriage = choice(c); break;
				case 3: u.monologue = c; break;
				case 4: u.country = c; break;
				case 5: u.drink = choice(c); break;
				case 6: u.smoke = choice(c); break;
				case 7: u.height = positive(c); break;
				case 8: u.weight = positive(c); break;
				case 9: u.job = c; break;
				case 10: u.salary = c; break;
				default: return obj("status", 0);
			}
		} catch (RuntimeException e) {
			return obj("status", 0);
		}
		return obj("status", 1);
	}

	private static int choice(String c) {
		int v = Integer.parseInt(c.trim());
		if (v < 1 || v > 3) throw new IllegalArgumentException(c);
		return v;
	}

	private static int positive(String c) {
		int v = Integer.parseInt(c.trim());
		if (v <= 0) throw new IllegalArgumentException(c);
		return v;
	}

	/** Sets the avatar from an uploaded image, cropped to the square x, y, w when it can be read; the
	 * avatar also goes into the album. */
	private JsonObject avatar(User u, Map<String, String> d) {
		String url = d.getOrDefault("url", "");
		byte[] b = s.images.get(ServerStandIn.imageId(url));
		if (!url.startsWith(ServerStandIn.IMG_ROOT) || b == null) return obj("code", 0);
		BufferedImage img = ServerStandIn.readImage(b);
		int x = num(d.get("x")), y = num(d.get("y")), w = num(d.get("w"));
		if (img != null && x >= 0 && y >= 0) {
			w = Math.min(w, Math.min(img.getWidth() - x, img.getHeight() - y));
			if (w > 0) {
				BufferedImage sq = new BufferedImage(w, w, BufferedImage.TYPE_INT_RGB);
				sq.createGraphics().drawImage(img.getSubimage(x, y, w, w), 0, 0, null);
				String id = "p" + s.seq.incrementAndGet();
				s.images.put(id, ServerStandIn.jpeg(sq));
				url = ServerStandIn.imageUrl(id);
			}
		}
		u.avatar = url;
		u.album.put(s.seq.incrementAndGet(), url);
		return obj("code", 1, "data", obj("avatar", url));
	}

	private static int num(String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private long countSince(List<ServerStandIn.Mark> marks, String to, long since) {
		return marks.stream().filter(m -> m.to.equals(to) && m.time > since).count();
	}

	/** Visitors or followers of u, newest first, with about and the time since the mark. */
	private JsonArray markList(List<ServerStandIn.Mark> marks, User u, int index, int size, String timeKey) {
		List<ServerStandIn.Mark> mine = new ArrayList<>();
		for (ServerStandIn.Mark m : marks) if (m.to.equals(u.id) && s.users.containsKey(m.from)) mine.add(0, m);
		JsonArray list = new JsonArray();
		for (ServerStandIn.Mark m : page(mine, index, size)) {
			User o = s.users.get(m.from);
			JsonObject j = s.brief(o);
			j.addProperty("about", o.monologue);
			j.addProperty(timeKey, ago(m.time));
			list.add(j);
		}
		return list;
	}

	private static List<ServerStandIn.Feed> newest(List<ServerStandIn.Feed> feeds) {
		List<ServerStandIn.Feed> l = new ArrayList<>(feeds);
		Collections.reverse(l);
		return l;
	}

	private static JsonArray urls(ServerStandIn.Feed f) {
		JsonArray a = new JsonArray();
		for (String url : f.urls) a.add(url);
		return a;
	}

	private static JsonObject pick(JsonObject o, String... keys) {
		JsonObject p = new JsonObject();
		for (String k : Arrays.asList(keys)) p.add(k, o.get(k));
		return p;
	}
}
