/*
 * Host and port pair used as a value key, for example to find the shared UdpClient in a map;
 * equality and hashing both use the two fields.
 */
package com.example.videoframesparse.client;

import java.util.Objects;

public class Endpoint {
    private String host;
    private int port;

    public Endpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means a subclass instance never equals an Endpoint.
        if (o == null || Endpoint.class != o.getClass()) return false;
        Endpoint endpoint = (Endpoint) o;
        // Host strings compare case-sensitively, so two spellings of one name are different keys.
        return port == endpoint.port && host.equals(endpoint.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }
}
