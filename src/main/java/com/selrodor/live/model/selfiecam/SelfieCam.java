package com.selrodor.live.model.selfiecam;

import androidx.annotation.NonNull;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;

import java.util.List;

/**
 * A selfie cam: a timed photo with overlay filters, to save, share or send to the video board.
 */
public class SelfieCam implements CUETriggerable {

    private CUEService service;
    private String titleText;

    /**
     * Bottom overlay: URL or bundled resource path.
     */
    private String bottomImageUrl;

    /**
     * Ms before the countdown starts.
     */
    private long delay;

    /**
     * Ms from the trigger to the end of the countdown.
     */
    private long duration;

    private List<Filter> filters;
    private String shareText;
    private String forwardingURL;
    private String forwardingTitle;
    private String forwardingBody;

    @NonNull
    @Override
    public CUEService getService() {
        return service;
    }

    @Override
    public int getType() {
        return 3;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getBottomImageUrl() {
        return bottomImageUrl;
    }

    public long getDelay() {
        return delay;
    }

    public long getDuration() {
        return duration;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public String getShareText() {
        return shareText;
    }

    public String getForwardingURL() {
        return forwardingURL;
    }

    public String getForwardingTitle() {
        return forwardingTitle;
    }

    public String getForwardingBody() {
        return forwardingBody;
    }
}
