/*
 * Walks a first-run user through paged instructions and then asks for permissions. onCreateView
 * loads the bundled instructions and builds the pager and indicator. It wires a single button that
 * either moves to the next page or, on the last page, calls requestSetupPermissions. Data updates
 * can swap in remote texts while keeping the current page. Permissions end either already granted
 * or answered in the system dialog, and both paths go through recordSetup, which writes the
 * SetupState flags and then calls the permission controller.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.cue.content.CueContentLocalizer;
import content.SetupState;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEInstruction;
import com.selrodor.live.view.IndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * First screen until the microphone and notification steps are recorded in SetupState. It pages
 * through the instructions; on the last page its button asks for the capture permissions (and
 * notifications from API 33), records the answers and tells the permission controller.
 */
@Keep
public class CUEOnboardingFragment extends BaseCueFragment {

    /**
     * Request code for requestPermissions; results that carry any other code are ignored in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Replaced by onCUEDataUpdate. The button handler and showPage always read the current array,
     * so its length decides which page counts as last.
     */
    private CUEInstruction[] mInstructions;
    private ViewPager mPager;
    private IndicatorView mIndicator;
    private Button mButton;

    @Keep
    public static CUEOnboardingFragment newInstance() {
        return new CUEOnboardingFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cue_fragment_onboarding, container, false);

        mPager = view.findViewById(R.id.cue_onboarding_pager);
        mIndicator = view.findViewById(R.id.cue_onboarding_indicator);
        mButton = view.findViewById(R.id.cue_onboarding_button);

        mInstructions = loadInstructions(requireContext());
        mPager.setAdapter(new InstructionsAdapter(mInstructions));
        mIndicator.setIndicators(mInstructions.length);
        // With a single instruction, the first page is already the last, so the button offers the
        // permission request at once.
        showPage(0);

        mButton.setOnClickListener(v -> {
            // Example with three pages: clicks on pages 0 and 1 move to pages 1 and 2. On page 2,
            // next is 3, which is not below 3, so permissions are requested.
            int next = mPager.getCurrentItem() + 1;
            if (next < mInstructions.length) {
                showPage(next);
            } else {
                requestSetupPermissions();
            }
        });

        return view;
    }

    private void showPage(int position) {
        mPager.setCurrentItem(position);
        mIndicator.setActive(position);
        // Example: four instructions make position 3 the last page.
        boolean last = position == mInstructions.length - 1;
        mButton.setText(last ? R.string.cue_onboarding_allow : R.string.cue_onboarding_next);
    }

    /**
     * The data's instructions replace the bundled texts when it has one for every bundled page; the
     * images and the page shown stay.
     */
    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        CUEInstruction[] remote = cueData.getInstructions();
        // With fewer remote entries than bundled pages, the bundled texts stay. Remote entries
        // past the bundled count are ignored by the copy below.
        if (remote == null || remote.length < mInstructions.length) {
            return;
        }

        // The data's entries carry no image: each page keeps the bundled image of its position.
        CUEInstruction[] withImages = new CUEInstruction[mInstructions.length];
        for (int i = 0; i < withImages.length; i++) {
            withImages[i] = new CUEInstruction(remote[i].getTitle(), remote[i].getSubtitle(), mInstructions[i].getImage());
        }
        mInstructions = CueContentLocalizer.INSTANCE.localizeInstructions(requireContext(), withImages);
        // The position is read before setAdapter, which returns the pager to its first page.
        // showPage then restores it together with the indicator and the button label.
        int current = mPager.getCurrentItem();
        mPager.setAdapter(new InstructionsAdapter(mInstructions));
        showPage(current);
    }

    /**
     * The bundled images, with the bundled texts that the localizer fills in.
     */
    private static CUEInstruction[] loadInstructions(Context context) {
        // One page per entry of the image array; an entry without a resource yields ID 0.
        TypedArray images = context.getResources().obtainTypedArray(R.array.cue_instructions_images);
        CUEInstruction[] bundled = new CUEInstruction[images.length()];
        for (int i = 0; i < bundled.length; i++) {
            bundled[i] = new CUEInstruction(null, null, images.getResourceId(i, 0));
        }
        // The IDs were copied above, so the TypedArray can be released; it must not be read after
        // this.
        images.recycle();

        return CueContentLocalizer.INSTANCE.localizeInstructions(context, bundled);
    }

    /**
     * Asks only for what is not granted yet; with nothing to ask the steps are recorded at once.
     */
    private void requestSetupPermissions() {
        List<String> permissions = new ArrayList<>(Arrays.asList(CAPTURE_PERMISSIONS));
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions check
        // just the capture permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                missing.add(permission);
            }
        }

        // When everything is already granted, no dialog opens, so recordSetup runs here instead of
        // from onRequestPermissionsResult.
        if (missing.isEmpty()) {
            recordSetup();
        } else {
            // The fragment's requestPermissions sends the answer back to
            // onRequestPermissionsResult with this code.
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Setup is recorded whether the user granted or denied, because recordSetup checks
        // RECORD_AUDIO itself.
        if (requestCode == REQUEST_PERMISSIONS) {
            recordSetup();
        }
    }

    /**
     * The microphone step counts only when RECORD_AUDIO is granted; the notification step counts
     * once it was answered, as notifications are optional.
     */
    private void recordSetup() {
        SetupState setupState = SetupState.getInstance(requireContext());
        // The grant is checked at this moment, so a denial in the dialog stores false.
        setupState.setMicPermission(isGranted(Manifest.permission.RECORD_AUDIO));
        setupState.setNotificationPermission(true);

        // Runs only after both flags have been written.
        getPermissionController().onPermissionsAccepted();
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * No camera use at all.
     */
    @Override
    protected int getCameraType() {
        return Integer.MIN_VALUE;
    }

    /**
     * Reads a fixed array. When the instructions change, onCUEDataUpdate builds a new adapter
     * rather than updating this one.
     */
    private static final class InstructionsAdapter extends PagerAdapter {
        private final CUEInstruction[] mInstructions;

        InstructionsAdapter(CUEInstruction[] instructions) {
            mInstructions = instructions;
        }

        @Override
        public int getCount() {
            return mInstructions.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is its own View, because instantiateItem returns the inflated
            // page.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            CUEInstruction instruction = mInstructions[position];
            // The page is inflated without attaching and then added explicitly, since the pager
            // expects instantiateItem to add the page to the container.
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.cue_li_onboarding_page, container, false);
            ((ImageView) page.findViewById(R.id.cue_onboarding_page_image)).setImageResource(instruction.getImage());
            ((TextView) page.findViewById(R.id.cue_onboarding_page_title)).setText(instruction.getTitle());
            ((TextView) page.findViewById(R.id.cue_onboarding_page_subtitle)).setText(instruction.getSubtitle());
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Undoes the addView from instantiateItem when the pager drops the page.
            container.removeView((View) object);
        }
    }
}
