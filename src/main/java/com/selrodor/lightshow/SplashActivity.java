package com.selrodor.lightshow;

import android.app.Activity;
import android.content.Intent;

import com.selrodor.live.CUEActivity;
import com.selrodor.worldgymnastics.R;

/**
 * SplashActivity is an Activity that launches the CUEActivity with the client API key
 */
public class SplashActivity extends Activity {

  @Override
  protected void onStart() {
    super.onStart();

    String apiKey = getString(R.string.cue_client_api_key);

    // start CUEActivity immediately, passing along the apiKey
    Intent intent = new Intent(this, CUEActivity.class);
    // CLEAR_TASK with NEW_TASK makes CUEActivity the root of a fresh task, so back does not return
    // to this splash.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra(CUEActivity.EXTRA_CUE_API_KEY, apiKey);
    startActivity(intent);
  }
}
