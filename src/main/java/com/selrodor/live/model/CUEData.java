/*
 * Plain data holder. No constructor or setter assigns its fields, so their values come only from
 * deserialization, and a key missing from the JSON leaves the Java default of null, false or 0.
 * Every getter returns its field as it is, so callers get the same array or object instance, not a
 * copy. shouldEnableMenuItem is the only method that computes anything: it scans the disabled
 * positions.
 */
package com.selrodor.live.model;

import androidx.annotation.Nullable;

/**
 * The client data document of one API key, as parsed by Gson: theme, menu, texts and services.
 * The field names are the JSON keys. Durations are in milliseconds.
 */
public class CUEData {

    /**
     * Null when the data has no services; callers such as CUEUpnFragment check it before reading
     * any list.
     */
    @Nullable
    private CUEServices services;

    /**
     * Strings here are null when their keys are absent; no getter substitutes an empty text or a
     * bundled default.
     */
    private String clientImageUrl;

    /**
     * ARGB theme colour, null for the bundled primary colour.
     */
    @Nullable
    private Integer clientThemeColor;

    private String demoTrackUrl;
    private String demoTriggerLightShow;
    private String demoTriggerSelfieCam;
    private String demoTriggerTrivia;
    private String demoApiKey;

    /**
     * Both flags are false when their keys are absent.
     */
    private boolean usesMqtt;
    private boolean usesMqttDryRun;

    /**
     * Like the other primitive booleans, this reads false when its key is absent.
     */
    private boolean disableTriviaFlash;
    private String triviaHyperLinkText;
    private boolean triviaPercentage;
    /**
     * These four read 0 when their keys are absent; nothing in this class swaps in another
     * default.
     */
    private long rankQueryDelayTime;
    private long rankQueryRetryInterval;
    private long triviaMaxDelayTime;
    private long rankerQueryTimeout;

    /**
     * Arrays are null, not empty, when their keys are absent, so callers must check before
     * iterating.
     */
    private CUEMenuItem[] customMenu;
    private String qrCodeImage;
    private String[] menuTexts;

    /**
     * Positions of the built-in drawer items to hide.
     */
    private int[] disabledMenuItems;

    private boolean sectionSelectorEnabled;
    private String directions;
    private String[] versions;
    private String shareToVideoboardText;

    /**
     * Null when absent; the entries follow CUEFaq and CUEInstruction.
     */
    private CUEFaq[] faqs;
    private CUEInstruction[] instructions;

    /**
     * Page and footer texts, each null when its key is absent.
     */
    private String title;
    private String subtitle;
    private String body;
    private String email;
    private String fomo;
    private String fomoButton;
    private String disclaimer;
    private String footerLeftTitle;
    private String footerCenterTitle;
    private String footerRightTitle;
    private String footerLeftBody;
    private String footerCenterBody;
    private String footerRightBody;
    private String linkUrl;

    @Nullable
    public CUEServices getServices() {
        return services;
    }

    public String getClientImageUrl() {
        return clientImageUrl;
    }

    /**
     * Boxed so that an absent key stays null instead of becoming the int 0.
     */
    @Nullable
    public Integer getClientThemeColor() {
        return clientThemeColor;
    }

    public String getDemoTrackUrl() {
        return demoTrackUrl;
    }

    public String getDemoTriggerLightShow() {
        return demoTriggerLightShow;
    }

    public String getDemoTriggerSelfieCam() {
        return demoTriggerSelfieCam;
    }

    public String getDemoTriggerTrivia() {
        return demoTriggerTrivia;
    }

    public String getDemoApiKey() {
        return demoApiKey;
    }

    public boolean getUsesMqtt() {
        return usesMqtt;
    }

    public boolean getUsesMqttDryRun() {
        return usesMqttDryRun;
    }

    public boolean getDisableTriviaFlash() {
        return disableTriviaFlash;
    }

    public String getTriviaHyperLinkText() {
        return triviaHyperLinkText;
    }

    public boolean getTriviaPercentage() {
        return triviaPercentage;
    }

    public long getRankQueryDelayTime() {
        return rankQueryDelayTime;
    }

    public long getRankQueryRetryInterval() {
        return rankQueryRetryInterval;
    }

    public long getTriviaMaxDelayTime() {
        return triviaMaxDelayTime;
    }

    public long getRankerQueryTimeout() {
        return rankerQueryTimeout;
    }

    public CUEMenuItem[] getCustomMenu() {
        return customMenu;
    }

    public String getQrCodeImage() {
        return qrCodeImage;
    }

    public String[] getMenuTexts() {
        return menuTexts;
    }

    /**
     * @param position position of a built-in drawer item
     * @return false when the data lists the position among the disabled items
     */
    public boolean shouldEnableMenuItem(int position) {
        // A null list leaves every built-in item enabled.
        if (disabledMenuItems != null) {
            // Linear scan, where duplicates change nothing. With [2, 5], position 5 returns false
            // and position 3 falls through to true.
            for (int disabled : disabledMenuItems) {
                if (disabled == position) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isSectionSelectorEnabled() {
        return sectionSelectorEnabled;
    }

    public String getDirections() {
        return directions;
    }

    public String[] getVersions() {
        return versions;
    }

    public String getShareToVideoboardText() {
        return shareToVideoboardText;
    }

    public CUEFaq[] getFaqs() {
        return faqs;
    }

    public CUEInstruction[] getInstructions() {
        return instructions;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getBody() {
        return body;
    }

    public String getEmail() {
        return email;
    }

    public String getFomo() {
        return fomo;
    }

    public String getFomoButton() {
        return fomoButton;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public String getFooterLeftTitle() {
        return footerLeftTitle;
    }

    public String getFooterCenterTitle() {
        return footerCenterTitle;
    }

    public String getFooterRightTitle() {
        return footerRightTitle;
    }

    public String getFooterLeftBody() {
        return footerLeftBody;
    }

    public String getFooterCenterBody() {
        return footerCenterBody;
    }

    public String getFooterRightBody() {
        return footerRightBody;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
