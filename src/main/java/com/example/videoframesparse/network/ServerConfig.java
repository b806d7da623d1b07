/*
 * Server host read once from the server.host system property, falling back to a fixed default.
 */
package com.example.videoframesparse.network;

public class ServerConfig {
    public static final String SERVER_HOST = System.getProperty("server.host", "192.168.1.101");

}
