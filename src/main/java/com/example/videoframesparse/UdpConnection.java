/*
 * Keeps one shared UDP socket for the command channel on port 6090. connect() opens it and starts
 * two threads: one sends an 8-byte poll packet every second, and the other receives replies.
 * Replies of at least 8 bytes with header 0x66 0x22 and a matching checksum are posted to packets
 * as a PacketInfo built from byte 2. disconnect() closes the socket, which ends both loops; a
 * later connect() opens a new socket with new threads.
 */
package com.example.videoframesparse;

import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.lifecycle.MutableLiveData;

import com.example.videoframesparse.network.HexUtil;
import com.example.videoframesparse.network.NetworkBinder;
import com.example.videoframesparse.network.ServerConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Objects;

public class UdpConnection {
    private static final String TAG = UdpConnection.class.getName();

    private static final int COMMAND_PORT = 6090;
    private static DatagramSocket socket;
    /**
     * Written with postValue from the receive thread. Observers get the value on the main thread,
     * and values posted in quick succession can be merged into the last one.
     */
    public static MutableLiveData<PacketInfo> packets = new MutableLiveData<>();

    public static class PacketInfo {
        /**
         * Both fields come from reply byte 2: flag is its top bit and code is the signed byte, so
         * 0x81 gives flag true and code -127.
         */
        private boolean flag = false;
        private int code = 0;

        public PacketInfo(boolean flag, int code) {
            this.flag = flag;
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isFlag() {
            return flag;
        }
    }

    /**
     * Adds bytes 1 through length-3 and keeps the low 8 bits, so for an 8-byte packet it covers
     * indexes 1..5 and belongs at index 6. Signed addition gives the same low byte as unsigned
     * addition.
     */
    private static byte checksum(byte[] packet, int length) {
        int code = 0;
        for (int i = 1; i < length - 2; i++) {
            code += packet[i];
        }
        Log.i(TAG, " code " + code);
        return (byte) (code & 0xff);
    }

    public static MutableLiveData<PacketInfo> getPackets() {
        return packets;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void connect() {
        synchronized (UdpConnection.class) {
            try {
                // Replaces a missing or closed socket. While the current one is open and
                // unconnected nothing happens, so repeated calls do not start extra threads.
                if (socket == null || socket.isConnected() || socket.isClosed()) {
                    socket = new DatagramSocket();
                    socket.setReuseAddress(true);
                    NetworkBinder.getInstance().bindDatagramSocket(socket);
                    startThreads(socket);
                }
            } catch (SocketException e) {
                Log.i(TAG, Objects.requireNonNull(e.getMessage()));
            }
        }
    }

    private static void startThreads(DatagramSocket socket) {
        new Thread(() -> {
            // 1472 bytes per datagram; longer datagrams are cut to this length.
            byte[] buffer = new byte[1000 + 472];
            while (true) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, 0, buffer.length);
                    socket.receive(packet);
                    byte[] data = packet.getData();
                    int len = packet.getLength();
                    Log.i(TAG, " receive " + HexUtil.toHex(data, len));
                    // A short datagram, a foreign header or a bad checksum is skipped.
                    if (len < 8) {
                        continue;
                    }
                    // head identify
                    if ((data[0] & 0xff) != 0x66 || (data[1] & 0xff) != 0x22) {
                        continue;
                    }
                    byte code = checksum(data, len);
                    if (code != data[len - 2]) {
                        continue;
                    }
                    boolean turn = (data[2] & 0x80) == 0x80;
                    packets.postValue(new PacketInfo(turn, data[2]));
                } catch (IOException e) {
                    Log.i(TAG, " startReceiveThread : " + Objects.requireNonNull(e.getMessage()));
                }
                // After close(), receive throws, the error is logged, and this check ends the
                // loop.
                if (socket.isClosed() || socket.isConnected()) {
                    break;
                }
            }
        }).start();
        new Thread(() -> {
            // Loops while this thread's socket is open and sends once per second. Send errors are
            // logged and the loop goes on.
            while (!socket.isClosed()) {
                InetAddress inetAddress;
                try {
                    // The host is resolved again on every send, so a lookup failure is only logged
                    // and retried a second later.
                    inetAddress = InetAddress.getByName(ServerConfig.SERVER_HOST);
                    byte[] code = new byte[8];
                    code[0] = 0x66;
                    code[1] = 0x21;
                    code[2] = 1;
                    code[3] = 0;
                    code[4] = 0;
                    code[5] = 0;
                    // Bytes 1..5 are 0x21, 1, 0, 0, 0, so the checksum is 0x22.
                    code[6] = checksum(code, code.length);
                    code[7] = (byte) 0x99;
                    DatagramPacket packet = new DatagramPacket(code, code.length, inetAddress, COMMAND_PORT);
                    Log.i(TAG, " send datagramPacket");
                    socket.send(packet);
                    Log.i(TAG, " send " + HexUtil.toHexSpaced(code));
                } catch (Throwable e) {
                    Log.i(TAG, " startSendThread : " + Objects.requireNonNull(e.getMessage()));
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Closing the shared socket makes its receive and send threads exit.
     */
    public static void disconnect() {
        // The static field keeps the closed socket; connect() sees isClosed() and opens a fresh
        // one.
        synchronized (UdpConnection.class) {
            if (socket != null) {
                socket.close();
                socket.disconnect();
            }
        }
    }


}
