package concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's one background executor. Created on first use; initialize() may be called any number
 * of times.
 */
public final class AppExecutors {

    private static AppExecutors instance;

    private final Executor backgroundExecutor = Executors.newFixedThreadPool(3);

    private AppExecutors() {
    }

    public static void initialize() {
        getInstance();
    }

    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Executor getBackgroundExecutor() {
        return backgroundExecutor;
    }
}
