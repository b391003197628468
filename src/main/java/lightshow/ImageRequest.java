package lightshow;

import androidx.annotation.Nullable;

/**
 * Shows the image at url on top of the screen, or without a url fades the shown image to the
 * animation's alpha.
 */
public class ImageRequest extends LightShowRequest {

    @Nullable
    public final String url;

    @Nullable
    public final FlashAnimation animation;

    public final boolean animated;

    public ImageRequest(@Nullable String url, @Nullable FlashAnimation animation, boolean animated) {
        super(8);
        this.url = url;
        this.animation = animation;
        this.animated = animated;
    }
}
