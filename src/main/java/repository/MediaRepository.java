package repository;

import android.app.Application;
import android.net.Uri;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.cue.content.SelfieCamUtils;
import concurrency.AppExecutors;

/**
 * The selfie cam's photo work: saves the captured bytes, renders the chosen filter over the
 * photo, and hands back the forwarding link. File work runs on the background executor; each
 * call returns a new LiveData that receives its one result.
 */
public class MediaRepository {

    /**
     * Processed photos are cropped to the preview's 4:5 portrait aspect ratio.
     */
    private static final int PHOTO_ASPECT_WIDTH = 4;
    private static final int PHOTO_ASPECT_HEIGHT = 5;

    private final Application application;

    public MediaRepository(Application application) {
        this.application = application;
    }

    /**
     * Saves the captured front-camera bytes to a file. The result is null when the bytes cannot
     * be decoded or saved.
     */
    public LiveData<SelfieCamUtils.PhotoResult> processUpload(UploadRequest request) {
        final MutableLiveData<SelfieCamUtils.PhotoResult> result = new MutableLiveData<>();
        AppExecutors.getInstance().getBackgroundExecutor().execute(() -> result.postValue(
                SelfieCamUtils.savePhotoBytes(application, request.imageBytes, request.deviceRotation, true)
        ));
        return result;
    }

    /**
     * Makes the final picture from the photo and the filter, and emits it paired with the
     * request's type; the picture is null when it could not be made.
     */
    public LiveData<Pair<String, Uri>> saveMediaFile(SaveRequest request) {
        final MutableLiveData<Pair<String, Uri>> result = new MutableLiveData<>();
        AppExecutors.getInstance().getBackgroundExecutor().execute(() -> {
            Uri picture = SelfieCamUtils.processPhoto(application, request.uri, request.filter, request.rotation,
                    PHOTO_ASPECT_WIDTH, PHOTO_ASPECT_HEIGHT);
            result.postValue(new Pair<>(request.type, picture));
        });
        return result;
    }

    /**
     * Emits the link as it is given, null included.
     */
    public LiveData<String> fetchLink(String url) {
        final MutableLiveData<String> result = new MutableLiveData<>();
        result.setValue(url);
        return result;
    }

    public static final class UploadRequest {
        final byte[] imageBytes;
        final int deviceRotation;

        public UploadRequest(byte[] imageBytes, int deviceRotation) {
            this.imageBytes = imageBytes;
            this.deviceRotation = deviceRotation;
        }
    }

    /**
     * type is "save" or "share" and is echoed in the result; filter is the filter's source, or
     * null for no filter; rotation is the photo's capture rotation.
     */
    public static final class SaveRequest {
        final String type;
        final Uri uri;
        final String filter;
        final int rotation;

        public SaveRequest(String type, Uri uri, String filter, int rotation) {
            this.type = type;
            this.uri = uri;
            this.filter = filter;
            this.rotation = rotation;
        }
    }
}
