package lightshow;

/**
 * Starts the service with this id, as if its tone had been heard.
 */
public class ToneRequest extends LightShowRequest {

    public final int tone;

    public ToneRequest(int tone) {
        super(3);
        this.tone = tone;
    }
}
