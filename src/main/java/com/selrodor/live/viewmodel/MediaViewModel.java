/*
 * Gives the UI three request-and-result pipelines: upload, save and link. Each public request
 * method sets a value on a private MutableLiveData. A switchMap then turns that value into the
 * LiveData returned by the matching repository call, so observers of each getter see the outcome
 * of the latest request. The repository is created in the constructor. Handling a picked image Uri
 * skips LiveData entirely and calls ImageHandler directly.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import content.ImageHandler;
import app.cue.content.SelfieCamUtils;
import repository.MediaRepository;

public class MediaViewModel extends AndroidViewModel {

    /**
     * Assigned in the constructor, which runs after the field initializers below. The switchMap
     * functions only read it when a request value arrives, so it is set by then.
     */
    private MediaRepository repository;

    private final MutableLiveData<MediaRepository.UploadRequest> uploadRequest = new MutableLiveData<>();
    /**
     * switchMap stops following the previous repository LiveData once a new request is set. A slow
     * earlier upload therefore cannot overwrite the result of a later one.
     */
    private final LiveData<SelfieCamUtils.PhotoResult> uploadResult = Transformations.switchMap(uploadRequest,
            new Function<MediaRepository.UploadRequest, LiveData<SelfieCamUtils.PhotoResult>>() {
                @Override
                public LiveData<SelfieCamUtils.PhotoResult> apply(MediaRepository.UploadRequest data) {
                    return repository.processUpload(data);
                }
            }
    );

    private final MutableLiveData<MediaRepository.SaveRequest> saveRequest = new MutableLiveData<>();
    private final LiveData<Pair<String, Uri>> saveResult = Transformations.switchMap(saveRequest,
            new Function<MediaRepository.SaveRequest, LiveData<Pair<String, Uri>>>() {
                @Override
                public LiveData<Pair<String, Uri>> apply(MediaRepository.SaveRequest data) {
                    return repository.saveMediaFile(data);
                }
            }
    );

    private final MutableLiveData<String> linkRequest = new MutableLiveData<>();
    private final LiveData<String> linkResult = Transformations.switchMap(linkRequest,
            new Function<String, LiveData<String>>() {
                @Override
                public LiveData<String> apply(String data) {
                    return repository.fetchLink(data);
                }
            }
    );

    public MediaViewModel(@NonNull Application application) {
        super(application);
        repository = new MediaRepository(application);
    }

    public LiveData<SelfieCamUtils.PhotoResult> getUploadResult() {
        return uploadResult;
    }

    public LiveData<Pair<String, Uri>> getSaveResult() {
        return saveResult;
    }

    public LiveData<String> getLinkResult() {
        return linkResult;
    }

    /**
     * Uses setValue, so it must be called on the main thread; LiveData throws otherwise. The same
     * holds for uploadImage and requestLink.
     */
    public void saveMedia(@NonNull String installId, @NonNull Uri uri, @NonNull String path, int type) {
        saveRequest.setValue(new MediaRepository.SaveRequest(installId, uri, path, type));
    }

    public void uploadImage(byte[] imageBytes, int deviceRotation) {
        uploadRequest.setValue(new MediaRepository.UploadRequest(imageBytes, deviceRotation));
    }

    /**
     * Runs synchronously on the caller's thread, and its outcome is not published through any of
     * this model's LiveData.
     */
    public void handleImage(int deviceRotation, @NonNull Uri imageUri) {
        ImageHandler.handle(getApplication(), deviceRotation, imageUri);
    }

    public void requestLink(@NonNull String linkUrl) {
        linkRequest.setValue(linkUrl);
    }

}
