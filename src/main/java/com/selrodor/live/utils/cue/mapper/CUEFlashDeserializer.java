/*
 * Gson deserializer for Flash that does not propagate parse errors. It delegates to an injected
 * Gson, and on any exception it logs the raw JSON and returns a fallback Flash.
 */
package com.selrodor.live.utils.cue.mapper;

import com.selrodor.live.model.lightshow.Flash;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import logging.Logger;

public final class CUEFlashDeserializer implements JsonDeserializer<Flash> {

    private Gson gson;
    private Logger logger;

    public CUEFlashDeserializer(Gson gson, Logger logger) {
        this.gson = gson;
        this.logger = logger;
    }

    @Override
    public Flash deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context
    ) {
        try {
            return this.gson.fromJson(json, Flash.class);
        } catch (Exception e) {
            // The fallback is built from fixed arguments, mostly zeros and nulls, so a bad entry
            // yields a placeholder instead of aborting the enclosing parse.
            this.logger.error(json.toString(), e);
            // Fall back to a flash with all default values
            return new Flash((short) 0, 0L, 0.0F, null, null, null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, null, null, null, 16383, null);
        }
    }

}
