/*
 * Static helpers that query Android system services and build constants to report connectivity,
 * screen, telephony, Bluetooth and identifier details about the running device. Most checks take a
 * Context argument, but getMacAddress and getDeviceId read the shared static context, so
 * setAppContext must run before them; until then getAppContext returns null. The two
 * getInfosAboutDevice overloads call the individual checks and join each result into one
 * newline-separated report, ending with every JVM system property. The Activity overload also
 * reports screen sizes, which need a window.
 */
package com.dravalor.scaffolder.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;

import java.util.Enumeration;
import java.util.Properties;

public class DeviceInformation {

    /**
     * Copied from the static context when an instance is constructed, so it is null if
     * setAppContext has not run yet, and it does not follow later calls to setAppContext; the
     * static methods below read the static field instead.
     */
    Context mContext = getAppContext();


    /**
     * A mobile network counts as up when its state is CONNECTED or CONNECTING, so a link that is
     * still being set up already returns true.
     */
    public static boolean isConnectedToMobileInternet(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null on devices with no mobile radio, which then count as not
        // connected.
        NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State network = mobileInfo == null ? null : mobileInfo.getState();

        return network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING;
    }


    /**
     * True whenever the system reports any active network of any type, without checking that it
     * actually reaches the internet; a null active network gives false.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        return activeNetwork != null;
    }


    /**
     * Reads the Wi-Fi interface's hardware address through the shared static context, so
     * setAppContext must have been called first.
     */
    public static String getMacAddress() {
        WifiManager wifimanager = (WifiManager) getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        return wifimanager.getConnectionInfo().getMacAddress();
    }


