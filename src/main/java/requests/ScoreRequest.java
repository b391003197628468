package requests;

import lightshow.LightShowRequest;

/**
 * Submits value as the light show score; a winning rank brings up the winner form.
 */
public class ScoreRequest extends LightShowRequest {

    public final int value;

    public ScoreRequest(int value) {
        super(11);
        this.value = value;
    }
}
