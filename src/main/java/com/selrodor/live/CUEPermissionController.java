package com.selrodor.live;

import androidx.annotation.Keep;

/**
 * Asks for the permissions CUE needs and is told once they are granted.
 */
@Keep
public interface CUEPermissionController {

    void requestPermissions(String[] permissions);

    void onPermissionsAccepted();
}
