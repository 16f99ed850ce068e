package com.cyravex.aisle.backend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * The wake lock taken by startWakefulService stays held until the service calls
 * completeWakefulIntent with this same intent.
 */
public class AisleGcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that AisleGcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                AisleGcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
