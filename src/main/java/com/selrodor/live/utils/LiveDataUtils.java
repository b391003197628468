/*
 * Static helpers for attaching LiveData observers.
 */
package com.selrodor.live.utils;

import androidx.annotation.Keep;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

@Keep
public class LiveDataUtils {

    @Keep
    public static <T> void reObserve(LiveData<T> liveData, LifecycleOwner owner, Observer<T> observer) {
        // Removing first lets the same observer be attached again, even with a new owner, which
        // LiveData otherwise refuses.
        liveData.removeObserver(observer);
        liveData.observe(owner, observer);
    }

    @Keep
    public static <T> Observer<T> createDumbObserver() {
        // Returns an observer that ignores every value.
        return new Observer<T>() {
            @Override
            public void onChanged(T t) {}
        };
    }
}
