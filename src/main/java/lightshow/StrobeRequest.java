package lightshow;

import androidx.annotation.Nullable;

/**
 * Sets the strobe intensity and/or starts (after a delay, for a duration) or stops the strobe.
 * Null fields are left as they are.
 */
public class StrobeRequest extends LightShowRequest {

    @Nullable
    public final Float intensity;

    @Nullable
    public final Boolean enabled;

    @Nullable
    public final Long delay;

    @Nullable
    public final Long duration;

    public StrobeRequest(@Nullable Float intensity, @Nullable Boolean enabled, @Nullable Long delay, @Nullable Long duration) {
        super(2);
        this.intensity = intensity;
        this.enabled = enabled;
        this.delay = delay;
        this.duration = duration;
    }
}
