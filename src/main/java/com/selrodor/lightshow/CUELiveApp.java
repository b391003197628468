package com.selrodor.lightshow;

import com.selrodor.live.CUEController;
import com.selrodor.live.repository.worker.CUEDataUpdateWorker;
import com.selrodor.live.viewmodel.CueDataNotifier;
import com.selrodor.worldgymnastics.R;

import analytics.Analytics;
import analytics.AnalyticsReporter;
import base.BaseApplication;
import provider.DefaultProvider;
import registry.Registry;

/**
 * CUELiveApp is an Application for managing global state throughout the app (including CUE)
 */
public class CUELiveApp extends BaseApplication {

  @Override
  public void onCreate() {
    super.onCreate();

    // fetch the CUE theme on app startup; once it is cached, screens already showing data reload it
    CUEController.fetchCueTheme(this, getString(R.string.cue_client_api_key), apiKey -> CueDataNotifier.Companion.sendCueDataUpdate(this));

    // Analytics gets its Firebase-backed reporter here, before the provider registry and the
    // background data update worker are set up.
    AnalyticsReporter logger = new AnalyticsLogger(this);
    Analytics.initialize(this, logger);
    Registry.INSTANCE.register(new DefaultProvider());

    // The worker is scheduled with the same client API key that SplashActivity passes to
    // CUEActivity.
    CUEDataUpdateWorker.Companion.schedulePeriodicUpdate(this, getString(R.string.cue_client_api_key), getString(R.string.cue_auto_update_start_time));
  }
}
