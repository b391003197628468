/*
 * Turns the trivia completion and cancellation broadcasts into calls to two abstract methods that
 * a subclass implements; an intent with no action, or with any other action, is ignored.
 */
package com.selrodor.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

/**
 * This broadcast receiver handles the completion and cancellation broadcasts of the trivia game.
 */
@Keep
public abstract class CUETriviaBroadcastReceiver extends BroadcastReceiver {

  @Keep
  public static final String ACTION_TRIVIA_COMPLETE = "com.selrodor.live.TRIVIA_COMPLETE";

  @Keep
  public static final String ACTION_TRIVIA_CANCELED = "com.selrodor.live.TRIVIA_CANCELED";

  @Keep
  public static final String EXTRA_TRIVIA_SCORE = "extra:score";

  @Keep
  public static final String EXTRA_TRIVIA_MAX_SCORE = "extra:max_score";

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final String action = intent.getAction();
    if (action == null) {
      return;
    }
    switch (action) {
      case CUETriviaBroadcastReceiver.ACTION_TRIVIA_CANCELED:
        this.onTriviaCanceled();
        break;
      case CUETriviaBroadcastReceiver.ACTION_TRIVIA_COMPLETE:
        // Missing extras default to 0, so a completion broadcast without them reports score 0 out
        // of maxScore 0.
        this.onTriviaComplete(
          intent.getIntExtra(CUETriviaBroadcastReceiver.EXTRA_TRIVIA_SCORE,  0),
          intent.getIntExtra(CUETriviaBroadcastReceiver.EXTRA_TRIVIA_MAX_SCORE, 0)
        );
        break;
    }
  }

  /**
   * Receives the two int extras as read in onReceive, with no check that score is at most
   * maxScore.
   */
  public abstract void onTriviaComplete(final int score, final int maxScore);

  public abstract void onTriviaCanceled();
}
