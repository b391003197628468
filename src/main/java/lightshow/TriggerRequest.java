package lightshow;

/**
 * Handles this trigger id as if it had been heard.
 */
public class TriggerRequest extends LightShowRequest {

    public final String trigger;

    public TriggerRequest(String trigger) {
        super(4);
        this.trigger = trigger;
    }
}
