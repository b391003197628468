package com.selrodor.live.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import lightshow.ColorRequest;
import lightshow.ImageRequest;
import lightshow.LightShowRequest;
import lightshow.LightShowViewModel;
import lightshow.LinkRequest;
import lightshow.PlayRequest;
import lightshow.PrefetchRequest;
import lightshow.StrobeRequest;
import lightshow.ToneRequest;
import lightshow.TorchRequest;
import lightshow.TriggerRequest;
import lightshow.VibrateRequest;

import com.selrodor.live.LightShowListener;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;

import java.util.HashMap;
import java.util.Map;

import app.cue.content.CueContentLocalizer;
import app.cue.content.LightShowUtils;
import app.resource.repository.CUEResourceRepository;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import camera.CameraController;
import views.ViewUtils;

/**
 * Base Fragment to show a light show with a camera screen.
 * Can show camera screen or just a background view for light shows.
 * <p>
 * To show the light show it is necessary to call {@link #triggerTone(CUETone)}
 * method after fragment creation method.
 */

@Keep
public class BaseLightShowFragment extends BaseCueFragment {

    /**
     * ---------------
     * MARK: Constants
     * ---------------
     */

    private static final boolean DEBUG = false;


    private static final String TAG = BaseLightShowFragment.class.getSimpleName();


    /**
     * --------------------------------
     * MARK: Final fields
     * --------------------------------
     */


    private final Map<String, PlayRequest> mDelayedPlayback = new HashMap<>();

    /**
     * --------------------------------
     * MARK: Nonfinal fields
     * --------------------------------
     */

    private LightShowListener mListener;


    private CUETone mTone = null;

    // Id of the tone whose light show finished last
    private int mFinishedToneId = -2;

    private boolean mIsLightShowRunning = false;

    private LightShowViewModel mLightShowViewModel;

    private CUEToneViewModel mToneViewModel;


    @ColorInt
    private int mPrimaryColor;

    @Nullable
    private MediaPlayer mMediaPlayer;

    private View mRootView;

    private View mLightShowBackground;

    private View mCameraOverlay;

    private ImageView mLightShowImageForeground;





    private final Observer<Map<String, LightShow>> mLightShowsObserver = lightshows -> {
        if (lightshows == null) {
            // Live data has no value yet
            return;
        }

        CUETone tone = getTone();

        // Retries the stored tone once light show data arrives, so a tone triggered before the
        // data loaded still starts. checkPermissions() asks for missing permissions as a side
        // effect.
        if (checkPermissions() && tone != null && !TextUtils.isEmpty(tone.getTrigger())) {
            triggerTone(tone);
        }
    };


    private final Observer<CUEResourceRepository.CUEResource> mLightShowsAudioObserver = resourceInfo -> {
        if (resourceInfo == null || !resourceInfo.isLoaded()) {
            return;
        }
        String resourceId = resourceInfo.getUrl();
        String type = resourceInfo.getType();

        PlayRequest playRequest = mDelayedPlayback.get(resourceId);

        // Checking if resource is in a raw type.
        if (playRequest != null  && "raw".equals(type)) {
            // Requested resource has been downloaded and can be played
            playMedia(requireContext(), playRequest.path, playRequest.volume, playRequest.seek);
            // Each delayed request is played at most once. Later downloads of the same resource
            // find no entry and do nothing.
            mDelayedPlayback.remove(resourceId);
        }
    };


    /**
     * Process received tone
     * @param tone Cue tone to process
     */
    private void gotTrigger(CUETone tone) {
        //Ignore all triggers if fragment is not added, and a missing tone
        if (!isAdded() || tone == null) return;
        // Ignore the trigger while a light show is running
        if (mIsLightShowRunning) {
            return;
        }


        CUEDataViewModel cueDataViewModel = getCueDataViewModel();

        if (cueDataViewModel == null) return;

        CUEData cueData = cueDataViewModel.getCueData().getValue();

        if (cueData == null) return;

        // Short-circuit: when the subclass rejects the trigger, startLightShow() is never called.
        // onToneHandled() runs only when the view model reports that the show started.
        boolean isLightShowStarting = possibleLightShowByTone(cueData, tone.getTrigger())
                                              && mLightShowViewModel.startLightShow(cueData, tone, getSection());

        if (isLightShowStarting) {
            onToneHandled(tone);
        }
    }

