/*
 * Helpers for trivia results: opening a prize link in a viewer activity, a fixed score, and a
 * localized title that reports the player's rank as a position out of a total or as a percentage.
 */
package app.cue.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.R;
import com.selrodor.live.repository.ScoreRepository;

import org.jetbrains.annotations.NotNull;

public final class TriviaUtils {
    public static final TriviaUtils INSTANCE = new TriviaUtils();

    private TriviaUtils() {
    }

    public static void openPrizeUrl(@NotNull final Context context, @NotNull final String prizeUrl) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prizeUrl)));
    }

    /**
     * Returns the constant 1000 whatever game is passed.
     */
    public static int getTriviaScore(final @NotNull TriviaGame triviaGame) {
        return 1000;
    }

    @NotNull
    public static String buildResultTitle(@NotNull final Context context,
                                          @NotNull final CUEData cueData,
                                          @NotNull final String title,
                                          @NotNull final ScoreRepository.Rank rank) {
        // A negative rank picks the error title. In percentage mode, integer division truncates
        // and the result is raised to at least 1. For example, rank 3 of 400 gives 300/400 = 0,
        // shown as 1, and rank 50 of 200 gives 25.
        if (rank.getRank() < 0) {
            return context.getString(R.string.trivia_form_result_title_error);
        } else if (cueData.getTriviaPercentage()) {
            final int percent = Math.max(rank.getRank() * 100 / rank.getOf(), 1);
            return context.getString(
                    R.string.trivia_form_result_title_percents_template,
                    title,
                    percent);
        } else {
            return context.getString(
                    R.string.trivia_form_result_title_template,
                    title,
                    rank.getRank(),
                    rank.getOf());
        }
    }
}
