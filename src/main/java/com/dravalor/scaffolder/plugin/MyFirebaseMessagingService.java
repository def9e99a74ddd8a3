/*
 * Receives Firebase Cloud Messaging messages and either schedules them as alarms for later or
 * turns them into a system notification right away. onMessageReceived checks the data payload's
 * schedule field: when it holds a date, an alarm to AlarmReceiver is cancelled or set using
 * request codes from the remove and add fields; otherwise sendNotification forwards the payload to
 * FCMPlugin and builds the notification from its Title, Message, BigPicture, LargeIcon, Share and
 * Link keys. Images are fetched synchronously with Picasso, and a shared image is written to a
 * cache file exposed through a FileProvider. The other static helpers show toasts and save bitmaps
 * to files or the media store.
 */
package com.dravalor.scaffolder.plugin;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.yoactiv.dance360.R;
import com.yoactiv.whitelabel.AlarmReceiver;
import com.yoactiv.whitelabel.MapParcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Data keys for scheduling: the remove value is the request code of an alarm to cancel, the
     * add value the request code of an alarm to set, and the schedule value the fire time in the
     * form "yyyy-MM-dd HH:mm:ss".
     */
    public static final String FCM_DATA_Remove_SCHEDLE = "remove_scedule";
    public static final String FCM_DATA_Add_SCHEDLE = "add_scedule";

    public static final String FCM_DATA_KEY_SCHEDLE = "schedule";

    private static final String ACTION_UPDATE_NOTIFICATION = "com.example.android.notifyme.ACTION_UPDATE_NOTIFICATION";
    private static final String ACTION_CANCEL_NOTIFICATION = "com.example.android.notifyme.ACTION_CANCEL_NOTIFICATION";

    private static final String TAG = "FCMPlugin";
    /**
     * Shared, publicly reachable receiver instance that toasts the action of any broadcast it gets
     * once registered.
     */
    public static NotificationReceiver mReceiver = new NotificationReceiver();


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Runs once for each incoming message; the notification part is only logged, and every
        // decision below is made from the data map.
        Log.d(TAG, "==> MyFirebaseMessagingService onMessageReceived");

        // Notification title and message
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "\tNotification Title: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "\tNotification Message: " + remoteMessage.getNotification().getBody());
        }


        // Pull the custom data out of the payload
        Map<String, Object> data = new HashMap<>();
        // This logged copy adds wasTapped=false next to the data entries; the paths below use the
        // raw data map, and sendNotification builds its own copy with the same flag.
        data.put("wasTapped", false);
        for (String key : remoteMessage.getData().keySet()) {
            Object value = remoteMessage.getData().get(key);
            Log.d(TAG, "\tKey: " + key + " Value: " + value);
            data.put(key, value);
        }

        Log.d(TAG, "\tNotification Data: " + data.toString());
        Map<String, String> myData = remoteMessage.getData();


        // Scheduled messages are handed to AlarmReceiver instead of being shown right away
        if (myData.get(FCM_DATA_KEY_SCHEDLE) != null && !myData.get(FCM_DATA_KEY_SCHEDLE).equals("")) {

            // The schedule text is parsed in the device's default time zone; a value not matching
            // this pattern throws ParseException, which is only logged, so nothing is scheduled or
            // shown for that message.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {

                Context context = getApplicationContext();

                Date date = formatter.parse(myData.get(FCM_DATA_KEY_SCHEDLE));
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                AlarmManager scheduleNotificationService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent pendingIntent = null;

                // The alarm Intent carries the whole data map in a MapParcel, so AlarmReceiver
                // gets the same payload when the alarm fires.
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.putExtra("data", new MapParcel(myData));
                Integer idNotifToDelete = 0;
                // A non-empty remove value cancels the alarm whose PendingIntent has this request
                // code and an equivalent Intent, so remove_scedule "7" cancels the alarm earlier
                // set with add_scedule "7"; a non-numeric value throws NumberFormatException,
                // caught below, which also skips the add step.
                if (myData.get(FCM_DATA_Remove_SCHEDLE) != null && !myData.get(FCM_DATA_Remove_SCHEDLE).equals("")) {
                    idNotifToDelete = Integer.parseInt(myData.get(FCM_DATA_Remove_SCHEDLE));

                    scheduleNotificationService.cancel(PendingIntent.getBroadcast(getApplicationContext(), idNotifToDelete, intent, 0));

                }

                // A missing add key or the value "0" only cancels; any other value must parse as
                // an int and becomes the request code, so an empty string throws and is caught
                // below. FLAG_UPDATE_CURRENT replaces the extras of an existing alarm with the
                // same code, so it fires with the newest payload.
                if (myData.get(FCM_DATA_Add_SCHEDLE) != null && !myData.get(FCM_DATA_Add_SCHEDLE).equals("0")) {
                    int idNotif = Integer.parseInt(myData.get(FCM_DATA_Add_SCHEDLE));

                    pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), idNotif, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // setExact from KitKat on, where plain set may be deferred and batched; the
                    // fire time is the parsed date in epoch milliseconds, and RTC_WAKEUP wakes the
                    // device for it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        scheduleNotificationService.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);

                    } else {

                        scheduleNotificationService.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);


                    }
                }


            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {

            // Without a schedule value the message is shown immediately; sendNotification takes
            // the title and body from the data map's Title and Message keys.
            sendNotification(getApplicationContext(), "", "", myData);

        }

    }

    /**
     * True when there is no schedule value, or when there is one together with a non-empty add
     * value, because && binds tighter than ||; a schedule value with add_scedule "3" gives true,
     * while a schedule value with no add key gives false.
     */
    public static boolean shouldNotify(Map<String, Object> data) {

        return (data.get(FCM_DATA_KEY_SCHEDLE) == null
                || data.get(FCM_DATA_KEY_SCHEDLE).equals("")
                || data.get(FCM_DATA_Add_SCHEDLE) != null
                && !data.get(FCM_DATA_Add_SCHEDLE).equals(""));
    }


    /**
     * Shows a long-duration toast; like any Toast it needs a thread with a Looper, such as the
     * main thread.
     */
    public static void makeToast(Context context, String text) {
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }


    /**
     * True only for a non-null, non-empty string, so a string of spaces still counts as a value.
     */
    public static boolean hasValue(String theString) {
        return theString != null && !theString.isEmpty();
    }


    /**
     * Hands the payload to FCMPlugin, then posts a notification whose id, request code and badge
     * number all come from the data's id value.
     */
    public static void sendNotification(Context context, String messageTitle, String messageBody, Map<String, String> data) {

        // Copy of the data plus wasTapped=false, so the plugin sees the data keys together with
        // that flag.
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("wasTapped", false);
        for (String key : data.keySet()) {
            Object value = data.get(key);
            Log.d(TAG, "\tKey: " + key + " Value: " + value);
            payload.put(key, value);

        }

        // Called before and apart from the notification steps below, so the plugin gets the
        // payload even when a later step stops the notification.
        FCMPlugin.sendPushPayload(payload);

        // A tap opens FCMPluginActivity; CLEAR_TOP brings an existing instance forward and closes
        // the activities above it.
        Intent intent = new Intent(context, FCMPluginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Uri defaultSoundUri;
        int id = 0;
        String title = "";
        String message = "";
        String info = "";
        String bigContent = "";
        String bigPicture = null;
        String largeIcon = null;
        String shareName = null;
        String shareTitle = null;
        String shareBody = null;
        String shareImage = null;
        String linkName = null;
        String linkUrl = null;


        // Missing keys leave null text fields; only the share and link button labels fall back to
        // "Share" and "View".
        if (!data.isEmpty() && data != null) {

            title = data.get("Title");
            message = data.get("Message");
            info = data.get("Info");

            bigContent = data.get("BigContent");
            bigPicture = data.get("BigPicture");
            largeIcon = data.get("LargeIcon");

            shareName = data.get("ShareName");
            if (shareName == null || shareName.isEmpty()) {
                shareName = "Share";
            }

            shareTitle = data.get("ShareTitle");
            shareBody = data.get("ShareBody");
            shareImage = data.get("ShareImage");

            linkName = data.get("LinkName");
            if (linkName == null || linkName.isEmpty()) {
                linkName = "View";
            }

            linkUrl = data.get("LinkUrl");

            // A missing or non-numeric id leaves 0, so such notifications share id 0 and each one
            // replaces the one shown before.
            try {
                id = Integer.parseInt(data.get("id"));
            } catch (Exception ignored) {
            }
        }

        // Every data entry goes into the tap Intent as a String extra, so FCMPluginActivity
        // receives the full payload.
        for (String key : data.keySet()) {
            intent.putExtra(key, data.get(key).toString());
        }


        // The notify id is the request code, and the extras are updated, so each notification's
        // tap carries its own payload.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int smallIcon;

        try {
            // The small icon reuses the application's icon from its ApplicationInfo.
            smallIcon = context.getApplicationInfo().icon;

            // Init
            String CHANNEL_ID = "my_channel_01";// The id of the channel.
            CharSequence name = "Default";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The builder gets the channel id here; the channel itself is created further down,
            // before notify, on Android O and later.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setChannelId(CHANNEL_ID); // Channel ID


            notificationBuilder.setSmallIcon(smallIcon);
            // Without a LargeIcon URL the app's ic_launcher mipmap is decoded and used.
            if (largeIcon == null || largeIcon.isEmpty()) {
                Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher);
                notificationBuilder.setLargeIcon(icon);

            } else {
                // Picasso's get() loads synchronously and throws IOException on failure; the
                // notification is then posted without a large icon.
                try {
                    notificationBuilder.setLargeIcon(Picasso.with(context).load(largeIcon).get());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Title
            notificationBuilder.setContentTitle(title);

            // Text
            notificationBuilder.setContentText(message).setAutoCancel(true);

            // Big Picture
            if (bigPicture != null && !bigPicture.isEmpty()) {
                // Chosen over BigContent when both are present; the expanded view shows the title
                // with the message as its summary line.
                final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.setBigContentTitle(title);
                style.setSummaryText(message);
                Bitmap bigPictureBitmap = null;
                try {
                    bigPictureBitmap = Picasso.with(context).load(bigPicture).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                style.bigPicture(bigPictureBitmap);
                notificationBuilder.setStyle(style);
            } else if (bigContent != null && !bigContent.isEmpty()) {
                // Expanded long-text view, used only when there is no BigPicture.
                final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.setBigContentTitle(title);
                style.setSummaryText(message);
                style.bigText(bigContent);
                notificationBuilder.setStyle(style);
            }

            // Content info
            notificationBuilder.setContentInfo(info);
            // Tapping the body fires the one-shot PendingIntent built above; setNumber below
            // reuses the notification id as the count shown with it.
            notificationBuilder.setContentIntent(pendingIntent);
            // Number
            notificationBuilder.setNumber(id);

            // View
            if (hasValue(linkUrl)) {
                // Adds a View button that opens LinkUrl in whatever app handles ACTION_VIEW; every
                // notification uses request code 0 here, but PendingIntents also match on the
                // Intent's data URI, so different links still get separate intents.
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                PendingIntent viewIntent = PendingIntent.getActivity(context, 0, webIntent, PendingIntent.FLAG_ONE_SHOT);
                notificationBuilder.addAction(android.R.drawable.ic_menu_view, linkName, viewIntent);
            }

            // Share
            if ((hasValue(shareTitle) || hasValue(shareBody) || hasValue(shareImage))) {

                Intent shareIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                String shareType = "text/plain";

                if (hasValue(shareImage)) {
                    shareType = "image/*";
                }

                shareIntent.setType(shareType);
                shareIntent.putExtra(
                        android.content.Intent.EXTRA_SUBJECT,
                        shareTitle);
                shareIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        shareBody);

                if (hasValue(shareImage)) {
                    // The image always goes to the same thumbnail.png in the external cache, so a
                    // later notification's share image overwrites an earlier one's.
                    File imageFile = getImageFile(context);
                    if (!imageFile.exists()) {
                        // createNewFile can throw IOException, which reaches the outermost catch
                        // and stops this notification from being posted.
                        imageFile.createNewFile();
                    }

                    try {
                        // Downloaded synchronously and written as PNG; PNG is lossless, so the
                        // quality value 100 has no effect.
                        Bitmap image = Picasso.with(context).load(shareImage).get();
                        FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                        try {
                            image.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            fileOutputStream.flush();
                        } finally {
                            fileOutputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A content URI from the FileProvider, as a file:// URI may not leave the app
                    // from Android 7 on.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imageFile));
                    // Lets the receiving app read the content URI without holding a permission of
                    // its own.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // Shares the notify id as request code with the content intent; they are told
                // apart because their Intents differ.
                PendingIntent sharePendingIntent = PendingIntent.getActivity(context, id, shareIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.addAction(android.R.drawable.ic_menu_share, shareName, sharePendingIntent);
            }

            // Sound
            notificationBuilder.setSound(defaultSoundUri);


            // On Android O and later a notification posted to a channel that does not exist is not
            // shown, so the channel is created before notify; creating it again on later messages
            // keeps the existing channel with the same id.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(mChannel);
                }
            }


            // Send Notification
            notificationManager.notify(id, notificationBuilder.build());

        } catch (IOException e) {
            // Only IOException from the share-file setup lands here; the Picasso downloads catch
            // their own.
            e.printStackTrace();
        }
    }


    /**
     * Returns the fixed share-image file in the app's external cache directory, creating the
     * directory first if it is missing.
     */
    public static File getImageFile(Context context) {

        File directory = context.getExternalCacheDir();

        if (!directory.exists()) {
            directory.mkdir();
        }

        return new File(directory, "thumbnail.png");
    }

    public static Uri getImageUri(Context inContext, Bitmap inImage) {

        ContextWrapper cw = new ContextWrapper(inContext.getApplicationContext());
        File directory = cw.getDir("share", Context.MODE_PRIVATE);

        if (!directory.exists()) {
            directory.mkdir();
        }

        File thumbnail = new File(directory, "thumbnail.png");
        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(thumbnail);
            inImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

        } catch (Exception e) {
            Log.e("SAVE_IMAGE", e.getMessage(), e);

        }
        return Uri.fromFile(thumbnail);

    }

    /**
     * Inserts the bitmap into the shared media store under the title "Title" and parses the
     * returned location string into a Uri.
     */
    public static Uri getImageUriExternal(Context inContext, Bitmap inImage) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Picasso Target that, once a bitmap loads, writes it as PNG to the given file on a new thread
     * so the file I/O runs off the thread Picasso calls back on; a failed load leaves the file
     * untouched.
     */
    private static Target getTarget(final File file) {
        return new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileOutputStream ostream = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                            ostream.flush();
                            ostream.close();
                        } catch (IOException e) {
                            Log.e("IOException", e.getLocalizedMessage());
                        }
                    }
                }).start();

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
    }

    /**
     * Nested receiver with the same behaviour as MyReceiver: it toasts the action of each
     * broadcast it receives.
     */
    public static class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context.getApplicationContext(), "MyReceiver : " + intent.getAction(), Toast.LENGTH_SHORT).show();

        }


    }
}
