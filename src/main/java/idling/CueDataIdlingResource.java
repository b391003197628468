package idling;

import com.selrodor.live.model.CUEData;

import testing.TestIdlingResource;

/**
 * Busy until the activity has received its first CUEData.
 */
public class CueDataIdlingResource extends TestIdlingResource {

    public void onDataReceived(CUEData data) {
        setIdle(true);
    }
}
