/*
 * Mutable holder that bundles a camera connection's state: the connected flag, the last network
 * event, the device name, the UdpClient and the CameraInterface, each with a getter and a setter.
 */
package com.example.earpick.event;

import com.example.earpick.broadcast.WifiBroadcastStatusReceiver;
import com.example.earpick.protocol.CameraInterface;
import com.example.videoframesparse.client.UdpClient;

public class CameraConfig {
    private boolean connected = false;
    private WifiBroadcastStatusReceiver.NetworkStateEvent network;
    private String deviceName;
    private UdpClient client;
    private CameraInterface cameraInterface;

    public CameraConfig() {
    }

    public UdpClient getClient() {
        return client;
    }

    public CameraInterface getCameraInterface() {
        return cameraInterface;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public WifiBroadcastStatusReceiver.NetworkStateEvent getNetwork() {
        return network;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setClient(UdpClient client) {
        this.client = client;
    }

    public void setCameraInterface(CameraInterface cameraInterface) {
        this.cameraInterface = cameraInterface;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setNetwork(WifiBroadcastStatusReceiver.NetworkStateEvent network) {
        this.network = network;
    }

    /**
     * The full constructor stores the same five values as the setters.
     */
    public CameraConfig(boolean connected, WifiBroadcastStatusReceiver.NetworkStateEvent network, String deviceName, UdpClient client, CameraInterface cameraInterface) {
        this.connected = connected;
        this.network = network;
        // Double quotes are stripped only here: a name given as "\"Cam1\"" becomes Cam1, while
        // setDeviceName stores its argument as given; null stays null.
        this.deviceName = deviceName != null ? deviceName.replace("\"","") : null;
        this.client = client;
        this.cameraInterface = cameraInterface;
    }
}
