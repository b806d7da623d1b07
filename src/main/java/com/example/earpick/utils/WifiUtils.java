/*
 * Reads the current Wi-Fi connection and, once per process, registers a receiver for Wi-Fi state,
 * connection and scan broadcasts. The receiver's network-state LiveData is forwarded as
 * NetworkInfo.State events on the default EventBus.
 */
package com.example.earpick.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.example.earpick.broadcast.WifiBroadcastStatusReceiver;

import org.greenrobot.eventbus.EventBus;

public class WifiUtils {
    private static final String TAG = WifiUtils.class.getName();

    private static WifiBroadcastStatusReceiver receiver;

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        Log.i(TAG, " SSID " + connectionInfo.getSSID());
        return connectionInfo;
    }

    public static void registerWifiReceiver(Context context) {
        synchronized (WifiUtils.class) {
            // The static receiver makes later calls no-ops, even when they pass another context.
            if (receiver == null) {
                receiver = new WifiBroadcastStatusReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                filter.addAction("android.net.wifi.STATE_CHANGE");
                filter.addAction("android.net.wifi.SCAN_RESULTS");
                context.registerReceiver(receiver, filter);
                // observeForever must be called on the main thread, so registerWifiReceiver must
                // be too. With no lifecycle owner, the observer stays for the life of the process
                // and posts every change.
                receiver.getNetworkState().observeForever(networkInfo -> EventBus.getDefault().post(networkInfo.getNetworkInfo().getState()));
            }
        }
    }
}
