/*
 * Stand-in for the proprietary tone engine SDK (com.selrodor.engine), which no registry serves.
 * The real engine is a device: the microphone plus the signal processing that hears trigger tones.
 */
package com.selrodor.engine;

/**
 * Receives every trigger the engine hears, as the JSON that {@link CUETrigger#parse} reads.
 */
public interface CUEReceiverCallbackInterface {

    void run(String symbolsJson);
}
