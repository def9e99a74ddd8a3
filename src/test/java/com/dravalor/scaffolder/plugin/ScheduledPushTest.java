/*
 * Checks scheduled pushes against the shadow AlarmManager: a push with schedule and add_scedule
 * sets an exact wake-up alarm aimed at AlarmReceiver instead of posting, remove_scedule cancels by
 * id, and a fired alarm's Intent, parceled as Android would, makes AlarmReceiver post the newest
 * payload on its own thread.
 */
package com.dravalor.scaffolder.plugin;

import static com.dravalor.scaffolder.plugin.MyFirebaseMessagingServiceTest.notifications;
import static com.dravalor.scaffolder.plugin.MyFirebaseMessagingServiceTest.payload;
import static com.dravalor.scaffolder.plugin.MyFirebaseMessagingServiceTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.yoactiv.whitelabel.AlarmReceiver;
import com.yoactiv.whitelabel.MapParcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduledPushTest {

    /**
     * The expected trigger time parses this in the JVM's default time zone, so the code must read
     * it the same way for the times to match.
     */
    private static final String WHEN = "2030-01-02 03:04:05";

    private static List<ScheduledAlarm> alarms() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static Intent alarmIntent(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void scheduleSetsExactAlarmAndRemoveCancelsIt() throws Exception {
        push(payload("Title", "Later", "schedule", WHEN, "add_scedule", "7"));

        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(WHEN).getTime(), alarm.getTriggerAtMs());
        // A window length of 0 marks an exact alarm rather than an inexact window.
        assertEquals(0, alarm.getWindowLengthMs());
        assertEquals(AlarmReceiver.class.getName(), alarmIntent(alarm).getComponent().getClassName());
        // A scheduled push posts nothing until its alarm fires.
        assertTrue(notifications().isEmpty());

        // The count stays at 1 although this push names a removal and an addition, with a schedule
        // that does not parse as yyyy-MM-dd HH:mm:ss.
        push(payload("schedule", "tomorrow", "remove_scedule", "7", "add_scedule", "8"));
        assertEquals(1, alarms().size());

        push(payload("schedule", WHEN, "remove_scedule", "7", "add_scedule", "0"));
        // After 7 is removed no alarm is expected, so an add id of 0 schedules nothing.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void readdedAlarmCarriesNewerPayloadAndPostsItWhenFired() throws Exception {
        push(payload("Title", "Old", "schedule", WHEN, "add_scedule", "7"));
        // Removing and re-adding id 7 must leave one alarm, and the later payload must be the one
        // it carries.
        push(payload("Title", "New", "id", "3", "schedule", WHEN, "remove_scedule", "7", "add_scedule", "7"));
        assertEquals(1, alarms().size());

        // Android parcels the alarm's Intent before AlarmReceiver gets it.
        Parcel parcel = Parcel.obtain();
        alarmIntent(alarms().get(0)).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent fired = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader the MapParcel extra could not be unparceled from the copied
        // Intent.
        fired.setExtrasClassLoader(MapParcel.class.getClassLoader());
        RuntimeEnvironment.getApplication().sendBroadcast(fired);
        shadowOf(Looper.getMainLooper()).idle();

        long deadline = System.currentTimeMillis() + 10000;
        // AlarmReceiver posts on a thread of its own, so the test polls every 20 ms for up to 10
        // seconds instead of asserting at once.
        while (notifications().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(1, notifications().size());
        assertEquals("New", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
