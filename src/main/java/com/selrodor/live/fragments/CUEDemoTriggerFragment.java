package com.selrodor.live.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;

import app.resource.repository.CUEResourceRepository;

/**
 * Shown in the demo list's flow for a picked demo. It shows the demo Lottie placeholders while
 * the data's demo track is prefetched (the demo services' own resources are cached with the
 * data), tells its listener, and then hands the demo trigger to the tone view model as if the
 * engine had heard it. The resulting demo tone reaches CUEDemoListFragment.triggerTone, which
 * replaces this screen with the demo's flow.
 */
@Keep
public class CUEDemoTriggerFragment extends BaseCueFragment {
    private static final String ARG_TRIGGER_ID = "arg:demo_trigger_id";

    @Nullable
    private DemoLoadingListener mListener;
    private boolean mLoading;
    private boolean mLoaded;

    @Keep
    public static CUEDemoTriggerFragment newInstance(String triggerId) {
        CUEDemoTriggerFragment fragment = new CUEDemoTriggerFragment();
        Bundle arguments = new Bundle(1);
        arguments.putString(ARG_TRIGGER_ID, triggerId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected int getCameraType() {
        return Integer.MIN_VALUE;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mListener = SupportFragmentUtils.getOptionalListener(this, DemoLoadingListener.class);
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_demo_trigger, container, false);
    }

    /**
     * Only the first data update starts the loading; later ones find it running or done.
     */
    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        super.onCUEDataUpdate(cueData);
        if (mLoading) {
            return;
        }
        mLoading = true;

        final String demoTrack = cueData.getDemoTrackUrl();
        if (TextUtils.isEmpty(demoTrack)) {
            onDemoLoaded();
            return;
        }

        // Loaded or not, the prefetch result of the demo track ends the loading; a result for
        // another URL (e.g. a light show's track) is not ours.
        final CUEDataViewModel dataViewModel = getCueDataViewModel();
        dataViewModel.getPrefetchResource().observe(getViewLifecycleOwner(), new Observer<CUEResourceRepository.CUEResource>() {
            @Override
            public void onChanged(CUEResourceRepository.CUEResource resource) {
                if (resource != null && demoTrack.equals(resource.getUrl())) {
                    onDemoLoaded();
                }
            }
        });
        if (!mLoaded) {
            dataViewModel.prefetchResource(demoTrack);
        }
    }

    private void onDemoLoaded() {
        if (mLoaded) {
            return;
        }
        mLoaded = true;

        String triggerId = requireArguments().getString(ARG_TRIGGER_ID);
        if (mListener != null) {
            mListener.onDemoLoadingFinished(triggerId);
        }

        CUEViewModelFactory factory = new CUEViewModelFactory(getCueDataViewModel());
        CUEToneViewModel toneViewModel = new ViewModelProvider(requireActivity(), factory).get(CUEToneViewModel.class);
        toneViewModel.processTone(triggerId);
    }

    public interface DemoLoadingListener {

        void onDemoLoadingFinished(@NonNull String triggerId);
    }
}