    /**
     * Builds a composite identifier of Wi-Fi MAC address, telephony device ID and ANDROID_ID
     * joined by pipes, in the shape "mac|deviceId|androidId".
     */
    public static String getDeviceId() {

        TelephonyManager tManager = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Starts empty so that when getDeviceId throws, for example without phone-state
        // permission, the result keeps an empty middle segment as in "mac||androidId"; if
        // getDeviceId returns null, string concatenation writes "null" there instead.
        String deviceId = "";
        try {
            deviceId = tManager.getDeviceId();
        } catch (Exception e) {

        }

        return getMacAddress() + "|" + deviceId + "|" + Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);

    }


    public static String getDeviceName() {

        return Build.MODEL;
    }


    /**
     * Builds a multi-line diagnostic report for an activity; every entry starts with a newline, so
     * the text opens with a line break. The app block sits inside the NameNotFoundException try,
     * so if the package lookup fails, the connectivity, screen and version lines are all skipped
     * while the build, telephony and property lines still follow.
     */
    public static String getInfosAboutDevice(Activity activity) {

        PackageInfo packageInfo = null;
        String s = "";
        try {
            // The PackageInfo is needed only for versionName and versionCode further down.
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);

            s += "\n isConnectedToMobileInternet: "
                    + DeviceInformation.isConnectedToMobileInternet(activity.getApplicationContext());
            s += "\n isInternetAvailable: " + DeviceInformation.isInternetAvailable(activity);
            s += "\n isPositioningViaWifiEnabled: " + DeviceInformation.isPositioningViaWifiEnabled(activity.getApplicationContext());
            s += "\n isScreenOn: " + DeviceInformation.isScreenOn(activity);
            s += "\n isConnectedToWifi: " + DeviceInformation.isConnectedToWifi(activity);
            s += "\n isUiThread: " + DeviceInformation.isUiThread();
            s += "\n getScreenSize: " + DeviceInformation.getScreenSize(activity);

            s += "\n APP Package Name: " + activity.getPackageName();
            s += "\n APP Version Name: " + packageInfo.versionName;
            s += "\n APP Version Code: " + packageInfo.versionCode;
            s += "\n";
        } catch (PackageManager.NameNotFoundException e) {

        }
        // Build.VERSION.SDK is the API level as a string, and the incremental value identifies the
        // exact OS build.
        s += "\n OS Version: " + System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")";
        s += "\n OS API Level: " + Build.VERSION.SDK;
        s += "\n Device: " + Build.DEVICE;
        s += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        s += "\n SERIAL: " + Build.SERIAL;

        // Each telephony call has its own try, so a missing permission only replaces that one
        // line's value with the exception message instead of ending the report.
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            s += "\n TelephonyManager.getDeviceId(): " + tm.getDeviceId();
        } catch (Exception e) {
            s += "\n TelephonyManager.getDeviceId(): " + e.getMessage();
        }
        try {
            s += "\n TelephonyManager.getLine1Number(): " + tm.getLine1Number();
        } catch (Exception e) {
            s += "\n TelephonyManager.getLine1Number(): " + e.getMessage();
        }

        // getMacAddress uses the static context rather than this activity, so setAppContext must
        // already have run for this line.
        s += "\n getMacAddress: " + getMacAddress();
        s += "\n  Settings.Secure.ANDROID_ID: " + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        s += "\n  getLocalBluetoothName(): " + getLocalBluetoothName();
        s += "\n  getBluetoothMacAddress(): " + getBluetoothMacAddress();

        s += "\n Manufacturer: " + Build.MANUFACTURER;
        s += "\n Other TAGS: " + Build.TAGS;
        // Raw display width and height in pixels from the older Display getters, printed beside
        // the getScreenSize result from the app block.
        s += "\n screenWidth: " + activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        s += "\n screenHeigth: " + activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();

        // KEYBOARD_NOKEYS means no hardware keyboard, so any other keyboard type reports true.
        s += "\n Keyboard available: " + (activity.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS);
        s += "\n Trackball available: " + (activity.getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL);
        s += "\n SD Card state: " + Environment.getExternalStorageState();

        // Appends every JVM system property as "> key = value"; the order comes from the
        // Properties hashtable and is not sorted.
        Properties properties = System.getProperties();
        Enumeration keys = properties.keys();

        String key;
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            s += "\n > " + key + " = " + (String) properties.get(key);
        }

        return s;
    }


    /**
     * Same report as the Activity overload for callers without an activity, so it leaves out
     * getScreenSize and the raw screen width and height lines.
     */
    public static String getInfosAboutDevice(Context context) {

        PackageInfo packageInfo = null;
        String s = "";
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            s += "\n isConnectedToMobileInternet: "
                    + DeviceInformation.isConnectedToMobileInternet(context);
            s += "\n isInternetAvailable: " + DeviceInformation.isInternetAvailable(context);
            s += "\n isPositioningViaWifiEnabled: " + DeviceInformation.isPositioningViaWifiEnabled(context);
            s += "\n isScreenOn: " + DeviceInformation.isScreenOn(context);
            s += "\n isConnectedToWifi: " + DeviceInformation.isConnectedToWifi(context);
            s += "\n isUiThread: " + DeviceInformation.isUiThread();

            s += "\n APP Package Name: " + context.getPackageName();
            s += "\n APP Version Name: " + packageInfo.versionName;
            s += "\n APP Version Code: " + packageInfo.versionCode;
            s += "\n";
        } catch (PackageManager.NameNotFoundException e) {

        }
        s += "\n OS Version: " + System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")";
        s += "\n OS API Level: " + Build.VERSION.SDK;
        s += "\n Device: " + Build.DEVICE;
        s += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        s += "\n SERIAL: " + Build.SERIAL;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            s += "\n TelephonyManager.getDeviceId(): " + tm.getDeviceId();
        } catch (Exception e) {
            s += "\n TelephonyManager.getDeviceId(): " + e.getMessage();
        }
        try {
            s += "\n TelephonyManager.getLine1Number(): " + tm.getLine1Number();
        } catch (Exception e) {
            s += "\n TelephonyManager.getLine1Number(): " + e.getMessage();
        }

        // As in the Activity overload, this reads the static context, not the context passed in.
        s += "\n getMacAddress: " + getMacAddress();
        s += "\n  Settings.Secure.ANDROID_ID: " + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        s += "\n  getLocalBluetoothName(): " + getLocalBluetoothName();
        s += "\n  getBluetoothMacAddress(): " + getBluetoothMacAddress();

        s += "\n Manufacturer: " + Build.MANUFACTURER;
        s += "\n Other TAGS: " + Build.TAGS;

        s += "\n Keyboard available: " + (context.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS);
        s += "\n Trackball available: " + (context.getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL);
        s += "\n SD Card state: " + Environment.getExternalStorageState();

        Properties properties = System.getProperties();
        Enumeration keys = properties.keys();

        String key;
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            s += "\n > " + key + " = " + (String) properties.get(key);
        }

        return s;
    }


    /**
     * Splits the comma-separated LOCATION_PROVIDERS_ALLOWED setting and returns true only if one
     * entry equals the network provider; for "gps,network" the second token matches, while a null
     * or empty setting returns false at once.
     */
    public static boolean isPositioningViaWifiEnabled(Context context) {
        String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (!TextUtils.isEmpty(locationProviders)) {

            String[] list = TextUtils.split(locationProviders, ",");

            for (String locationProvider : list) {
                if (LocationManager.NETWORK_PROVIDER.equals(locationProvider)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Reads the screen state from PowerManager.
     */
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        return (powerManager.isScreenOn());
    }


    /**
     * Applies the same CONNECTED-or-CONNECTING rule as the mobile check, to the Wi-Fi network.
     */
    public static boolean isConnectedToWifi(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State network = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .getState();

        return network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING;
    }


    /**
     * Compares the current thread with the main looper's thread, so it is true only when called on
     * the UI thread.
     */
    public static boolean isUiThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }


    public static Point getScreenSize(Activity activity) {

        return getScreenSize(activity.getWindowManager().getDefaultDisplay());
    }


    /**
     * Fills a Point with the display size in pixels, using getSize from Honeycomb on and the
     * separate width and height getters before that.
     */
    public static Point getScreenSize(Display display) {

        Point size = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }


    /**
     * Returns null when the device has no Bluetooth adapter, which the reports print as "null".
     */
    public static String getLocalBluetoothName() {
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        if (myDevice == null) {
            return null;
        }

        return myDevice.getName();
    }


    /**
     * Also null without a Bluetooth adapter; otherwise the adapter's hardware address as a string.
     */
    public static String getBluetoothMacAddress() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            return null;
        }
        return bluetoothAdapter.getAddress();
    }


    /**
     * Shared application context behind getAppContext; it starts null and changes through
     * setAppContext or, being public, by direct assignment.
     */
    public static Context context;


    public static Context getAppContext() {
        return DeviceInformation.context;
    }


    /**
     * Stores the context that getMacAddress and getDeviceId read; each call replaces it for every
     * caller in the process.
     */
    public static void setAppContext(Context appContext) {
        DeviceInformation.context = appContext;
    }

}
