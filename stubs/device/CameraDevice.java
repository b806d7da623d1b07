// Stand-in for the Wi-Fi camera, a device that cannot be had here. On 127.0.0.1 it streams JPEG
// frames in blocks to UDP port 6080 and answers the app's requests and link commands on port 6090.
// It cannot bind port 6080 while the app holds it on the same machine, so it streams without
// waiting for the app's start packet.
//
// java stubs/device/CameraDevice.java [--level N] [--ready true|false] [--angle DEGREES] [FRAME.jpeg ...]
package device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraDevice implements AutoCloseable {
    public static final String HOST = "127.0.0.1";
    public static final int VIDEO_PORT = 6080;
    public static final int COMMAND_PORT = 6090;
    private static final int BLOCK_SIZE = 1464;
    private static final String SAMPLE_FRAME = "stubs/device/sample.jpeg";
    private static final String COMPONENT_DATA =
            "{\"mac\":\"02:00:00:00:00:01\",\"pid\":1,\"ver\":1,\"bver\":1,\"token\":\"stand-in\"}";

    private final int level;
    private final boolean ready;
    private final float angle;
    private final DatagramSocket commandSocket;
    private final DatagramSocket videoSocket = new DatagramSocket();
    private byte frameIndex = 0;

    public CameraDevice(int level, boolean ready, float angle) throws IOException {
        this.level = level;
        this.ready = ready;
        this.angle = angle;
        commandSocket = new DatagramSocket(new InetSocketAddress(HOST, COMMAND_PORT));
        Thread answering = new Thread(this::answer, "camera-commands");
        answering.setDaemon(true);
        answering.start();
    }

    public static void main(String[] args) throws Exception {
        int level = 80;
        boolean ready = true;
        float angle = 0;
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--level": level = Integer.parseInt(args[++i]); break;
                case "--ready": ready = Boolean.parseBoolean(args[++i]); break;
                case "--angle": angle = Float.parseFloat(args[++i]); break;
                default: frames.add(Files.readAllBytes(Paths.get(args[i])));
            }
        }
        if (frames.isEmpty()) {
            frames.add(Files.readAllBytes(Paths.get(SAMPLE_FRAME)));
        }
        try (CameraDevice camera = new CameraDevice(level, ready, angle)) {
            System.out.println("camera on " + HOST + ": video to " + VIDEO_PORT + ", commands on " + COMMAND_PORT);
            while (true) {
                for (byte[] frame : frames) {
                    camera.sendFrame(frame);
                    Thread.sleep(100);
                }
            }
        }
    }

    /** Sends one JPEG as one frame, in blocks behind the 8-byte header, to the app's video port. */
    public void sendFrame(byte[] jpeg) throws IOException {
        for (byte[] block : frameBlocks(jpeg, frameIndex++, angle)) {
            videoSocket.send(new DatagramPacket(block, block.length, InetAddress.getByName(HOST), VIDEO_PORT));
        }
    }

    /**
     * Header: [0] frame index, [1] 1 on the last block, [2] block count, [4..5] the angle in tenths
     * of a degree, bit 7 of [4] for the other direction.
     */
    public static List<byte[]> frameBlocks(byte[] jpeg, byte frameIndex, float angle) {
        int count = (jpeg.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
        int tenths = Math.round(Math.abs(angle) * 10) & 0x7fff;
        List<byte[]> blocks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int from = i * BLOCK_SIZE;
            int length = Math.min(BLOCK_SIZE, jpeg.length - from);
            byte[] block = new byte[8 + length];
            block[0] = frameIndex;
            block[1] = (byte) (i == count - 1 ? 1 : 0);
            block[2] = (byte) count;
            block[4] = (byte) ((tenths >> 8) | (angle < 0 ? 0x80 : 0));
            block[5] = (byte) tenths;
            System.arraycopy(jpeg, from, block, 8, length);
            blocks.add(block);
        }
        return blocks;
    }

    private void answer() {
        byte[] buffer = new byte[1472];
        while (!commandSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                commandSocket.receive(packet);
                byte[] reply = reply(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (reply != null) {
                    commandSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!commandSocket.isClosed()) {
                    System.err.println("camera: " + e.getMessage());
                }
            }
        }
    }

    /** The answer to a request (0x5A 0x71 ...) or a link command (0x66 0x21 ...), else null. */
    byte[] reply(byte[] request) {
        if (request.length >= 9 && request[0] == 0x5A && request[1] == 0x71) {
            int requestId = ((request[2] & 0xff) << 8) | (request[3] & 0xff);
            switch (requestId) {
                case 1:
                    return packet(request, 3, COMPONENT_DATA.getBytes(StandardCharsets.UTF_8));
                case 2:
                    return packet(request, 1, new byte[]{(byte) ((ready ? 0x80 : 0) | (level & 0x7f))});
                case 3:
                    return packet(request, 1, new byte[]{0});
                default:
                    return null;
            }
        }
        if (request.length == 8 && request[0] == 0x66 && request[1] == 0x21) {
            byte[] reply = {0x66, 0x22, request[2], 0, 0, 0, 0, (byte) 0x99};
            reply[6] = sum(reply, 1, 6);
            return reply;
        }
        return null;
    }

    /** A reply with the request's id and channel: type, payload length, payload, checksum. */
    public static byte[] packet(byte[] request, int dataType, byte[] payload) {
        byte[] packet = new byte[payload.length + 9];
        System.arraycopy(request, 0, packet, 0, 5);
        packet[5] = (byte) dataType;
        packet[6] = (byte) (payload.length >> 8);
        packet[7] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 8, payload.length);
        packet[packet.length - 1] = sum(packet, 4, packet.length - 1);
        return packet;
    }

    private static byte sum(byte[] data, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += data[i];
        }
        return (byte) sum;
    }

    @Override
    public void close() {
        commandSocket.close();
        videoSocket.close();
    }
}
