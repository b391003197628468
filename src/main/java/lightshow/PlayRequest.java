package lightshow;

/**
 * Plays the sound at path (its remote URL or bundled path) at volume, from seek ms on.
 */
public class PlayRequest extends LightShowRequest {

    public final String path;

    public final float volume;

    public final long seek;

    public PlayRequest(String path, float volume, long seek) {
        super(9);
        this.path = path;
        this.volume = volume;
        this.seek = seek;
    }
}
