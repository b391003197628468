package lightshow;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.lightshow.LightShow;

import java.util.Map;

import app.cue.content.TriggerUtils;
import mapper.LightShowMapper;
import requests.ScoreRequest;

/**
 * Plays light shows. Each Flash step of the tone's show becomes one request, emitted at the
 * step's time counted from the show's start: the tone's timestamp less the trigger's offset in
 * the show and the detection latency. Scoped to the activity; everything runs on the main thread,
 * and setValue hands every request to the observer.
 */
public class LightShowViewModel extends ViewModel {

    private final LightShowMapper mMapper = new LightShowMapper();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final MutableLiveData<Boolean> mRunning = new MutableLiveData<>();

    private final MutableLiveData<LightShowRequest> mRequests = new MutableLiveData<>();

    @Nullable
    private LightShow mLightShow;

    /**
     * Starts the light show of the tone's trigger (or, for a tone started by another show, of its
     * service id). Steps without a section play for everyone, steps of a section only when it is
     * the given one. Steps already due are emitted at once; a late sound starts further in. The
     * show ends when its last step (with its delay and duration) is over.
     *
     * @return false when the data holds no light show with steps for the tone
     */
    public boolean startLightShow(@NonNull CUEData cueData, @NonNull CUETone tone, @Nullable String section) {
        LightShow lightShow = findLightShow(cueData, tone);
        if (lightShow == null || lightShow.getFlashes() == null) {
            return false;
        }
        clear();
        mLightShow = lightShow;

        long now = System.currentTimeMillis();
        long start = tone.getTimestamp() - TriggerUtils.getTriggerTime(lightShow, tone.getTrigger(), tone.getDetectionLatency());
        long end = now;

        mRunning.setValue(true);
        for (Flash flash : lightShow.getFlashes()) {
            if (flash.getSection() != null && !flash.getSection().equals(section)) {
                continue;
            }
            long at = start + flash.getTime();
            final LightShowRequest request = toRequest(flash, Math.max(0, now - at));
            if (request == null) {
                continue;
            }
            mHandler.postDelayed(() -> mRequests.setValue(request), at - now);
            end = Math.max(end, at + (long) (flash.getDelay() + flash.getDuration()));
        }
        // Posted last, so it follows every step due at the same time.
        mHandler.postDelayed(() -> mRunning.setValue(false), end - now);
        return true;
    }

    /**
     * The show last started; it stays set after the show ends, for the score and winner form.
     */
    @Nullable
    public LightShow getLightShow() {
        return mLightShow;
    }

    /**
     * True while a show plays, false when it has played to its end, null after clear().
     */
    public LiveData<Boolean> getRunning() {
        return mRunning;
    }

    public LiveData<LightShowRequest> getRequests() {
        return mRequests;
    }

    /**
     * Stops the show's pending steps and its end. Running and the last request are set to null, so
     * a new observer is not handed a stale start or step.
     */
    public void clear() {
        mHandler.removeCallbacksAndMessages(null);
        mRunning.setValue(null);
        mRequests.setValue(null);
    }

    @Override
    protected void onCleared() {
        mHandler.removeCallbacksAndMessages(null);
    }

    @Nullable
    private LightShow findLightShow(CUEData cueData, CUETone tone) {
        Map<String, LightShow> lightShows = mMapper.map(cueData);
        LightShow lightShow = lightShows == null ? null : lightShows.get(tone.getTrigger());
        if (lightShow == null && cueData.getServices() != null && cueData.getServices().getLightShows() != null) {
            for (LightShow candidate : cueData.getServices().getLightShows()) {
                if (candidate.getService().getId() == tone.getId()) {
                    return candidate;
                }
            }
        }
        return lightShow;
    }

    /**
     * One request per step type; a zero duration, delay or intensity means "not set".
     *
     * @param late ms the step is already overdue
     */
    @Nullable
    private static LightShowRequest toRequest(Flash flash, long late) {
        long duration = (long) flash.getDuration();
        switch (flash.getType()) {
            case 1:
                return new TorchRequest(!Boolean.FALSE.equals(flash.getEnabled()), duration > 0 ? duration : null);
            case 2:
                return new StrobeRequest(flash.getIntensity() > 0 ? flash.getIntensity() : null,
                        flash.getEnabled(),
                        flash.getDelay() > 0 ? (long) flash.getDelay() : null,
                        duration > 0 ? duration : null);
            case 3:
                return new ToneRequest(flash.getValue() == null ? 0 : flash.getValue());
            case 4:
                return new TriggerRequest(flash.getTrigger());
            case 5:
                return new VibrateRequest();
            case 6:
                return new LinkRequest(Uri.parse(flash.getUrl()), Boolean.TRUE.equals(flash.getEnabled()));
            case 7:
                int color = flash.getColor() == null ? Color.TRANSPARENT : Color.parseColor(flash.getColor());
                return new ColorRequest(new FlashAnimation(color, flash.getAlpha(), duration), duration > 0);
            case 8:
                return new ImageRequest(flash.getUrl(), new FlashAnimation(Color.TRANSPARENT, flash.getAlpha(), duration), duration > 0);
            case 9:
                return new PlayRequest(flash.getUrl(), flash.getVolume(), (long) flash.getSeek() + late);
            case 10:
                return new PrefetchRequest(flash.getUrl());
            case 11:
                return new ScoreRequest(flash.getValue() == null ? 0 : flash.getValue());
        }
        return null;
    }
}
