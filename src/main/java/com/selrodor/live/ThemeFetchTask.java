/*
 * Carries the LiveData, context, callback and API key from CUEController.fetchCueTheme to the main
 * thread, where run attaches a ThemeDataObserver that reads these fields.
 */
package com.selrodor.live;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.selrodor.live.model.CUEData;

class ThemeFetchTask implements Runnable {

  final LiveData<CUEData> data;
  final Context context;
  final CUEController.ThemeFetchCallback callback;
  final String apiKey;

  ThemeFetchTask(LiveData<CUEData> data, Context context, CUEController.ThemeFetchCallback callback, String apiKey) {
    this.data = data;
    this.context = context;
    this.callback = callback;
    this.apiKey = apiKey;
  }

  @Override
  public void run() {
    data.observeForever(new ThemeDataObserver(this));
  }
}
