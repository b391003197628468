/*
 * Uploads a photo to a share endpoint as JSON and retries failed uploads through ShareScheduler.
 * Input data supplies the service id, URL, raw data, MIME type and try count. doWork hands
 * uploadPhoto to the AppExecutors background executor and reports success at once. uploadPhoto
 * reads the inputs, and sendPhoto encodes the data with PhotoEncoder, wraps it in a PhotoBody and
 * posts it with the HttpClientProvider client. The response then decides between stopping and
 * calling retry, which schedules a new send with the try count raised by one, up to three
 * attempts.
 */
package com.selrodor.live.repository.worker;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import concurrency.AppExecutors;
import helpers.PhotoEncoder;

import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import network.HttpClientProvider;
import network.ShareScheduler;

public final class CUEShareWorker extends Worker {

    /**
     * Constant false, so every Log call guarded by it is skipped.
     */
    private static final boolean DEBUG = false;

    private final Context context;

    private final Gson gson;

    public static final Companion Companion = new Companion();

    public CUEShareWorker(
            Context appContext,
            WorkerParameters workerParams
    ) {
        super(appContext, workerParams);

        this.context = appContext;
        this.gson = new Gson();

        // Runs in the constructor, so it happens before doWork calls AppExecutors.getInstance.
        AppExecutors.initialize();
    }

    private String getData() {
        return this.getInputData().getString("arg:data");
    }

    private String getMime() {
        return this.getInputData().getString("arg:mime");
    }

    private String getServiceId() {
        return this.getInputData().getString("arg:serviceId");
    }

    /**
     * Uses the first tag the set iterator yields; only when there are no tags does it fall back to
     * the data string, and then to an empty string.
     */
    private String getDeviceId() {
        Set<String> tags = this.getTags();

        String deviceId = tags.isEmpty() ? null : tags.iterator().next();
        if (deviceId == null) {
            deviceId = this.getData();
            if (deviceId == null) {
                deviceId = "";
            }
        }

        return deviceId;
    }

    private int getTryCount() {
        return this.getInputData().getInt("arg:try", 0);
    }

    private String getUrl() {
        return this.getInputData().getString("arg:url");
    }

    /**
     * Attempts are counted from zero, so with tryCount 2 the next number would be 3 and nothing is
     * scheduled, while tryCount 0 or 1 schedules attempt 1 or 2. A missing service id is sent as
     * 0, and requireNonNull fails on missing data.
     */
    private void retry(int tryCount) {
        if (tryCount + 1 >= 3) {
            return;
        }

        ShareScheduler sender = ShareScheduler.INSTANCE;
        String data = this.getData();
        Objects.requireNonNull(data);
        sender.schedule(
                this.context,
                this.getDeviceId(),
                Integer.parseInt(this.getServiceId() != null ? this.getServiceId() : "0"),
                data,
                this.getTryCount() + 1,
                5
        );
    }

    /**
     * JSON payload; the SerializedName keys give Gson the hyphenated field names such as
     * "photo-bytes".
     */
    private static final class PhotoBody {

        @SerializedName("service-id")
        private final String serviceId;

        @SerializedName("device-id")
        private final String deviceId;

        @SerializedName("photo-bytes")
        private final String photo;

        @SerializedName("photo-type")
        private final String photoType;

