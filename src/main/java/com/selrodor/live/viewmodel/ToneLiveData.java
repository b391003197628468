/*
 * Merges triggers from three tone sources, plus tones pushed in by callers, into one stream of
 * CUETone values. CUEData arriving through observeCueData does several things: it rebuilds lookup
 * maps of light shows, selfie cams, trivia games and UPN containers, indexes them by service id,
 * re-registers demo triggers and forwards the data to every source. Each trigger passes through
 * buildTone, which resolves it against demo entries and those maps and applies UPN cooldowns and
 * show-time expiry. The result is then posted. Sources start when the LiveData gains an active
 * observer and stop when it loses its last one.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import app.cue.content.TriggerUtils;
import mapper.LightShowMapper;
import mapper.SelfieCamMapper;
import mapper.TriviaGameMapper;
import mapper.UpnMapper;
import repository.CooldownStore;
import repository.ToneStore;

import com.selrodor.live.ArrayIds;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.CUETriggerable;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.model.upn.CUEUpnContainer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A MediatorLiveData so that a CUEData LiveData can be added as a source and observed only while
 * this one is active.
 */
public final class ToneLiveData extends MediatorLiveData<CUETone> {

    private static final boolean DEBUG = false;

    /**
     * Null until the first non-null emission; processTone treats null as not yet ready.
     */
    private CUEData cueData;
    private final Context appContext;
    private final ToneTriggerListener triggerListener;
    private final ToneStore toneStore;
    private final CooldownStore cooldownStore;
    private final LightShowMapper lightShowParser;
    private final SelfieCamMapper selfieCamParser;
    private final TriviaGameMapper triviaParser;
    private final UpnMapper upnParser;
    /**
     * These four maps are replaced wholesale on each data update and start out empty, so lookups
     * before any data find nothing.
     */
    private Map<String, ? extends LightShow> lightShows;
    private Map<String, ? extends SelfieCam> selfieCams;
    private Map<String, ? extends CUEUpnContainer> upnContainers;
    private Map<String, ? extends TriviaGame> triviaGames;
    /**
     * Keyed by service id. Entries are added on each update but never removed, so services from
     * earlier data stay reachable.
     */
    private final SparseArray<CUETriggerable> triggerablesById;
    
    /**
     * Maps a demo trigger id to the triggerable it resolved to; it is cleared and rebuilt on each
     * update.
     */
    private final Map<String, CUETriggerable> demoTriggerables;
    /**
     * Demo ids from a resource array. An id listed here with no resolved entry produces an empty
     * tone instead of a lookup.
     */
    private final Set<String> demoTriggers;
    private final List<ToneSource> sources;
    private final Observer<CUEData> cueDataObserver;
    // A tone processed before the first data waits for it: a deep link is read from the same data
    // emission, whose other observer runs before this one.
    private String pendingTone;

    public ToneLiveData(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
        this.triggerListener = new ToneTriggerListener();
        this.toneStore = new ToneStore(context);
        this.cooldownStore = new CooldownStore(context);
        this.lightShowParser = new LightShowMapper();
        this.selfieCamParser = new SelfieCamMapper();
        this.triviaParser = new TriviaGameMapper();
        this.upnParser = new UpnMapper();
        this.lightShows = Collections.emptyMap();
        this.selfieCams = Collections.emptyMap();
        this.triviaGames = Collections.emptyMap();
        this.upnContainers = Collections.emptyMap();
        this.triggerablesById = new SparseArray<>();
        this.demoTriggerables = new HashMap<>();
        String[] demoTriggerIds = this.appContext.getResources().getStringArray(ArrayIds.cue_demo_triggers);
        this.demoTriggers = new HashSet<>(Arrays.asList(demoTriggerIds));
        // All three sources report through the same listener, so every heard trigger ends up in
        // buildTone.
        this.sources = Arrays.asList(new CueEngineToneSource(context, this.triggerListener), new BroadcastToneSource(context, this.triggerListener), new MqttToneSource(context, this.triggerListener));
        // Kept in a field so repeated addSource calls pass the same observer instance.
        this.cueDataObserver = data -> onCueDataChanged(data);
    }

