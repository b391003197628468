package content;

import android.content.Context;
import android.net.Uri;

import app.cue.content.TriggerUtils;
import network.ShareScheduler;

/**
 * Sends a selfie cam photo to the venue's video board. The upload runs later in CUEShareWorker;
 * nothing is reported back.
 */
public final class ImageHandler {

    private ImageHandler() {
    }

    /**
     * Schedules the first upload try of the image for the service at once, tagged with this
     * device's id.
     */
    public static void handle(Context context, int serviceId, Uri image) {
        ShareScheduler.INSTANCE.schedule(
                context,
                TriggerUtils.getAndroidId(context),
                serviceId,
                image.toString(),
                0,
                0
        );
    }
}
