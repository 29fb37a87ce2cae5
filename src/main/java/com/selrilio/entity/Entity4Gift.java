package com.selrilio.entity;

/**
 * A gift received, with the user who sent it.
 */
public class Entity4Gift {
    /**
     * the user who sent the gift
     */
    private Entity4User sender;

    /**
     * gift image url
     */
    private String url;

    /**
     * milliseconds since the gift was sent
     */
    private long time;

    /**
     * words sent with the gift
     */
    private String words;

    public Entity4User getSender() {
        return sender;
    }

    public String getUrl() {
        return url;
    }

    public long getTime() {
        return time;
    }

    public String getWords() {
        return words;
    }
}
