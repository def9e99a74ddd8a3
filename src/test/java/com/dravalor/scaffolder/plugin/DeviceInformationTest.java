/*
 * Robolectric tests of DeviceInformation's static helpers against the test Application: network
 * state is set through ConnectivityManager shadows, identity through WifiManager, TelephonyManager
 * and Settings.Secure, positioning through the allowed-providers setting, and the device report is
 * taken from an Activity or a plain Context. setAppContext runs before every test because
 * getDeviceId and getLocalBluetoothName take no context, so they can only use one stored
 * beforehand.
 */
package com.dravalor.scaffolder.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DeviceInformationTest {

    private Application context;

    @Before
    public void setAppContext() {
        context = RuntimeEnvironment.getApplication();
        DeviceInformation.setAppContext(context);
    }

    private void network(int type, NetworkInfo.State state) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The NetworkInfo.State names used here (CONNECTING, CONNECTED, DISCONNECTED) also exist
        // in DetailedState, so the matching detailed state is found by name.
        NetworkInfo.DetailedState detailed = NetworkInfo.DetailedState.valueOf(state.name());
        // Replaces the info for that network type, marked available with subtype 0, so each call
        // overrides the previous state of the same type.
        shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
    }

    @Test
    public void connectivityFollowsTheHost() {
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTING);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        // A mobile network that is only connecting is expected to count as connected.
        assertTrue(DeviceInformation.isConnectedToMobileInternet(context));
        assertFalse(DeviceInformation.isConnectedToWifi(context));

        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertFalse(DeviceInformation.isConnectedToMobileInternet(context));
        assertTrue(DeviceInformation.isConnectedToWifi(context));

        // A wifi-only tablet has no mobile network info at all.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(DeviceInformation.isConnectedToMobileInternet(context));

        // Internet is expected to count as available only while an active network is reported;
        // clearing it gives false.
        assertTrue(DeviceInformation.isInternetAvailable(context));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(DeviceInformation.isInternetAvailable(context));
    }

    @Test
    public void identityJoinsMacTelephonyIdAndAndroidId() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setConnectionInfo(info);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");

        // READ_PHONE_STATE is granted so the device id can be read; the expected value joins the
        // MAC address, device id and Android id with bars, in that order.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("aa:bb:cc:dd:ee:ff|356938035643809|a1d", DeviceInformation.getDeviceId());

        BluetoothAdapter.getDefaultAdapter().setName("Studio phone");
        assertEquals("Studio phone", DeviceInformation.getLocalBluetoothName());
    }

    @Test
    public void positioningViaWifiNeedsTheNetworkProvider() {
        String key = Settings.Secure.LOCATION_PROVIDERS_ALLOWED;
        // Wifi positioning is expected only when the comma-separated list of allowed providers
        // includes network; gps alone or an empty list gives false.
        Settings.Secure.putString(context.getContentResolver(), key, "gps,network");
        assertTrue(DeviceInformation.isPositioningViaWifiEnabled(context));
        Settings.Secure.putString(context.getContentResolver(), key, "gps");
        assertFalse(DeviceInformation.isPositioningViaWifiEnabled(context));
        Settings.Secure.putString(context.getContentResolver(), key, "");
        assertFalse(DeviceInformation.isPositioningViaWifiEnabled(context));
    }

    @Test
    public void reportFromActivityHasScreenEntriesAndFromContextLeavesThemOut() {
        // setupActivity takes the activity through create, start and resume and makes it visible,
        // so its screen size can be measured.
        Activity activity = Robolectric.setupActivity(Activity.class);
        Point size = DeviceInformation.getScreenSize(activity);
        assertEquals(360, size.x);

        String fromActivity = DeviceInformation.getInfosAboutDevice(activity);
        // Entries start on a new line after a space; the screen entries appear only when an
        // Activity is passed, and the same object cast to Context picks the other overload at
        // compile time and leaves them out.
        assertTrue(fromActivity.contains("\n getScreenSize: Point(360, "));
        assertTrue(fromActivity.contains("\n screenWidth: 360"));
        assertTrue(fromActivity.contains("\n APP Package Name: com.yoactiv.dance360"));
        // The test body runs on Robolectric's main thread, so isUiThread reads true.
        assertTrue(fromActivity.contains("\n isUiThread: true"));

        String fromContext = DeviceInformation.getInfosAboutDevice((Context) activity);
        assertTrue(fromContext.contains("\n APP Package Name: com.yoactiv.dance360"));
        assertFalse(fromContext.contains("getScreenSize"));
        assertFalse(fromContext.contains("screenWidth"));
    }
}
