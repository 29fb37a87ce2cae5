/*
 * Holds process-wide static session state: user id, token, gender, a contact map with ordered id
 * lists, per-contact message lists and pending mark ids. Heartbeat replies go through parseHeart.
 * It parses messages first, which can add unknown contacts, raise notice counts and append to the
 * message cache. It then applies online/offline changes, rebuilds the combined id list and pushes
 * the unread total to AppManager. Persisted key/values live as one JSON line in a private file,
 * handled by the synchronized readCache and writeCache. The id lists start null, so startWork or
 * resetContactCache must run before any contact method.
 */
package com.selrilio.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.entity.Entity4Contact;
import com.selrilio.summer.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppCache {
	private static String uid;
	private static String tok;
	private static String autoTransCode;
	/**
	 * Overwritten from the "tok" field of each heartbeat reply whose code is 1.
	 */
	public static long HeartMark = 0l;
	/**
	 * Private app file holding a single-line JSON object with every persisted key.
	 */
	private static String cacheFileName = "summer_h.data";
	// 心跳计时起始点
	private static long heartTag = 0l;
	/**
	 * Loaded by initUser from the persisted "gender" entry, or set with setGender.
	 */
	private static int myGender;
	/**
	 * Contacts by id; every id in the lists below is a key here.
	 */
	private static ConcurrentHashMap<String, Entity4Contact> MAP_CONTACT = new ConcurrentHashMap<String, Entity4Contact>();
	// 排序后的列表
	private static CopyOnWriteArrayList<String> LIST_CONTACT_ID;
	// ON ID列表
	private static CopyOnWriteArrayList<String> LIST_CONTACT_ID_ON;
	// OFF ID列表
	private static CopyOnWriteArrayList<String> LIST_CONTACT_ID_OFF;
	// 消息缓存
	private static ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>> MAP_MSG = new ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>>();
	// 新消息标记
	private static CopyOnWriteArrayList<String> markIdList = new CopyOnWriteArrayList<String>();

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dp2px(Activity context, int dpValue) {
		// Uses the Activity's default display metrics and truncates the product, e.g. density 2.75
		// times 10 dp gives 27.5, so 27 px.
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		return (int) (density * dpValue);
	}
	
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dp2px(Context context, int dpValue) {
		// Same truncating conversion, using the resource display metrics instead of the window's
		// display.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float density = dm.density;
		return (int) (density * dpValue);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dp(Activity context, float pxValue) {
		// Rounds to the nearest dp, e.g. 27 px at density 2.75 gives 9.82 + 0.5 = 10.32, so 10.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dp(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Restores the session from the cache file; it expects a numeric "gender" entry, because
	 * Integer.valueOf throws on a missing or non-numeric value.
	 */
	public static void initUser(Context context) {
		tok = readCache(context, "tok");
		uid = readCache(context, "uid");
		myGender = Integer.valueOf(readCache(context, "gender"));
	}
	
	public static int getDefaultAvatar(int gender){
		return gender == 1 ? R.drawable.avatar_1 : R.drawable.avatar_2;
	}
	
	/**
	 * Uses the drawable that the one-argument version gives for the opposite gender: own gender 1
	 * gives avatar_2.
	 */
	public static int getDefaultAvatar(){
		return myGender == 1 ? R.drawable.avatar_2 : R.drawable.avatar_1;
	}
	
	/**
	 * Likewise picks the circle drawable of the opposite gender: own gender 1 gives avatar_20.
	 */
	public static int getDefaultCircleAvatar(){
		return myGender == 1 ? R.drawable.avatar_20 : R.drawable.avatar_10;
	}
	
	public static int getDefaultCircleAvatar(int gender){
		return gender == 1 ? R.drawable.avatar_10 : R.drawable.avatar_20;
	}
	
	public static int getScreenWidth(Context context){
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Replaces the collections instead of clearing them, so a list already returned by
	 * getAllContactId keeps its old contents.
	 */
	public static void resetContactCache() {
		MAP_CONTACT = new ConcurrentHashMap<String, Entity4Contact>();
		LIST_CONTACT_ID = new CopyOnWriteArrayList<String>();
		LIST_CONTACT_ID_ON = new CopyOnWriteArrayList<String>();
		LIST_CONTACT_ID_OFF = new CopyOnWriteArrayList<String>();
	}

	/**
	 * Removes the id from both lists and then puts it at the front of one, so each id sits in one
	 * list, newest change first. Example: ON [a, b] with b active again gives ON [b, a].
	 */
	private static void freshList(String fid, boolean active) {
		LIST_CONTACT_ID_ON.remove(fid);
		LIST_CONTACT_ID_OFF.remove(fid);
		if (active) {
			LIST_CONTACT_ID_ON.add(0, fid);
		} else {
			LIST_CONTACT_ID_OFF.add(0, fid);
		}
	}

	/**
	 * Builds a fresh list with online ids before offline ones; it must be called after ON/OFF
	 * changes for getContact and getContactSize to reflect them.
	 */
	public static void freshAllContactList() {
		LIST_CONTACT_ID = new CopyOnWriteArrayList<String>();
		LIST_CONTACT_ID.addAll(LIST_CONTACT_ID_ON);
		LIST_CONTACT_ID.addAll(LIST_CONTACT_ID_OFF);
	}

	public static List<String> getAllContactId() {
		return LIST_CONTACT_ID;
	}

	public static int getContactSize() {
		return LIST_CONTACT_ID.size();
	}

	/**
	 * Rewrites the avatar through formatAvatarUrl with "AM", passing null for an empty avatar. It
	 * stores the item by id, replacing any earlier one, and files the id by isNet; the combined
	 * list waits for freshAllContactList.
	 */
	public static void addContact(Entity4Contact item) {
		String key = item.getId();
		String roundUrl = item.getAvatar();
		if (!Util4Txt.isNull(roundUrl)) {
			roundUrl = Util4Txt.formatAvatarUrl(roundUrl, "AM");
		} else {
			roundUrl = null;
		}
		item.setAvatar(Util4Txt.formatAvatarUrl(roundUrl, "AM"));
		MAP_CONTACT.put(key, item);
		freshList(key, item.isNet());
	}
	
	/**
	 * The fid must already be in MAP_CONTACT.
	 */
	public static void updateLife(String fid,boolean active){
		Entity4Contact item = MAP_CONTACT.get(fid);
		item.setNet(active);
		freshList(fid, active);
	}

	/**
	 * The position indexes the combined list, so online contacts come first.
	 */
	public static Entity4Contact getContact(int pos) {
		return MAP_CONTACT.get(LIST_CONTACT_ID.get(pos));
	}

	public static Entity4Contact getContactById(String fid) {
		return MAP_CONTACT.get(fid);
	}
	
	// 解析心跳结果
	public static JsonObject parseHeart(String rst) {
		// Returns an empty object when code is missing or not 1, or when any exception is thrown.
		// On success it returns the message result plus "life" (the number of changes, if any) and
		// "code":"ok".
		JsonObject ack;
		try {
			JsonParser jsonParser = new JsonParser();
			JsonObject obj = jsonParser.parse(rst).getAsJsonObject();
			if (obj.has("code") && obj.get("code").getAsInt() == 1) {
				JsonArray lifeArr = obj.get("life").getAsJsonArray();
				HeartMark = obj.get("tok").getAsLong();
				// 消息
				ack = parseHeartMsg(obj.get("msg").getAsJsonArray());
				// 生命状态
				if (lifeArr.size() > 0) {
					ack.addProperty("life", parseHeartLife(lifeArr));
				}
				ack.addProperty("code", "ok");
				// Runs after parseHeartMsg so that the notices just added are included in the
				// total.
				freshNoticeCount();
			} else {
				ack = new JsonObject();
			}
		} catch (Exception e) {
			ack = new JsonObject();
			Util4Logger.printWithTime("心跳错误:"+e.getMessage());
		}
		return ack;
	}

	/**
	 * Each entry carries "id" and "active", and the contact must already be known. The combined
	 * list is rebuilt once after the loop, and the entry count is returned.
	 */
	private static int parseHeartLife(JsonArray lifeArr) {
		int lifeSize = lifeArr.size();
		if (lifeSize > 0) {
			for (int i = 0; i < lifeSize; i++) {
				JsonObject alive = lifeArr.get(i).getAsJsonObject();
				String fid = alive.get("id").getAsString();
				Entity4Contact item = getContactById(fid);
				item.setNet(alive.get("active").getAsBoolean());
				updateLife(fid, item.isNet());
				Util4Logger.printWithTime(item.getName()+(item.isNet()?" 上线":" 下线"));
			}
			freshAllContactList();
		}
		return lifeSize;
	}

	/**
	 * For each message it finds the other party, creating a contact from "profile" when unknown.
	 * It sets that contact's last content and time and appends the message to its cache. The ack
	 * carries "notice" when positive and the raw array under "data"; it is empty for an empty
	 * array.
	 */
	private static JsonObject parseHeartMsg(JsonArray msgArr) {
		JsonObject ack = new JsonObject();
		int noticeCount = 0;
		int msgSize = msgArr.size();
		if (msgSize > 0) {
			for (int i = 0; i < msgSize; i++) {
				JsonObject msg = msgArr.get(i).getAsJsonObject();
				String fid = getFidFromMsg(msg);
				String fromId = msg.get("from").getAsString();
				Entity4Contact item = getContactById(fid);
				if (item == null) {
					item = new Gson().fromJson(msg.get("profile"), Entity4Contact.class);
					addContact(item);
					freshAllContactList();
				}
				// Only incoming messages count; for one sent by this user, fid is the "to" value,
				// so from differs.
				if (fromId.equals(fid)) {
					item.setNotice(item.getNotice() + 1);
					noticeCount++;
				}
				item.setLastContent(msg.get("content").getAsString());
				item.setTime(msg.get("time").getAsLong());
				addMsg2Cache(msg);
			}
			if (noticeCount > 0) {
				ack.addProperty("notice", noticeCount);
			}
			ack.add("data", msgArr);
		}
		return ack;
	}
	
	/**
	 * Sums notices over the combined list only, so ids not yet merged by freshAllContactList are
	 * skipped.
	 */
	public static void freshNoticeCount(){
		int total = 0;
		for (String id : LIST_CONTACT_ID) {
			Entity4Contact item = MAP_CONTACT.get(id);
			total += item.getNotice();
		}
		AppManager.getAppManager().handlerMsgCount("main", total);
	}

	public static int getVip(Context context) {
		String vip = readCache(context, "vip");
		return Util4Txt.getInt(vip);
	}
	
	/**
	 * Loads lazily from the file; the no-argument getUid returns only the in-memory value.
	 */
	public static String getUid(Context context) {
		if (uid == null)
			uid = readCache(context, "uid");
		return uid;
	}
	
	public static String getUid() {
		return uid;
	}

	public static void setUid(String uid) {
		AppCache.uid = uid;
	}
	
	public static void setTok(String tok){
		AppCache.tok = tok;
	}
	
	public static int getGender() {
		return myGender;
	}

	public static void setGender(int gender) {
		AppCache.myGender = gender;
	}
	
	public static String getTok() {
		return tok;
	}
	
	public static String getTok(Context context) {
		if (tok == null)
			tok = readCache(context, "tok");
		return tok;
	}
	
	public static String getAutoTransCode() {
		// Gives "" instead of null.
		return autoTransCode == null?"":autoTransCode;
	}

	public static void setAutoTransCode(String autoTransCode) {
		AppCache.autoTransCode = autoTransCode;
	}
	
	/**
	 * Marks the start of heartbeat timing; stopWork sets it back to 0.
	 */
	public static long initHeartTag(){
		heartTag = System.currentTimeMillis();
		return heartTag;
	}
	
	public static long getHeartTag(){
		return heartTag;
	}

	/**
	 * Starts a session with empty message, mark-id and contact structures; unlike stopWork it
	 * leaves heartTag unchanged.
	 */
	public static void startWork() {
		MAP_MSG = new ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>>();
		markIdList = new CopyOnWriteArrayList<String>();
		resetContactCache();
	}

	public static void stopWork() {
		heartTag = 0l;
		MAP_MSG = new ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>>();
		markIdList = new CopyOnWriteArrayList<String>();
		resetContactCache();
	}

	/**
	 * Creates and registers an empty list on first access, so callers never receive null.
	 */
	public static CopyOnWriteArrayList<JsonObject> getMsgCacheByFid(String fid) {
		CopyOnWriteArrayList<JsonObject> item = MAP_MSG.get(fid);
		if (item == null) {
			item = new CopyOnWriteArrayList<JsonObject>();
			MAP_MSG.put(fid, item);
		}
		return item;
	}

	public static boolean isSelf(JsonObject msg) {
		String from = msg.get("from").getAsString();
		return uid.equals(from);
	}

	/**
	 * Returns the other party, e.g. with uid u1, from u1 to u2 gives u2, and from u2 to u1 also
	 * gives u2; uid must be set.
	 */
	public static String getFidFromMsg(JsonObject msg) {
		String from = msg.get("from").getAsString();
		String to = msg.get("to").getAsString();
		boolean isSelf = uid.equals(from);
		return isSelf ? to : from;
	}

	/**
	 * Messages marked "isOld" are prepended as history; all others are appended in arrival order.
	 */
	public static void addMsg2Cache(JsonObject msg) {
		String fid = getFidFromMsg(msg);
		CopyOnWriteArrayList<JsonObject> itemList = getMsgCacheByFid(fid);
		if (msg.has("isOld"))
			itemList.add(0, msg);
		else
			itemList.add(msg);
		MAP_MSG.put(fid, itemList);
	}

	public static void addMarkId(String markId) {
		markIdList.add(markId);
	}

	/**
	 * Joins ids with commas, e.g. a and b give "a,b". The returned ids are removed from the list;
	 * one added meanwhile stays for the next call.
	 */
	public static String getMarkIds() {
		StringBuilder ids = new StringBuilder();
		// Copies first, so the loop and removeAll cover only the ids present at this moment.
		List<String> sent = new ArrayList<String>(markIdList);
		for (String item : sent) {
			ids.append(",").append(item);
		}
		if (ids.length() > 0) {
			// Drops the leading comma that each append added.
			ids.deleteCharAt(0);
			markIdList.removeAll(sent);
		}
		return ids.toString();
	}

	/**
	 * Read-modify-write of the whole JSON object. A missing or unreadable file starts from an
	 * empty object, so only this key survives. The file is fully rewritten in MODE_PRIVATE.
	 */
	public static synchronized void writeCache(Context context, String key, String value) {
		JsonObject cache = null;
		try {
			FileInputStream in = context.openFileInput(cacheFileName);
			if (in != null) {
				BufferedReader fis = new BufferedReader(
						new InputStreamReader(in));
				String result = fis.readLine();
				if (result != null) {
					JsonParser jsonParser = new JsonParser();
					cache = jsonParser.parse(result).getAsJsonObject();
				}
				fis.close();
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		try {
			if (cache == null)
				cache = new JsonObject();
			// addProperty replaces any earlier value for the same key.
			cache.addProperty(key, value);
			FileOutputStream out = context.openFileOutput(cacheFileName,
					Context.MODE_PRIVATE);
			out.write(cache.toString().getBytes());
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads only the first line and returns null when the file is missing, the key is absent or
	 * the value is not a string, since any exception is caught.
	 */
	public static synchronized String readCache(Context context, String key) {
		String value = null;
		try (BufferedReader fis = new BufferedReader(new InputStreamReader(
					context.openFileInput(cacheFileName)))) {
			String result = fis.readLine();
			if (result != null) {
				JsonParser jsonParser = new JsonParser();
				JsonObject obj = jsonParser.parse(result).getAsJsonObject();
				value = obj.get(key).getAsString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

}
