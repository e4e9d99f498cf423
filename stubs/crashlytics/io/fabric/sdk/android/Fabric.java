/*
 * Stand-in for the crash reporting service's start-up call, which no registry serves. There is
 * no service to start.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