    @Keep
    public static BaseLightShowFragment newInstance() {
        return new BaseLightShowFragment();
    }

    /**
     * Create media player and play audio file in a given media resource path
     */
    @Nullable
    private MediaPlayer playMedia(Context context, String mediaPath, float volume, long seek) {
        // At most one player is held at a time. The previous one is released even if the new one
        // cannot be created. In that case mMediaPlayer ends up null.
        releaseMediaPlayer();
        MediaPlayer player = LightShowUtils.playSound(context,
                mediaPath,
                volume,
                seek
        );
        mMediaPlayer = player;
        return player;
    }

    /**
     * Change background color according to the received color request
     */
    private void processColorRequest(ColorRequest request) {
        // When the UI is blocked the view is not made visible, but the flash is still applied to
        // it.
        if (!isUiBlocked()) {
            mLightShowBackground.setVisibility(View.VISIBLE);
        }

        LightShowUtils.flash(mLightShowBackground, request.animation, mPrimaryColor, request.animated);
    }


    /**
     * Show an image on top of the screen according to the received image request
     */
    private void processImageRequest(ImageRequest request) {
        if (!isUiBlocked()) {
            ViewUtils.setVisible(mLightShowImageForeground, true);
        }
        // A URL takes precedence over a bare animation. When both are null, only the visibility
        // change above happens.
        if (request.url != null) {
            LightShowUtils.showImage(mLightShowImageForeground, request.url, request.animation, request.animated);
        } else if (request.animation != null) {
            LightShowUtils.animateVisibility(mLightShowImageForeground, request.animation, request.animated);
        }
    }

