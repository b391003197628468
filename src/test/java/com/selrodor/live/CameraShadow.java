/*
 * Replaces Robolectric's camera in tests. setParameters appends each flash mode to a shared list
 * before passing the parameters on, and takePicture counts the shot and posts a blank JPEG to the
 * callbacks. Both fields are static, so they outlive a single test; the light show tests clear the
 * mode list in their setup.
 */
package com.selrodor.live;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Robolectric's camera, recording every flash mode set; a photo is a real 640x480 JPEG (Robolectric's
 * are empty bytes), handed over on the main looper as a camera does.
 */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {

    /**
     * A copy-on-write list, so tests can iterate it while modes are being added without a
     * ConcurrentModificationException.
     */
    public static final List<String> flashModes = new CopyOnWriteArrayList<>();
    public static int shots;

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        // String.valueOf records a null flash mode as the text "null" rather than throwing.
        flashModes.add(String.valueOf(parameters.getFlashMode()));
        super.setParameters(parameters);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        shots++;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The image is encoded before the post, so the callback gets finished bytes. The
            // IOException is rethrown unchecked because the overridden method declares none.
            ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Both callbacks run later on the main looper, shutter first, then the JPEG with a null
        // camera. The raw callback is never called.
        new Handler(Looper.getMainLooper()).post(() -> {
            shutter.onShutter();
            jpeg.onPictureTaken(out.toByteArray(), null);
        });
    }
}
