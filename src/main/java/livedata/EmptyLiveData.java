package livedata;

import androidx.lifecycle.LiveData;

/**
 * A LiveData that never emits.
 */
public class EmptyLiveData<T> extends LiveData<T> {
}
