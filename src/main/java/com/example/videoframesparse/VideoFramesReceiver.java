/*
 * Receives a video stream from the server over UDP port 6080 and hands each reassembled image
 * frame, with its rotation, to a FrameListener. start() binds a socket on the fixed local port and
 * starts a thread. That thread sends an 8-byte start packet and feeds every received datagram to a
 * FrameAssembler until release() sets the stop flag. It then sends a stop packet and closes the
 * socket. The receiver observes its LifecycleOwner, so ON_DESTROY calls release() automatically.
 */
package com.example.videoframesparse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.example.videoframesparse.network.HexUtil;
import com.example.videoframesparse.network.NetworkBinder;
import com.example.videoframesparse.network.ServerConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Objects;

public class VideoFramesReceiver implements LifecycleObserver {

    public static final int PORT = 6080;
    /**
     * Each SocketTimeoutException is an IOException caught inside the loop, so the stop flag is
     * checked at least every 500 ms.
     */
    private final static int TIMEOUT_MS = 500;
    /**
     * Six code bytes; buildPacket adds the checksum and end marker.
     */
    private final static byte[] STOP_PACKET = new byte[]{'#', '7', 0, 0, 0, 0};
    private final static byte[] START_PACKET = new byte[]{'#', '6', 0, 0, 0, 0};
    private static final String TAG = VideoFramesReceiver.class.getName();
    private FrameListener listener;
    private DatagramSocket socket;
    /**
     * volatile because release() sets it on the lifecycle thread while the streaming thread reads
     * it.
     */
    private volatile boolean stopped = false;
    private LifecycleOwner owner;

    public VideoFramesReceiver(LifecycleOwner owner) {
        this.owner = owner;
        owner.getLifecycle().addObserver(this);
    }

    private void startStreaming() {
        new Thread(() -> {
            try {
                InetAddress inetAddress = InetAddress.getByName(ServerConfig.SERVER_HOST);
                byte[] startPacketBuilt = buildPacket(START_PACKET);
                socket.setSoTimeout(TIMEOUT_MS);
                DatagramPacket packet = new DatagramPacket(startPacketBuilt, startPacketBuilt.length, inetAddress, PORT);
                socket.send(packet);
                Log.i(TAG, " start transmit " + HexUtil.toHexSpaced(startPacketBuilt));
                byte[] buffer = new byte[1000 + 472];
                FrameAssembler assembler = new FrameAssembler();
                while (!stopped) {
                    try {
                        // receive packet
                        packet = new DatagramPacket(buffer, 0, buffer.length);
                        socket.receive(packet);

                        // pass packet to assembler
                        byte[] b = packet.getData();
                        int len = packet.getLength();
                        // The listener is read afresh for each packet, so after release() clears
                        // it the assembler drops everything.
                        assembler.onPacket(b, len, listener);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached once stopped is set; tells the server to stop before the socket closes.
                byte[] stopPacketBuilt = buildPacket(STOP_PACKET);
                socket.setSoTimeout(TIMEOUT_MS);
                packet = new DatagramPacket(stopPacketBuilt, stopPacketBuilt.length, inetAddress, PORT);
                socket.send(packet);
                socket.close();
                socket.disconnect();
            } catch (IOException e) {
                // frees the fixed port, so a later start can bind it again
                socket.close();
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
        }).start();
    }

    /**
     * Builds an 8-byte packet: the code bytes, the sum of bytes 1..5 at index 6
     * and the end marker 0x99 at index 7.
     */
    public byte[] buildPacket(byte[] code) {
        int length = 8;
        byte[] packet = new byte[length];
        int checksum = 0;
        for (int i = 0; i < code.length; i++) {
            packet[i] = code[i];
            if (i > 0) {
                checksum += code[i];
            }
        }
        // START_PACKET gives 23 36 00 00 00 00 36 99 and STOP_PACKET gives 23 37 00 00 00 00 37
        // 99, since only the second byte is non-zero within the summed range.
        packet[6] = (byte) (checksum & 0xff);
        packet[7] = (byte) 0x99;
        return packet;
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void start() throws SocketException, UnknownHostException {
        // Binds the fixed local port 6080 on all addresses, so a second start() before the
        // previous socket closes fails with a SocketException.
        socket = new DatagramSocket(new InetSocketAddress(PORT));
        NetworkBinder.getInstance().bindDatagramSocket(socket);
        socket.setReuseAddress(true);
        startStreaming();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void release() {
        synchronized (VideoFramesReceiver.this) {
            stopped = true;
            listener = null;
        }
    }

    private static class FrameAssembler {

        /**
         * Static, so all assemblers share this 102400-byte buffer, which caps the size of one
         * frame.
         */
        private final static byte[] buffer = new byte[100 * 1024];
        /**
         * Signed byte that wraps from 127 to -128, compared with the signed header byte so both
         * sides agree.
         */
        private byte currentFrame = 0;
        private int receivedBytes = 0;
        private byte packetCount = 0;

        public void onPacket(byte[] data, int len, FrameListener listener) {
            synchronized (this) {
                if (listener == null) {
                    return;
                }
                if (len < 5 + 3) {
                    return;
                }
                // 8-byte header: [0] frame index, [1] last block flag,
                // [2] block count, [4..5] rotation; frame data follows
                int frameIndex = data[0];
                int frameEnd = data[1];
                int totalBlockCount = data[2];

                int degreeHigh = data[4];
                int degreeLow = data[5];

                int blockByteCount = len - 5 - 3;
                // A packet from another frame discards the partly assembled one.
                if (currentFrame != frameIndex) {
                    currentFrame = (byte) frameIndex;
                    receivedBytes = 0;
                    packetCount = 0;
                }
                if (blockByteCount > buffer.length - receivedBytes) {
                    // frame does not fit into the buffer, drop what was collected
                    receivedBytes = 0;
                    packetCount = 0;
                    // Later blocks of the same index then start from empty, so the count stays
                    // below the block count and that frame is not decoded.
                    return;
                }
                System.arraycopy(data, 5 + 3, buffer, receivedBytes, blockByteCount);
                ++packetCount;
                receivedBytes += blockByteCount;
                if (frameEnd == 1) {
                    // Both sides are signed bytes, so counts up to 255 still match: 200 blocks
                    // read as -56 on both sides.
                    if (packetCount == totalBlockCount) {
                        // decode
                        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, receivedBytes);
                        int signBit = degreeHigh & 0x80;
                        // A 15-bit value in tenths of a degree: high 0x01 and low 0x2C give 300,
                        // which is 30.0 degrees. With the sign bit set (high 0x81), the result is
                        // 360 - 30.0 = 330.0.
                        int degree = ((degreeHigh & 0x7f) << 8) | (degreeLow & 0xff);
                        // convert to float
                        float degrees = degree * 0.1f;
                        if (signBit == 0x80) {
                            degrees = 180 - degrees + 180;
                        }
                        Log.i(TAG, " degrees " + degrees + " signBit " + signBit);
                        // Called on the streaming thread; BitmapFactory gives null for data it
                        // cannot decode.
                        listener.onFrame(bitmap, degrees);
                    }
                    // Whether or not the frame was complete, the assembler expects the next index
                    // and starts empty.
                    currentFrame++;
                    packetCount = 0;
                    receivedBytes = 0;
                }
            }
        }
    }
}
