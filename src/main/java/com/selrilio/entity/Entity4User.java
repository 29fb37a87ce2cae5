package com.selrilio.entity;

/**
 * A user as the lists and the space page read it; the field names are the server's JSON keys.
 */
public class Entity4User {
    /**
     * user id
     */
    private String id;

    /**
     * user name
     */
    private String name;

    /**
     * avatar url
     */
    private String avatar;

    /**
     * true while the user is online
     */
    private boolean net;

    /**
     * membership level, 0 for none
     */
    private int vip;

    /**
     * country
     */
    private String country;

    /**
     * self-introduction, must not be null for the discover list
     */
    private String monologue;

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

    public int getVip() {
        return vip;
    }

    public String getCountry() {
        return country;
    }

    public String getMonologue() {
        return monologue;
    }
}
