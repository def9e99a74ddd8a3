package com.dravalor.scaffolder.plugin;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The plug-in's bridge to the app: every push payload, immediate, fired by an alarm or tapped,
 * is handed here and kept as the app's newest push.
 */
public class FCMPlugin {

    private static final String TAG = "FCMPlugin";

    /**
     * Null until the first payload is handed over.
     */
    public static JSONObject lastPush = null;

    public static void sendPushPayload(Map<String, Object> payload) {
        Log.d(TAG, "==> FCMPlugin sendPushPayload");
        try {
            JSONObject jo = new JSONObject();
            for (String key : payload.keySet()) {
                jo.put(key, payload.get(key));
            }
            // Assigned only after every entry is copied, so a JSONException leaves the previous
            // push in place.
            lastPush = jo;
            Log.d(TAG, "\tpayload: " + jo.toString());
        } catch (JSONException e) {
            Log.d(TAG, "\tERROR sendPushPayload: " + e.getMessage());
        }
    }
}
