/*
 * Extends Entity4User with one extra long field, visitTime, exposed through a plain getter and
 * setter.
 */
package com.selrilio.entity;

public class Entity4Visitor extends Entity4User {
    /**
     * visit time
     */
    private long visitTime;

    public long getVisitTime() {
        return visitTime;
    }

    public void setVisitTime(long visitTime) {
        this.visitTime = visitTime;
    }
}
