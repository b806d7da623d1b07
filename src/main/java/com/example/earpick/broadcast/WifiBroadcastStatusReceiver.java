/*
 * Receives Wi-Fi broadcasts and turns network connection changes into NetworkStateEvent values on
 * a LiveData that callers read through getNetworkState. Wi-Fi on/off broadcasts are only logged,
 * and scan-result broadcasts log each result. Only NETWORK_STATE_CHANGED_ACTION with a non-null
 * NetworkInfo extra posts an event. postValue lets onReceive publish from any thread, and
 * observers get the newest value on the main thread, so quick successive posts may reach them as
 * one.
 */
package com.example.earpick.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.lifecycle.MutableLiveData;

public class WifiBroadcastStatusReceiver extends BroadcastReceiver {
    private static final String TAG = WifiBroadcastStatusReceiver.class.getName();
    /**
     * Each receiver instance owns its own LiveData, so observers must subscribe on the same
     * instance that is registered for the broadcasts.
     */
    private MutableLiveData<NetworkStateEvent> networkState = new MutableLiveData<>();

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // 监听wifi的打开与关闭，与wifi的连接无关所以不会对网络访问造成任何影响
            Log.i(TAG, "WIFI_STATE_CHANGED_ACTION");
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            Log.i(TAG, "NETWORK_STATE_CHANGED_ACTION");
            // 该广播会在网络连接成功或无晚连接时都会发出
            // 这里主要监听该项目是否处于连接的状态
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A broadcast without the NetworkInfo extra posts nothing, so observers keep seeing
            // the previous event.
            if (networkInfo != null) {
                if (networkInfo.isConnected()) {
                    // The connected flag is read from NetworkInfo at receive time and stored
                    // beside the same NetworkInfo object.
                    networkState.postValue(new NetworkStateEvent(networkInfo, true));
                } else {
                    networkState.postValue(new NetworkStateEvent(networkInfo, false));
                }
            }
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            // The WifiManager is taken from the application context.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // An empty result list logs nothing.
            for (ScanResult result : wifiManager.getScanResults()) {
                Log.i(TAG, result.toString());
            }
        }
    }

    public MutableLiveData<NetworkStateEvent> getNetworkState() {
        return networkState;
    }

    public static class NetworkStateEvent {
        private NetworkInfo networkInfo;
        private boolean connected;

        public NetworkStateEvent(NetworkInfo networkInfo, boolean connected) {
            this.networkInfo = networkInfo;
            this.connected = connected;
        }

        public NetworkInfo getNetworkInfo() {
            return networkInfo;
        }

        public boolean isConnected() {
            return connected;
        }
    }
}
