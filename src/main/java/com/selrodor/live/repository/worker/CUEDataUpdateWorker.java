/*
 * Refreshes CUE theme data in the background on a daily schedule. schedulePeriodicUpdate computes
 * the delay until the next occurrence of a start time. It then enqueues a unique periodic request,
 * named and tagged "range", that carries the API key and start time as input. When the worker
 * runs, doWork asks CUEController to fetch the theme. In the fetch callback it notifies observers
 * through CueDataNotifier, and for runs tagged "range" it schedules the periodic request again so
 * the delay is recomputed from the stored start time.
 */
package com.selrodor.live.repository.worker;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selrodor.live.CUEController;
import com.selrodor.live.R;
import com.selrodor.live.viewmodel.CueDataNotifier;

import helpers.TimeHelper;

import java.util.concurrent.TimeUnit;

public final class CUEDataUpdateWorker extends Worker  {

    private final Context context;

    public CUEDataUpdateWorker(
            Context appContext,
            WorkerParameters workerParams
    ) {
        super(appContext, workerParams);
        this.context = appContext;
    }

    /**
     * Prefers the key passed in input data and falls back to the string resource, so a request
     * without "arg:api_key" still has a key.
     */
    private String getApiKey() {
        String apiKey = this.getInputData().getString("arg:api_key");
        if (apiKey == null) {
            apiKey = context.getString(R.string.cue_client_api_key);
        }

        return apiKey;
    }

    @Override
    public ListenableWorker.Result doWork() {
        // doWork returns success right after starting the fetch; the notification and rescheduling
        // happen later, inside the callback.
        CUEController.fetchCueTheme(context, getApiKey(), (theme) -> {
            CueDataNotifier.Companion.sendCueDataUpdate(context);

            if (getTags().contains("range")) {
                // Periodic run: enqueue the periodic update again
                String apiKey = this.getInputData().getString("arg:api_key");
                // Unlike getApiKey there is no resource fallback here, so a run without its own
                // key or start time in input data is not re-enqueued.
                if (apiKey == null) {
                    return;
                }

                String startTime = this.getInputData().getString("arg:start_time");
                if (startTime == null) {
                    return;
                }

                Companion.schedulePeriodicUpdate(this.context, apiKey, startTime);
            }
        });

        return ListenableWorker.Result.success();
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {}

        public final void schedulePeriodicUpdate(
                Context context,
                String apiKey,
                String start
        ) {
            long initialDelay;

            // Determine how many milliseconds left to delay before we can run a worker
            TimeHelper timeHelper = TimeHelper.INSTANCE;
            // Example: if the parsed time is 12:00 and now is 10:00, the delay is two hours; if it
            // is 08:00, the difference is minus two hours and one day is added, giving 22 hours.
            long scheduledTime = timeHelper.parseTime(start).getTimeInMillis();
            long now = timeHelper.now();
            if (scheduledTime > now) {
                // The worker can be run today
                initialDelay = scheduledTime - now;
            } else {
                initialDelay = scheduledTime - now + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
            }

            Data inputData = new Data.Builder()
                    .putString("arg:api_key", apiKey)
                    .putString("arg:start_time", start)
                    .build();

            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            Constraints constraints = constraintsBuilder.build();

            // The network constraint holds each run until a connection exists; the 30 second
            // linear backoff applies only when WorkManager itself retries this request.
            WorkRequest dayWorkRequest = new PeriodicWorkRequest.Builder(
                    CUEDataUpdateWorker.class,
                    1L,
                    TimeUnit.DAYS
            ).setInputData(inputData)
                    .setConstraints(constraints)
                    .addTag("range")
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 30L, TimeUnit.SECONDS)
                    .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                    .build();

            // REPLACE under the unique name "range" cancels any earlier chain, so repeated calls
            // leave a single daily request whose first run uses the newly computed delay.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("range", ExistingPeriodicWorkPolicy.REPLACE, (PeriodicWorkRequest) dayWorkRequest);
        }

    }

}
