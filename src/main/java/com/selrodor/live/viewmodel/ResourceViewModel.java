/*
 * Resolves a resource URL for one track of a CUEData. requestResource emits a Request, and
 * switchMap replaces the previous repository result with the one for the new request. Observers of
 * getResourceUrl therefore see URLs only for the latest request.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;

import app.resource.repository.ResourceUrlRepository;

public class ResourceViewModel extends AndroidViewModel {

    private final MutableLiveData<ResourceUrlRepository.Request> requestTrigger = new MutableLiveData<>();

    /**
     * The field initializer below runs before the constructor assigns this, but its function runs
     * only once a request is emitted and observed, by which time the repository is set.
     */
    private ResourceUrlRepository repository;

    private final LiveData<String> resourceUrl =
            Transformations.switchMap(requestTrigger, new Function<ResourceUrlRepository.Request, LiveData<String>>() {
                @Override
                public LiveData<String> apply(ResourceUrlRepository.Request request) {
                    return repository.getUrl(request);
                }
            });

    public ResourceViewModel(Application application) {
        super(application);

        repository = new ResourceUrlRepository(application);
    }

    public LiveData<String> getResourceUrl() {
        return resourceUrl;
    }

    public void requestResource(CUEData cueData, int trackIndex) {
        // Uses setValue, so it must be called on the main thread.
        requestTrigger.setValue(new ResourceUrlRepository.Request(cueData, trackIndex));
    }
}
