/*
 * Data holder for a light-show service: its service record, its Flash steps and a winner message.
 * getType returns 2, the light-show code in CUETriggerable, and no constructor or setter assigns
 * the fields.
 */
package com.selrodor.live.model.lightshow;

import androidx.annotation.NonNull;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;

import java.util.List;

/**
 * A light show: timed steps that drive the screen, torch, sound and more.
 */
public class LightShow implements CUETriggerable {

    private CUEService service;

    private List<Flash> flashes;

    private String winnerMessage;

    @NonNull
    @Override
    public CUEService getService() {
        return service;
    }

    @Override
    public int getType() {
        return 2;
    }

    public List<Flash> getFlashes() {
        return flashes;
    }

    public String getWinnerMessage() {
        return winnerMessage;
    }
}
