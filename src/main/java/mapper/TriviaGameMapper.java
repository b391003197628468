package mapper;

import androidx.annotation.NonNull;

import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.trivia.TriviaGame;

import java.util.List;

/**
 * Trigger id to the trivia game it starts.
 */
public class TriviaGameMapper extends ServiceMapper<TriviaGame> {

    @Override
    List<TriviaGame> services(@NonNull CUEServices services) {
        return services.getTriviaGames();
    }
}
