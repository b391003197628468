/*
 * Reports busy until onDataReceived is first called, then stays idle for good; both fields are
 * volatile so a write on one thread is seen by reads on another.
 */
package idling;

import androidx.test.espresso.IdlingResource;

import com.selrodor.live.model.CUEData;

/**
 * Busy until the activity has received its first CUEData.
 */
public class CueDataIdlingResource implements IdlingResource {

    private volatile boolean idle;
    private volatile ResourceCallback callback;

    @Override
    public String getName() {
        return CueDataIdlingResource.class.getName();
    }

    @Override
    public boolean isIdleNow() {
        return idle;
    }

    @Override
    public void registerIdleTransitionCallback(ResourceCallback callback) {
        this.callback = callback;
    }

    public void onDataReceived(CUEData data) {
        // Read before idle is set, so only the first call fires the callback; later calls change
        // nothing.
        boolean becameIdle = !idle;
        idle = true;
        ResourceCallback cb = callback;
        if (becameIdle && cb != null) {
            cb.onTransitionToIdle();
        }
    }
}
