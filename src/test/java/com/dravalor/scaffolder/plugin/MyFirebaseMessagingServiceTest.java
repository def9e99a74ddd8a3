/*
 * Drives MyFirebaseMessagingService through Robolectric: push builds a service and delivers a
 * RemoteMessage on a worker thread, and the tests then read what was posted from the shadow
 * NotificationManager and what was handed on from FCMPlugin.lastPush. The static helpers payload,
 * push, notifications and notification are shared with the tap and schedule tests. Further tests
 * cover the scheduling check, the image-file helpers, and the receivers and toast helper.
 */
package com.dravalor.scaffolder.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.firebase.messaging.RemoteMessage;
import com.yoactiv.dance360.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /** Builds a payload from key, value pairs. */
    static Map<String, String> payload(String... keysAndValues) {
        Map<String, String> data = new HashMap<String, String>();
        // Keys and values alternate, so an odd count throws ArrayIndexOutOfBoundsException on the
        // last key; a repeated key keeps its later value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /** Hands the payload to a service that Robolectric created, off the main thread as Firebase does. */
    static void push(final Map<String, String> data) throws InterruptedException {
        // setupService creates the service and runs its onCreate before the message is delivered.
        final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onMessageReceived(new RemoteMessage(data, null));
            }
        });
        thread.start();
        // join makes the push finish before the caller asserts; an exception on the worker thread
        // is not rethrown here and shows only as a failed assertion afterwards.
        thread.join();
    }

    static List<Notification> notifications() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static Notification notification(int id) {
        Context context = RuntimeEnvironment.getApplication();
        // Looks up by notification id with no tag; the tests expect that id to be the payload's id
        // value.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void immediatePushPostsNotificationAndHandsPayloadToPlugin() throws Exception {
        push(payload("Title", "Class at 6", "Message", "Salsa tonight", "id", "4"));

        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Class at 6", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Salsa tonight", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("my_channel_01", n.getChannelId());
        // The payload's id of 4 also becomes the notification's number.
        assertEquals(4, n.number);
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        // With no LargeIcon in the payload, the launcher icon is expected as the large icon,
        // compared pixel by pixel with sameAs.
        Bitmap largeIcon = n.getLargeIcon().getBitmap();
        Bitmap launcher = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.mipmap.ic_launcher);
        assertTrue(largeIcon.sameAs(launcher));
        assertEquals("Class at 6", FCMPlugin.lastPush.getString("Title"));
        // An untapped push is expected to reach the plugin with wasTapped false.
        assertFalse(FCMPlugin.lastPush.getBoolean("wasTapped"));
    }

    /** Writes a solid PNG of the given size and hands back its file:// address for Picasso. */
    private static String image(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file).toString();
    }

    @Test
    public void richPushLoadsImagesAndAddsViewAndShareActions() throws Exception {
        // The first push has images, a named link and an image share with no ShareName; the second
        // has big text, a link with no LinkName and a text share with ShareName, so the expected
        // action titles are Watch and Share, then View and Tell.
        push(payload("Title", "Photo", "Message", "Our show", "id", "1",
                "LargeIcon", image("icon.png", 32, 32), "BigPicture", image("big.png", 64, 40),
                "LinkUrl", "https://example.org/show", "LinkName", "Watch",
                "ShareTitle", "Show", "ShareImage", image("share.png", 20, 10)));
        push(payload("Title", "Text", "Message", "Short", "id", "2", "BigContent", "The long text",
                "LinkUrl", "https://example.org/text", "ShareBody", "Come along", "ShareName", "Tell"));

        Notification picture = notification(1);
        assertEquals(32, picture.getLargeIcon().getBitmap().getWidth());
        // The big picture keeps its 64-pixel width, as the large icon keeps 32, so loaded images
        // are not expected to be resized.
        assertEquals(64, ((Bitmap) picture.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertEquals("Watch", picture.actions[0].title);
        assertEquals("https://example.org/show", shadowOf(picture.actions[0].actionIntent).getSavedIntent().getDataString());
        assertEquals("Share", picture.actions[1].title);
        Intent share = shadowOf(picture.actions[1].actionIntent).getSavedIntent();
        assertEquals("image/*", share.getType());
        // The share image is expected to be saved as thumbnail.png in the external cache before it
        // is shared.
        File thumbnail = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "thumbnail.png");
        assertEquals(20, BitmapFactory.decodeFile(thumbnail.getPath()).getWidth());
        // A file:// stream would throw FileUriExposedException from Android 7 on.
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is expected to be a content Uri that the FileProvider resolves back to that
        // thumbnail, 20 pixels wide.
        assertEquals("content", stream.getScheme());
        InputStream shared = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream);
        assertEquals(20, BitmapFactory.decodeStream(shared).getWidth());
        shared.close();

        Notification text = notification(2);
        // BigContent is expected as the big-text style's text.
        assertEquals("The long text", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("View", text.actions[0].title);
        assertEquals("Tell", text.actions[1].title);
        Intent textShare = shadowOf(text.actions[1].actionIntent).getSavedIntent();
        assertEquals("text/plain", textShare.getType());
        assertEquals("Come along", textShare.getStringExtra(Intent.EXTRA_TEXT));

        // Images that fail to load leave the notification without them, not unposted.
        push(payload("Title", "Lost", "id", "3", "LargeIcon", "file:///missing/icon.png", "BigPicture", "file:///missing/big.png"));
        assertEquals("Lost", notification(3).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void shouldNotifyImmediateAndScheduledWithAddIdOnly() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("Title", "Now");
        // A push with no schedule is shown at once, one with a schedule but no add id is not, and
        // adding an add id makes it notify again.
        assertTrue(MyFirebaseMessagingService.shouldNotify(data));
        data.put(MyFirebaseMessagingService.FCM_DATA_KEY_SCHEDLE, "2030-01-02 03:04:05");
        assertFalse(MyFirebaseMessagingService.shouldNotify(data));
        data.put(MyFirebaseMessagingService.FCM_DATA_Add_SCHEDLE, "3");
        assertTrue(MyFirebaseMessagingService.shouldNotify(data));
    }

    @Test
    public void imageHelpersSaveThumbnailsAndInsertIntoMediaStore() {
        Context context = RuntimeEnvironment.getApplication();
        // getImageFile is expected to name thumbnail.png in the external cache, the same file the
        // share test reads back.
        assertEquals(new File(context.getExternalCacheDir(), "thumbnail.png"), MyFirebaseMessagingService.getImageFile(context));

        Bitmap bitmap = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
        Uri uri = MyFirebaseMessagingService.getImageUri(context, bitmap);
        // getImageUri is expected to write the bitmap into the app's private share dir and return
        // a Uri whose path is that file, so the 12-pixel width can be read back from it.
        assertEquals(new File(context.getDir("share", Context.MODE_PRIVATE), "thumbnail.png").getPath(), uri.getPath());
        assertEquals(12, BitmapFactory.decodeFile(uri.getPath()).getWidth());

        Uri external = MyFirebaseMessagingService.getImageUriExternal(context, bitmap);
        // getImageUriExternal inserts into the MediaStore, so stripping the row id leaves the
        // external images table Uri.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(external));
    }

    @Test
    public void receiversAndMakeToastShowTheirText() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(context, MyReceiver.class).setAction("ping"));
        // sendBroadcast only queues delivery on the main looper; idle runs it so the toast exists
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MyReceiver : ping", ShadowToast.getTextOfLatestToast());

        // The static mReceiver is called directly, without a broadcast; the expected text prefixes
        // the action with MyReceiver : .
        MyFirebaseMessagingService.mReceiver.onReceive(context, new Intent("update"));
        assertEquals("MyReceiver : update", ShadowToast.getTextOfLatestToast());

        MyFirebaseMessagingService.makeToast(context, "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
