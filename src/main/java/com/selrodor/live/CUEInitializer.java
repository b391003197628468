/*
 * Sets up the CUE library for an app. Executors start when the class loads. Each init call
 * refreshes the default config and API key, while services, optional Fresco, background NTP time
 * sync and Sentry start only on the first call that completes.
 */
package com.selrodor.live;

import android.content.Context;
import android.util.Log;

import concurrency.AppExecutors;
import app.cue.content.DemoItems;
import app.cue.content.FlashController;
import fresco.FrescoSetup;
import app.resource.repository.DefaultConfig;

import com.instacart.library.truetime.TrueTime;

import io.sentry.Sentry;

import java.io.IOException;

public final class CUEInitializer {
  public static final CUEInitializer INSTANCE = new CUEInitializer();

  /**
   * Set only after all four setup steps finish, so if one throws, the next init call runs them
   * again.
   */
  private static boolean initialized;

  static {
    AppExecutors.initialize();
  }

  public static void init(Context context, String apiKey) {
    DefaultConfig.INSTANCE.init(context);
    // Runs before the initialized check, so a later call with a different key replaces the earlier
    // one.
    DefaultConfig.INSTANCE.setApiKey(apiKey);

    if (initialized) {
      return;
    }

    CUEInitializer.INSTANCE.initServices(context);
    CUEInitializer.INSTANCE.initFresco(context);
    CUEInitializer.INSTANCE.syncTimeAsync();
    CUEInitializer.INSTANCE.initSentry(context);
    initialized = true;
  }

  private void initServices(Context context) {
    FlashController.init(context);
    DemoItems.init(context);
  }

  private void initFresco(Context context) {
    // Boolean.parseBoolean gives true only for "true" in any letter case; any other string leaves
    // Fresco uninitialized.
    if (Boolean.parseBoolean(context.getString(R.string.cue_use_fresco))) {
      FrescoSetup.initialize(context);
    }
  }

  private void syncTimeAsync() {
    // Time sync runs on the background executor so init does not wait on the network.
    AppExecutors.getInstance().getBackgroundExecutor().execute(() -> syncTime());
  }

  private void initSentry(Context context) {
    String dns = context.getResources().getString(R.string.sentry_key);
      if (!dns.isEmpty()) {
          initSentryWithDns(dns);
      } else
        Log.i("CUEInit", "Sentry will not be initialized by default as its DNS is not valid.");
  }

  public void initSentryWithDns(String dns) {
    Log.i("CueInit", "Initializing Sentry with provided DNS.");

    Sentry.init(dns);
  }

  private CUEInitializer() {
  }

  private static void syncTime() {
    try {
      // On an IOException the failure is only logged and the success log with TrueTime.now is
      // skipped.
      TrueTime.build()
        .withLoggingEnabled(false)
        .withNtpHost("1.us.pool.ntp.org")
        .initialize();

      Log.i("CUEInit", "Synced with NTP successfully. Now is " +
        TrueTime.now());
    } catch (IOException e) {
      Log.w("CUEInit", "Fail to sync with NTP", e);
    }
  }
}
