/*
 * Registered as a broadcast receiver, but onReceive ignores the context and intent and does
 * nothing.
 */
package com.zalrezo.lbs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
