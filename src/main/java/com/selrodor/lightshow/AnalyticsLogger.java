/*
 * Forwards AnalyticsReporter output to Firebase: errors become Crashlytics log lines, plus a
 * recorded exception when a Throwable is given, and events go to a FirebaseAnalytics instance
 * obtained once from the application context.
 */
package com.selrodor.lightshow;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import analytics.AnalyticsReporter;

public class AnalyticsLogger extends AnalyticsReporter {

  private final FirebaseAnalytics firebaseAnalytics;

  AnalyticsLogger(Context context) {
    firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
  }

  @Override
  protected void recordError(String error, Throwable throwable) {
    FirebaseCrashlytics.getInstance().log(error);
    // A null throwable leaves only the message line in Crashlytics.
    if (throwable != null) {
      FirebaseCrashlytics.getInstance().recordException(throwable);
    }
  }

  @Override
  protected void logEvent(String event, Bundle params) {
    firebaseAnalytics.logEvent(event, params);
  }
}
