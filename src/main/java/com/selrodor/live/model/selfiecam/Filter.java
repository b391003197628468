package com.selrodor.live.model.selfiecam;

import androidx.annotation.Nullable;

/**
 * A photo overlay. The url is an image URL or a bundled resource path; null means no overlay.
 */
public class Filter {

    private String name;

    @Nullable
    private String url;

    public Filter(String name, @Nullable String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getUrl() {
        return url;
    }
}
