package com.selrodor.live.utils;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selrodor.live.fragments.BaseCueFragment;

import java.util.List;

@Keep
public class SupportFragmentUtils {

    /**
     * Commits allowing state loss, since callers may run from timers. With addToBackStack the
     * transaction goes onto the back stack under the tag.
     */
    @Keep
    public static void replaceFragment(@NonNull FragmentManager fragmentManager, @IdRes int containerId,
                                       @NonNull Fragment fragment, @Nullable String tag, boolean addToBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Gives the back press to the top fragment (the last one with a view): a BaseCueFragment
     * answers it through onBackPressed(), any other fragment (a plain container such as
     * CUEFragment) passes it on to its own children. If neither handles it, the back stack is
     * popped when it is not empty.
     *
     * @return false when nothing handled the back press
     */
    @Keep
    public static boolean handleBackPress(@NonNull FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment.getView() == null) {
                continue;
            }
            if (fragment instanceof BaseCueFragment) {
                if (((BaseCueFragment) fragment).onBackPressed()) {
                    return true;
                }
            } else if (handleBackPress(fragment.getChildFragmentManager())) {
                return true;
            }
            break;
        }

        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    /**
     * The nearest ancestor fragment, or else the activity, that implements the type; the fragment
     * itself is not asked.
     *
     * @throws IllegalStateException when none does
     */
    @Keep
    @NonNull
    public static <T> T getListener(@NonNull Fragment fragment, @NonNull Class<T> listenerClass) {
        T listener = getOptionalListener(fragment, listenerClass);
        if (listener == null) {
            throw new IllegalStateException(fragment + " has no ancestor implementing " + listenerClass.getName());
        }
        return listener;
    }

    /**
     * Like getListener, but null when no ancestor implements the type.
     */
    @Keep
    @Nullable
    public static <T> T getOptionalListener(@NonNull Fragment fragment, @NonNull Class<T> listenerClass) {
        for (Fragment parent = fragment.getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            if (listenerClass.isInstance(parent)) {
                return listenerClass.cast(parent);
            }
        }
        FragmentActivity activity = fragment.getActivity();
        if (listenerClass.isInstance(activity)) {
            return listenerClass.cast(activity);
        }
        return null;
    }

    /**
     * The first bundle holding the key: the fragment's arguments, then each ancestor's, then the
     * activity's intent extras.
     */
    @Keep
    @Nullable
    public static Bundle findExtraInBundle(@NonNull Fragment fragment, @NonNull String key) {
        for (Fragment current = fragment; current != null; current = current.getParentFragment()) {
            Bundle arguments = current.getArguments();
            if (arguments != null && arguments.containsKey(key)) {
                return arguments;
            }
        }
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            Bundle extras = activity.getIntent().getExtras();
            if (extras != null && extras.containsKey(key)) {
                return extras;
            }
        }
        return null;
    }
}
