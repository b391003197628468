/*
 * Drives a light-show screen that switches between a listening state and a running show, following
 * the base class's lifecycle callbacks. The listening state shows the banner, the directions and
 * the section bottom sheet. While tone listening is paused, the user can record video or take a
 * photo through the base class's camera controller. A score request submits through
 * ScoreViewModel, whose score and form LiveData are observed from that request until the show is
 * released. A winning result kept in mScoreResult makes onLightShowEnded show a contact form, and
 * the form's submission result then releases the show.
 */
package com.selrodor.live.fragments;

import widget.RecordingTouchHandler;
import widget.SectionsAdapter;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import content.SectionStore;
import app.cue.content.SelfieCamUtils;
import review.ReviewController;

import lightshow.LightShowRequest;
import requests.ScoreRequest;

import com.airbnb.lottie.LottieAnimationView;
import com.selrodor.live.CUEController;
import com.selrodor.live.DrawableIds;
import com.selrodor.live.LiveFlags;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.viewmodel.ScoreViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import camera.CameraController;

import concurrency.AppExecutors;

import views.ViewUtils;

/**
 * View fields below are looked up in onViewCreated and are null before it, so the methods that
 * touch them expect a created view.
 */
@Keep
public class CUELightShowFragment extends BaseLightShowFragment {
  private static final String TAG = "CUELightShowFragment";
  private static final boolean DEBUG = false;
  private static final String VERSION_UNAVAILABLE = "UNAVAILABLE";

  //Minimum recording length in milliseconds before a recording is stopped
  private static final int MIN_RECORDING_TIME = 1500;
  /**
   * Request code used only when permissions are requested through the fragment itself.
   */
  private static final int REQUEST_PERMISSIONS = 4;
  /**
   * Checked in prepareRecording, so storage access is confirmed before the screen enters recording
   * mode.
   */
  private static final String[] SAVE_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
  /**
   * Checked later, in startRecording, right before the camera starts writing a file.
   */
  private static final String[] RECORDING_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

  private View mContentContainer;
  private RecyclerView mSectionsList;
  private SectionsAdapter mSectionsAdapter;
  private TextView mSectionsTitle;
  private View mSectionsSelector;
  private BottomSheetBehavior mSectionsBehavior;


  /**
   * Wall-clock time in ms at which the camera started writing; stopRecording subtracts it from the
   * current time to enforce the minimum length.
   */
  private long mRecodingTime;
  /**
   * Set only by setRecordingEnabled; it is reported through isUiBlocked and makes stopRecording a
   * no-op outside a session.
   */
  private boolean mIsRecording;
  /**
   * Latest data from onCUEDataUpdate; while it is null, hasSectionsSelector reports no selector.
   */
  private CUEData mCueData;
  private View mCameraOverlay;
  private LottieAnimationView mRecButton;

  /**
   * showRecodingDone adds this listener and the listener removes itself on end, so it runs once
   * per save animation and leaves the button on the recording animation at frame 0.
   */
  private final Animator.AnimatorListener mRecButtonAnimationListener = new Animator.AnimatorListener() {
    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
      mRecButton.setAnimation(DrawableIds.cue_recording_button);
      mRecButton.setFrame(0);
      mRecButton.removeAnimatorListener(this);
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
  };
  private EditText mFormEmail;
  private EditText mFormPhone;
  private EditText mFormFullname;
  private TextView mSubmitForm;

  private TextInputLayout mFormEmailLayout;
  private TextInputLayout mFormPhoneLayout;
  private TextInputLayout mFormFullnameLayout;

  private View mFormView;
  private ViewStub mFormStub;
  private View mIconContainer;

  private ImageView mLightShowImageBackground;
  private ImageView mLightShowImageForeground;
  private View mLightShowColorBackground;
  private TextView mLightShowDirectionsLabel;

  private ScoreViewModel mScoreViewModel;
  private ReviewController mReviewController;
  private ScoreRepository.Results mScoreResult;
  /**
   * Type of the latest request seen by processRequest, reset to 0 on cancel; onLightShowEnded
   * hands it to ReviewController.
   */
  private int mLastFlashRequest = 0;