    // Falls back to the backup trigger when the preferred one is missing or unknown
    private void registerDemoTrigger(int mode, String tone, String backupTone) {
        // Recursive calls always pass a null backup, so the fallback goes at most one level deep.
        CUETriggerable triggerable = null;
        if (tone == null) {
            if (backupTone != null) {
                registerDemoTrigger(mode, backupTone, null);
                return;
            }
            return;
        }
        // Mode 2 looks in light shows, 3 in selfie cams and 4 in trivia games; any other mode
        // registers nothing, not even the backup. Example: preferred "X" is missing from
        // lightShows and backup "Y" is present, so the entry is stored under key "Y", not "X".
        if (mode == 2) {
            triggerable = this.lightShows.get(tone);
        } else if (mode == 3) {
            triggerable = this.selfieCams.get(tone);
        } else if (mode == 4) {
            triggerable = this.triviaGames.get(tone);
        } else {
            return;
        }
        if (triggerable != null) {
            this.demoTriggerables.put(tone, triggerable);
        } else if (backupTone != null) {
            registerDemoTrigger(mode, backupTone, null);
        }
    }

    /**
     * Resolves a trigger event to a tone. An empty id gives the empty tone, and mode 2 gives a
     * live tone without any lookup. Otherwise demo entries are checked first, then listed demo
     * ids, then UPN, trivia, light show and selfie cam maps in that order; an id found nowhere
     * gives an empty tone for that id.
     */
    private CUETone buildTone(CooldownStore.TriggerEvent event, ToneSource source) {
        CUETone cueTone;
        CUETriggerable triggerable;
        String triggerId = event.getTone();
        if (TextUtils.isEmpty(triggerId)) {
            return CUETone.empty(CUETone.EMPTY_TONE);
        } else if (2 == event.getMode()) {
            return CUETone.live(triggerId);
        } else {
            long latency = event.getLatency();
            long timestamp = event.getTimestamp();

            // containsKey followed by a null check covers an id that was registered with a null
            // value.
            if (this.demoTriggerables.containsKey(triggerId)) {
                CUETriggerable demoTriggerable = this.demoTriggerables.get(triggerId);
                if (demoTriggerable == null) {
                    return CUETone.empty(triggerId);
                }
                return CUETone.demo(demoTriggerable, triggerId, latency, timestamp);
            } else if (this.demoTriggers.contains(triggerId)) {
                return CUETone.empty(triggerId);
            } else {
                // If the same id appears in several maps, the first match in this order wins, so
                // UPN takes precedence.
                if (this.upnContainers.containsKey(triggerId)) {
                    CUEUpnContainer container = this.upnContainers.get(triggerId);
                    if (container != null) {
                        long upnCooldown = container.getUpn().getCooldown();
                        long now = System.currentTimeMillis();
                        // A cooldown of 0 or less turns off both the check and the recording
                        // below.
                        boolean validCooldownInterval = upnCooldown > 0;

                        // Drop the trigger while it is still cooling down
                        long lastTime = this.cooldownStore.getLastTrigger(triggerId);
                        // Example: with a cooldown of 60000, a last trigger at 100000 and now at
                        // 130000, 30000 < 60000, so the trigger is dropped. At now = 170000 it
                        // passes and 170000 is stored as the new last time.
                        if (lastTime > 0 && validCooldownInterval && (now - lastTime) < upnCooldown) {
                            return CUETone.empty(triggerId);
                        }
                        if (validCooldownInterval) {
                            this.cooldownStore.markTriggered(triggerId, now);
                        }
                        triggerable = container;
                        cueTone = CUETone.fromTrigger(container, triggerId, latency, timestamp);
                    } else {
                        // Reached only when the key exists but maps to null.
                        throw new RuntimeException("Fail to find service for tone=" + triggerId);
                    }
                } else if (this.triviaGames.containsKey(triggerId)) {
                    TriviaGame triviaGame = this.triviaGames.get(triggerId);
                    if (triviaGame != null) {
                        triggerable = triviaGame;
                        cueTone = CUETone.fromTrigger(triviaGame, triggerId, latency, timestamp);
                    } else {
                        throw new RuntimeException("Fail to find service for tone=" + triggerId);
                    }
                } else if (this.lightShows.containsKey(triggerId)) {
                    LightShow lightShow = this.lightShows.get(triggerId);
                    if (lightShow != null) {
                        triggerable = lightShow;
                        cueTone = CUETone.fromTrigger(lightShow, triggerId, latency, timestamp);
                    } else {
                        throw new RuntimeException("Fail to find service for tone=" + triggerId);
                    }
                } else if (this.selfieCams.containsKey(triggerId)) {
                    SelfieCam selfieCam = this.selfieCams.get(triggerId);
                    if (selfieCam != null) {
                        triggerable = selfieCam;
                        cueTone = CUETone.fromTrigger(selfieCam, triggerId, latency, timestamp);
                    } else {
                        throw new RuntimeException("Fail to find service for tone=" + triggerId);
                    }
                } else {
                    return CUETone.empty(triggerId);
                }

                // An expired tone clears every stored cooldown, not only this trigger's. It then
                // returns an ignore tone and is not recorded.
                if (TriggerUtils.INSTANCE.isToneExpired(triggerable, cueTone)) {
                    Log.i("CUEToneLiveData", "Trigger is ignored as far it is ourside the show time");
                    this.cooldownStore.clear();
                    return CUETone.ignore(triggerable, triggerId);
                }

                // Demo tones and MQTT-sourced tones are not recorded. Tones from processTone and
                // processTriggerFromLightShow pass a null source, so they are recorded.
                if (!cueTone.isDemo() && !(source instanceof MqttToneSource)) {
                    this.toneStore.record(cueTone);
                }
                return cueTone;
            }
        }
    }

