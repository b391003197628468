/*
 * Exposes ToneLiveData as the stream of heard triggers and forwards every tone input to it. The
 * constructor is package-private, so instances come from CUEViewModelFactory, which also connects
 * the CUEData stream. start clears the controller's cooldowns.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.annotation.Keep;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;

public class CUEToneViewModel extends AndroidViewModel {
    private final ToneLiveData toneController;

    /**
     * Package-private, so code outside this package must create it through the factory.
     */
    CUEToneViewModel(Application application) {
        super(application);

        toneController = new ToneLiveData(application);
    }

    public void start() {
        toneController.clearCooldowns();
    }

    void observeCueData(LiveData<CUEData> data) {
        toneController.observeCueData(data);
    }

    @Keep
    public LiveData<CUETone> getTrigger() {
        // The controller is itself the LiveData, so observers receive its emitted CUETone values
        // directly.
        return toneController;
    }

    /**
     * Processes the given tone.
     */
    @Keep
    public void processTone(String tone) {
        toneController.processTone(tone);
    }

    /**
     * Processes tone loaded from LightShow.
     */
    @Keep
    public void processToneFromLightShow(int serviceId) {
        toneController.processServiceFromLightShow(serviceId);
    }

    /**
     * Processes an automatic trigger from a LightShow.
     */
    @Keep
    public void processTriggerFromLightShow(String tone) {
        toneController.processTriggerFromLightShow(tone);
    }
}
