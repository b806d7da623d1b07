package com.example.videoframesparse.client;

public interface PacketListener {
    void onPacket(int requestId, byte result, DataType dataType, byte[] payload);
}
