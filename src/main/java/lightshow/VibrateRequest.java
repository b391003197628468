package lightshow;

/**
 * Vibrates the phone once.
 */
public class VibrateRequest extends LightShowRequest {

    public VibrateRequest() {
        super(5);
    }
}
