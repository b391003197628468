package lightshow;

/**
 * One timed step of a running light show, delivered to the light show screen. The type code names
 * the subclass: 1 torch, 2 strobe, 3 tone, 4 trigger, 5 vibrate, 6 link, 7 colour, 8 image,
 * 9 play, 10 prefetch, 11 score.
 */
public class LightShowRequest {

    public final int type;

    protected LightShowRequest(int type) {
        this.type = type;
    }
}