        public PhotoBody(
                String serviceId,
                String deviceId,
                String photo,
                String photoType
        ) {
            this.serviceId = serviceId;
            this.deviceId = deviceId;
            this.photo = photo;
            this.photoType = photoType;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof PhotoBody)) { // Always false for null
                return false;
            } else {
                PhotoBody that = (PhotoBody) other;
                if (!Objects.equals(this.serviceId, that.serviceId)) {
                    return false;
                } else if (!Objects.equals(this.deviceId, that.deviceId)) {
                    return false;
                } else if (!Objects.equals(this.photo, that.photo)) {
                    return false;
                } else {
                    return Objects.equals(this.photoType, that.photoType);
                }
            }
        }

        @Override
        public int hashCode() {
            int result = this.serviceId.hashCode();
            result = result * 31 + this.deviceId.hashCode();
            result = result * 31 + this.photo.hashCode();
            return result * 31 + this.photoType.hashCode();
        }

        @Override
        public String toString() {
            return "PhotoBody(" + "serviceId=" + this.serviceId + ", deviceId=" + this.deviceId + ", photo=" + this.photo + ", photoType=" + this.photoType + ")";
        }

    }

    private Response sendPhoto(
            String serviceId,
            String url,
            String mime,
            String data
    ) throws IOException {
        // A null encoding ends the attempt with a null response, which uploadPhoto treats as
        // neither success nor a reason to retry.
        String photoBytes = PhotoEncoder.encode(data);
        if (photoBytes == null) {
            return null;
        }

        String uuid = UUID.randomUUID().toString();

        // The posted device id is new on each call and unrelated to getDeviceId: a UUID has 32 hex
        // digits once its four dashes are removed, and the first 15 are kept.
        String deviceId = uuid.replace("-", "").substring(0, 15);

        PhotoBody body = new PhotoBody(
                serviceId,
                deviceId,
                photoBytes,
                mime
        );

        Request.Builder requestBuilder = new Request.Builder();
        RequestBody requestBody = RequestBody.create(
                this.gson.toJson(body),
                HttpClientProvider.INSTANCE.jsonMediaType()
        );

        Request request = requestBuilder.post(requestBody).url(url).build();
        // execute blocks the calling thread, here the background executor thread, until a response
        // arrives or an IOException is thrown.
        return HttpClientProvider.INSTANCE.getClient(120000L).newCall(request).execute();
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Success is reported before the upload finishes, so WorkManager's own retry never applies
        // and failures are retried only through retry.
        AppExecutors.getInstance().getBackgroundExecutor().execute(this::uploadPhoto);

        return ListenableWorker.Result.success();
    }

    public static final class Companion {
        private Companion() {
        }
    }

    private void uploadPhoto() {
        // A request with no input data at all ends here with no upload and no retry; the same
        // happens below when any of the four required values is missing.
        if (this.getInputData().getKeyValueMap().isEmpty()) {
            return;
        }

        int tryCount = this.getTryCount();
        String serviceId = this.getServiceId();
        String url = this.getUrl();
        String data = this.getData();
        String mime = this.getMime();
        if (serviceId == null || url == null || data == null || mime == null) {
            return;
        }

        try {
            if (DEBUG) {
                Log.i("CUEShareService", "Attempt to send a photo #" + tryCount);
            }

            Response output = this.sendPhoto(
                    serviceId,
                    url,
                    mime,
                    data
            );

            if (output != null) {
                // Only a response with isSuccessful() true and code() equal to 200 counts as delivered.
                if (output.isSuccessful() && output.code() == 200) {
                    if (DEBUG) {
                        Log.i("CUEShareService", "Photo has been successfully sent to video board");
                    }
                } else if (tryCount + 1 >= 3) {
                    if (DEBUG) {
                        Log.i("CUEShareService", "Sending photo failed. Skip: " + output.message());
                    }

                } else {
                    if (DEBUG) {
                        Log.i("CUEShareService", "Sending photo failed. Retry " + tryCount + ": " + output.message());
                    }
                    // Non-200 replies before the third attempt go to retry; on the third attempt 2
                    // plus 1 reaches 3 and the failure is only logged.
                    this.retry(tryCount);
                }
                // The response is closed in each non-null case, after the outcome has been
                // decided.
                output.close();
            }
        } catch (Exception e) {
            if (DEBUG) {
                Log.i("CUEShareService", "Sending photo failed. Retry " + tryCount, e);
            }
            // Exceptions from encoding, request building or the network call also lead to retry,
            // under the same three-attempt cap.
            this.retry(tryCount);
        }

    }

}
