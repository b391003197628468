package lightshow;

/**
 * Gives the background the animation's colour, fading to it when animated.
 */
public class ColorRequest extends LightShowRequest {

    public final FlashAnimation animation;

    public final boolean animated;

    public ColorRequest(FlashAnimation animation, boolean animated) {
        super(7);
        this.animation = animation;
        this.animated = animated;
    }
}
