package app.cue.repository;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEMenuItem;
import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.trivia.TriviaRules;
import com.selrodor.live.utils.cue.mapper.CUEFlashDeserializer;
import com.selrodor.live.utils.cue.mapper.CueGenericDeserializer;

import analytics.Analytics;

/**
 * Turns the raw client data text into CUEData. A broken flash, menu item or rules block falls back
 * to a default one; a document that does not parse as a whole gives null and is reported.
 */
public class CueDataParser {

    private final Analytics analytics;
    private final Gson gson;

    public CueDataParser(Analytics analytics) {
        this.analytics = analytics;
        this.gson = new GsonBuilder()
                .registerTypeAdapter(Flash.class, new CUEFlashDeserializer(new Gson(), analytics))
                .registerTypeAdapter(CUEMenuItem.class, new CueGenericDeserializer<>(analytics, new CUEMenuItem()))
                .registerTypeAdapter(TriviaRules.class, new CueGenericDeserializer<>(analytics, new TriviaRules()))
                .create();
    }

    @Nullable
    public CUEData parse(String json) {
        try {
            return gson.fromJson(json, CUEData.class);
        } catch (JsonParseException e) {
            analytics.error(json, e);
            return null;
        }
    }
}
