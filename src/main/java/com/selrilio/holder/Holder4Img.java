package com.selrilio.holder;

/**
 * image holder
 */
public class Holder4Img {
    /**
     * url of image resource
     */
    private String url;

    /**
     * flag of if the image is painted
     */
    private boolean isPainted = false;


    /**
     * Starts unpainted; use the two-argument constructor to set the flag at creation.
     */
    public Holder4Img(String url) {
        this.url = url;
    }

    public Holder4Img(String url, boolean isPainted) {
        this.url = url;
        this.isPainted = isPainted;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Changing the url leaves isPainted as it was, so reset it if the new image must be drawn.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     *  @return whether the image is painted
     */
    public boolean isPainted() {
        return isPainted;
    }

    /**
     *  sets whether the image is painted
     */
    public void setPainted(boolean painted) {
        isPainted = painted;
    }
}
