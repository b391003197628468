package com.selrodor.live;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selrodor.live.fragments.BaseLightShowFragment;
import com.selrodor.live.fragments.CUEDemoListFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUESelfieCamFragment;
import com.selrodor.live.fragments.CUETriviaGameFragment;
import com.selrodor.live.fragments.CUETriviaInstructionsFragment;
import com.selrodor.live.fragments.CUEUpnFragment;
import com.selrodor.live.model.CUETone;

/**
 * Manages the backstack for the CUE navigation
 */
@Keep
public class CUEFragmentManager {
  private static final String TAG = "CUEFragmentManager";
  private static final boolean DEBUG = false;

  /**
   * The fragment manager holding the currently shown CUE fragment
   */
  private final FragmentManager mFragmentManager;

  /**
   * The tag used in the backstack
   */
  private final String mFragmentTag;

  /**
   * Creates a new instance of the manager with the given {@link FragmentManager} and target tag
   *
   * @param fragmentManager the {@link FragmentManager} used to look up the current fragment
   * @param tag             the tag used in the backstack
   */
  public CUEFragmentManager(@NonNull final FragmentManager fragmentManager,
                            @NonNull final String tag) {
    mFragmentManager = fragmentManager;
    mFragmentTag = tag;
  }

  /**
   * Inject a new {@link CUETone} into the {@link CUEFragmentManager} and dispatch to the correct
   * fragment (or instance)
   *
   * @param tone the injected tone used to trigger
   * @return the correct fragment to be loaded into the backstack, null otherwise
   */
  @Nullable
  public Fragment triggerTone(@NonNull final CUETone tone) {
    /*
      Black list - start
      Triggers that should be ignored if a selfie cam is
      being displayed
     */
    final Fragment current = mFragmentManager.findFragmentByTag(mFragmentTag);
    if (current instanceof CUESelfieCamFragment) {
      return null;
    }
    // Black list - end

    // tones with the id -3 never navigate
    if (tone.getId() == CUETone.IGNORED) {
      return null;
    }

    // id 0 marks a demo tone; it is only passed to the demo list
    if (tone.getId() == 0) {
      if (current instanceof CUEDemoListFragment) {
        ((CUEDemoListFragment) current).triggerTone(tone);
      }
      return null;
    }

    // Type 0 never navigates. Types 2 and 5 update a light show that is already shown in place.
    // Otherwise a new screen is built, but triggerFragment has no case for 5, so a type 5 tone
    // only reaches an existing light show.
    switch (tone.getType()) {
      case 0:
        return null;
      case 2: // light show
      case 5:
        if (current instanceof CUELightShowFragment) {
          ((CUELightShowFragment) current).triggerTone(tone);
          return null;
        }
        return triggerFragment(tone);
      // A trivia tone is ignored while the game is shown; otherwise it opens the instructions
      // screen.
      case 4: // trivia
        return current instanceof CUETriviaGameFragment
          ? null
          : triggerFragment(tone);
      // Types 1 and 3 build their screens; unknown types return null.
      default:
        return triggerFragment(tone);
    }
  }

  /**
   * Method used to trigger a demo using a list of cues
   * @param demo is a demo tone defined in the demo list
   * @return the fragment showing the demo, null otherwise
   */
  @Nullable
  public Fragment triggerDemoTone(@NonNull final CUETone demo) {
    // Accepts only demo tones (id 0). Type 2 builds a BaseLightShowFragment and feeds it the tone
    // before returning it.
    if (demo.getId() != 0) {
      return null;
    }

    switch (demo.getType()) {
      case 2:
        final BaseLightShowFragment fragment = BaseLightShowFragment.newInstance();
        fragment.triggerTone(demo);
        return fragment;
      case 3:
        return CUESelfieCamFragment.newInstance(demo);
      case 4:
        return CUETriviaInstructionsFragment.newInstance(demo);

      default:
        return null;
    }
  }

  /**
   * Maps a tone type to a new screen. The light show receives the tone before it is returned, so
   * the tone is not lost while the screen is attached.
   */
  private Fragment triggerFragment(@NonNull final CUETone tone) {
    switch (tone.getType()) {
      case 1:
        return CUEUpnFragment.newInstance(tone);
      case 2:
        final BaseLightShowFragment fragment = CUELightShowFragment.newInstance();
        fragment.triggerTone(tone);
        return fragment;
      case 3:
        return CUESelfieCamFragment.newInstance(tone);
      case 4:
        return CUETriviaInstructionsFragment.newInstance(tone);
      default:
        return null;
    }
  }
}
