/*
 * Sends game scores and contact form data through ScoreRepository and exposes each outcome as
 * LiveData. Each submit call sets a trigger MutableLiveData, and a switchMap forwards it to the
 * repository. Light show and trivia scores share one private path. That path packs the service id,
 * install id and rank-query timing taken from CUEData into a SubmitBundle. startHandler and
 * stopHandler are passed straight through to the repository.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import app.cue.content.TriggerUtils;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.repository.ScoreRepository;

import java.util.Random;

public class ScoreViewModel extends AndroidViewModel {

    private final MutableLiveData<ScoreRepository.SubmitBundle> submitTrigger = new MutableLiveData<>();

    /**
     * The repository field declared below is assigned in the constructor, after these initializers
     * run. The function reads it only when a bundle is emitted, so it is set by then.
     */
    private final LiveData<ScoreRepository.Results> scoreResult = Transformations.switchMap(submitTrigger,
            new Function<ScoreRepository.SubmitBundle, LiveData<ScoreRepository.Results>>() {
                @Override public LiveData<ScoreRepository.Results> apply(ScoreRepository.SubmitBundle data) {
                    return repository.submitScore(data);
                }
            }
    );

    private final MutableLiveData<ScoreRepository.FormData> formTrigger = new MutableLiveData<>();
    /**
     * Emits whatever Boolean LiveData the repository returns for the latest form; an earlier
     * form's result stops being followed once a new one is set.
     */
    private final LiveData<Boolean> formResult = Transformations.switchMap(formTrigger, new Function<ScoreRepository.FormData, LiveData<Boolean>>() {
        @Override
        public LiveData<Boolean> apply(ScoreRepository.FormData input) {
            return repository.submitFormData(input);
        }
    });
    private ScoreRepository repository;
    /**
     * Seeded with the construction time; it only supplies the filler value for light show
     * submissions.
     */
    private final Random random;
    private final String installId;

    public ScoreViewModel(@NonNull Application application) {
        super(application);
        // Read once, and sent with both scores and forms.
        installId = TriggerUtils.getAndroidId(application);
        repository = new ScoreRepository(application);
        random = new Random(System.currentTimeMillis());
    }

    public LiveData<Boolean> getFormResult() {
        return formResult;
    }

    public LiveData<ScoreRepository.Results> getScoreResult() {
        return scoreResult;
    }

    public void startHandler() {
        repository.startHandler();
    }

    public void stopHandler() {
        repository.stopHandler();
    }

    public void submitForm(@NonNull CUEService service, String fullname, String email, String phone) {
        // setValue requires the main thread.
        formTrigger.setValue(new ScoreRepository.FormData(fullname, email, phone, installId, service.getId()));
    }

    public void submitLightShow(@NonNull CUEData cueData, @NonNull CUEService service, boolean showRank, int score) {
        // A light show has no answered count, so a random value in 0 to Integer.MAX_VALUE - 1
        // fills that slot. The score travels in the correct-answers slot.
        submitScore(cueData, service, showRank, "lightshow", random.nextInt(Integer.MAX_VALUE), score);
    }

    public void submitTrivia(@NonNull CUEData cueData, @NonNull CUEService service, boolean showRank, int answeredQuestions, int correctQuestions) {
        submitScore(cueData, service, showRank, "trivia", answeredQuestions, correctQuestions);
    }

    /**
     * answeredQuestions goes into ScoreData, while correctQuestions goes into SubmitConfig along
     * with the rank settings.
     */
    private void submitScore(@NonNull CUEData cueData, @NonNull CUEService service, boolean showRank, @NonNull String gameType, int answeredQuestions, int correctQuestions) {
        ScoreRepository.ScoreData scoreData = new ScoreRepository.ScoreData(service.getId(), installId, answeredQuestions, service.getModifiedDate());
        long getRankDelay = cueData.getRankQueryDelayTime();
        long getRankRetryInterval = cueData.getRankQueryRetryInterval();
        // The retry timeout comes from the trivia max delay setting for every game type, light
        // shows included.
        long getRankRetryTimeout = cueData.getTriviaMaxDelayTime();
        long getRankRequestTimeout = cueData.getRankerQueryTimeout();

        ScoreRepository.SubmitConfig config = new ScoreRepository.SubmitConfig(showRank, gameType, correctQuestions, getRankDelay, getRankRetryInterval, getRankRetryTimeout, getRankRequestTimeout);
        submitTrigger.setValue(new ScoreRepository.SubmitBundle(config ,scoreData));
    }

}
