package com.selrodor.live.fragments;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Robolectric's camera, recording every flash mode set and handing photos a real JPEG. */
@Implements(Camera.class)
public class TorchCameraShadow extends ShadowCamera {

    public static final List<String> flashModes = new CopyOnWriteArrayList<>();
    public static byte[] jpeg;

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        flashModes.add(String.valueOf(parameters.getFlashMode()));
        super.setParameters(parameters);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
        shutter.onShutter();
        picture.onPictureTaken(jpeg, null);
    }
}
