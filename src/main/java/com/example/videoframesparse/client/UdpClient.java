/*
 * Sends and receives a small framed UDP protocol, with one shared client per Endpoint kept in a
 * static map guarded by the class lock. Creating a client opens a socket, lets NetworkBinder try
 * to bind it, and starts a receive thread at once. send builds a frame of header, payload and
 * checksum. The thread validates incoming frames and passes each payload to the listeners
 * registered under the frame's request id. close ends the receive loop, closes the socket and
 * drops the map entry, so the next getOrCreate builds a fresh client.
 */
package com.example.videoframesparse.client;

import android.util.Log;

import com.example.videoframesparse.network.HexUtil;
import com.example.videoframesparse.network.NetworkBinder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class UdpClient {
    private static final String LOG_TAG = UdpClient.class.getName();

    /**
     * Largest frame in bytes. With 9 bytes of framing, a payload may be at most 1463 bytes, and
     * larger incoming datagrams are cut to this buffer size.
     */
    private static final int          MAX_PACKET_SIZE = 1472;
    private static final int          TIMEOUT_MS      = 5000;

    private Endpoint endpoint;
    private DatagramSocket socket;
    /**
     * Volatile because the receive thread polls it without holding a lock; once set to true it is
     * never reset.
     */
    private volatile boolean closed= false;
    /**
     * Listeners keyed by request id; read and changed only while holding this client's monitor.
     */
    private Map<Integer, List<PacketListener>> listeners = new HashMap<>();

    private UdpClient(Endpoint endpoint) throws SocketException {
        this.endpoint = endpoint;
        socket = new DatagramSocket();
        socket.setReuseAddress(true);
        // Binding is attempted before any traffic; NetworkBinder leaves the socket unbound when no
        // suitable network is set.
        NetworkBinder.getInstance().bindDatagramSocket(socket);
        startReceiving();
    }

    /**
     * One client per Endpoint; accessed only inside synchronized (UdpClient.class) blocks.
     */
    private static Map<Endpoint, UdpClient> instances = new HashMap<>();

    /**
     * Does nothing when no client exists for the endpoint.
     */
    public static void closeEndpoint(Endpoint endpoint) {
        synchronized (UdpClient.class) {
            UdpClient instance = instances.get(endpoint);
            if (instance != null) {
                instance.close();
            }
        }
    }

    /**
     * Sums the bytes from index 4 up to, but not including, the last byte (channel, type, length
     * and payload) and keeps the low 8 bits. Signed addition gives the same low 8 bits as
     * unsigned. Example: channel 1, type 3, length 00 02 and payload 10 20 give 1+3+0+2+16+32 =
     * 54, which is 0x36.
     */
    private byte checksum(byte[] data, int length) {
        int sum = 0;
        for (int i = 4; i < length - 1; i++) {
            sum += data[i];
        }
        return (byte) (sum & 0xFF);
    }

    /**
     * The class lock makes lookup and creation atomic, so two threads asking for the same endpoint
     * share one client. A SocketException from the constructor leaves the map unchanged.
     */
    public static UdpClient getOrCreate(Endpoint endpoint) throws SocketException {
        synchronized (UdpClient.class) {
            UdpClient instance = instances.get(endpoint);
            if (instance == null) {
                instance = new UdpClient(endpoint);
                instances.put(endpoint, instance);
            }
            return instance;
        }
    }

    /**
     * Takes the class lock because it removes this client from the shared map. The receive loop
     * sees closed and ends after its current receive returns.
     */
    public void close() {
        synchronized (UdpClient.class) {
            if (endpoint != null) {
                Log.i(LOG_TAG, " close ");
                closed = true;
                socket.disconnect();
                socket.close();
                instances.remove(endpoint);
            }
        }
    }

    /**
     * Does nothing once closed. Frame layout: two fixed marker bytes, the request id as 16
     * big-endian bits, the channel, the type code, the payload length as 16 big-endian bits, the
     * payload, then the checksum. A 2-byte payload gives an 11-byte frame.
     */
    public void send(int requestId, DataType dataType, byte channel, byte[] payload) throws Exception {
        synchronized (UdpClient.this) {
            if (socket != null && !closed) {
                // The ninth byte is the trailing checksum, so the limit applies to the whole
                // frame.
                if ((payload.length+9) > MAX_PACKET_SIZE) {// 8个字节数据头
                    throw new RuntimeException(" Max mtu size is " + MAX_PACKET_SIZE);
                }
                // The host is resolved on every send, which may mean a DNS lookup while this
                // client's lock is held.
                InetAddress address = InetAddress.getByName(endpoint.getHost());
                byte[] data = new byte[payload.length + 9];
                data[0] = 90;
                data[1] = 113;
                // Only the low 16 bits of requestId are sent, so larger ids wrap: 70000 goes out
                // as 4464.
                data[2] = (byte) ((requestId & 0xFF00) >> 8);  // 高8位
                data[3] = (byte) (requestId & 0x00FF);         // 低8位
                data[4] = channel;
                data[5] = dataType.getCode();                      // 数据类型
                // The length fits in 16 bits because the size check above caps it at 1463.
                data[6] = (byte) ((payload.length & 0xFF00) >> 8); // 高8位
                data[7] = (byte) (payload.length & 0x00FF);         // 低8位
                System.arraycopy(payload, 0, data, 8, payload.length);
                // The checksum is written last because it covers the payload bytes copied just
                // before.
                data[data.length - 1]=checksum(data,data.length);
                Log.i(LOG_TAG, " send "+HexUtil.toHexSpaced(data));


                DatagramPacket packet = new DatagramPacket(data, 0, data.length, address, endpoint.getPort());
                socket.send(packet);
            }
        }
    }


    /**
     * A background loop reuses one buffer; each payload is copied out before listeners see it, so
     * they may keep the array.
     */
    public void startReceiving() {
        new Thread(() -> {
            byte[] buffer = new byte[MAX_PACKET_SIZE];
            while (!closed) {
                try {

                    DatagramPacket packet = new DatagramPacket(buffer, 0, buffer.length);
                    // The 500 ms timeout makes receive return regularly so the loop can notice
                    // closed; a timeout arrives as an IOException and is only logged.
                    socket.setSoTimeout(500);
                    socket.receive(packet); // 接收数据
                    byte[] data = packet.getData();
                    int dataLen=packet.getLength();
                    Log.i(LOG_TAG, " receive data "+ HexUtil.toHex(data,dataLen));
                    if(dataLen<8){
                        continue;
                    }
                    // Masking with 0xFF compares the marker bytes as unsigned values.
                    if((data[0] & 0xFF) != 90||(data[1] & 0xFF) != 113){
                        continue;
                    }
                    // The checksum is recomputed over the received length, not the buffer size,
                    // because the buffer still holds bytes from earlier, larger datagrams.
                    byte check= checksum(data,dataLen);
                    if(check!=data[dataLen-1]){
                        continue;
                    }
                    int requestId = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                    byte channel = data[4];
                    byte dataType = data[5];
                    int payloadLen = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
                    // Drops frames whose declared length is larger than the bytes received after
                    // the header.
                    if (payloadLen > dataLen - 8) {
                        continue;
                    }
                    byte[] payload = new byte[payloadLen];
                    System.arraycopy(data, 8, payload, 0, payloadLen);
                    // Listeners run on this receive thread while the client's lock is held, so
                    // send, addListener and removeListener on other threads wait until they
                    // return.
                    synchronized (UdpClient.this){
                        List<PacketListener> packetListenerList=listeners.get(requestId);
                        if(packetListenerList==null){
                            continue;
                        }
                        for(PacketListener packetListener:packetListenerList){
                            // fromCode yields null for an unknown type byte, so a listener may
                            // receive a null DataType.
                            packetListener.onPacket(requestId,channel, DataType.fromCode(dataType),payload);
                        }
                    }
                } catch (IOException e) {
                    Log.i(LOG_TAG, Objects.requireNonNull(e.getMessage()));
                }
            }
        }).start();
    }

    /**
     * Null listeners are ignored. A listener added twice is stored twice and called twice per
     * packet.
     */
    public void addListener(int requestId,PacketListener packetListener){
        synchronized (UdpClient.this){
            if(packetListener==null){
                return;
            }
            List<PacketListener> packetListenerList=listeners.get(requestId);
            if(packetListenerList==null){
                List<PacketListener> newList=new LinkedList<>();
                newList.add(packetListener);
                listeners.put(requestId,newList);
                return;
            }
            packetListenerList.add(packetListener);
        }
    }

    /**
     * Removes every entry equal to the listener, so duplicates all go in one call; an emptied list
     * stays in the map.
     */
    public void removeListener(int requestId,PacketListener packetListener){
        synchronized (UdpClient.this){
            if(packetListener==null){
                return;
            }
            List<PacketListener> packetListenerList=listeners.get(requestId);
            if(packetListenerList!=null){
                Iterator<PacketListener> iterator=packetListenerList.iterator();
                while (iterator.hasNext()){
                    if(iterator.next().equals(packetListener)){
                        iterator.remove();
                    }
                }
            }
        }
    }

}
