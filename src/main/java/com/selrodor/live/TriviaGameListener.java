package com.selrodor.live;

import androidx.annotation.Keep;

/**
 * Implemented by an ancestor fragment or the activity that wants to follow trivia games.
 */
@Keep
public interface TriviaGameListener {

    void onTriviaGameEnded(boolean isWinner);

    void onTriviaGameCanceled();
}