  /**
   * Only a winning result is kept. Null or losing results, and one handed over while the observers
   * attach, leave any earlier winner in place; onLightShowCanceled and releaseLightShow clear it.
   */
  private final Observer<ScoreRepository.Results> mWinnerObserver = new Observer<ScoreRepository.Results>() {
    @Override
    public void onChanged(ScoreRepository.Results result) {
      if (result == null || !result.isWinner() || mRegisteringScoreObservers) {
        return;
      }
      mScoreResult = result;
    }
  };

  /**
   * Last form result from the view model; releaseLightShow resets it to false.
   */
  private boolean mSubmitted;
  /**
   * Null, and a result handed over while the observers attach, is ignored. A true result, or a
   * false one when no form was ever inflated, releases the light show. A false result with a form
   * keeps the form up so the user can submit again.
   */
  private final Observer<Boolean> mFormDataObserver = new Observer<Boolean>() {
    @Override
    public void onChanged(Boolean formSubmitted) {
      if (formSubmitted == null || mRegisteringScoreObservers) {
        return;
      }
      mSubmitted = formSubmitted;
      if (mSubmitted) {
        releaseLightShow();
      } else {
        if (mSubmitForm != null) {
          //Enable button to try again
          mSubmitForm.setEnabled(true);
        } else {
          releaseLightShow();
        }
      }
    }
  };
  private View mBanner;
  private TextView mWinnerMessage;
  private View mInstructions;
  private ViewStub mInstructionsStub;
  private View mInstructionsButton;

  @Keep
  public static CUELightShowFragment newInstance() {
    return new CUELightShowFragment();
  }

  /**
   * Both listeners are created once per fragment instance and reused for every press and every
   * photo.
   */
  private RecordingTouchHandler.RecordingListener recordingTouchListener = new RecordingCallback();
  private CameraController.PictureTakenListener onPictureTakenListener = new PictureTakenHandler();

