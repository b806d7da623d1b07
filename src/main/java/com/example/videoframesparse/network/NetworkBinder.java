/*
 * Keeps a process-wide record of a requested WiFi network and, when asked, binds sockets to it so
 * their traffic goes over that network. initBindNetwork must run first: it stores the Context and
 * registers a callback that sets or clears the remembered network as the system reports it
 * available or lost. The bind methods then bind a socket only while that network is still known,
 * the active network is not WiFi, and an SSID can be read; otherwise the socket keeps default
 * routing. Callback updates and binding calls share the object's lock.
 */
package com.example.videoframesparse.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.concurrent.ExecutionException;

@RequiresApi(api = Build.VERSION_CODES.M)
public class NetworkBinder {

    private static final String LOG_TAG = "NetworkUtil";
    /**
     * Eagerly created singleton; the private constructor prevents any other instance.
     */
    private static NetworkBinder INSTANCE = new NetworkBinder();


    public static final int NETWORK_REQUEST_ID = 136245;
    /**
     * Set only by the network callback or by setNetwork; null means sockets are left unbound.
     */
    private Network mNetwork;
    /**
     * Set by initBindNetwork and used by the bind methods to query connectivity and the SSID.
     */
    Context context;

    /**
     * Joins the active network's info and the current SSID into one text for error messages; a
     * missing part contributes nothing.
     */
    private String getNetworkDescription() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        String wifiSSID = "";
        wifiSSID += networkInfo != null ? networkInfo.toString() : "";
        WifiHelper wifiHelper = new WifiHelper(context);
        wifiSSID += wifiHelper.getSsid();
        return wifiSSID;
    }

    private NetworkBinder() {
    }

    public static NetworkBinder getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true only when a network is remembered, the system still has info for it, the active
     * network is not WiFi, and the SSID is non-empty. Example: a remembered WiFi network, active
     * mobile data and a readable SSID give true.
     */
    private boolean isBoundNetworkValid(Context context) {
        if (mNetwork != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo currentNetInfo = connectivityManager.getNetworkInfo(mNetwork);
            // Null info means the remembered network is gone, even if onLost has not yet cleared
            // it.
            if (currentNetInfo == null) {
                return false;
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // No binding needed while WiFi is already the active network
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return false;
                }
            }
            WifiHelper wifiHelper = new WifiHelper(context);
            String ssIDString = wifiHelper.getSsid();
            if (ssIDString == null || ssIDString.isEmpty()) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public synchronized void bindDatagramSocket(DatagramSocket udpSocket) {
        try {
            Log.v(LOG_TAG, "bindDatagramSocket");
            if(!isBoundNetworkValid(context)){
                return;
            }
            mNetwork.bindSocket(udpSocket);
            Log.v(LOG_TAG, "bindSocket success: network" + mNetwork + "+socket" + udpSocket);
        } catch (Exception exception) {
            new ExecutionException("bindDatagramSocket error:" + getNetworkDescription(), exception);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public synchronized void bindSocket(Socket socket) {
        try {
            Log.v(LOG_TAG, "bindSocket");
            if(!isBoundNetworkValid(context)){
                return;
            }
            mNetwork.bindSocket(socket);
            Log.v(LOG_TAG, "bindSocket success: network" + mNetwork + "+socket" + socket);
        } catch (Exception exception) {
            new ExecutionException("bindSocket error:" + getNetworkDescription(), exception);
        }
    }

    /**
     * Uses the given Context rather than the stored one, so it works before initBindNetwork; it
     * logs nothing when no network is remembered.
     */
    public  void logNetworkInfo(Context context){
        if(mNetwork!=null){
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo currentNetInfo= connectivityManager.getNetworkInfo(mNetwork);
            if(currentNetInfo!=null){
                Log.v(LOG_TAG,"isAvailable="+currentNetInfo.isAvailable()+",isConnected="+currentNetInfo.isConnected());
            }else {
                Log.v(LOG_TAG,"check currentNetInfo is null");
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    public void initBindNetwork(Context context) {
        this.context = context;
        Log.v(LOG_TAG, "NetworkUtil initBindNet");
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                // Looks up info for the offered network, not the active one; without info the
                // current choice is kept.
                NetworkInfo currentNetInfo = connectivityManager.getNetworkInfo(network);
                if (currentNetInfo == null) {
                    return;
                }
                Log.v(LOG_TAG, "currentNetInfo:" + currentNetInfo.toString());
                WifiHelper wifiHelper = new WifiHelper(NetworkBinder.this.context);
                String ssIDString = wifiHelper.getSsid();
                Log.v(LOG_TAG, "requestNetwork onAvailable ssid:" + ssIDString);
                // A non-WiFi or unnamed network clears the remembered network instead of keeping
                // an older one.
                if (currentNetInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                    setNetwork(null);
                    return;
                }
                if (ssIDString == null || ssIDString.isEmpty()) {
                    setNetwork(null);
                    return;
                }
                setNetwork(network);
            }

            @Override
            public void onLost(Network network) {
                Log.v(LOG_TAG, "onLost network");
                // Clears only if the lost network is the one remembered, so losing a different
                // network leaves the binding target in place.
                clearNetwork(network);
            }
        });
    }

    public synchronized void clearNetwork(Network network) {
        if (mNetwork != null && mNetwork.equals(network)) {
            Log.v(LOG_TAG, "setNetwork=null");
            mNetwork = null;
        }
    }

    /**
     * Public, so callers can also set or clear the target directly; null turns binding off.
     */
    public synchronized void setNetwork(Network network) {
        Log.v(LOG_TAG, "setNetwork:" + network);
        mNetwork = network;
    }

}
