package testing;

/**
 * Tells tests when the app is idle: isIdleNow() and a callback on the change to idle (the shape of
 * Espresso's IdlingResource, without the Espresso dependency).
 */
public abstract class TestIdlingResource {

    public interface ResourceCallback {
        void onTransitionToIdle();
    }

    private volatile boolean idle;
    private volatile ResourceCallback callback;

    public boolean isIdleNow() {
        return idle;
    }

    public void registerIdleTransitionCallback(ResourceCallback callback) {
        this.callback = callback;
    }

    protected void setIdle(boolean idle) {
        boolean becameIdle = idle && !this.idle;
        this.idle = idle;
        ResourceCallback cb = callback;
        if (becameIdle && cb != null) {
            cb.onTransitionToIdle();
        }
    }
}
