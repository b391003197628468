package com.selrodor.live.fragments;

/**
 * A screen that can be busy; while it runs it swallows incoming tones.
 */
public interface RunningFragment {

    boolean isRunning();
}
