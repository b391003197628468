/*
 * Runs a timed selfie capture, then lets the user pick an overlay filter and save or share the
 * photo. When CUE data arrives, the first selfie cam matching the tone shows a countdown, and a
 * PictureCountDownTimer takes the picture when it ends. The image bytes are uploaded through
 * MediaViewModel; its upload, save and link results come back to the three observers. Edit mode
 * then shows the photo and slides in a lazily inflated filter strip. The fields selfiePhoto,
 * mLastUsedSource, mForwardingEnabled and mLeftToShare carry state between these callbacks.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.selrodor.live.R;
import com.selrodor.live.SelfieCamListener;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.selfiecam.Filter;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.view.AutoFitTextureView;
import com.selrodor.live.viewmodel.MediaViewModel;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.snackbar.Snackbar;

import app.cue.content.CueResourcesUtils;
import app.cue.content.SelfieCamUtils;
import app.cue.content.TriggerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import camera.CameraController;

@Keep
public final class CUESelfieCamFragment extends BaseCueFragment
		implements CameraController.PictureTakenListener, ShareOptionsDialog.Listener {

	private static final String TAG = "CUESelfieCamFragment";
	private final static boolean DEBUG = false;

	/**
	 * Countdown length in milliseconds used after a retake, before the next picture is taken.
	 */
	private final static int RETAKE_PREPARE_DURATION = 5000;
	/**
	 * Tick interval in milliseconds, short enough for the tenths-of-a-second display to update
	 * smoothly.
	 */
	private static final int COUNT_DOWN_INTERVAL = 25;
	private static final int CAMERA_ASPECT_RATION_WIDTH = 4;
	private static final int CAMERA_ASPECT_RATION_HEIGHT = 5;
	private static final String SHARE_OPTION_DIALOG_TAG = "tag:share_options";
	private static final String PICTURE_TYPE_SHARE = "share";
	private static final String PICTURE_TYPE_SAVE = "save";
	private static final int SHUTTER_ANIMATION_DURATION = 1000;
	private static final long TRANSITION_DURATION = 300L;

	private static final int REQUEST_PERMISSIONS = 4;
	private static final int REQUEST_SHARE = 5;
	private static final String[] SAVE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	public static final Companion companion = new Companion();

	public static final @Keep CUESelfieCamFragment newInstance(CUETone cueTone) {
		return companion.newInstance(cueTone);
	}

	private SelfieCamListener mListener;
	private CountDownTimer mCountDownTimer;
	/**
	 * Posts the delayed countdown start; onStop clears its pending work.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private AutoFitTextureView cameraView;
	/**
	 * Package-private so PictureCountDownTimer can update and hide it.
	 */
	TextView mCountDownView;
	private TextView mTitleView;
	private View mRootContainer;
	private View mCameraLayout;
	private SimpleDraweeView mBottomImageView;
	private ViewStub mFiltersStub;
	private View mFiltersLayout;
	private SimpleDraweeView filterImage;
	private View shutterView;
	private RecyclerView filtersList;
	private SnapHelper filtersSnapHelper;
	private SimpleDraweeView selfieImage;
	/**
	 * Holds the five save, retake and share controls so they can be enabled or disabled together.
	 */
	private final List<View> filterLayoutControls = new ArrayList<>(5);
	/**
	 * Non-null while a captured photo is shown; takePicture ignores calls while it is set.
	 */
	private SelfieCamUtils.PhotoResult selfiePhoto;
	/**
	 * Last saved or shared file URI.
	 */
	private Uri mResult;
	/**
	 * Set once a share link result arrives; onResume uses it to decide whether to open the
	 * forwarding URL.
	 */
	private boolean mForwardingEnabled;

	private MediaViewModel mSelfieCamViewModel;
	private String mShareText;

	/**
	 * URL or resource name of the filter currently shown over the photo; it is sent along when the
	 * picture is saved or shared.
	 */
	private String mLastUsedSource;

	private SelfieCam mSelfieCam;

	/**
	 * Set in onStop and cleared at the end of onResume, so forwarding only happens when returning
	 * from another screen.
	 */
	private boolean mLeftToShare;
	private FiltersAdapter filtersAdapter;

	/**
	 * Returns true only when every permission is already granted; otherwise it starts a request
	 * and returns false. Callers must stop and wait for the grant. The flag picks the system
	 * dialog or the base class's permission controller.
	 */
	private boolean checkShouldShowPermissionsFragment(String[] permissions, boolean trySystemPermissionDialog) {
		Activity activity = getActivity();
		if (activity == null) {
			throw new IllegalStateException("Not attached to activity");
		}

		boolean missed = false;

		for (String permission : permissions) {
			// Uses |= so one missing permission is enough to mark the whole set as missing.
			missed |= activity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
		}

		if (missed) {
			if (trySystemPermissionDialog) {
				requestPermissions(permissions, REQUEST_PERMISSIONS);
			} else {
				getPermissionController().requestPermissions(permissions);
			}
			return false;
		}
		return true;
	}

	/**
	 * Receives the result of uploadImage, so each upload leads to onPhotoReady.
	 */
	private final Observer<SelfieCamUtils.PhotoResult> mPhotoObserver = photo -> {
		if (photo == null) {
			return;
		}
		onPhotoReady(photo);
	};

	/**
	 * Fires after shareVia requests a link; it only arms forwarding, and the actual forward waits
	 * for onResume.
	 */
	private final Observer<String> mShareObserver = link -> {
		if (link == null) {
			return;
		}

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		mForwardingEnabled = true;
	};

	/**
	 * Handles saveMedia results. The pair holds the request type, share or save, and the produced
	 * image URI; a missing part is logged and dropped.
	 */
	private final Observer<Pair<String, Uri>> mPictureObserver = pair -> {
		if (pair == null) {
			return;
		}

		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		final String type = pair.first;
		if (type == null) {
			Analytics.logError(requireContext(), "Selfiecam: No type is defined");
			return;
		}

		Uri image = pair.second;
		if (image == null) {
			Analytics.logError(requireContext(), "Selfiecam: No picture created");
			return;
		}

		if (Objects.equals(type, PICTURE_TYPE_SHARE)) {

			// Demo tones share directly; other tones first offer the share options dialog, which
			// answers through onShareOptionSelected.
			if (getTone().isDemo()) {
				shareVia(image);
			} else {
				getChildFragmentManager()
						.beginTransaction()
						.add(ShareOptionsDialog.Companion.newInstance(image, mShareText), SHARE_OPTION_DIALOG_TAG)
						.commit();
			}

		} else if (Objects.equals(type, PICTURE_TYPE_SAVE)) {

			// A null result from saveToGallery is shown as the generic error message.
			mResult = SelfieCamUtils.saveToGallery(activity, image, "", mSelfieCam != null ? mSelfieCam.getShareText() : null);
			displayPictureSavedMessage(mResult);

		}

	};

	/**
	 * Tells the user whether the picture was saved and offers to open the saved picture.
	 */
	private void displayPictureSavedMessage(@Nullable Uri imageUri) {

		if (imageUri == null) {
			Snackbar.make(mRootContainer, getString(R.string.cue_generic_error_message), Snackbar.LENGTH_SHORT).show();
		} else {
			Snackbar.make(mRootContainer, getString(R.string.selfie_cam_open_saved_message), Snackbar.LENGTH_LONG)
					.setAction(R.string.selfie_cam_open_saved_picture, view -> {
						SelfieCamUtils.INSTANCE.openInViewer(mRootContainer.getContext(), imageUri);
					})
					.show();
		}
	}

	private void displayPictureSentToVideoBoardMessage() {
		Snackbar.make(mRootContainer, getString(R.string.selfie_cam_share_to_video_board_message), Snackbar.LENGTH_LONG)
				.show();
	}

	/**
	 * Clears the forwarding flag before any check, so a link result forwards at most once. With no
	 * title and no body the URL opens at once; otherwise a dialog asks first.
	 */
	private void forwardTo() {
		SelfieCam selfieCam = mSelfieCam;
		if (selfieCam == null) {
			return;
		}

		mForwardingEnabled = false;

		final String url = selfieCam.getForwardingURL();
		if (url == null) {
			return;
		}

		if (TextUtils.isEmpty(url)) {
			return;
		}

		String title = selfieCam.getForwardingTitle();
		String description = selfieCam.getForwardingBody();

		if (TextUtils.isEmpty(title) && TextUtils.isEmpty(description)) {
			SelfieCamUtils.INSTANCE.openUrl(requireContext(), url);
			return;
		}

		new AlertDialog.Builder(requireContext())
				.setTitle(title)
				.setMessage(description)
				.setPositiveButton(R.string.selfie_cam_forwarding_dialog_open, (dialog, which) -> {
					SelfieCamUtils.INSTANCE.openUrl(requireContext(), url);
				})
				.show();

	}

	/**
	 * Pops back to and including the first back stack entry, clearing the parent's whole stack; it
	 * needs at least one entry there.
	 */
	private void goBack() {
		final FragmentManager fragmentManager = getParentFragmentManager();
		final FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);
		fragmentManager.popBackStack(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Runs the pop at once instead of on the next frame.
		fragmentManager.executePendingTransactions();
	}

	/**
	 * Inflates the filter controls on first use only; later calls return at once because
	 * mFiltersLayout is kept.
	 */
	private void inflateFiltersLayout() {
		if (!isAdded()) {
			return;
		}
		if (mFiltersLayout != null) {
			return;
		}

		final Context context = requireContext();
		mFiltersLayout = mFiltersStub.inflate();

		// Starts transparent; onCameraTransitionFinished fades it in.
		mFiltersLayout.setAlpha(0.0f);
		filtersList = mFiltersLayout.findViewById(R.id.selfie_cam_filters_recycler_view);
		View.OnClickListener saveListener = v -> savePicture();
		final View saveIcon = mFiltersLayout.findViewById(R.id.selfie_cam_filters_save_icon);
		saveIcon.setOnClickListener(saveListener);
		final View saveText = mFiltersLayout.findViewById(R.id.selfie_cam_filters_save_text);
		saveText.setOnClickListener(saveListener);
		View.OnClickListener retakeListener = v -> retakePhoto();
		final View retakeIcon = mFiltersLayout.findViewById(R.id.selfie_cam_filters_retake_icon);
		retakeIcon.setOnClickListener(retakeListener);
		final View retakeText = mFiltersLayout.findViewById(R.id.selfie_cam_filters_retake_text);
		retakeText.setOnClickListener(retakeListener);
		final View shareButton = mFiltersLayout.findViewById(R.id.selfie_cam_filters_share_button);
		shareButton.setOnClickListener(v -> sharePicture());

		filterLayoutControls.add(saveIcon);
		filterLayoutControls.add(saveText);
		filterLayoutControls.add(retakeIcon);
		filterLayoutControls.add(retakeText);
		filterLayoutControls.add(shareButton);

		LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		filtersList.setLayoutManager(layoutManager);

		filtersSnapHelper = new LinearSnapHelper();
		filtersSnapHelper.attachToRecyclerView(filtersList);

		filtersList.setAdapter(filtersAdapter);

		// Scrolls near the middle of the very long list so the user can swipe either way.
		int initialPosition = filtersAdapter.getInitialPosition();
		filtersList.scrollToPosition(initialPosition);

		// The scroll only places the item roughly; the listener then centers it on the snap point
		// after layout.
		ViewTreeObserver viewTreeObserver = filtersList.getViewTreeObserver();

		viewTreeObserver.addOnGlobalLayoutListener(
				new FilterScrollLayoutListener(layoutManager, initialPosition, this, viewTreeObserver)
		);

		// Every scroll step re-reads the snapped item, and onFilterSelected skips work when its
		// source has not changed.
		filtersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

				View snapView = filtersSnapHelper.findSnapView(layoutManager);

				if (snapView == null) {
					return;
				}

				int position = filtersList.getChildLayoutPosition(snapView);
				onFilterSelected(position);

			}
		});

	}

	/**
	 * Shows the overlay for the filter at an adapter position. An empty source hides the overlay.
	 * A name that resolves to a resource id above zero loads that resource; anything else is
	 * loaded as a URI.
	 */
	private void onFilterSelected(int position) {
		final String source = filtersAdapter.getFilter(position).getUrl();

		// Skips reloading while scrolling over the same filter; after the no-filter entry
		// mLastUsedSource is null, so that case always runs again.
		if (mLastUsedSource != null) {
			if (Objects.equals(mLastUsedSource, source)) {
				return;
			}
		}
		SimpleDraweeView view = filterImage;
		if (TextUtils.isEmpty(source)) {
			view.setActualImageResource(0);
			view.setVisibility(View.GONE);
		} else {
			int resource = CueResourcesUtils.getResourceId(requireContext(), source);
			if (resource > 0) {
				view.setActualImageResource(resource);
			} else {
				view.setImageURI(source);
			}
			view.setVisibility(View.VISIBLE);
		}

		mLastUsedSource = source;
	}

	/**
	 * Shows the uploaded photo, then switches to edit mode once the image has been set.
	 */
	private void onPhotoReady(SelfieCamUtils.PhotoResult photo) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		if (DEBUG) {
			Log.w(TAG, "onPhotoReady " + photo);
		}

		this.selfiePhoto = photo;

		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
				photo.getUri())
				.setRotationOptions(RotationOptions.forceRotation(360 - photo.getRotation()))
				.build();

		DraweeController controller = Fresco.newDraweeControllerBuilder()
				.setImageRequest(request)
				.setControllerListener(new BaseControllerListener<ImageInfo>() {
					@Override
					public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
						transitToEditMode();
					}
				})
				.build();

		selfieImage.setVisibility(View.VISIBLE);
		selfieImage.setController(controller);
		// Mirrors the photo horizontally.
		selfieImage.setScaleX(-1f);
		for (View control : filterLayoutControls) {
			control.setEnabled(true);
		}
	}

	private void resetCountDown() {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		mCountDownTimer = null;
		mCountDownView.setVisibility(View.GONE);
	}

	/**
	 * Returns from edit mode to the live preview and starts a five-second countdown. If the
	 * preview surface is not available yet, it returns before the preview and the countdown start.
	 */
	private void retakePhoto() {
		for (View control : filterLayoutControls) {
			control.setEnabled(false);
		}
		// Clearing the photo lets takePicture capture again.
		this.selfiePhoto = null;
		selfieImage.setVisibility(View.GONE);
		cameraView.setVisibility(View.VISIBLE);

		CameraController controller = getCameraController();
		controller.initialize(requireContext(), getCameraType(), isCaptureEnabled(), hasRecorder());
		int rotation = requireActivity().getWindowManager().getDefaultDisplay().getRotation();
		SurfaceTexture previewSurface = cameraView.getSurfaceTexture();
		if (previewSurface == null) {
			return;
		}
		controller.setPreview(previewSurface, cameraView.getWidth(), cameraView.getHeight(), rotation, true);

		controller.startPreview();

		startCountDown(RETAKE_PREPARE_DURATION);
	}

	/**
	 * Saving first checks the storage permission with the system dialog; the saved URI arrives in
	 * mPictureObserver with the save type.
	 */
	private void savePicture() {
		if (!checkShouldShowPermissionsFragment(SAVE_PERMISSIONS, true)) {
			return;
		}

		if (selfiePhoto == null) {
			if (DEBUG) {
				Log.w(TAG, "Photo is not ready");
			}
			return;
		}

		mSelfieCamViewModel.saveMedia(
				PICTURE_TYPE_SAVE,
				selfiePhoto.getUri(),
				mLastUsedSource,
				selfiePhoto.getRotation()
		);
	}

	/**
	 * Scrolls the list by the snap helper's remaining distance for the view, animated for taps and
	 * instant for the initial placement.
	 */
	void scrollToFilterPosition(View view, boolean smooth) {

		RecyclerView.LayoutManager layoutManager = filtersList.getLayoutManager();

		if (layoutManager == null) {
			return;
		}

		int[] distance = filtersSnapHelper.calculateDistanceToFinalSnap(layoutManager, view);

		if (distance == null) {
			return;
		}

		if (smooth) {
			filtersList.smoothScrollBy(distance[0], distance[1]);
		} else {
			filtersList.scrollBy(distance[0], distance[1]);
		}
	}

	/**
	 * Unlike saving, sharing requests no permission; the result arrives in mPictureObserver with
	 * the share type.
	 */
	private void sharePicture() {

		if (selfiePhoto == null) {
			if (DEBUG) {
				Log.w(TAG, "Photo is not ready");
			}
			return;
		}

		mSelfieCamViewModel.saveMedia(
				PICTURE_TYPE_SHARE,
				selfiePhoto.getUri(),
				mLastUsedSource,
				selfiePhoto.getRotation()
		);
	}

	/**
	 * Stops if shareImage gives no file. Otherwise it requests the forwarding link, whose result
	 * arms mForwardingEnabled, and reports the file to the listener.
	 */
	private void shareVia(Uri image) {

		Uri fileUri = SelfieCamUtils.INSTANCE.shareImage(this, image, "", mSelfieCam != null ? mSelfieCam.getShareText() : null, REQUEST_SHARE);

		if (fileUri == null) {
			return;
		}

		mSelfieCamViewModel.requestLink(mSelfieCam != null ? mSelfieCam.getForwardingURL() : null);

		mResult = fileUri;

		SelfieCamListener listener = mListener;
		if (listener != null) {
			listener.onSelfieCamResult(fileUri);
		}

	}

	/**
	 * Cancels any running timer first, so only one countdown is ever active.
	 */
	private void startCountDown(long duration) {
		resetCountDown();
		mCountDownView.setVisibility(View.VISIBLE);
		PictureCountDownTimer countDownTimer = new PictureCountDownTimer(duration, this, COUNT_DOWN_INTERVAL);
		this.mCountDownTimer = countDownTimer.start();
	}

	/**
	 * Sets up the screen for the chosen selfie cam. The timestamp is the capture time in epoch
	 * milliseconds. The countdown timer starts after the cam's delay, using the time left then;
	 * for example, a capture 10000 ms away and a delay of 3000 ms give a 7000 ms countdown.
	 */
	private void startSelfieCam(SelfieCam selfieCam, long timestamp) {
		mSelfieCam = selfieCam;
		Context context = requireContext();
		String event = "selfie_cam";
		if (getTone().isDemo()) {
			event = "selfie_cam_demo";
		}
		final AnalyticsEvent analyticsEvent = new AnalyticsEvent.EventBuilder(event)
				.put("trigger", getTone().getTrigger())
				.build();
		Analytics.logEvent(context, analyticsEvent);

		SelfieCamListener listener = mListener;
		if (listener != null) {
			listener.onSelfieCamStarted(getTone());
		}

		resetCountDown();

		if (DEBUG) {
			Log.i(TAG, "Start SelfieCam: " + selfieCam.getService().getId());
		}

		mTitleView.setText(selfieCam.getTitleText());

		String bottomImageUrl = selfieCam.getBottomImageUrl();
		if (TextUtils.isEmpty(bottomImageUrl)) {
			mBottomImageView.setActualImageResource(0);
		} else {
			int resource = CueResourcesUtils.getResourceId(requireContext(), bottomImageUrl);
			if (resource > 0) {
				mBottomImageView.setActualImageResource(resource);
			} else {
				mBottomImageView.setImageURI(bottomImageUrl);
			}
		}

		CameraController controller = getCameraController();
		controller.startPreview();


		// Tapping a filter only scrolls it onto the snap point; the scroll listener then selects
		// it.
		filtersAdapter = new FiltersAdapter(requireContext(), selfieCam, v -> {

			int position = filtersList.getChildAdapterPosition(v);
			if (DEBUG) {
				Log.d(TAG, "position=" + position);
				Log.d(TAG, "title=" + filtersAdapter.getFilterName(position));
			}

			scrollToFilterPosition(v, true);

		});

		long remainingTime = timestamp - System.currentTimeMillis();
		// Shows the static remaining time during the delay, before the timer starts ticking.
		mCountDownView.setText(CUESelfieCamFragment.Companion.formatCountDown(companion, remainingTime));
		mCountDownView.setVisibility(View.VISIBLE);

		mMainHandler.postDelayed(() -> {
			startCountDown(timestamp - System.currentTimeMillis());
		}, selfieCam.getDelay());
	}

	/**
	 * Called from a background executor by PictureCountDownTimer; the photo guard keeps a capture
	 * from replacing a photo still being edited.
	 */
	void takePicture() {
		if (selfiePhoto != null) {
			return;
		}

		getCameraController().takePicture(this);
	}

	/**
	 * Hides the camera preview. Only the first time, while the filter layout does not exist yet,
	 * it slides the camera layout up by the title's height and fades out the bottom image. After a
	 * retake the filter layout is already shown, so nothing more is needed.
	 */
	private void transitToEditMode() {
		if (DEBUG) {
			Log.w(TAG, "transitToEditMode");
		}

		cameraView.setVisibility(View.GONE);

		if (mFiltersLayout != null) {
			return;
		}

		int offset = mTitleView.getHeight();
		mCameraLayout.animate()
				.translationY(-offset)
				.setDuration(TRANSITION_DURATION)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						onCameraTransitionFinished();
					}
				}).start();

		mBottomImageView.animate()
				.alpha(0f)
				.setDuration(TRANSITION_DURATION)
				.start();
	}

	/**
	 * The animation can end after the fragment is detached, hence the isAdded check. It resets the
	 * translation, because the title is now gone and takes no space.
	 */
	private void onCameraTransitionFinished() {
		if (!isAdded()) {
			return;
		}
		mBottomImageView.setVisibility(View.GONE);
		mTitleView.setVisibility(View.GONE);
		mCameraLayout.setTranslationY(0);

		inflateFiltersLayout();
		View filtersLayout = mFiltersLayout;
		if (filtersLayout == null) {
			return;
		}
		// When this fade ends, EditModeAnimatorListener stops the camera preview.
		filtersLayout.animate()
				.alpha(1f)
				.setDuration(TRANSITION_DURATION)
				.setListener(new EditModeAnimatorListener(this))
				.start();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Scoped to this fragment, so the view model survives configuration changes along with it.
		mSelfieCamViewModel = new ViewModelProvider(this).get(MediaViewModel.class);
		LiveDataUtils.reObserve(mSelfieCamViewModel.getUploadResult(), this, mPhotoObserver);
		LiveDataUtils.reObserve(mSelfieCamViewModel.getSaveResult(), this, mPictureObserver);
		LiveDataUtils.reObserve(mSelfieCamViewModel.getLinkResult(), this, mShareObserver);

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof SelfieCamListener) {
			mListener = (SelfieCamListener) context;
		}

	}

	@Override
	public boolean onBackPressed() {
		goBack();
		return true;
	}

	@Override
	protected void onCUEDataUpdate(CUEData cueData) {
		super.onCUEDataUpdate(cueData);

		CUEServices services = cueData.getServices();

		if (services == null) {
			return;
		}

		List<SelfieCam> selfieCams = services.getSelfieCams();

		if (selfieCams == null) {
			return;
		}

		// Without capture permissions nothing starts; the request goes through the permission
		// controller, not the system dialog.
		if (!checkShouldShowPermissionsFragment(CAPTURE_PERMISSIONS, false)) {
			return;
		}

		mShareText = cueData.getShareToVideoboardText();

		CUETone tone = getTone();
		String trigger = tone.getTrigger();
		// Only the first selfie cam that matches the tone is started.
		for (SelfieCam selfieCam : selfieCams) {
			if (!TriggerUtils.INSTANCE.matchesTone(selfieCam, tone)) {
				continue;
			}

			long startTime = TriggerUtils.getTriggerTime(selfieCam, trigger, tone.getDetectionLatency());
			// The end time is the tone timestamp minus the trigger time plus the cam's duration;
			// startSelfieCam compares it with the current time.
			long endTime = tone.getTimestamp() - startTime + selfieCam.getDuration();
			startSelfieCam(selfieCam, endTime);
			break;
		}

	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.cue_fragment_selfie_cam, container, false);

		mRootContainer = view;
		mCameraLayout = view.findViewById(R.id.selfie_cam_camera_layout);
		mTitleView = view.findViewById(R.id.selfie_cam_title_view);
		cameraView = view.findViewById(R.id.cue_texture_view);
		mCountDownView = view.findViewById(R.id.selfie_cam_count_down_view);
		mBottomImageView = view.findViewById(R.id.selfie_cam_bottom_image_view);
		mFiltersStub = view.findViewById(R.id.selfie_cam_filters_stub);
		filterImage = view.findViewById(R.id.selfie_cam_filters_image);
		selfieImage = view.findViewById(R.id.selfie_cam_image);
		shutterView = view.findViewById(R.id.selfie_cam_shutter_view);

		mBottomImageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
		cameraView.setAspectRatio(CAMERA_ASPECT_RATION_WIDTH, CAMERA_ASPECT_RATION_HEIGHT);

		return view;
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}

	@Override
	public void onPictureTaken(@NonNull byte[] data, int rotation) {
		if (DEBUG) {
			Log.i(TAG, "onPictureTaken: rotation=" + rotation);
		}

		// The upload result returns through mPhotoObserver, which leads to onPhotoReady.
		mSelfieCamViewModel.uploadImage(data, rotation);
	}

	@Override
	public void onResume() {
		super.onResume();

		checkShouldShowPermissionsFragment(CAPTURE_PERMISSIONS, false);

		// Forwards only after returning from a stop with a link result received.
		if (mLeftToShare && mForwardingEnabled && mSelfieCam != null) {
			forwardTo();
		}

		mLeftToShare = false;
	}

	@Override
	public void onShareOptionSelected(int index, Uri image) {
		// Index 0 sends the image to the video board and index 1 shares it; any other index does
		// nothing.
		switch (index) {
			case 0:
				mSelfieCamViewModel.handleImage(getTone().getId(), image);
				displayPictureSentToVideoBoardMessage();
				break;
			case 1:
				shareVia(image);
				break;
		}
	}

	@Override
	public void onShutter() {
		if (DEBUG) {
			Log.i(TAG, "onShutter");
		}

		// A full-opacity overlay fades to invisible over one second and is hidden at the end.
		shutterView.setVisibility(View.VISIBLE);
		shutterView.setAlpha(1.0f);
		shutterView.animate()
				.alpha(0.0f)
				.withLayer()
				.setDuration(SHUTTER_ANIMATION_DURATION)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						shutterView.setVisibility(View.GONE);
					}
				});
	}

	@Override
	public void onStop() {
		// Stops the countdown, and its start if still waiting, so no capture fires while the
		// fragment is stopped. The data delivered again on start starts the selfie cam anew.
		resetCountDown();
		mMainHandler.removeCallbacksAndMessages(null);
		mLeftToShare = true;

		super.onStop();
	}

	@Override
	protected int getCameraType() {
		return 1;
	}

	@Override
	protected boolean hasAutoFocus() {
		return true;
	}

	@Override
	protected boolean isCaptureEnabled() {
		return true;
	}

	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	protected boolean isToneRequired() {
		return true;
	}

	public static final class Companion {

		private Companion() {
		}

		/**
		 * Formats milliseconds as seconds with one decimal, so 4321 becomes "4.3"; the decimal
		 * separator follows the default locale.
		 */
		public static final String formatCountDown(Companion companion, long millis) {
			return companion.formatSeconds(millis);
		}

		@SuppressLint("DefaultLocale")
		private String formatSeconds(long millis) {
			return String.format("%.1f", (float) millis / 1000f);
		}

		public final @Keep CUESelfieCamFragment newInstance(CUETone tone) {
			CUESelfieCamFragment fragment = new CUESelfieCamFragment();
			Bundle arguments = new Bundle(1);
			arguments.putParcelable("cue:tone", tone);
			fragment.setArguments(arguments);
			return fragment;
		}

	}

	/**
	 * Presents the selfie cam's filters as an endless horizontal list in which positions wrap
	 * around modulo the filter count.
	 */
	private static final class FiltersAdapter extends RecyclerView.Adapter<FiltersAdapter.FilterViewHolder> {

		private final LayoutInflater inflater;
		private final List<Filter> filters;
		private final boolean loopEnabled = true;
		private final View.OnClickListener clickListener;

		public FiltersAdapter(Context context, SelfieCam selfieCam, View.OnClickListener l) {
			clickListener = l;
			inflater = LayoutInflater.from(context);
			List<Filter> selfieFilters = selfieCam.getFilters();
			// Copies the list so that adding the no-filter entry leaves the selfie cam's own list
			// unchanged.
			List<Filter> filters = selfieFilters != null ? new ArrayList<>(selfieFilters) : null;
			if (filters == null) {
				filters = new ArrayList<>();
			}

			this.filters = filters;
			// The no-filter entry has a null URL and is always last, so the list is never empty
			// and the modulo never divides by zero.
			this.filters.add(new Filter(context.getString(R.string.selfie_cam_no_filter), null));
		}

		@Override
		public void onBindViewHolder(FilterViewHolder holder, int position) {
			holder.getTextView().setText(getFilterName(position));
		}

		@Override
		public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.cue_li_selfie_cam_filter_text, parent, false);
			view.setOnClickListener(clickListener);
			return new FilterViewHolder(view);
		}

		/**
		 * Lands near the middle on the last filter, the no-filter entry. With 3 filters, half of
		 * Integer.MAX_VALUE is 1073741823, which is divisible by 3, so the result is 1073741822,
		 * and 1073741822 % 3 = 2, the last index.
		 */
		public final int getInitialPosition() {
			int halfItems = getItemCount() / 2;
			return halfItems - halfItems % filters.size() - (loopEnabled ? 1 : 0);
		}

		public final Filter getFilter(int position) {
			int index = position % filters.size();
			return filters.get(index);
		}

		public final String getFilterName(int position) {
			return getFilter(position).getName();
		}

		// Practically endless list; positions wrap around the filters.
		@Override
		public int getItemCount() {
			return Integer.MAX_VALUE;
		}

		public static final class FilterViewHolder extends RecyclerView.ViewHolder {

			private final TextView textView;

			public final TextView getTextView() {
				return textView;
			}

			public FilterViewHolder(View itemView) {
				super(itemView);
				textView = (TextView) itemView;
			}
		}

	}

}
