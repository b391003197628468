package lightshow;

import androidx.annotation.Nullable;

/**
 * Turns the torch on or off; with a duration the state lasts that long and is then reversed.
 */
public class TorchRequest extends LightShowRequest {

    public final boolean on;

    @Nullable
    public final Long duration;

    public TorchRequest(boolean on, @Nullable Long duration) {
        super(1);
        this.on = on;
        this.duration = duration;
    }
}
