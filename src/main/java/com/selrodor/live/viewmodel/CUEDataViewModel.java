/*
 * Holds the app's CUEData as LiveData and derives light-show and trivia-game maps from it.
 * loadData pushes a request that selects the repository's get() or fetch(). Each non-null CUEData
 * that arrives is published, points the prefetch stream at the data's demo track URL and starts a
 * one-shot resource cache. A CueDataNotifier signal triggers loadData(true). Because these are
 * LiveData transformations and mediator sources, nothing is requested until cueData, or a map
 * derived from it, has an active observer.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.trivia.TriviaGame;

import java.util.Map;

import app.cue.repository.CUEDataRepository;
import mapper.LightShowMapper;
import mapper.TriviaGameMapper;
import app.resource.repository.CUEResourceRepository;

@Keep
public final class CUEDataViewModel extends AndroidViewModel {
    private final CUEDataRepository dataRepository;
    private final CUEResourceRepository resourceRepository;
    private final LightShowMapper mLightShowsMapper;
    private final TriviaGameMapper mTriviaGameMapper;

    /**
     * Request triggers. Setting either one makes its switchMap drop the previous source and follow
     * a new one.
     */
    private final MutableLiveData<Boolean> dataRequest;
    private final MutableLiveData<String> resourceRequest;

    private final LiveData<CUEData> cueDataRequest;

    @NonNull
    @Keep
    private final LiveData<Map<String, LightShow>> lightShows;
    @NonNull
    @Keep
    private final LiveData<Map<String, TriviaGame>> triviaGames;
    @NonNull
    @Keep
    private final LiveData<CUEData> cueData;

    @NonNull
    @Keep
    private final LiveData<CUEResourceRepository.CUEResource> prefetchResource;

    /**
     * Stays false unless set elsewhere, so the log below does not run.
     */
    private boolean DEBUG;

    private final String TAG = CUEDataViewModel.class.getSimpleName();

    public CUEDataViewModel(Application application) {
        super(application);

        dataRepository = new CUEDataRepository(application);
        resourceRepository = new CUEResourceRepository(application);

        mLightShowsMapper = new LightShowMapper();
        mTriviaGameMapper = new TriviaGameMapper();

        dataRequest = new MutableLiveData<>();
        resourceRequest = new MutableLiveData<>();

        prefetchResource = Transformations.switchMap(resourceRequest, new Function<String, LiveData<CUEResourceRepository.CUEResource>>() {
            @Override
            public LiveData<CUEResourceRepository.CUEResource> apply(String url) {
                // A null URL yields no source, so prefetchResource emits nothing for it.
                return url != null
                        ? resourceRepository.prefetch(url)
                        : null;
            }
        });

        cueDataRequest = Transformations.switchMap(dataRequest, new Function<Boolean, LiveData<CUEData>>() {
            @Override
            public LiveData<CUEData> apply(Boolean useLocalData) {
                // true reads via get(), false via fetch(); each new request replaces the previous
                // source.
                return useLocalData
                        ? dataRepository.get()
                        : dataRepository.fetch();
            }
        });

        final MediatorLiveData<CUEData> data = new MediatorLiveData<>();
        // Null emissions are skipped, so cueData keeps the last non-null value.
        data.addSource(cueDataRequest, new Observer<CUEData>() {
            @Override
            public void onChanged(@Nullable CUEData cueData) {
                if (cueData != null) {
                    if (DEBUG) {
                        Log.i(TAG, "New CUEData read");
                    }

                    data.setValue(cueData);
                    // Routes the demo track URL through resourceRequest. A later
                    // prefetchResource(url) call replaces it.
                    resourceRequest.setValue(cueData.getDemoTrackUrl());

                    // Observed until it emits, so the prefetch runs once per data.
                    final LiveData<Integer> prefetched = resourceRepository.cacheResources(cueData);
                    data.addSource(prefetched, count -> data.removeSource(prefetched));
                }
            }
        });

        // New data announced by the update worker or the start-up fetch is read from the cache.
        data.addSource(new CueDataNotifier(application), updated -> loadData(true));

        cueData = data;

        // The mapper runs on each new CUEData. Values are never null because only non-null data is
        // set.
        lightShows = Transformations.map(cueData, new Function<CUEData, Map<String, LightShow>>() {
            @Override
            public Map<String, LightShow> apply(@NonNull CUEData data) {
                return mLightShowsMapper.map(data);
            }
        });

        triviaGames = Transformations.map(cueData, new Function<CUEData, Map<String, TriviaGame>>() {
            @Override
            public Map<String, TriviaGame> apply(@NonNull CUEData data) {
                return mTriviaGameMapper.map(data);
            }
        });
    }

    @NonNull
    public LiveData<CUEData> getCueData() {
        return cueData;
    }

    @NonNull
    public LiveData<Map<String, LightShow>> getLightShows() {
        return lightShows;
    }

    @NonNull
    public LiveData<CUEResourceRepository.CUEResource> getPrefetchResource() {
        return prefetchResource;
    }

    @NonNull
    public LiveData<Map<String, TriviaGame>> getTriviaGames() {
        return triviaGames;
    }

    @Keep
    public void loadData(boolean useLocalData) {
        this.dataRequest.setValue(useLocalData);
    }

    @Keep
    public void prefetchResource(@NonNull String url) {
        this.resourceRequest.setValue(url);
    }
}
