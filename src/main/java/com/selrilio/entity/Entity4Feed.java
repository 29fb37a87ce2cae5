package com.selrilio.entity;

import com.google.gson.JsonArray;

/**
 * A feed entry; time is the display string the callers put in before mapping.
 */
public class Entity4Feed {
    /**
     * author's user id in the square list, the feed id in a space's feed list
     */
    private String id;

    /**
     * author's name
     */
    private String name;

    /**
     * author's avatar url
     */
    private String avatar;

    /**
     * relative time text
     */
    private String time;

    /**
     * feed words
     */
    private String text;

    /**
     * translation, set once the reader has translated the text
     */
    private String transText;

    /**
     * photo urls
     */
    private JsonArray url;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public String getTransText() {
        return transText;
    }

    public void setTransText(String transText) {
        this.transText = transText;
    }

    public JsonArray getUrl() {
        return url;
    }
}
