package com.selrodor.live;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Fills two gaps of Robolectric's (legacy) graphics that Fresco and MediaStore run into. */
public final class GraphicsShadows {

    private GraphicsShadows() {
    }

    /**
     * Robolectric's BitmapFactory ignores inBitmap; Fresco decodes into pooled bitmaps and fails
     * when the decoder returns another one. This decodes as Robolectric does, then fills the given
     * bitmap as Android's decoder does.
     */
    @Implements(BitmapFactory.class)
    public static class ReusingBitmapFactory extends ShadowBitmapFactory {

        @Implementation
        protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
            Bitmap decoded = ShadowBitmapFactory.decodeStream(is, outPadding, opts);
            Bitmap target = opts == null ? null : opts.inBitmap;
            if (decoded == null || target == null) {
                return decoded;
            }
            int w = decoded.getWidth();
            int h = decoded.getHeight();
            int[] pixels = new int[w * h];
            decoded.getPixels(pixels, 0, w, 0, 0, w, h);
            target.reconfigure(w, h, decoded.getConfig());
            target.setPixels(pixels, 0, w, 0, 0, w, h);
            return target;
        }
    }

    /** SDK 35 opens file sources with nCreate(fd, length, …), which Robolectric's shadow lacks; read the fd as a stream. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {

        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
                throws IOException {
            return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[16384], preferAnimation, src);
        }
    }
}
