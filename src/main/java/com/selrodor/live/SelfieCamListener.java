package com.selrodor.live;

import android.net.Uri;

import androidx.annotation.Keep;

import com.selrodor.live.model.CUETone;

/**
 * Implemented by a host activity that wants to follow the selfie cam.
 */
@Keep
public interface SelfieCamListener {

    void onSelfieCamStarted(CUETone tone);

    void onSelfieCamResult(Uri uri);
}
