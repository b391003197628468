/*
 * Hosts the CUE screens as child fragments in one container under a single tag, and opens
 * onboarding or the light show on first creation. Options are read from the fragment arguments
 * first and from the activity's intent extras second. Each non-null CUEData consumes any pending
 * trigger and hands it to the tone view model. Each CUETone that model emits returns through
 * triggerTone, where a running screen may absorb it; otherwise CUEFragmentManager picks a new
 * screen and switchFragment installs it. The controller, manager and tone view model exist only
 * after onActivityCreated.
 */
package com.selrodor.live;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import content.SetupState;

import com.selrodor.live.fragments.BaseCueFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUEOnboardingFragment;
import com.selrodor.live.fragments.RunningFragment;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;

/**
 * Passes itself to CUEController on creation and forwards mode and listening calls to it, so those
 * calls need onActivityCreated to have run first.
 */
@Keep
public class CUEFragment extends Fragment implements CUEPermissionController, CUEControllerHolder {
  private static final String TAG = "CUEFragment";
  private static final boolean DEBUG = false;

  /**
   * Used when neither the arguments nor the intent extras carry arg:enable_navigation_menu.
   */
  private static final boolean DEFAULT_HAS_NAVIGATION_MENU = true;

  /**
   * A string argument to set a deeplink that triggers the matching screen.
   * It is read once and then removed.
   */
  public static final String ARG_CUE_TRIGGER = "arg:trigger";

  /**
   * A string argument to set the API Key inside the lib.
   */
  public static final String ARG_CUE_API_KEY = "arg:api_key";

  /**
   * Ignore trivia winner prizes
   */
  public static final String ARG_IGNORE_TRIVIA_WINNER_PRIZE = "arg:ignore_trivia_winner_prize";

  /**
   * Ignore trivia losing prizes
   */
  public static final String ARG_IGNORE_TRIVIA_LOSER_PRIZE = "arg:ignore_trivia_loser_prize";

  /**
   * Every screen is replaced in under this tag, and CUEFragmentManager gets the same tag, so
   * findFragmentByTag returns the screen currently shown.
   */
  private static final String MAIN_FRAGMENT_TAG = "cue-main";

  private CUEController mCUEController;

  private CUEFragmentManager mCUEFragmentManager;
  private CUEToneViewModel mToneViewModel;

  /**
   * Bound to the view lifecycle; each non-null emission retries the pending trigger, which is
   * deleted on its first read, so later emissions find nothing to process.
   */
  private final Observer<CUEData> mCueDataObserver = new Observer<CUEData>() {
    @Override
    public void onChanged(final CUEData cue) {
      if (cue == null) {
        return;
      }

      triggerDeepLink();
    }
  };

  private final Observer<CUETone> mToneObserver = new Observer<CUETone>() {
    @Override
    public void onChanged(final CUETone trigger) {
      if (trigger == null) {
        return;
      }

      triggerTone(trigger);
    }
  };

  /**
   * A key present in the arguments wins even when its value is null; otherwise the intent extra is
   * read and removed. Example: arguments without the key and an intent carrying "x" return "x",
   * and the next call returns null.
   */
  private String dumpDeepLinkTrigger() {
    final Bundle arguments = getArguments();
    if (arguments != null && arguments.containsKey(ARG_CUE_TRIGGER)) {
      final String trigger = arguments.getString(ARG_CUE_TRIGGER);
      arguments.remove(ARG_CUE_TRIGGER);
      return trigger;
    }

    final Intent intent = requireActivity().getIntent();
    final Bundle intentArgs = intent.getExtras();
    if (intentArgs != null) {
      final String trigger = intentArgs.getString(ARG_CUE_TRIGGER);
      // getExtras() returns a copy, so the extra is removed from the intent itself
      intent.removeExtra(ARG_CUE_TRIGGER);
      return trigger;
    }

    return null;
  }

  /**
   * Same precedence as the trigger, but nothing is removed, so every call returns the same key.
   */
  private String getApiKey() {
    final Bundle arguments = getArguments();
    if (arguments != null && arguments.containsKey(ARG_CUE_API_KEY)) {
      return arguments.getString(ARG_CUE_API_KEY);
    }

    final Bundle intentArgs = requireActivity().getIntent().getExtras();
    if (intentArgs != null) {
      return intentArgs.getString(ARG_CUE_API_KEY);
    }

    return null;
  }

  /**
   * An argument key wins over a contrary intent extra: argument false and intent true give false;
   * with neither present the result is true.
   */
  private boolean hasNavigationMenu() {
    final Bundle arguments = getArguments();
    if (arguments != null && arguments.containsKey("arg:enable_navigation_menu")) {
      return arguments.getBoolean("arg:enable_navigation_menu", DEFAULT_HAS_NAVIGATION_MENU);
    }

    final Bundle intentArgs = requireActivity().getIntent().getExtras();
    return intentArgs == null
      ? DEFAULT_HAS_NAVIGATION_MENU
      : intentArgs.getBoolean("arg:enable_navigation_menu", DEFAULT_HAS_NAVIGATION_MENU);
  }

  private void triggerDeepLink() {
    final String tone = dumpDeepLinkTrigger();
    if (TextUtils.isEmpty(tone)) {
      return;
    }

    mToneViewModel.processTone(tone);
  }

