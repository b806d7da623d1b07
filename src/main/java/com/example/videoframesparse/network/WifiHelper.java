/*
 * Wraps WifiManager to read the current connection and to scan, enable, disable and lock WiFi. The
 * connection info is read once in the constructor, so the getters report that snapshot, and a new
 * helper is needed to see later changes. Scan results and configured networks stay null until
 * startScan fills them, and the WiFi lock stays null until createWifiLock, so those calls must
 * come first.
 */
package com.example.videoframesparse.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiHelper {
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;
    private List<ScanResult> scanResults;

    /**
     * Orders scan results by signal level, strongest first: with left at -70 and right at -40,
     * compare gives -40 - (-70) = 30, so left goes after.
     */
    public class ScanResultComparator implements Comparator<ScanResult> {
        @Override
        public int compare(ScanResult left, ScanResult right) {
            return right.level - left.level;
        }
    }

    private List<WifiConfiguration> configuredNetworks;

    WifiManager.WifiLock wifiLock;

    /**
     * Looks up the service through the application context. If no WiFi service exists, wifiInfo
     * stays null and getIpAddress, getMacAddress and getNetworkId return their fallback values.
     */
    public WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
    }

    /**
     * Checks only the active network's type name against "WIFI"; having no active network or no
     * ConnectivityManager gives false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        String type = networkInfo.getTypeName();
        if (type.equals("WIFI")) {
            return true;
        }
        return false;
    }

    public void acquireWifiLock() {
        wifiLock.acquire();
    }

    /**
     * Adds the configuration and enables the returned id with a connection attempt.
     */
    public void addAndEnableNetwork(WifiConfiguration wifiConfig) {
        int netId = wifiManager.addNetwork(wifiConfig);
        wifiManager.enableNetwork(netId, true);
    }

    public void disableWifi() {
        if (wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(false);
    }

    /**
     * The index refers to the list captured by the last startScan; an index at or past its size is
     * ignored.
     */
    public void enableConfiguredNetwork(int index) {
        if (index >= configuredNetworks.size())
            return;
        wifiManager.enableNetwork(configuredNetworks.get(index).networkId, true);

    }

    public void createWifiLock() {
        // Must be called before acquireWifiLock or refreshWifiLock, which both use this lock.
        wifiLock = wifiManager.createWifiLock("Test");
    }

    /**
     * Disables the given network id, then drops the current connection.
     */
    public void disableNetwork(int netId) {
        wifiManager.disableNetwork(netId);
        wifiManager.disconnect();
    }

    /**
     * Returns "NULL" when there is no connection info and "" when the BSSID is null; surrounding
     * double quotes, if present, are removed.
     */
    public String getBssid() {
        if (wifiInfo == null)
            return "NULL";
        String bssid = wifiInfo.getBSSID();
        if (bssid == null) {
            return "";
        }
        if (bssid.startsWith("\"") && bssid.endsWith("\"")) {
            bssid = bssid.substring(1, bssid.length() - 1);
        }

        return bssid;
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return configuredNetworks;
    }

    public int getIpAddress() {
        return (wifiInfo == null) ? 0 : wifiInfo.getIpAddress();
    }

    public String getMacAddress() {
        return (wifiInfo == null) ? "NULL" : wifiInfo.getMacAddress();
    }

    public int getNetworkId() {
        return (wifiInfo == null) ? 0 : wifiInfo.getNetworkId();
    }

    /**
     * Returns "" when WiFi is off, the info is missing or the SSID is null, and strips double
     * quotes from the name. When the system hides the name, it falls back to the configured
     * network with the same network id.
     */
    public String getSsid() {
        if (!isWifiEnabled())
            return "";

        if (wifiInfo == null) {
            return "";
        }
        if (wifiInfo.getSSID() == null) {
            return "";
        }
        if (wifiInfo.getSSID().equals("<unknown ssid>")) {
            List<WifiConfiguration> wifies = wifiManager.getConfiguredNetworks();
            if (wifies == null) {
                return "";
            }
            for (WifiConfiguration wifi : wifies) {
                if (wifi.networkId == wifiInfo.getNetworkId()) {
                    if (!TextUtils.isEmpty(wifi.SSID)) {
                        // replace removes every double quote in the string, not just those at the
                        // ends.
                        return wifi.SSID.replace("\"", "");
                    } else {
                        return "";
                    }
                }
            }
        }
        return wifiInfo.getSSID().replace("\"", "");
    }

    public String describeWifiInfo() {
        return (wifiInfo == null) ? "NULL" : wifiInfo.toString();
    }

    /**
     * Sorts the stored list in place, so later reads of it keep the new order; startScan must run
     * first.
     */
    public List<ScanResult> getScanResults() {
        // Do a sort to show the highest level first
        Collections.sort(scanResults, new ScanResultComparator());
        return scanResults;
    }

    /**
     * Numbers the entries from 1, one per line, each as "Index_1:" and so on followed by the
     * result's text; requires startScan first.
     */
    public StringBuilder formatScanResults() {

        StringBuilder sb = new StringBuilder();
        int index;

        for (index = 0; index < scanResults.size();) {

            sb.append("Index_" + (index + 1) + ":");
            sb.append(scanResults.get(index).toString());
            sb.append("\n");
            index++;
        }

        return sb;
    }

    public void enableWifi() {
        if (!wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(true);
    }

    /**
     * Acquires only when the lock is not already held, so repeated calls add no further
     * acquisitions.
     */
    public void refreshWifiLock() {
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    /**
     * Results are read right after a scan is requested, so the lists hold whatever the system
     * already has, possibly from an earlier scan.
     */
    public void startScan() {
        wifiManager.startScan();
        scanResults = wifiManager.getScanResults();
        configuredNetworks = wifiManager.getConfiguredNetworks();
    }

    public String getLocalIpAddress() {
        int ipAddress = wifiInfo.getIpAddress();

        return String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
    }

    /**
     * Uses the same byte order as getLocalIpAddress, applied to the DHCP gateway.
     */
    public String getGatewayAddress() {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        int gateway = dhcp.gateway;

        return String.format("%d.%d.%d.%d", (gateway & 0xff), (gateway >> 8 & 0xff),
                (gateway >> 16 & 0xff), (gateway >> 24 & 0xff));
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Bounds are exclusive: 2400 and 2500 both return false, while 2412 returns true.
     */
    public static boolean isFrequency2GHz(int freq) {
        return (freq > 2400 && freq < 2500);
    }

    /**
     * Bounds are exclusive here too: 5180 returns true, while 4900 and 5900 return false.
     */
    public static boolean isFrequency5GHz(int freq) {
        return (freq > 4900 && freq < 5900);
    }
}
