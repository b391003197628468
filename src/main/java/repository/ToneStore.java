package repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mapper.LightShowMapper;
import mapper.SelfieCamMapper;
import mapper.TriviaGameMapper;
import mapper.UpnMapper;

/**
 * History of the tones heard: per trigger id, the epoch ms it was last heard. Kept in
 * SharedPreferences; triggers that new data no longer lists are dropped.
 */
public final class ToneStore {

    private final SharedPreferences prefs;

    public ToneStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("cue_tones", Context.MODE_PRIVATE);
    }

    public void record(CUETone tone) {
        prefs.edit().putLong(tone.getTrigger(), tone.getTimestamp()).apply();
    }

    public void update(CUEData data) {
        Set<String> triggers = new HashSet<>();
        addTriggers(triggers, new LightShowMapper().map(data));
        addTriggers(triggers, new SelfieCamMapper().map(data));
        addTriggers(triggers, new TriviaGameMapper().map(data));
        addTriggers(triggers, new UpnMapper().map(data));

        SharedPreferences.Editor editor = prefs.edit();
        for (String trigger : prefs.getAll().keySet()) {
            if (!triggers.contains(trigger)) {
                editor.remove(trigger);
            }
        }
        editor.apply();
    }

    private static void addTriggers(Set<String> triggers, Map<String, ?> services) {
        if (services != null) {
            triggers.addAll(services.keySet());
        }
    }
}
