package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A user of the server stand-in. Fields are public so that a test's own code can change them
 * (for example make a user paid by raising vip or coin); the stand-in itself never raises vip,
 * coin or power.
 */
public class User {
	public final String id;
	public volatile String name, mail, pass;
	/** 1 or 2, as the app's register screen sends it */
	public volatile int gender;
	/** yyyy-MM-dd */
	public volatile String birth;
	public volatile String monologue = "", country = "", job = "", salary = "";
	public volatile int height, weight, marriage, smoke, drink;
	/** avatar url, "" for none */
	public volatile String avatar = "";
	/** album photos: photo id to url, in the order they were added */
	public final Map<Long, String> album = new ConcurrentSkipListMap<>();
	public volatile int vip, coin, power;
	/** when the user joined, and when a request of theirs was last seen (ms) */
	public final long joined;
	public volatile long seen;
	/** when the user last opened the first page of visitors, followers and gifts (ms) */
	public volatile long visitSeen, followSeen, giftSeen;

	public User(String id, long joined) {
		this.id = id;
		this.joined = joined;
	}
}
