package com.selrilio.entity;

/**
 * A chat contact: the other party of a conversation, with its unread count and last message.
 */
public class Entity4Contact extends Entity4User {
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
