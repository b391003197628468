/*
 * Emits a string loaded from EasterEggRepository once ten clicks fall within two seconds. Each
 * recordClick pushes the current time through switchMap. The mapping appends the time to the click
 * list and checks it. On success it clears the list and switches to the repository load; otherwise
 * it switches to an empty LiveData. Clicks made while getResult has no active observer are not
 * counted, except the latest one, which is delivered when observation begins.
 */
package com.selrodor.live.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import easteregg.EasterEggRepository;
import livedata.EmptyLiveData;

public final class EasterEggViewModel extends ViewModel {
    private final MutableLiveData<Long> clickTrigger = new MutableLiveData<>();
    /**
     * Entries are removed only when the egg fires.
     */
    private final List<Long> clickTimes = new ArrayList<>();

    private final LiveData<String> resultData;

    /**
     * Static and stateless, so one instance serves every view model.
     */
    private static final EasterEggChecker checker = new EasterEggChecker();

    public EasterEggViewModel() {
        LiveData<String> result = Transformations.switchMap(clickTrigger, t -> {
            clickTimes.add(t);

            final LiveData<String> clickResult;
            if (checker.isEasterEggTriggered(clickTimes)) {
                clickTimes.clear();
                clickResult = EasterEggRepository.INSTANCE.load();
            } else {
                clickResult = new EmptyLiveData<>();
            }
            return clickResult;
        });

        resultData = result;
    }

    public final void recordClick() {
        // Uses setValue, so it must be called on the main thread.
        clickTrigger.setValue(System.currentTimeMillis());
    }

    @NonNull
    public final LiveData<String> getResult() {
        return this.resultData;
    }

    private static final class EasterEggChecker {
        // Triggered by ten or more clicks within the last two seconds
        public final boolean isEasterEggTriggered(List<Long> clicks) {
            List<Long> recentClicks = new ArrayList<Long>();
            for (Long t : clicks) {
                // Only clicks younger than 2000 ms count. Ten clicks spread over 1900 ms return
                // true, and nine return false.
                if (System.currentTimeMillis() - t < 2000L) {
                    recentClicks.add(t);
                }
            }

            return recentClicks.size() >= 10;
        }
    }
}
