package com.selrodor.live.model.upn;

/**
 * A UPN message: texts, an image and a link.
 */
public class CUEUpn {

    private String title;
    private String message;
    private String imageUrl;
    private String linkUrl;

    /**
     * Ms a trigger of this UPN is dropped after the last accepted one; 0 or less: no cooldown.
     */
    private long cooldown;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public long getCooldown() {
        return cooldown;
    }
}
