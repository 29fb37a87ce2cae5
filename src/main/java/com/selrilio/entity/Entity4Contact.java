package com.selrilio.entity;

/**
 * A chat contact: the other party of a conversation, with its unread count and last message.
 */
public class Entity4Contact {
	/**
	 * contact's user id
	 */
	private String id;

	/**
	 * contact's name
	 */
	private String name;

	/**
	 * avatar url
	 */
	private String avatar;

	/**
	 * true while the contact is online
	 */
	private boolean net;

	/**
	 * unread messages from the contact
	 */
	private int notice;

	/**
	 * content of the last message
	 */
	private String lastContent;

	/**
	 * time of the last message, in milliseconds
	 */
	private long time;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public boolean isNet() {
		return net;
	}

	public void setNet(boolean net) {
		this.net = net;
	}

	public int getNotice() {
		return notice;
	}

	public void setNotice(int notice) {
		this.notice = notice;
	}

	public String getLastContent() {
		return lastContent;
	}

	public void setLastContent(String lastContent) {
		this.lastContent = lastContent;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