  private void triggerTone(@NonNull final CUETone tone) {
    // A running main screen absorbs non-forced tones before any navigation, and the isAdded check
    // stops navigation while the fragment is detached.
    if (dispatchTriggerTone(tone)) {
      return;
    }

    if (!isAdded()) {
      return;
    }

    // Null means the manager handled the tone in place or chose not to navigate, so the current
    // screen stays.
    final Fragment fragment = mCUEFragmentManager.triggerTone(tone);
    if (fragment == null) {
      return;
    }

    // selfie cam, UPN or trivia
    switchFragment(fragment,
      tone.getType() == 3
      || tone.getType() == 1
      || tone.getType() == 4
    );
  }

  /**
   * Pass a trigger to instances that can react to it. Non-forced triggers count as handled while
   * the main fragment is running.
   *
   * @param tone the trigger to dispatch
   * @return if the tone was handled
   */
  protected boolean dispatchTriggerTone(@NonNull final CUETone tone) {
    // Forced tones are never absorbed here and go on to CUEFragmentManager.
    if (tone.isForced()) {
      return false;
    }

    final Fragment mainFragment = getChildFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
    // A RunningFragment that is not running returns false, so the tone still reaches navigation;
    // no other screen type absorbs tones.
    if (mainFragment instanceof RunningFragment) {
      return ((RunningFragment) mainFragment).isRunning();
    }

    return false;
  }

  /**
   * False when there is no main screen or it is not a BaseCueFragment.
   */
  public boolean isDataReady() {
    final Fragment mainFragment = getChildFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
    if (mainFragment instanceof BaseCueFragment) {
      return ((BaseCueFragment) mainFragment).isDataReady();
    }

    return false;
  }

  @Override
  public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    final FragmentActivity activity = requireActivity();
    // The API key comes from the arguments or the intent extras and is null when neither has it.
    mCUEController = new CUEController(activity, this, getApiKey());
    mCUEFragmentManager =
      new CUEFragmentManager(getChildFragmentManager(), MAIN_FRAGMENT_TAG);

    // Scoped to the activity, so the data and tone view models are shared with that activity's
    // other fragments and outlive this fragment's view.
    final CUEDataViewModel cueDataViewModel = ViewModelProviders.of(activity)
      .get(CUEDataViewModel.class);

    LiveDataUtils.reObserve(cueDataViewModel.getCueData(),
      this.getViewLifecycleOwner(), mCueDataObserver);

    final CUEViewModelFactory factory = new CUEViewModelFactory(cueDataViewModel);
    mToneViewModel = ViewModelProviders.of(activity, factory).get(CUEToneViewModel.class);
    // Unlike the data observer, this one follows the activity's lifecycle rather than the
    // fragment's view.
    LiveDataUtils.reObserve(mToneViewModel.getTrigger(), activity, mToneObserver);

    // A re-created fragment keeps the child screen restored with it.
    if (savedInstanceState != null) {
      return;
    }

    final SetupState setupState = SetupState.getInstance(requireContext());

    // if the user already accepted the permissions and notifications, go to the light show screen
    if (setupState.hasMicPermission() && setupState.hasNotificationPermission()) {
      switchFragment(CUELightShowFragment.newInstance(), false);
    } else {
      switchFragment(CUEOnboardingFragment.newInstance(), false);
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {

    // The layout must contain R.id.cue_fragment_container, which switchFragment replaces into.
    return inflater.inflate(R.layout.cue_fragment_main, container, false);
  }

  public void onEngineReady() {
    switchFragment(CUELightShowFragment.newInstance());
  }

  @Override
  public void onPermissionsAccepted() {
    // When the microphone-screen flag is false, startListening is never called and the light show
    // opens at once; otherwise it opens only if startListening returns true.
    if (!getResources().getBoolean(BoolIds.cue_show_microphone_screen)
      || mCUEController.startListening()) {

      onEngineReady();
    }
  }

  @Override
  public void requestPermissions(final String[] permissions) {
    // Skips the switch when onboarding is already shown, so repeated requests do not rebuild it.
    if (getChildFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG) instanceof CUEOnboardingFragment) {
      return;
    }

    switchFragment(CUEOnboardingFragment.newInstance(), false);
  }

  @Override
  public void setMode(final int mode) {
    mCUEController.setMode(mode);
  }

  @Override
  public void startToneListening() {
    mCUEController.startListening();
  }

  @Override
  public void stopToneListening() {
    mCUEController.stopListening();
  }

  public void switchFragment(final Fragment fragment) {
    switchFragment(fragment, false);
  }

  public void switchFragment(final Fragment fragment, final boolean onTop) {
    Bundle fragmentArguments = fragment.getArguments();
    if (fragmentArguments == null) {
      fragmentArguments = new Bundle(1);
    }

    // Every child screen gets the navigation flag copied in, overwriting any value it already
    // carried; a new Bundle is created when it has none.
    fragmentArguments.putBoolean("arg:enable_navigation_menu", hasNavigationMenu());
    fragment.setArguments(fragmentArguments);

    // The same container and tag are used each time, so the new screen is the one that
    // dispatchTriggerTone, isDataReady and CUEFragmentManager look up.
    SupportFragmentUtils.replaceFragment(getChildFragmentManager(),
      R.id.cue_fragment_container, fragment, MAIN_FRAGMENT_TAG, onTop);
  }
}
