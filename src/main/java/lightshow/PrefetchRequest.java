package lightshow;

/**
 * Downloads a resource that a later step uses.
 */
public class PrefetchRequest extends LightShowRequest {

    public final String resource;

    public PrefetchRequest(String resource) {
        super(10);
        this.resource = resource;
    }
}
