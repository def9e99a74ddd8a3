/*
 * Posts two pushes through the service test's helpers, then for each one fires its notification's
 * content intent, builds FCMPluginActivity from the Intent that this started, and checks that
 * lastPush holds that notification's own Title with wasTapped true and that the activity is
 * finishing.
 */
package com.dravalor.scaffolder.plugin;

import static com.dravalor.scaffolder.plugin.MyFirebaseMessagingServiceTest.notification;
import static com.dravalor.scaffolder.plugin.MyFirebaseMessagingServiceTest.notifications;
import static com.dravalor.scaffolder.plugin.MyFirebaseMessagingServiceTest.payload;
import static com.dravalor.scaffolder.plugin.MyFirebaseMessagingServiceTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FCMPluginActivityTest {

    @Test
    public void eachTapHandsItsOwnPayloadToThePlugin() throws Exception {
        push(payload("Title", "First", "id", "1"));
        push(payload("Title", "Second", "id", "2"));
        assertEquals(2, notifications().size());

        for (int id = 1; id <= 2; id++) {
            // Sending the content intent only records the activity start in Robolectric, so the
            // activity is built by hand from the recorded Intent; if both notifications shared one
            // PendingIntent, the first tap would report Second.
            notification(id).contentIntent.send();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity activity = Robolectric.buildActivity(FCMPluginActivity.class, started).create().get();

            assertEquals(id == 1 ? "First" : "Second", FCMPlugin.lastPush.getString("Title"));
            assertTrue(FCMPlugin.lastPush.getBoolean("wasTapped"));
            assertTrue(activity.isFinishing());
        }
    }
}