    private void onCueDataChanged(CUEData data) {
        if (DEBUG) {
            Log.d("CUEToneLiveData", "CUEData update " + (data != null ? "successful" : "failed"));
        }
        // A null emission keeps the previous data and maps.
        if (data == null) {
            return;
        }

        // Stored before the services check, so once any non-null data has arrived processTone
        // stops deferring, even if the maps were not rebuilt.
        this.cueData = data;
        CUEServices services = data.getServices();
        if (services == null) {
            return;
        }

        // Sources see the new data before the maps below are rebuilt.
        for (ToneSource source : this.sources) {
            source.onCueDataUpdated(data);
        }
        this.toneStore.update(data);
        Map<String, LightShow> lightShowMap = this.lightShowParser.map(data);
        // A null mapper result becomes an empty map, so buildTone never dereferences a null map.
        this.lightShows = lightShowMap == null ? Collections.emptyMap() : lightShowMap;
        Map<String, SelfieCam> selfieCamMap = this.selfieCamParser.map(data);
        this.selfieCams = selfieCamMap == null ? Collections.emptyMap() : selfieCamMap;
        Map<String, TriviaGame> triviaMap = this.triviaParser.map(data);
        this.triviaGames = triviaMap == null ? Collections.emptyMap() : triviaMap;
        Map<String, CUEUpnContainer> upnMap = this.upnParser.map(data);
        this.upnContainers = upnMap == null ? Collections.emptyMap() : upnMap;
        this.indexTriggerables(services.getLightShows());
        this.indexTriggerables(services.getSelfieCams());
        this.indexTriggerables(services.getTriviaGames());
        this.indexTriggerables(services.getUpns());
        // Must follow the map rebuild, because demo registration reads the new maps.
        this.registerDemoTriggers(data);
        // Only the most recent pending tone is kept, since each deferred call overwrites it. It is
        // replayed only after every map and demo entry has been rebuilt.
        if (this.pendingTone != null) {
            String tone = this.pendingTone;
            this.pendingTone = null;
            this.processTone(tone);
        }
    }

    private void registerDemoTriggers(CUEData data) {
        // Clearing first drops demo entries left over from the previous data.
        this.demoTriggerables.clear();
        Resources r = this.appContext.getResources();
        // Each backup id comes from a string resource and is used when the data's demo id is null
        // or unknown.
        registerDemoTrigger(2, data.getDemoTriggerLightShow(), r.getString(R.string.cue_demo_ls_trigger_03));
        registerDemoTrigger(3, data.getDemoTriggerSelfieCam(), r.getString(R.string.cue_demo_sc_trigger_03));
        registerDemoTrigger(4, data.getDemoTriggerTrivia(), r.getString(R.string.cue_demo_trivia_trigger_03));
    }

