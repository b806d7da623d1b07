/*
 * Callback run by UdpClient's receive thread for each valid packet whose request id it was
 * registered under.
 */
package com.example.videoframesparse.client;

public interface PacketListener {
    void onPacket(int requestId, byte channel, DataType dataType, byte[] payload);
}
