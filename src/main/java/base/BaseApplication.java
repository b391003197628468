package base;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * Process-wide setup that runs before the app's own onCreate work.
 */
public class BaseApplication extends Application {

    /**
     * WorkManager's auto-initializer is not run (the manifest disables it, and Robolectric runs no
     * providers), so WorkManager is initialized here, before subclasses schedule work.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        WorkManager.initialize(this, new Configuration.Builder().build());
    }
}