  /**
   * True for a whole recording session, from prepareRecording until restoreToneListening runs.
   */
  @Override
  protected boolean isUiBlocked() {
    return mIsRecording;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.cue_fragment_light_show, container, false);
  }

  /**
   * Returns true only when every permission is already granted. Otherwise it starts a request,
   * through the fragment when useFragment is set or through the permission controller if not, and
   * returns false so the caller drops this attempt. For example, with CAMERA granted and
   * RECORD_AUDIO denied, both are requested and false comes back.
   */
  private boolean checkShouldShowPermissionsFragment(String[] permissions,
                                                     boolean useFragment) {
    final Context context = getActivity();
    if (context == null) {
      throw new IllegalStateException("Not attached to activity");
    }
    boolean hasPermissions = true;
    // The && short-circuits, so once one permission is denied the rest are not checked.
    for (String permission : permissions) {
      hasPermissions = hasPermissions &&
          (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    if (!hasPermissions) {
      if (useFragment) {
        requestPermissions(permissions, REQUEST_PERMISSIONS);
      } else {
        getPermissionController().requestPermissions(permissions);
      }
    } else {
      return true;
    }
    return false;
  }

  /**
   * Shows the listening UI only when show is true and no tone is held; any other case hides it
   * along with the section selector. The return on a detached fragment avoids touching views that
   * may be gone.
   */
  private void displayListeningLabelWithFadeTime(boolean show) {
    if (!isAdded()) return;

    // For example, show true while getTone still returns a tone takes the hiding branch.
    final boolean isVisible = getTone() == null && show;
    if (isVisible) {
      mBanner.setVisibility(View.VISIBLE);
      mIconContainer.setVisibility(View.VISIBLE);
      mInstructionsButton.setVisibility(View.VISIBLE);
      mLightShowDirectionsLabel.setVisibility(View.VISIBLE);
      // The directions animation runs only with the flag off; with it on, onViewCreated also
      // cancels the logo animation.
      if (!LiveFlags.enabled.get()) {

        final Animation animation = AnimationUtils.loadAnimation(requireContext(),
            R.anim.cue_ligthshow_direction_animation);
        mLightShowDirectionsLabel.startAnimation(animation);
      }
      setSectionSelectorVisibility(hasSectionsSelector());
    } else {
      mBanner.setVisibility(View.GONE);
      mIconContainer.setVisibility(View.GONE);
      mInstructionsButton.setVisibility(View.GONE);
      mLightShowDirectionsLabel.clearAnimation();
      mLightShowDirectionsLabel.setVisibility(View.GONE);
      setSectionSelectorVisibility(false);
    }
  }

  private boolean isInstructionsVisible() {
    return mInstructions != null && mInstructions.getVisibility() == View.VISIBLE;
  }

  /**
   * True only with data present, the selector flag on and a non-null sections array of at least
   * one entry.
   */
  public boolean hasSectionsSelector() {
    if (mCueData == null) return false;
    return mCueData.isSectionSelectorEnabled()
        && mCueData.getServices().getSections() != null
        && mCueData.getServices().getSections().length > 0;
  }

  /**
   * The view model comes from ViewModelProviders.of(this), so it is scoped to this fragment;
   * registering observers and onStart both need it to exist.
   */
  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mReviewController = new ReviewController(requireContext());
    mScoreViewModel = ViewModelProviders.of(this).get(ScoreViewModel.class);
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);


    mContentContainer = view.findViewById(R.id.cue_ls_content_container);
    mSectionsSelector = view.findViewById(R.id.cue_section_selector);
    mSectionsList = view.findViewById(R.id.cue_section_selector_list);

    mSectionsBehavior = BottomSheetBehavior.from(mSectionsSelector);
    // The chosen section is stored only when the adapter has a selection (index 0 or more); the
    // sheet collapses either way.
    view.findViewById(R.id.cue_section_selector_submit).setOnClickListener(v -> {
      int selectedIndex = mSectionsAdapter.getSelectedIndex();
      if (selectedIndex >= 0) {
        final String selectedSection = mSectionsAdapter.getItem(selectedIndex);
        SectionStore.get(requireContext()).setSection(selectedSection);
        setSectionTitleText(selectedSection);
      }
      mSectionsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    });


    mSectionsTitle = view.findViewById(R.id.cue_section_selector_title);
    // Any state other than expanded, dragging included, expands the sheet on a title tap.
    mSectionsTitle.setOnClickListener(v -> {
      int state = mSectionsBehavior.getState();
      if (state != BottomSheetBehavior.STATE_EXPANDED) {
        mSectionsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
      } else {
        mSectionsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
      }
    });

    // Keeps the title's arrow icon in step with the sheet; intermediate states leave the icon as
    // it was.
    mSectionsBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
      @Override
      public void onSlide(@NonNull View bottomSheet, float slideOffset) {
      }

      @Override
      public void onStateChanged(@NonNull View bottomSheet, int newState) {
        switch (newState) {
          case BottomSheetBehavior.STATE_COLLAPSED:
            setSectionsSelectorState(false);
            break;
          case BottomSheetBehavior.STATE_EXPANDED:
            setSectionsSelectorState(true);
            break;
        }
      }
    });


    mCameraOverlay = view.findViewById(R.id.light_show_camera_overlay);
    mRecButton = view.findViewById(R.id.light_show_record);
    // Touches on the record button go through RecordingTouchHandler, which calls the
    // RecordingCallback methods below.
    mRecButton.setOnTouchListener(new RecordingTouchHandler(recordingTouchListener));

    mIconContainer = view.findViewById(R.id.light_show_logo_container);

    mLightShowImageBackground = view.findViewById(R.id.light_show_image_background);
    mLightShowColorBackground = view.findViewById(R.id.light_show_color_background);
    mLightShowImageForeground = view.findViewById(R.id.light_show_image_foreground);

    mBanner = view.findViewById(R.id.light_show_home_banner);

    mFormStub = view.findViewById(R.id.light_show_winner_form);
    // A new view has its stubs not yet inflated.
    mFormView = null;
    mInstructions = null;

    mInstructionsButton = view.findViewById(R.id.cue_ls_instructions);
    mInstructionsButton.setOnClickListener(v -> setInstructionsVisible(true));

    mInstructionsStub = view.findViewById(R.id.cue_ls_instructions_view);

    mLightShowDirectionsLabel = view.findViewById(R.id.light_show_directions_label);

    if (LiveFlags.enabled.get()) {
      LottieAnimationView logoAnimation = view.findViewById(R.id.light_show_logo_animation);
      logoAnimation.cancelAnimation();
    }

    // The screen starts in the listening state; a held tone or a missing selector flag still hides
    // parts of it.
    displayListeningLabelWithFadeTime(true);
  }

  /**
   * Receives RecordingTouchHandler's events. prepareRecording puts the screen into recording mode,
   * and stopRecording or a finished photo ends it through restoreToneListening.
   */
  private class RecordingCallback implements RecordingTouchHandler.RecordingListener {

    /**
     * Deferred path for a recording shorter than the minimum: the file is published and listening
     * resumes once the delay ends.
     */
    private void restoreAfterRecording() {
      stopCameraRecording();
      restoreToneListening();
    }

    /**
     * Returns false, leaving the UI untouched, when the save permission is missing (a request is
     * then started) or the camera is not ready. Otherwise it hides the listening UI, pauses tone
     * listening and restarts the recording animation from a cancelled state.
     */
    @Override
    public boolean prepareRecording() {
      if (!checkShouldShowPermissionsFragment(SAVE_PERMISSIONS, true)) {
        return false;
      }
      if (!getCameraController().isReady()) {
        return false;
      }
      setRecordingEnabled(true);
      stopToneListening();
      mRecButton.cancelAnimation();
      mRecButton.setAnimation(DrawableIds.cue_recording_button);
      mRecButton.playAnimation();
      return true;
    }

    @Override
    public void startRecording() {
      // Missing camera or audio permission returns after starting a request, and a null output
      // file skips recording; in both cases mRecodingTime keeps its old value.
      if (!checkShouldShowPermissionsFragment(RECORDING_PERMISSIONS, true)) {
        return;
      }
      final File file = SelfieCamUtils.createOutputFile(requireContext(), ".mp4");
      if (file != null) {
        getCameraController().startRecording(file);
        mRecodingTime = System.currentTimeMillis();
      }
    }

    /**
     * The button stays disabled until the picture is handled; restoreToneListening re-enables it
     * through setRecordingEnabled(false).
     */
    @Override
    public void onTap() {
      mRecButton.setEnabled(false);
      getCameraController().takePicture(onPictureTakenListener);
    }

    /**
     * For example, a stop 600 ms after the start posts the restore 900 ms later (1500 - 600),
     * while a stop after 2000 ms restores at once. The save animation plays right away in both
     * cases.
     */
    @Override
    public void stopRecording() {
      if (!mIsRecording) return;
      //Short recordings keep running until the minimum recording time has passed
      final long recordingTime =
          System.currentTimeMillis() - mRecodingTime;
      if (recordingTime < MIN_RECORDING_TIME) {
        mRecButton.postDelayed(this::restoreAfterRecording, MIN_RECORDING_TIME - recordingTime);
      } else {
        stopCameraRecording();
        restoreToneListening();
      }
      showRecodingDone();
    }
  }

  private class PictureTakenHandler implements CameraController.PictureTakenListener {

    /**
     * Runs on the background executor: it writes the bytes with the given rotation and adds them
     * to the gallery only when the save returned a result.
     */
    private static void savePicture(Context context, byte[] data, int rotation) {
      final SelfieCamUtils.PhotoResult photo = SelfieCamUtils
          .savePhotoBytes(context, data, rotation, false);
      if (photo != null) {
        SelfieCamUtils.saveToGallery(context, photo.getUri(), "", "");
      }
    }

    @Override
    public void onShutter() {
    }

    @Override
    public void onPictureTaken(byte[] data, int rotation) {
      // A picture arriving after the fragment is detached is dropped and no UI is restored.
      if (!isAdded()) return;
      // The context is taken on the calling thread so the background task does not call
      // requireContext after a detach.
      final Context context = requireContext();
      AppExecutors.getInstance().getBackgroundExecutor()
          .execute(() -> savePicture(context, data, rotation));
      getCameraController().startPreview();
      showRecodingDone();
      restoreToneListening();
    }
  }

  /**
   * True hides the logo, camera overlay, listening UI, images and color background for the camera
   * view. False restores them and re-enables the record button, but shows the listening label only
   * when no show is running. The flag is set last, after all view changes.
   */
  private void setRecordingEnabled(boolean enabled) {
    if (enabled) {
      mIconContainer.animate()
          .alpha(0)
          .start();
      mCameraOverlay.setVisibility(View.GONE);
      displayListeningLabelWithFadeTime(false); //Do not show instructions
      ViewUtils.setVisibleAnimated(mLightShowImageForeground, false);
      ViewUtils.setVisibleAnimated(mLightShowImageBackground, false);
      mLightShowColorBackground.setVisibility(View.GONE);
    } else {
      mIconContainer.animate()
          .alpha(1)
          .start();
      mCameraOverlay.setVisibility(View.VISIBLE);
      if (!isRunning()) {
        displayListeningLabelWithFadeTime(true); //Show instructions
      }
      ViewUtils.setVisibleAnimated(mLightShowImageForeground, true);
      ViewUtils.setVisibleAnimated(mLightShowImageBackground, true);
      mLightShowColorBackground.setVisibility(View.VISIBLE);
      mRecButton.setEnabled(true);
    }
    mIsRecording = enabled;
  }

  /**
   * Nothing happens when the controller reports no recording uri; otherwise the file at that path
   * goes into the media store under "video" plus the current ms, then is scanned.
   */
  private void stopCameraRecording() {
    final Uri uri = getCameraController().getRecordingUri();
    if (uri == null) return;
    SelfieCamUtils.saveVideoToMediaStore(requireContext(), uri.getPath(), "video" + System.currentTimeMillis());
    SelfieCamUtils.scanMedia(requireContext(), uri.getPath());
  }

  /**
   * Plays the save animation; mRecButtonAnimationListener swaps back to the recording animation
   * when it ends.
   */
  private void showRecodingDone() {
    mRecButton.cancelAnimation();
    mRecButton.addAnimatorListener(mRecButtonAnimationListener);
    mRecButton.setAnimation(DrawableIds.cue_recording_save);
    mRecButton.playAnimation();
  }

  /**
   * Tone listening restarts before the UI leaves recording mode.
   */
  private void restoreToneListening() {
    startToneListening();
    setRecordingEnabled(false);
  }

  /**
   * Fixed answers to the base class's camera and capture capability queries.
   */
  @Override
  protected int getCameraType() {
    return -1;
  }

  @Override
  protected boolean isCaptureEnabled() {
    return true;
  }

  @Override
  protected boolean hasRecorder() {
    return true;
  }

  @Override
  protected boolean hasAutoFocus() {
    return true;
  }

  /**
   * Puts the screen back in the listening state with the default background and no foreground or
   * color layer; onResume, cancel and release all call it.
   */
  private void resetListeningState() {
    displayListeningLabelWithFadeTime(true);
    mLightShowImageBackground
        .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.cue_nmbg));
    ViewUtils.setVisibleAnimated(mLightShowImageForeground, false);
    mLightShowColorBackground.setVisibility(View.GONE);
    // Runs after the label call, so the selector shows whenever enabled, even when a held tone
    // kept the listening label hidden.
    setSectionSelectorVisibility(hasSectionsSelector());
  }

  /**
   * The request type and winner are cleared before the base handles the cancel; the tone is
   * cleared last.
   */
  @Override
  protected void onLightShowCanceled(@Nullable Boolean outOfRange) {
    mLastFlashRequest = 0;
    mScoreResult = null;
    resetListeningState();
    super.onLightShowCanceled(outOfRange);
    clearTone();
  }


  /**
   * Records the request type first, even when the base handles the request. Only type 11 is
   * handled here, cast to ScoreRequest: observers attach before the submit so its results reach
   * them. Any other unhandled type returns false.
   */
  @Override
  @SuppressLint("SwitchIntDef")
  protected boolean processRequest(LightShowRequest lightShowRequest) {
    mLastFlashRequest = lightShowRequest.type;
    if (super.processRequest(lightShowRequest)) return true;
    switch (lightShowRequest.type) {
      case 11:
        registerScoreObserver();
        processScoreRequest((ScoreRequest) lightShowRequest);
        return true;
      default:
        return false;
    }
  }

  /**
   * finishWithTone is true only when getFinishedToneId returns 0; the request's value is submitted
   * with the current data and the show's service.
   */
  private void processScoreRequest(ScoreRequest request) {
    final boolean finishWithTone = getFinishedToneId() == 0;
    mScoreViewModel
        .submitLightShow(mCueData, getLightShow().getService(),
            finishWithTone, request.value);
  }

  /**
   * True while the observers attach: the view model hands them its last results at once, and those
   * belong to an earlier show or form.
   */
  private boolean mRegisteringScoreObservers;

  /**
   * Runs for every score request and again when onLightShowEnded shows a winner's form after the
   * base release detached the observers.
   */
  private void registerScoreObserver() {
    mRegisteringScoreObservers = true;
    LiveDataUtils.reObserve(mScoreViewModel.getScoreResult(), this, mWinnerObserver);
    LiveDataUtils.reObserve(mScoreViewModel.getFormResult(), this, mFormDataObserver);
    mRegisteringScoreObservers = false;
  }

  /**
   * After this, score and form results are ignored until the next registration.
   */
  private void unregisterScoreObserver() {
    mScoreViewModel.getScoreResult().removeObserver(mWinnerObserver);
    mScoreViewModel.getFormResult().removeObserver(mFormDataObserver);
  }

  /**
   * Runs the base release first, then detaches the observers and hides the form. The form view is
   * kept so a later winner reuses it, while the winner and submitted state reset.
   */
  @Override
  protected void releaseLightShow() {
    super.releaseLightShow();
    unregisterScoreObserver();
    if (mFormView != null) {
      mFormView.setVisibility(View.GONE);
    }
    mScoreResult = null;
    mSubmitted = false;
    resetListeningState();
  }

  /**
   * Each start puts the controller back in its default mode.
   */
  @Override
  public void onStart() {
    super.onStart();
    getCueControllerHolder().setMode(CUEController.MODE_DEFAULT);
    // The score handler starts anew on every start, dropping what an earlier one still had queued.
    mScoreViewModel.startHandler();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Every resume returns to the listening state, whatever was shown before.
    resetListeningState();
  }

  /**
   * The winner is copied before the base call because that call clears mScoreResult.
   */
  @Override
  protected void onLightShowEnded(LightShow lightShow) {
    // The base releases the show, which clears the winner and stops observing the score results.
    final ScoreRepository.Results scoreResult = mScoreResult;
    super.onLightShowEnded(lightShow);
    if (scoreResult != null && scoreResult.isWinner()) {
      // Observers attach again so the form's submission result reaches mFormDataObserver.
      registerScoreObserver();
      // The stub is inflated once; a later winner gets the same form shown again.
      if (mFormView == null) {
        mFormView = mFormStub.inflate();
      }
      mFormView.setVisibility(View.VISIBLE);
      // Field lookups repeat on every winner; with a reused form they find the same views, and the
      // submit button is re-enabled.
      mFormFullname = mFormView.findViewById(R.id.cue_trivia_form_fullname);
      mFormEmail = mFormView.findViewById(R.id.cue_trivia_form_email);
      mFormPhone = mFormView.findViewById(R.id.cue_trivia_form_phone);
      mSubmitForm = mFormView.findViewById(R.id.cue_trivia_form_submit);
      mSubmitForm.setEnabled(true);

      mFormFullnameLayout = mFormView.findViewById(R.id.cue_trivia_form_fullname_layout);
      mFormEmailLayout = mFormView.findViewById(R.id.cue_trivia_form_email_layout);
      mFormPhoneLayout = mFormView.findViewById(R.id.cue_trivia_form_phone_layout);
      mWinnerMessage = mFormView.findViewById(R.id.cue_lightshow_winner_message);
      final String winnerMessage = lightShow.getWinnerMessage();
      if (!TextUtils.isEmpty(winnerMessage)) {
        mWinnerMessage.setText(winnerMessage);
        mWinnerMessage.setVisibility(View.VISIBLE);
      } else {
        // An empty message leaves the view invisible rather than gone, so it keeps its space in
        // the form.
        mWinnerMessage.setVisibility(View.INVISIBLE);
      }
      mSubmitForm.setOnClickListener((v) -> submitForm());
    } else {
      // Without a winner, a review is offered only when ReviewController agrees for the last
      // request type and the finished tone id is not -2.
      if (mReviewController.shouldShowReview(mLastFlashRequest, mCueData) &&
          getFinishedToneId() != -2) {
        mReviewController.showReview(requireActivity(), getFinishedToneId());
      }
    }
    clearTone();
  }

  /**
   * Hides the logo, instructions and listening UI once the base has started the show.
   */
  @Override
  protected void onLightShowStarted(LightShow lightShow) {
    super.onLightShowStarted(lightShow);
    mIconContainer.setVisibility(View.GONE);
    setInstructionsVisible(false);
    displayListeningLabelWithFadeTime(false); //Do not show instructions
  }

  /**
   * The demo trigger comes from the data when it is non-empty and from the string resource
   * otherwise; only an exact match is rejected before the base decides.
   */
  @Override
  boolean possibleLightShowByTone(CUEData cueData, String trigger) {
    //The demo trigger light show is never treated as a possible light show
    final List<String> demoTriggers =
        cueData != null && !TextUtils.isEmpty(cueData.getDemoTriggerLightShow())
            ? Collections.singletonList(cueData.getDemoTriggerLightShow())
            : Collections.singletonList(getResources().getString(R.string.cue_demo_ls_trigger_03));

    if (demoTriggers.contains(trigger)) {
      return false;
    }
    return super.possibleLightShowByTone(cueData, trigger);
  }

  /**
   * Reads the stored section; callers here check it for null or empty before use.
   */
  @Override
  protected String getSection() {
    return SectionStore.get(requireContext()).getSection();
  }

  /**
   * A handled tone hides the logo and listening UI; resetListeningState later brings them back.
   */
  @Override
  protected void onToneHandled(CUETone cueTone) {
    mIconContainer.setVisibility(View.GONE);
    displayListeningLabelWithFadeTime(false); //Do not show instructions
  }

  /**
   * Data is stored before the selector is set up, so hasSectionsSelector sees the new flags. With
   * the selector disabled, the stored section is set to null and the sheet hidden.
   */
  @Override
  protected void onCUEDataUpdate(CUEData cueData) {
    super.onCUEDataUpdate(cueData);
    mCueData = cueData;

    if (cueData.isSectionSelectorEnabled()) {
      final String[] sections = cueData.getServices().getSections();
      setupSectionSelector(sections);
    } else {
      SectionStore.get(requireContext()).setSection(null);
      setupSectionSelector(null);
    }
    setDirectionsTextView(cueData);
  }

  /**
   * Custom directions replace the label text only when non-null; otherwise the layout's own text
   * stays.
   */
  private void setDirectionsTextView(@NonNull CUEData data) {
    String customDirections = data.getDirections();
    if (customDirections != null) {
      mLightShowDirectionsLabel.setText(customDirections);
    }

    String[] allowedVersions = data.getVersions();
    if (allowedVersions == null) return;

    for (String allowedVersion : allowedVersions) {
      if (allowedVersion.equalsIgnoreCase(VERSION_UNAVAILABLE)) {
        break;
      }
    }
  }

  /**
   * Showing the sheet pads the content's bottom by the title height so the collapsed sheet does
   * not cover it. The title updates only when a section is stored.
   */
  private void setSectionSelectorVisibility(boolean show) {
    if (show) {
      mSectionsSelector.setVisibility(View.VISIBLE);
      mContentContainer.setPadding(0, 0, 0,
          getResources().getDimensionPixelSize(R.dimen.cue_section_selector_title_height));
      final String section = getSection();
      if (section != null) {
        setSectionTitleText(section);
      }
    } else {
      mSectionsSelector.setVisibility(View.GONE);
      mContentContainer.setPadding(0, 0, 0, 0);
    }
  }

  /**
   * Explicit bounds are needed because setCompoundDrawables draws using the drawable's own bounds.
   */
  private void setSectionsSelectorState(boolean open) {
    final Drawable drawable;
    if (open) {
      drawable = ContextCompat.getDrawable(requireContext(), R.drawable.cue_ic_collapse_arrow);
    } else {
      drawable = ContextCompat.getDrawable(requireContext(), R.drawable.cue_ic_expand_arrow);
    }
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    mSectionsTitle.setCompoundDrawables(null, null, drawable, null);
  }

  /**
   * The section name is formatted into the title template string.
   */
  private void setSectionTitleText(String section) {
    final String titleText = getResources()
        .getString(R.string.cue_section_selector_title_section_template, section);
    mSectionsTitle.setText(titleText);
  }


  /**
   * A null or empty list hides the sheet and keeps the old adapter. Otherwise a new adapter is
   * built and the stored section, when non-empty, is selected and scrolled to. A stored section
   * missing from the list gives index -1, which is passed on as is.
   */
  private void setupSectionSelector(String[] sections) {
    if (sections == null || sections.length == 0) {
      setSectionSelectorVisibility(false);
      return;
    }

    setSectionSelectorVisibility(true);

    final Context context = requireContext();
    // The layout manager is set here only once; the layout names one too, so a list re-created
    // from the back stack has one. The adapter is replaced on every call.
    if (mSectionsAdapter == null) {
      final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
      mSectionsList.setLayoutManager(layoutManager);
    }
    mSectionsAdapter = new SectionsAdapter(context, sections);
    mSectionsList.setAdapter(mSectionsAdapter);
    final String section = getSection();
    if (!TextUtils.isEmpty(section)) {
      final int idx = Arrays.asList(sections).indexOf(section);
      mSectionsList.scrollToPosition(idx);
      mSectionsAdapter.setSelectedIndex(idx);
    }
  }

  /**
   * The stub is inflated on the first show only; hiding before that does nothing. The action bar
   * mode is off while instructions are visible.
   */
  private void setInstructionsVisible(boolean show) {
    if (show) {
      if (mInstructions == null) {
        mInstructions = mInstructionsStub.inflate();
      }
      mInstructionsButton.setVisibility(View.GONE);
      mInstructions.setVisibility(View.VISIBLE);
      setActionBarMode(false);
    } else if (mInstructions != null) {
      mInstructionsButton.setVisibility(View.VISIBLE);
      mInstructions.setVisibility(View.GONE);
      setActionBarMode(true);
    }
  }

  /**
   * Back is consumed in this order: open instructions, then a running show (cancelled with
   * outOfRange true), then a sheet not collapsed. Anything else goes to the base.
   */
  @Override
  public boolean onBackPressed() {
    if (isInstructionsVisible()) {
      setInstructionsVisible(false);
      return true;
    }
    if (isRunning()) {
      onLightShowCanceled(true);
      return true;
    }
    if (hasSectionsSelector() && mSectionsBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
      mSectionsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
      return true;
    }
    if (hasSectionsSelector() && mSectionsBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
      mSectionsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
      return true;
    }
    return super.onBackPressed();
  }

  /**
   * All three fields are checked on every press so each shows its own error at once: name
   * non-empty, email matching Patterns.EMAIL_ADDRESS, phone matching Patterns.PHONE. For example,
   * an empty phone sets the phone error and nothing is sent.
   */
  private void submitForm() {
    final String fullname = mFormFullname.getText().toString();
    final String email = mFormEmail.getText().toString();
    final String phone = mFormPhone.getText().toString();
    boolean allOk = true;
    if (TextUtils.isEmpty(fullname)) {
      allOk = false;
      mFormFullnameLayout.setError(getText(R.string.trivia_form_fullname_error));
    } else {
      // Clearing the error and turning error display off removes a message left from an earlier
      // attempt.
      mFormFullnameLayout.setError(null);
      mFormFullnameLayout.setErrorEnabled(false);
    }
    if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      allOk = false;
      mFormEmailLayout.setError(getText(R.string.trivia_form_email_error));
    } else {
      mFormEmailLayout.setError(null);
      mFormEmailLayout.setErrorEnabled(false);
    }
    if (TextUtils.isEmpty(phone) || !Patterns.PHONE.matcher(phone).matches()) {
      allOk = false;
      mFormPhoneLayout.setError(getText(R.string.trivia_form_phone_error));
    } else {
      mFormPhoneLayout.setError(null);
      mFormPhoneLayout.setErrorEnabled(false);
    }
    // The button stays disabled until mFormDataObserver gets a result; a false result re-enables
    // it.
    if (allOk) {
      mScoreViewModel.submitForm(getLightShow().getService(), fullname, email, phone);
      mSubmitForm.setEnabled(false);
    }
  }

  @Override
  protected int getTitle() {
    return R.string.cue_app_name;
  }

  @Override
  public void onDetach() {
    // The score handler stops before the base class detaches.
    mScoreViewModel.stopHandler();
    super.onDetach();
  }
}
