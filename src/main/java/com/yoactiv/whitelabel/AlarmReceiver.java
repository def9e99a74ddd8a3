package com.yoactiv.whitelabel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravalor.scaffolder.plugin.MyFirebaseMessagingService;

import java.util.Map;

/**
 * Fired by the alarm that a scheduled push set: posts the notification of the payload it carries.
 * Picasso may not load on the main thread, so the notification is built on a thread of its own.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        MapParcel parcel = intent.getParcelableExtra("data");
        // An Intent without a data extra gives a null parcel here, and getMap then throws
        // NullPointerException.
        final Map<String, String> data = parcel.getMap();
        // goAsync keeps the broadcast alive after onReceive returns; the finally releases it even
        // when sendNotification throws.
        final PendingResult pendingResult = goAsync();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MyFirebaseMessagingService.sendNotification(context.getApplicationContext(), "", "", data);
                } finally {
                    pendingResult.finish();
                }
            }
        }).start();
    }
}
