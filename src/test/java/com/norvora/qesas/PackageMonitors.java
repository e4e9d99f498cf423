package com.norvora.qesas;

import android.os.IRemoteCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The device's package manager takes the package monitor that ShareActionProvider's chooser model
 * registers, which Robolectric's does not: here no package comes or goes to tell it of.
 */
@Implements(className = "android.app.ApplicationPackageManager")
public class PackageMonitors extends ShadowApplicationPackageManager {

    @Implementation
    protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
    }
}
