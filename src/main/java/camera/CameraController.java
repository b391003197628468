package camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The screens' camera (android.hardware.Camera): the torch, timed torch and strobe for shows and
 * trivia, the preview, photos and video recording. Created once per screen; initialize() opens the
 * camera and release() frees it. Without an open camera every call does nothing. Main thread only.
 */
public class CameraController {

    private static final String TAG = "CameraController";

    /** Strobe periods in ms for intensity 0 and 1. */
    private static final long SLOWEST_STROBE = 500;
    private static final long FASTEST_STROBE = 50;

    /**
     * Receives a photo taken with {@link #takePicture(PictureTakenListener)}.
     */
    public interface PictureTakenListener {

        void onShutter();

        /**
         * @param rotation degrees the picture must be turned clockwise to stand upright
         */
        void onPictureTaken(@NonNull byte[] data, int rotation);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Nullable
    private Camera mCamera;

    private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();

    private boolean mCaptureEnabled;

    private boolean mHasRecorder;

    private boolean mAutoFocus;

    private int mDisplayRotation;

    private boolean mTorchOn;

    private long mStrobePeriod = SLOWEST_STROBE;

    @Nullable
    private MediaRecorder mRecorder;

    @Nullable
    private FileOutputStream mRecordingStream;

    @Nullable
    private File mRecordingFile;

    private final Runnable mTorchOnTask = () -> setTorch(true);

    private final Runnable mTorchOffTask = () -> setTorch(false);

    private final Runnable mStrobeTask = new Runnable() {
        @Override
        public void run() {
            setTorch(!mTorchOn);
            mHandler.postDelayed(this, mStrobePeriod);
        }
    };

    private final Runnable mStrobeStopTask = this::stopStrobe;

    /**
     * Opens the camera the screen needs; a camera already open is kept.
     *
     * @param cameraType 1 the front camera, Integer.MIN_VALUE none, any other the back camera
     * @param captureEnabled whether photos and videos are taken
     * @param hasRecorder whether videos are recorded
     */
    public void initialize(Context context, int cameraType, boolean captureEnabled, boolean hasRecorder) {
        mCaptureEnabled = captureEnabled;
        mHasRecorder = hasRecorder;
        if (mCamera != null || cameraType == Integer.MIN_VALUE) {
            return;
        }
        int facing = cameraType == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int count = Camera.getNumberOfCameras();
        int cameraId = -1;
        for (int id = 0; id < count && cameraId < 0; id++) {
            Camera.getCameraInfo(id, mCameraInfo);
            if (mCameraInfo.facing == facing) {
                cameraId = id;
            }
        }
        // Without a camera facing that way the first camera is used.
        if (cameraId < 0) {
            cameraId = 0;
            if (count > 0) {
                Camera.getCameraInfo(0, mCameraInfo);
            }
        }
        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // The camera is in use by another app or has no permission yet.
            Log.w(TAG, "Cannot open camera", e);
        }
    }

    /**
     * Lets the preview keep the picture in focus continuously where the camera can.
     */
    public void setAutoFocus(boolean autoFocus) {
        mAutoFocus = autoFocus;
    }

    /**
     * True when the camera is open for photos and videos.
     */
    public boolean isReady() {
        return mCamera != null && mCaptureEnabled;
    }

