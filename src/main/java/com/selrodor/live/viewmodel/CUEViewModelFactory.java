/*
 * Builds CUEToneViewModel instances already connected to the given CUEDataViewModel's CUEData
 * stream. Every other requested class throws.
 */
package com.selrodor.live.viewmodel;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * A factory for providing relay between {@link CUEDataViewModel} and {@link CUEToneViewModel}
 */
@Keep
public class CUEViewModelFactory extends ViewModelProvider.AndroidViewModelFactory {
    private final CUEDataViewModel mDataViewModel;

    @Keep
    public CUEViewModelFactory(@NonNull CUEDataViewModel mDataViewModel) {
        super(mDataViewModel.getApplication());

        this.mDataViewModel = mDataViewModel;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom also accepts supertypes of CUEToneViewModel, such as ViewModel. Each
        // accepted call builds a new instance with observeCueData applied.
        if (modelClass.isAssignableFrom(CUEToneViewModel.class)) {
            CUEToneViewModel toneViewModel = new CUEToneViewModel(mDataViewModel.getApplication());
            toneViewModel.observeCueData(mDataViewModel.getCueData());
            return (T) toneViewModel;
        }
        throw new IllegalArgumentException("Can't create instance of " + modelClass.getName());
    }
}
