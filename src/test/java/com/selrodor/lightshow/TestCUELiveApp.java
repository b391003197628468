package com.selrodor.lightshow;

import com.selrodor.live.CUEController;
import com.selrodor.live.CUEInitializer;

import java.lang.reflect.Field;

/**
 * The app as tests start it: the real CUELiveApp, after clearing the static state that an earlier
 * test left in the same Robolectric sandbox (a process starts with none of it).
 */
public class TestCUELiveApp extends CUELiveApp {

    @Override
    public void onCreate() {
        try {
            setStatic(CUEController.class, "isCueDataRefreshed", false);
            setStatic(CUEInitializer.class, "initialized", false);
            setStatic(content.SectionStore.class, "sInstance", null);
            setStatic(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", null);
            setStatic(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance", null);
            // Hands AndroidViewModels the application it was first asked with.
            setStatic(androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
