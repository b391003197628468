package imagecache;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;

/**
 * Access to Fresco's image caches; the pipeline exists only once Fresco is initialized.
 */
public final class ImageCacheManager {

    private ImageCacheManager() {
    }

    public static boolean isInitialized() {
        return Fresco.hasBeenInitialized();
    }

    public static ImagePipeline getPipeline() {
        return Fresco.getImagePipeline();
    }
}
