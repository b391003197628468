/*
 * Pairs a service record with the UPN it shows. getType returns 1, the UPN code in CUETriggerable,
 * and CUEUpnFragment reads getUpn for the texts, image and link.
 */
package com.selrodor.live.model.upn;

import androidx.annotation.NonNull;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;

/**
 * The service that shows a UPN message.
 */
public class CUEUpnContainer implements CUETriggerable {

    private CUEService service;
    private CUEUpn upn;

    @NonNull
    @Override
    public CUEService getService() {
        return service;
    }

    @Override
    public int getType() {
        return 1;
    }

    public CUEUpn getUpn() {
        return upn;
    }
}
