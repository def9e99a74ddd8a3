/*
 * Broadcast receiver that shows a short toast naming the action of each broadcast it receives.
 */
package com.dravalor.scaffolder.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context.getApplicationContext(), "MyReceiver : " + intent.getAction(), Toast.LENGTH_SHORT).show();

    }


}
