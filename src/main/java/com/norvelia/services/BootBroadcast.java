package com.norvelia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Notification broadcast receiver class
 */

public class BootBroadcast extends BroadcastReceiver {

    // constant
    public static final int TUNER_NOTIFICATION_REQUEST = 1;

    // request id of current notification
    public static final int mRequestCode = 500;

    /**
     * Target of the alarm that BootReceiver sets under request code mRequestCode.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