    /**
     * Shows the preview on the texture, at the supported size nearest width x height.
     *
     * @param displayRotation the display's Surface.ROTATION_* value
     * @param adjustOrientation turns the preview to match the display
     */
    public void setPreview(SurfaceTexture texture, int width, int height, int displayRotation, boolean adjustOrientation) {
        mDisplayRotation = displayRotation;
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewTexture(texture);
        } catch (IOException e) {
            Log.w(TAG, "Cannot set preview", e);
            return;
        }
        if (adjustOrientation) {
            mCamera.setDisplayOrientation(getRotation(false));
        }
        // Camera sizes are landscape.
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || Math.abs(size.width - longSide) + Math.abs(size.height - shortSide)
                    < Math.abs(best.width - longSide) + Math.abs(best.height - shortSide)) {
                best = size;
            }
        }
        parameters.setPreviewSize(best.width, best.height);
        mCamera.setParameters(parameters);
    }

    public void startPreview() {
        if (mCamera == null) {
            return;
        }
        if (mAutoFocus) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
        }
        mCamera.startPreview();
    }

    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Takes a photo. The preview stops with it; startPreview() resumes it.
     */
    public void takePicture(PictureTakenListener listener) {
        if (mCamera == null) {
            return;
        }
        final int rotation = getRotation(true);
        mCamera.takePicture(listener::onShutter, null, (data, camera) -> listener.onPictureTaken(data, rotation));
    }

    /**
     * Starts recording a video with sound into file.
     */
    public void startRecording(File file) {
        if (mCamera == null || !mHasRecorder) {
            return;
        }
        try {
            mRecordingStream = new FileOutputStream(file);
            mCamera.unlock();
            mRecorder = new MediaRecorder();
            mRecorder.setCamera(mCamera);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOrientationHint(getRotation(true));
            mRecorder.setOutputFile(mRecordingStream.getFD());
            mRecorder.prepare();
            mRecorder.start();
            mRecordingFile = file;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot record", e);
            releaseRecorder();
        }
    }

    /**
     * Ends the recording started by startRecording() and hands over its file.
     *
     * @return the video's file URI, or null when nothing was recorded
     */
    @Nullable
    public Uri getRecordingUri() {
        if (mRecorder == null) {
            return null;
        }
        File file = mRecordingFile;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Thrown when the recording received no data.
            file = null;
        }
        releaseRecorder();
        return file == null ? null : Uri.fromFile(file);
    }

    public void turnOnTorch() {
        cancelTorchTasks();
        setTorch(true);
    }

    public void turnOffTorch() {
        cancelTorchTasks();
        setTorch(false);
    }

    /**
     * Turns the torch on, and off again after durationMs.
     */
    public void turnOnTorchFor(long durationMs) {
        turnOnTorch();
        mHandler.postDelayed(mTorchOffTask, durationMs);
    }

    /**
     * Turns the torch off, and on again after durationMs.
     */
    public void turnOffTorchFor(long durationMs) {
        turnOffTorch();
        mHandler.postDelayed(mTorchOnTask, durationMs);
    }

    /**
     * Sets how fast the strobe flashes: 0 slowest, 1 fastest.
     */
    public void setStrobeIntensity(float intensity) {
        mStrobePeriod = SLOWEST_STROBE - (long) ((SLOWEST_STROBE - FASTEST_STROBE) * Math.min(1f, intensity));
    }

    /**
     * Starts the strobe after delayMs; it runs until stopStrobe() or a scheduled stop.
     */
    public void startStrobe(long delayMs) {
        mHandler.removeCallbacks(mStrobeTask);
        mHandler.postDelayed(mStrobeTask, delayMs);
    }

    /**
     * Stops the strobe atMs from now.
     */
    public void scheduleStop(long atMs) {
        mHandler.removeCallbacks(mStrobeStopTask);
        mHandler.postDelayed(mStrobeStopTask, atMs);
    }

    /**
     * Stops the strobe and turns the torch off.
     */
    public void stopStrobe() {
        mHandler.removeCallbacks(mStrobeTask);
        mHandler.removeCallbacks(mStrobeStopTask);
        setTorch(false);
    }

    /**
     * Strobes for durationMs after delayMs, toggling the torch every periodMs.
     */
    public void strobe(long delayMs, long durationMs, long periodMs) {
        mStrobePeriod = periodMs;
        startStrobe(delayMs);
        scheduleStop(delayMs + durationMs);
    }

    /**
     * Ends every torch and strobe effect, pending ones too, and turns the torch off.
     */
    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
        setTorch(false);
    }

    /**
     * Frees the camera (and a recording in progress); initialize() opens it again.
     */
    public void release() {
        reset();
        releaseRecorder();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    private void cancelTorchTasks() {
        mHandler.removeCallbacks(mTorchOnTask);
        mHandler.removeCallbacks(mTorchOffTask);
    }

    private void setTorch(boolean on) {
        mTorchOn = on;
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(parameters);
    }

    /**
     * Degrees between the display and the camera sensor: for a picture, what it must be turned
     * clockwise; for the preview, the display orientation (mirrored on the front camera).
     */
    private int getRotation(boolean picture) {
        int degrees;
        switch (mDisplayRotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int rotation = (mCameraInfo.orientation + degrees) % 360;
            return picture ? rotation : (360 - rotation) % 360;
        }
        return (mCameraInfo.orientation - degrees + 360) % 360;
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mRecordingStream != null) {
            try {
                mRecordingStream.close();
            } catch (IOException ignored) {
            }
            mRecordingStream = null;
        }
        mRecordingFile = null;
        if (mCamera != null) {
            mCamera.lock();
        }
    }
}