    /**
     * Open a link according to the received link request
     */
    private void processLinkRequest(LinkRequest request) {
        if (request.inApp) {
            LightShowUtils.buildAlertDialog(requireContext(), request.url, getLightShow());
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW, request.url);
            requireContext().startActivity(i);
        }
    }

    /**
     * Opening a media resource according to the received play request
     */
    private void processPlayRequest(PlayRequest request) {
        MediaPlayer player = playMedia(requireContext(), request.path, request.volume, request.seek);
        if (player == null) {
            // resource was probably not yet fetched
            // will try to play media once resource is fetched
            mDelayedPlayback.put(request.path, request);
        }
    }

    /**
     * Prefetch a new resource according to the received prefetch request
     */
    private void processPrefetchRequest(PrefetchRequest request) {
        getCueDataViewModel().prefetchResource(request.resource);
    }


    /**
     * Turn off, on, or set a strobe intensity, according to the received strobe request
     */
    private void processStrobeRequest(StrobeRequest request) {
        CameraController cameraController = getCameraController();
        // Intensity is applied on its own, even when enabled is null and the strobe is neither
        // started nor stopped.
        if (request.intensity != null) {
            cameraController.setStrobeIntensity(request.intensity);
        }
        if (request.enabled != null) {
            // A missing delay means start now. The stop time counts from the same point, e.g.
            // delay 500 and duration 2000 schedule the stop at 2500.
            long startDelay = request.delay == null ? 0 : request.delay;
            if (request.enabled) {
                cameraController.startStrobe(startDelay);
                if (request.duration != null) {
                    cameraController.scheduleStop(startDelay + request.duration);
                }
            } else {
                cameraController.stopStrobe();
            }
        }
    }


    /**
     * Pass a tone from the light show to the tone view model
     */
    private void processToneRequest(ToneRequest request) {
        mToneViewModel.processToneFromLightShow(request.tone);
    }

    /**
     * Turn off, turn on, or schedule both with particular duration for torch animation, according to the received torch request
     */
    private void processTorchRequest(TorchRequest request) {
        CameraController cameraController = getCameraController();
        // With a duration the torch state is timed. Without one, it stays until the next torch
        // request or reset().
        if (request.duration != null) {
            if (request.on) {
                cameraController.turnOnTorchFor(request.duration);
            } else {
                cameraController.turnOffTorchFor(request.duration);
            }
        } else {
            if (request.on) {
                cameraController.turnOnTorch();
            } else {
                cameraController.turnOffTorch();
            }
        }
    }

    /**
     * Pass a trigger from the light show to the tone view model
     */
    private void processTriggerRequest(TriggerRequest request) {
        mToneViewModel.processTriggerFromLightShow(request.trigger);
    }

    /**
     * Generate vibration from light show
     */
    private void processVibrateRequest(VibrateRequest request) {
        LightShowUtils.vibrate(requireContext());
    }


    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }


    protected boolean checkPermissions() {
        Context context = requireContext();

        boolean microphonePermission;

        // The microphone is required only when the resource flag enables the microphone screen.
        // The camera is always required.
        if (context.getResources().getBoolean(R.bool.cue_show_microphone_screen)) {
            microphonePermission = context
                    .checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            microphonePermission = true;
        }

        boolean cameraPermission;
        cameraPermission = context
                .checkCallingOrSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;


        if (microphonePermission && cameraPermission) {
            return true;
        } else {
            // If either permission is missing, all capture permissions are requested and the
            // caller must not start the show.
            getPermissionController().requestPermissions(CAPTURE_PERMISSIONS);
            return false;
        }
    }

    /**
     * Return last tone ID for which light show was played
     */
    protected int getFinishedToneId() {
        return mFinishedToneId;
    }

    @Nullable
    protected LightShow getLightShow() {
        return mLightShowViewModel.getLightShow();
    }

    @Nullable
    @Override
    protected CUETone getTone() {
        return mTone;
    }

    @Override
    public boolean isRunning() {
        return mIsLightShowRunning;
    }

    @CallSuper
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPrimaryColor = ContextCompat.getColor(requireContext(), R.color.cue_primary_color);
        mLightShowViewModel = ViewModelProviders.of(requireActivity()).get(LightShowViewModel.class);

        // Tied to the fragment's own lifecycle, unlike the observers below, which use the view
        // lifecycle owner.
        LiveDataUtils.reObserve(mLightShowViewModel.getRunning(), BaseLightShowFragment.this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean running) {
                // Null values or a missing light show are ignored, so the start and end handlers
                // always get a non-null show.
                if (running == null) return;
                LightShow lightShow = mLightShowViewModel.getLightShow();

                if (lightShow == null) return;

                if (running) {
                    onLightShowStarted(lightShow);
                } else {
                    onLightShowEnded(lightShow);
                }

            }
        });


        // Requests from the activity-scoped view model are applied only while this fragment's view
        // exists.
        LiveDataUtils.reObserve(mLightShowViewModel.getRequests(), getViewLifecycleOwner(), request -> {
            if (request == null) return;
            processRequest(request);
        });

        CUEDataViewModel cueDataViewModel = getCueDataViewModel();

        LiveDataUtils.reObserve(cueDataViewModel.getLightShows(), getViewLifecycleOwner(), mLightShowsObserver);
        LiveDataUtils.reObserve(cueDataViewModel.getPrefetchResource(), getViewLifecycleOwner(), mLightShowsAudioObserver);

        //View model is scoped to the activity, so it is shared with its other fragments.
        mToneViewModel = ViewModelProviders
                .of(requireActivity(), new CUEViewModelFactory(cueDataViewModel))
                .get(CUEToneViewModel.class);

    }

    @CallSuper
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LightShowListener) {
            mListener = (LightShowListener) context;
        }
    }

    @CallSuper
    @Override
    public boolean onBackPressed() {
        onLightShowCanceled(true);
        return super.onBackPressed();
    }

    @CallSuper
    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        super.onCUEDataUpdate(cueData);
        // Replaces the resource color set in onActivityCreated. This color is also what
        // releaseLightShow() restores the background to.
        mPrimaryColor = CueContentLocalizer.getPrimaryColor(requireContext(), cueData);
        mRootView.setBackgroundColor(mPrimaryColor);

        if (mCameraOverlay != null) {
            mCameraOverlay.setVisibility(View.VISIBLE);
            mCameraOverlay.setBackgroundColor(mPrimaryColor);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_base_light_show, container, false);
    }


    /**
     * -----------------------
     * MARK: BaseCueFragment()
     * -----------------------
     */


    /**
     * No camera type by default
     */
    @Override
    protected int getCameraType() {
        return -1;
    }


    @Nullable
    protected String getSection() {
        return null;
    }

    /**
     * Each child can override and provide some criteria for starting light show
     */
    boolean possibleLightShowByTone(@NonNull CUEData cueData, @Nullable String lightShowId) {
        //All tone triggers can have corresponding light show
        return true;
    }

    /**
     * Light show fragment by default does not require tones
     *
     * @return false
     */
    @Override
    protected boolean isToneRequired() {
        return false;
    }

    protected boolean isUiBlocked() {
        return false;
    }

    protected void onLightShowCanceled(Boolean completion) {
        // Does nothing unless a show is running, so repeated cancels or a cancel after a normal
        // end have no effect.
        if (mIsLightShowRunning) {
            if (completion) {
                // Only a completed cancel (back press) restarts the tone view model. onStop passes
                // false, so leaving the screen does not restart it.
                mToneViewModel.start();
            }
            releaseLightShow();

            mIsLightShowRunning = false;

            if (mListener != null) {
                mListener.onLightShowCanceled(completion);
            }
        }
    }

    protected void onLightShowEnded(LightShow lightShowData) {
        // The running observer may report false more than once; this check keeps the end handling
        // from running twice.
        if (!mIsLightShowRunning) {
            //Was already ended
            return;
        }

        // The tone id must be read before releaseLightShow(), which sets mTone to null. Listeners
        // are told before the release runs.
        mFinishedToneId = mTone.getId();
        mIsLightShowRunning = false;

        if (mListener != null) {
            mListener.onLightShowEnded();
        }

        releaseLightShow();
    }

    protected void onLightShowStarted(LightShow lightShowData) {
        // Guards against repeated "running" emissions that would log analytics and notify the
        // listener twice.
        if (mIsLightShowRunning) {
            return;
        }

        //Save cue tone
        CUETone cueTone = getTone();

        mIsLightShowRunning = true;


        if (mListener != null) {
            mListener.onLightShowStarted(cueTone);
        }

        // Demo tones are logged under a separate event name, with the trigger as a parameter.
        Analytics.logEvent(
                requireContext(),
                new AnalyticsEvent.EventBuilder(cueTone.isDemo() ? "light_show_demo" : "light_show")
                        .put("trigger", cueTone.getTrigger())
                        .build());
    }

    @CallSuper
    @Override
    public void onStop() {
        onLightShowCanceled(false);
        mLightShowsObserver.onChanged(null);
        super.onStop();
    }

    @CallSuper
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view.findViewById(R.id.light_show_root);
        mCameraOverlay = view.findViewById(R.id.light_show_camera_overlay);
        mLightShowBackground = view.findViewById(R.id.light_show_color_background);
        mLightShowImageForeground = view.findViewById(R.id.light_show_image_foreground);
    }

    /**
     * Each type code must match the class it is cast to, or the cast throws. Unknown types return
     * false so subclasses can handle them after calling super.
     */
    protected boolean processRequest(LightShowRequest request) {
        switch (request.type) {
            case 7:
                processColorRequest((ColorRequest) request);
                return true;
            case 8:
                processImageRequest((ImageRequest) request);
                return true;
            case 6:
                processLinkRequest((LinkRequest) request);
                return true;
            case 9:
                processPlayRequest((PlayRequest) request);
                return true;
            case 10:
                processPrefetchRequest((PrefetchRequest) request);
                return true;
            case 5:
                processVibrateRequest((VibrateRequest) request);
                return true;
            case 1:
                processTorchRequest((TorchRequest) request);
                return true;
            case 2:
                processStrobeRequest((StrobeRequest) request);
                return true;
            case 3:
                processToneRequest((ToneRequest) request);
                return true;
            case 4:
                processTriggerRequest((TriggerRequest) request);
                return true;
        }
        return false;
    }

    /**
     * -----------------------
     * MARK: LightShowRunning
     * -----------------------
     */


    protected void releaseLightShow() {
        mTone = null;
        mLightShowViewModel.clear();
        // Sound still waiting for its download belongs to the show being released.
        mDelayedPlayback.clear();
        releaseMediaPlayer();
        getCameraController().reset();
        mLightShowBackground.setBackgroundColor(mPrimaryColor);
        mLightShowImageForeground.setImageResource(0);
        startToneListening();
    }

    protected void onToneHandled(CUETone tone) {

    }


    public void triggerTone(@Nullable CUETone tone) {
        // Stored before processing so that getTone(), the light show observer and
        // onLightShowStarted() can see the tone, even if this trigger is ignored.
        mTone = tone;

        gotTrigger(mTone);
    }


}
