package fresco;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

public final class FrescoSetup {

    private FrescoSetup() {
    }

    public static void initialize(Context context) {
        Fresco.initialize(context);
    }
}
