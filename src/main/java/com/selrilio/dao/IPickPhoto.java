package com.selrilio.dao;

import com.selrilio.util.ImageItem;

import java.util.List;

/**
 * interface for picking photo activity,
 * as a protocol with the implementer
 */
public interface IPickPhoto {
    /**
     *  @return total picked image number
     */
    int getPickTotal();

    /**
     *  @return max width of image
     */
    int getMaxWidth();

    /**
     *  @return mode
     */
    int getMode();

    /**
     *  @return full image list
     */
    List<ImageItem> getData();

    /**
     *  @return picked image list
     */
    List<String> getCheckedList();

    /**
     * Takes no arguments and returns nothing, so everything it acts on lives in the implementer.
     */
    void updateCheck();
}
