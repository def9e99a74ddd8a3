/*
 * Builds the push map from the tapping Intent's extras and stores it with
 * FCMPlugin.sendPushPayload before starting the launch activity, so the newest push is already set
 * when the app comes up; the activity itself shows nothing.
 */
package com.dravalor.scaffolder.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Opened by a notification's tap: hands that notification's payload to the app with wasTapped
 * true, opens the app's launch activity and finishes.
 */
public class FCMPluginActivity extends Activity {

    private static final String TAG = "FCMPlugin";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "==> FCMPluginActivity onCreate");

        Map<String, Object> data = new HashMap<String, Object>();
        // Put in first, so an extra that is also named wasTapped overrides it.
        data.put("wasTapped", true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                data.put(key, extras.get(key));
            }
        }
        FCMPlugin.sendPushPayload(data);

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // With no launch activity for the package this step is skipped and the activity just
        // finishes.
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
        }
        finish();
    }
}
