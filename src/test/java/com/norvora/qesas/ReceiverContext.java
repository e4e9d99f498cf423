package com.norvora.qesas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * As on a device, a receiver registered on an activity hears its broadcasts with that activity
 * as its context, the outer context of the activity's base context (see AppTest.launch).
 * Robolectric hands it the sender's context instead.
 */
@Implements(className = "android.app.ContextImpl")
public class ReceiverContext extends ShadowContextImpl {

    private static final Map<BroadcastReceiver, BroadcastReceiver> registered = new ConcurrentHashMap<>();

    @RealObject
    private Context context;

    @Implementation
    @Override
    protected Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter) {
        final Context outer = ReflectionHelpers.callInstanceMethod(context, "getOuterContext");
        BroadcastReceiver delivering = new BroadcastReceiver() {
            @Override
            public void onReceive(Context sender, Intent intent) {
                receiver.onReceive(outer, intent);
            }
        };
        registered.put(receiver, delivering);
        return super.registerReceiver(delivering, filter);
    }

    @Implementation
    @Override
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        BroadcastReceiver delivering = registered.remove(receiver);
        super.unregisterReceiver(delivering != null ? delivering : receiver);
    }
}
