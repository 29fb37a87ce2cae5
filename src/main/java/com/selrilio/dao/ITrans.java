package com.selrilio.dao;

/**
 * callback for delivering a result string
 */
public interface ITrans {
    /**
     * Receives the result as a single string and returns nothing to the sender.
     */
    void transResult(String res);
}
