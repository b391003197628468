package com.selrodor.live.model;

/**
 * An extra drawer item that opens a web page.
 */
public class CUEMenuItem {

    private String title;
    private String url;

    /**
     * Icon URL or bundled resource path; empty keeps the default icon.
     */
    private String icon;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }
}
