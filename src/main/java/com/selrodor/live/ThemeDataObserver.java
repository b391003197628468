/*
 * Waits for the first non-null CUEData from a ThemeFetchTask's LiveData, then stops observing,
 * prefetches the client image when a URL is present, and calls the task's callback with its API
 * key.
 */
package com.selrodor.live;

import android.text.TextUtils;

import androidx.lifecycle.Observer;

import com.selrodor.live.model.CUEData;

import app.cue.content.CueResourcesUtils;

class ThemeDataObserver implements Observer<CUEData> {

  final ThemeFetchTask task;

  ThemeDataObserver(ThemeFetchTask task) {
    this.task = task;
  }

  @Override
  public void onChanged(CUEData cueData) {
    if (cueData == null) {
      return;
    }

    task.data.removeObserver(this);

    String imageUri = cueData.getClientImageUrl();
    if (!TextUtils.isEmpty(imageUri)) {
      CueResourcesUtils.prefetch(task.context, imageUri);
    }

    if (task.callback != null) {
      task.callback.onThemeFetched(task.apiKey);
    }
  }
}