    private void indexTriggerables(List<? extends CUETriggerable> triggerables) {
        // A null list is skipped; a later triggerable with the same service id overwrites an
        // earlier one.
        if (triggerables == null) {
            return;
        }
        for (CUETriggerable triggerable : triggerables) {
            this.triggerablesById.put(triggerable.getService().getId(), triggerable);
        }
    }

    @Override
    protected void onActive() {
        if (DEBUG) {
            Log.d("CUEToneLiveData", "onActive()");
        }
        // Sources start after the mediator activates its own sources. MqttToneSource stays idle
        // until data has enabled it.
        super.onActive();
        for (ToneSource source : this.sources) {
            source.start();
        }
    }

    @Override
    protected void onInactive() {
        if (DEBUG) {
            Log.d("CUEToneLiveData", "onInactive()");
        }
        // Sources stop before super runs, which detaches the CUEData source.
        for (ToneSource source : this.sources) {
            source.stop();
        }
        super.onInactive();
    }

    public void observeCueData(LiveData<CUEData> liveData) {
        // MediatorLiveData throws if the same LiveData is added again with a different observer.
        // The fixed observer field makes repeated calls with one LiveData harmless.
        addSource(liveData, this.cueDataObserver);
    }

    public void clearCooldowns() {
        this.cooldownStore.clear();
    }

    /**
     * Wraps the tone as mode 0 with latency 0, stamps it with wall-clock time and gives it a null
     * source. postValue lets callers use any thread. buildTone can throw a RuntimeException for a
     * key mapped to null.
     */
    public void processTone(String tone) {
        if (DEBUG) {
            Log.d("CUEToneLiveData", "processTone(" + tone + ")");
        }
        if (this.cueData == null) {
            this.pendingTone = tone;
            return;
        }
        CooldownStore.TriggerEvent triggerEvent = new CooldownStore.TriggerEvent(0, tone, 0, System.currentTimeMillis());
        CUETone done = buildTone(triggerEvent, null);
        postValue(done);
    }

    public void processServiceFromLightShow(int id) {
        if (DEBUG) {
            Log.d("CUEToneLiveData", "processToneFromLightShow(" + id + ")");
        }
        // Looks up by service id; unknown ids post nothing.
        CUETriggerable lightShow = this.triggerablesById.get(id);
        if (lightShow == null) {
            return;
        }
        if (DEBUG) {
            Log.d("CUEToneLiveData", "start service from LS (" + id + ")");
        }
        postValue(CUETone.fromLightShow(lightShow.getService().getId(), "", lightShow.getType()));
    }

    public void processTriggerFromLightShow(String trigger) {
        if (DEBUG) {
            Log.d("CUEToneLiveData", "processTriggerFromLightShow(" + trigger + ")");
        }
        // Unlike processTone this does not wait for data, so before the first update the empty
        // maps make it resolve to an empty tone. Cooldowns and recording apply as for any other
        // trigger.
        CUETone base = buildTone(new CooldownStore.TriggerEvent(0, trigger, 0, System.currentTimeMillis()), null);
        postValue(CUETone.fromLightShow(base.getId(), "", base.getType()));
    }

    /**
     * Receives triggers from every source, stamps each with the wall-clock time it was heard and
     * posts the built tone. postValue allows sources to call from any thread.
     */
    private final class ToneTriggerListener implements TriggerListener {
        public ToneTriggerListener() {
        }

        @Override
        public void onTriggerHeard(int mode, String tone, long latency, ToneSource source) {
            if (ToneLiveData.DEBUG) {
                Log.d("CUEToneLiveData", "heardTrigger(" + tone + ", mode=" + mode + ", latency=" + latency + ", source=" + (source != null ? source.getSourceName() : null) + ')');
            }
            CooldownStore.TriggerEvent triggerEvent = new CooldownStore.TriggerEvent(mode, tone, latency, System.currentTimeMillis());
            CUETone done = buildTone(triggerEvent, source);
            postValue(done);
        }
    }

    public interface TriggerListener {

        void onTriggerHeard(int mode, String tone, long latency, ToneSource source);
    }
}
